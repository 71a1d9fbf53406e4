/*
 * Sends system broadcasts to the app's receivers: boot completion must start the background
 * service, and a connectivity change must rerun an update that failed while the weather host was
 * unreachable. The second test also times how long the main looper takes to run the broadcast, so
 * the rerun is shown not to hold the main thread for 5 s or more.
 */
package fr.alvobex.meteo.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		WeatherServers.start();
	}

	@Test
	public void bootStartsTheService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcasts are delivered on the main looper, so it is idled before the started service
		// is looked up.
		ShadowLooper.idleMainLooper();
		assertEquals(BackgroundService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void networkBackRerunsTheFailedUpdate() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ville", "EUR|FR|MARSEILLE").commit();
		String host = System.getProperty("meteo.weather.host");
		// Port 1 on the loopback refuses connections, so the first run fails; the shared property
		// is restored in finally for the tests that follow.
		System.setProperty("meteo.weather.host", "http://127.0.0.1:1");
		AccueilActivity activity;
		try {
			activity = Robolectric.buildActivity(AccueilActivity.class).setup().get();
			BackgroundServiceTest.awaitFailedRun();
		} finally {
			System.setProperty("meteo.weather.host", host);
		}
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(manager).getNotification(2));

		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		long start = System.currentTimeMillis();
		ShadowLooper.idleMainLooper();
		long held = System.currentTimeMillis() - start;
		assertTrue("main thread held " + held + " ms", held < 5000);
		// The notification is polled rather than read at once, since the rerun happens after the
		// broadcast has returned.
		assertEquals(R.drawable.t19_0b, BackgroundServiceTest.await(2).icon);
		// Stops the service's timer, which this test started through the activity and which no
		// @After method stops.
		activity.theService.finish();
	}
}
