/*
 * Edits the refresh delay kept as the "delayRefresh" integer in the default shared preferences.
 * onCreate restores the seek bar and its label from the stored value, then attaches a listener
 * that saves every progress change, clamped to at least 1, and rewrites the label to match.
 */
package fr.alvobex.meteo.notifier.tab;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import fr.alvobex.meteo.notifier.R;

public class TempsActivity extends Activity {
	SeekBar mSeekBar;
	TextView seeklbl;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		setContentView(R.layout.temps_layout);

		seeklbl = (TextView) findViewById(R.id.seeklbl);
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// With nothing stored, the delay starts at 1.
		int refreshRate = mPrefs.getInt("delayRefresh", 1);

		// Récupérer la SeekBar
		mSeekBar = (SeekBar) findViewById(R.id.seek);
		// This runs before the listener is attached, so restoring the bar does not trigger a
		// write.
		mSeekBar.setProgress(refreshRate);
		seeklbl.setText(this.getResources().getString(R.string.refreshService) + refreshRate);
		// Ajouter l'écouteur d'évènements
		SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
			// Évènement lors du déplacement du curseur
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(TempsActivity.this);
				SharedPreferences.Editor editor = mPrefs.edit();
				int refreshRate = seekBar.getProgress();
				// The bar can reach 0, but 0 is never stored: dragging to 0 saves 1 and the label
				// shows 1 while the bar sits at 0.
				if (refreshRate < 1) {
					refreshRate = 1;
				}

				// This fires for programmatic changes as well as user drags, since fromUser is not
				// checked.
				editor.putInt("delayRefresh", refreshRate);
				editor.commit();
				// The label is the refreshService string followed directly by the number, for
				// example that string then "5".
				seeklbl.setText(TempsActivity.this.getResources().getString(R.string.refreshService) + refreshRate);
			}

			// Évènement au démarrage du déplacement du curseur
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			// Évènement à la fin du déplacement du curseur
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		};
		mSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
	}
	
	@Override
    public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
