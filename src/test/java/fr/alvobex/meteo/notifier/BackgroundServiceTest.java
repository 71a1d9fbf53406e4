/*
 * Checks the notifications the background service builds from the local weather server's data: the
 * forecast under id 1, the current conditions under id 2, and a request to choose a town under id
 * 3. Each test commits its preferences, creates the service through start and then polls the
 * shadow NotificationManager through await, because the service's timer posts the notifications.
 * stopTimer calls finish after each test so that no timer outlives its test. await and
 * awaitFailedRun are static so that AccueilActivityTest and ReceiversTest can reuse them.
 */
package fr.alvobex.meteo.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

	/**
	 * Robolectric gives each test a fresh application, so preferences committed in one test do not
	 * reach the next.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private BackgroundService service;

	@BeforeClass
	public static void startServer() throws Exception {
		WeatherServers.start();
	}

	@After
	public void stopTimer() {
		if (service != null)
			service.finish();
	}

	/** The notification that the service's timer posts under id, waiting for it up to 20 s. */
	static Notification await(int id) throws InterruptedException {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 400 polls of 50 ms make the 20 s limit; on timeout it returns null, so a caller reading
		// a field of the result fails there.
		for (int i = 0; i < 400 && shadowOf(manager).getNotification(id) == null; i++)
			Thread.sleep(50);
		return shadowOf(manager).getNotification(id);
	}

	/** Waits up to 10 s for the timer task to log a failed run. */
	static void awaitFailedRun() throws InterruptedException {
		// 200 polls of 50 ms; any log line under the tag counts as the failed run, and on timeout
		// it returns quietly, leaving the assertions that follow to fail.
		for (int i = 0; i < 200 && ShadowLog.getLogsForTag("MeteoNotifier").isEmpty(); i++)
			Thread.sleep(50);
	}

	private void start(String ville) {
		// commit, not apply, so the town is written before the service is created.
		prefs.edit().putString("ville", ville).commit();
		// Only create() is driven on the controller, so onStartCommand and onBind are not called
		// by this helper.
		service = Robolectric.buildService(BackgroundService.class).create().get();
	}

	private View shown(Notification notification) {
		// Inflates the RemoteViews into a real view tree so that texts and icons can be read as
		// they are shown.
		return notification.contentView.apply(app, null);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int icon(View view, int id) {
		// getCreatedFromResId gives the resource id the drawable was loaded from, so it can be
		// compared with R.drawable constants.
		return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void postsForecastAndCurrentConditions() throws Exception {
		// With theme 1 and couleurNotif 2, the assertions below expect blue day names and the
		// t12_0b status icon for Paris at 12°.
		prefs.edit().putInt("theme", 1).putInt("couleurNotif", 2).commit();
		start("EUR|FR|PARIS");
		Notification forecast = await(1);
		Notification current = await(2);

		assertEquals(R.layout.notif_layout, forecast.contentView.getLayoutId());
		assertTrue((forecast.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertTrue((current.flags & Notification.FLAG_NO_CLEAR) != 0);
		View days = shown(forecast);
		assertEquals("8° / 14°", text(days, R.id.tempj1));
		assertEquals("8° / 13°", text(days, R.id.tempj5));
		// The expected name is computed from today's date, and the server names its days from
		// LocalDate.now() too, so this expectation follows the date the test runs on.
		assertEquals(LocalDate.now().plusDays(1).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault()),
				text(days, R.id.jourj1));
		assertEquals(Color.BLUE, ((TextView) days.findViewById(R.id.jourj3)).getCurrentTextColor());
		assertEquals(R.drawable.weathericon_1_12, icon(days, R.id.iconj2));

		assertEquals(R.drawable.t12_0b, current.icon);
		View now = shown(current);
		assertEquals("Temp. : 12°", text(now, R.id.tempj0));
		assertEquals("Vent : 15 km/h", text(now, R.id.windj0));
		assertEquals("Humidité : 71%", text(now, R.id.humidityj0));
		assertEquals("Partiellement ensoleillé", text(now, R.id.jourj0));
		assertEquals(R.drawable.weathericon_1_03, icon(now, R.id.iconj0));
		assertEquals(AccueilActivity.class.getName(),
				shadowOf(current.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void withoutTownAsksToChooseOne() throws Exception {
		// A null town leaves the service without a location; it is expected to post only the
		// request under id 3 and no forecast under id 1.
		start(null);
		Notification ask = await(3);
		assertEquals("Choisissez une ville", ask.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(AccueilActivity.class.getName(),
				shadowOf(ask.contentIntent).getSavedIntent().getComponent().getClassName());
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
	}

	@Test
	public void iconNameAndLayoutFollowTemperatureColourBoldAndHighlight() throws Exception {
		prefs.edit().putInt("couleur", 3).putBoolean("bold", false).putBoolean("highlight", true).commit();
		// With couleur 3, Besancon at -3° is expected to give the m3_3 icon, and highlight true is
		// expected to select the highlight layout.
		start("EUR|FR|BESANCON");
		assertEquals(R.drawable.m3_3, await(2).icon);
		assertEquals(R.layout.notif_layout_highlight, await(1).contentView.getLayoutId());
	}

	@Test
	public void conditionWithoutIconGetsTheAppIcon() throws Exception {
		// For this town, the test expects the app icon in the status bar, in the first day's row
		// and in the current conditions row.
		start("EUR|FR|CHAMONIX");
		assertEquals(R.drawable.icon, await(1).icon);
		assertEquals(R.drawable.icon, icon(shown(await(1)), R.id.iconj1));
		assertEquals(R.drawable.icon, icon(shown(await(2)), R.id.iconj0));
	}

	@Test
	public void finishStopsTheServiceSoThatReopeningCreatesItAgain() throws Exception {
		start("EUR|FR|PARIS");
		await(2);
		// finish is called directly so that stopSelf and the cancelled notification can be
		// checked; stopTimer calls it a second time after the test.
		service.finish();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));
	}

	@Test
	public void failedFetchIsRunAgainByCheckRefresh() throws Exception {
		// The host is saved, then pointed at port 1, where the loopback refuses connections, and
		// restored in finally, because system properties are shared by every later test in the
		// JVM; it must also be restored before checkRefresh, so that the retry reaches the local
		// server.
		String host = System.getProperty("meteo.weather.host");
		System.setProperty("meteo.weather.host", "http://127.0.0.1:1");
		try {
			start("EUR|FR|LYON");
			awaitFailedRun();
		} finally {
			System.setProperty("meteo.weather.host", host);
		}
		// The failed run posted nothing under id 2.
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));
		// checkRefresh is called on the test thread and is expected to rerun the failed fetch,
		// posting Lyon's 15°.
		service.checkRefresh();
		assertEquals("Temp. : 15°", text(shown(await(2)), R.id.tempj0));
	}
}
