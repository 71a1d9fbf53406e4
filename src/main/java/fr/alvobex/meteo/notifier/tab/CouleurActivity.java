/*
 * Lets the user change display settings and saves each one to the default shared preferences as
 * soon as it changes. Two spinners share the couleur_array entries, and each stores its selected
 * position under its own key, "couleur" or "couleurNotif", through a MyOnItemSelectedListener. Two
 * check boxes store the "bold" and "highlight" flags through checkBold and checkHighlight.
 * onCreate reads the stored values back to restore every control, so preferences are the only
 * state shared with the rest of the app.
 */
package fr.alvobex.meteo.notifier.tab;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;

import fr.alvobex.meteo.notifier.R;

public class CouleurActivity extends Activity {
	CheckBox checkBox;
	CheckBox highlight;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		setContentView(R.layout.couleur_layout);

		Spinner spinner = (Spinner) findViewById(R.id.couleur_texte);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.couleur_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new MyOnItemSelectedListener("couleur"));
		
		checkBox = (CheckBox) findViewById(R.id.checkbox);
		highlight = (CheckBox) findViewById(R.id.checkboxhighlight);
		
		Spinner spinnerNotif = (Spinner) findViewById(R.id.couleur_texte_notif);
		ArrayAdapter<CharSequence> adapterNotif = ArrayAdapter.createFromResource(this, R.array.couleur_array, android.R.layout.simple_spinner_item);
		adapterNotif.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerNotif.setAdapter(adapterNotif);
		spinnerNotif.setOnItemSelectedListener(new MyOnItemSelectedListener("couleurNotif"));
		
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Missing keys fall back to position 0, the first entry of couleur_array.
		int couleur = mPrefs.getInt("couleur", 0);
		int couleurNotif = mPrefs.getInt("couleurNotif", 0);
		
		// With nothing stored, bold starts checked and highlight unchecked.
		Boolean bold = mPrefs.getBoolean("bold", true);
		Boolean high = mPrefs.getBoolean("highlight", false);
		
		// The listener is already attached, so the spinner's first selection event may write the
		// restored position back under the same key, leaving it unchanged.
		spinner.setSelection(couleur);
		checkBox.setChecked(bold);
		highlight.setChecked(high);
		
		spinnerNotif.setSelection(couleurNotif);
	}
	
	@Override
    public void onStart() {
		super.onStart();
		// Each onStart opens an analytics session that the matching onStop closes.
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
	
	
	public void checkBold(View v) {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(CouleurActivity.this);
		SharedPreferences.Editor editor = mPrefs.edit();
		// The box is read after the click, so the stored flag is its new state.
		editor.putBoolean("bold", checkBox.isChecked());
		editor.commit();
	}
	
	public void checkHighlight(View v) {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(CouleurActivity.this);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("highlight", highlight.isChecked());
		editor.commit();
	}
	
	/**
	 * The stored value is the list position, not the entry text, so reordering couleur_array
	 * changes what already saved settings mean.
	 */
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		String code;

		public MyOnItemSelectedListener(String code) {
			this.code = code;
		}

		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(CouleurActivity.this);
			SharedPreferences.Editor editor = mPrefs.edit();
			// For example, choosing the third entry stores 2.
			editor.putInt(code, pos);
			editor.commit();
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}
}
