/*
 * Lets the user pick an entry of theme_array and saves its position under the "theme" key in the
 * default shared preferences as soon as the selection changes. onCreate reads the key back,
 * defaulting to 0, to restore the spinner.
 */
package fr.alvobex.meteo.notifier.tab;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;

import fr.alvobex.meteo.notifier.R;

public class ThemeActivity extends Activity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		setContentView(R.layout.theme_layout);

		Spinner spinner = (Spinner) findViewById(R.id.theme_icone);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,	R.array.theme_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new MyOnItemSelectedListener("theme"));
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		int theme = mPrefs.getInt("theme", 0);
		// The listener is attached first, so the initial selection event may store the restored
		// position again, leaving the key unchanged.
		spinner.setSelection(theme);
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

	/**
	 * Writes the selected position under the preference key given at construction; the position,
	 * not the entry text, is saved, so the order of theme_array defines what each stored number
	 * means.
	 */
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		String code;

		public MyOnItemSelectedListener(String code) {
			this.code = code;
		}

		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ThemeActivity.this);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putInt(code, pos);
			// commit writes synchronously, so the new position is stored before this callback
			// returns.
			editor.commit();
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}
}
