/*
 * Shows a list of Ville matches passed in the launching intent and lets the user pick one.
 * onCreate binds the received list to an ArrayAdapter on the activity's ListView. A tap stores the
 * chosen town's location under the "ville" preference and closes the screen, so the caller reads
 * the choice back from preferences. VilleActivity starts this screen with several search results
 * and rereads "ville" in onActivityResult.
 */
package fr.alvobex.meteo.notifier;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Iterator;

public class ListVilleActivity extends ListActivity {
	/**
	 * Intent extra key for the parcelable ArrayList of Ville; the caller must set it before
	 * starting, since onCreate hands the list straight to the adapter.
	 */
	public static final String VALUES = "values";
	protected ProgressDialog myProgressDialog;
	ArrayAdapter<Ville> adapter;
	private ListView mListView;
	protected ArrayList<Ville> values;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.onPageView();
		values = getIntent().getParcelableArrayListExtra(VALUES);
		mListView = getListView();
		// The adapter is built over the received list, so a row's position is also its index in
		// values, which onItemClick relies on.
		adapter = new ArrayAdapter<Ville>(this, R.layout.text_view, values);
		adapter.setNotifyOnChange(true);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(mItemClickHandler);
		mListView.setFastScrollEnabled(true);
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

	public void loadVilles() {
		showWait("Chargement...");
		Runnable r = new Runnable() {
			public void run() {
				Iterator<Ville>  iterator = values.iterator();
				while (iterator.hasNext()) {
					Ville value = iterator.next();
					adapter.add(value);
				}
				if ((myProgressDialog != null) && (myProgressDialog.isShowing())) {
					myProgressDialog.hide();
				}
			}
		};

		Handler myHandler = new Handler();
		// The runnable is queued on the looper of the thread that called loadVilles, so it runs
		// after this method returns and the spinner is already on screen.
		myHandler.post(r);
	}

	private void showWait(String msg) {
		// A dialog that is still showing is reused and only its message changes; otherwise a fresh
		// one is built.
		if ((myProgressDialog == null) || !myProgressDialog.isShowing()) {
			myProgressDialog = new ProgressDialog(this);
			myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			WindowManager.LayoutParams lp = myProgressDialog.getWindow().getAttributes();
			// A dim amount of 0 leaves the screen behind undimmed, so only the blur flag changes
			// its look.
			lp.dimAmount = 0.0f;
			myProgressDialog.getWindow().setAttributes(lp);
			myProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			myProgressDialog.setCancelable(true);
		}

		myProgressDialog.setMessage(msg);
		myProgressDialog.show();
	}

	private AdapterView.OnItemClickListener mItemClickHandler = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			Ville ville = values.get(position);
			// Handy Shared Preference Wrapper takes care of getting preferences for us
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ListVilleActivity.this);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("ville", ville.location);
			// commit writes synchronously, so "ville" is stored before finish hands control back
			// to the caller.
			editor.commit();
			finish();
		}
	};

}
