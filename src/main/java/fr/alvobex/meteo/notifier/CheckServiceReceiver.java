/*
 * On a broadcast, checks for an available network and, if one exists, binds to BackgroundService
 * to ask it to repeat an update that did not complete. The binding uses flag 0, so it does not
 * create the service and connects only if the service exists. Exceptions from the check are logged
 * and swallowed.
 */
package fr.alvobex.meteo.notifier;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;

public class CheckServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(getClass().getSimpleName(), "action: " + intent.getAction());
		try {
			execute(context);
		} catch (Exception e) {
			Log.e("MeteoNotifier", e.getMessage(), e);
		}
	}

	@Override
	public IBinder peekService(Context myContext, Intent service) {
		return super.peekService(myContext, service);
	}

	private void execute(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, so the null check has to
		// come before isAvailable.
		if (cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isAvailable()) {
			ServiceConnection remoteConnection = new ServiceConnection() {

				public void onServiceDisconnected(ComponentName name) {
				}

				public void onServiceConnected(ComponentName name,
						IBinder service) {
					IRemoteBackgroundService theService = IRemoteBackgroundService.Stub
							.asInterface(service);
					// Inside the anonymous Thread, this would mean the thread, so the connection
					// is captured here for the unbind.
					ServiceConnection connection = this;
					// Waits 10 seconds on its own thread, so the main thread stays free, then asks
					// the service to rerun an update that did not complete and releases the binding.
					new Thread() {
						public void run() {
							try {
								Thread.sleep(10000);
								theService.checkRefresh();
							} catch (Exception e) {
								Log.e("MeteoNotifier", e.getMessage(), e);
							}
							// Runs after success and after a caught exception alike, so the
							// binding is released in both cases.
							context.getApplicationContext().unbindService(connection);
						}
					}.start();
				}
			};

			Intent intent = new Intent();
			intent
					.setClassName("fr.alvobex.meteo.notifier",
							"fr.alvobex.meteo.notifier.BackgroundService");
			// A BroadcastReceiver's own context cannot bind to services, so the application
			// context is used, and the binding outlives this onReceive call.
			context.getApplicationContext().bindService(intent,
					remoteConnection, 0);
		}
	}

}
