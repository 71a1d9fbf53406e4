/*
 * Hosts four tabs, each running its own activity, and keeps a binding to BackgroundService for the
 * whole life of the screen. onCreate starts and binds the service before building the tabs, and
 * the binder arrives later through the connection callback and is stored in theService. Leaving
 * the screen asks the service to reschedule its update, the quit menu entry tells it to stop, and
 * onDestroy releases the binding.
 */
package fr.alvobex.meteo.notifier;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;

import com.flurry.android.FlurryAgent;

import fr.alvobex.meteo.notifier.tab.CouleurActivity;
import fr.alvobex.meteo.notifier.tab.TempsActivity;
import fr.alvobex.meteo.notifier.tab.ThemeActivity;
import fr.alvobex.meteo.notifier.tab.VilleActivity;

public class AccueilActivity extends TabActivity {

	/**
	 * Null until onServiceConnected runs, so refreshService and quit skip the remote call if the
	 * binding has not completed yet.
	 */
	IRemoteBackgroundService theService;

	/**
	 * Kept so onDestroy can unbind the same connection object that execute bound.
	 */
	ServiceConnection remoteConnection;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accueil);

		execute();
		Resources res = getResources(); // Ressource object to get Drawables
		TabHost tabHost = getTabHost(); // The activity TabHost
		TabHost.TabSpec spec; // Resusable TabSpec for each tab
		Intent intent; // Reusable Intent for each tab

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, VilleActivity.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec("ville").setIndicator(
				res.getText(R.string.ville),
				res.getDrawable(R.drawable.ic_menu_compass)).setContent(intent);
		tabHost.addTab(spec);

		// Do the same for the other tabs
		intent = new Intent().setClass(this, CouleurActivity.class);
		spec = tabHost
				.newTabSpec("couleur")
				.setIndicator(res.getText(R.string.couleurs),
						res.getDrawable(R.drawable.ic_menu_sort_alphabetically))
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, TempsActivity.class);
		spec = tabHost.newTabSpec("temps").setIndicator(
				res.getText(R.string.temps),
				res.getDrawable(R.drawable.ic_menu_recent_history)).setContent(
				intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, ThemeActivity.class);
		spec = tabHost.newTabSpec("theme").setIndicator(
				res.getText(R.string.theme),
				res.getDrawable(R.drawable.ic_menu_slideshow)).setContent(
				intent);
		tabHost.addTab(spec);

		tabHost.setCurrentTab(0);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each visible period of this screen is one Flurry
		// session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		// The service's refresh cancels its pending task and reschedules with no initial delay, so
		// an update runs at once with the preferences saved at this moment.
		refreshService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// execute binds through the application context, so the unbind must go through the same
		// context.
		if (remoteConnection != null)
			getApplicationContext().unbindService(remoteConnection);
	}

	/**
	 * Starting the service before binding keeps it running after this activity unbinds in
	 * onDestroy, and BIND_AUTO_CREATE creates it if the start has not yet done so.
	 */
	private void execute() {
		remoteConnection = new ServiceConnection() {

			public void onServiceDisconnected(ComponentName name) {
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				theService = IRemoteBackgroundService.Stub.asInterface(service);
				try {
					// Any failure of this first remote call is reported to Flurry instead of
					// reaching the main thread.
					theService.getPid();
				} catch (Exception e) {
					FlurryAgent.onError("AccueilActivity.execute()", e
							.getMessage(), e.getClass().toString());
				}
			}
		};

		Intent intent = new Intent();
		intent
				.setClassName("fr.alvobex.meteo.notifier",
						"fr.alvobex.meteo.notifier.BackgroundService");
		startService(intent);
		getApplicationContext().bindService(intent, remoteConnection,
				Context.BIND_AUTO_CREATE);
	}

	private void refreshService() {
		try {
			if (theService != null)
				theService.refresh();
		} catch (RemoteException e) {
			FlurryAgent.onError("service meteonotifier", e.getMessage(), e
					.getClass().toString());
		}
	}

	/** Creating menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	/** Menu with coresponding view */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.quit: // switching to quit
			quit();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;

	}

	/**
	 * The service's finish cancels its timer and ongoing notifications and stops it, then the
	 * activity closes. If the remote call throws, the activity's finish() is skipped and only the
	 * error is reported.
	 */
	private void quit() {
		try {
			if (theService != null)
				theService.finish();
			finish();
		} catch (RemoteException e) {
			FlurryAgent.onError("service meteonotifier", e.getMessage(), e
					.getClass().toString());
		}
	}
}
