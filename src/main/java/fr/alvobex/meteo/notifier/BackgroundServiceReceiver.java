/*
 * Starts BackgroundService by explicit class name whenever a broadcast it is registered for
 * arrives, and logs the action. Starting a service that already runs only delivers onStart again
 * and does not recreate it. A failed start is logged and otherwise ignored.
 */
package fr.alvobex.meteo.notifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class BackgroundServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(getClass().getSimpleName(), "action: " + intent.getAction());

		Intent intentService = new Intent();
		intentService
				.setClassName("fr.alvobex.meteo.notifier",
						"fr.alvobex.meteo.notifier.BackgroundService");
		try {
			context.startService(intentService);
		} catch (Exception e) {
			Log.e("MeteoNitifier", e.getMessage(), e);
		}
	}

	@Override
	public IBinder peekService(Context myContext, Intent service) {
		return super.peekService(myContext, service);
	}

}
