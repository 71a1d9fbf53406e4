/*
 * Drives the home activity in Robolectric against the local weather server, which
 * WeatherServers.start launches once per JVM. The first test checks the four tabs (tag, label,
 * icon and target activity), the initial tab, the Quitter menu item, and that the background
 * service starts and posts notification 3, the request to choose a town, since no town is saved.
 * The second saves a town, pauses and stops the activity, and expects the notifications for that
 * town. It then quits through the menu and expects the activity to be finishing, with
 * notifications 1 and 2 gone.
 */
package fr.alvobex.meteo.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;

import fr.alvobex.meteo.notifier.tab.CouleurActivity;
import fr.alvobex.meteo.notifier.tab.TempsActivity;
import fr.alvobex.meteo.notifier.tab.ThemeActivity;
import fr.alvobex.meteo.notifier.tab.VilleActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class AccueilActivityTest {

	/**
	 * Runs before the tests of this class; WeatherServers.start returns at once if another class
	 * in the same JVM already set the host property.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		WeatherServers.start();
	}

	@Test
	public void opensFourTabsMenuAndService() throws Exception {
		AccueilActivity activity = Robolectric.buildActivity(AccueilActivity.class).setup().get();

		ShadowTabHost tabs = shadowOf(activity.getTabHost());
		// The three arrays are read with the same index, so tag i, label i and screen i must
		// describe the same tab; each spec is looked up by its tag, not by its position.
		String[] tags = { "ville", "couleur", "temps", "theme" };
		String[] labels = { "Ville", "Couleurs", "Temps", "Thème" };
		Class<?>[] screens = { VilleActivity.class, CouleurActivity.class, TempsActivity.class, ThemeActivity.class };
		for (int i = 0; i < tags.length; i++) {
			ShadowTabHost.ShadowTabSpec spec = shadowOf(tabs.getSpecByTag(tags[i]));
			assertEquals(labels[i], spec.getIndicatorLabel());
			assertNotNull(spec.getIndicatorIcon());
			assertEquals(screens[i].getName(), spec.getContentAsIntent().getComponent().getClassName());
		}
		assertEquals("ville", activity.getTabHost().getCurrentTabTag());

		// onCreateOptionsMenu is called by hand on a RoboMenu so the inflated items can be looked
		// up by id.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("Quitter", menu.findItem(R.id.quit).getTitle());

		Application app = RuntimeEnvironment.getApplication();
		// setup() already ran onCreate, so the application's shadow has recorded the service start
		// request.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
		assertNotNull(activity.theService);
		assertNotNull(BackgroundServiceTest.await(3));
	}

	@Test
	public void leavingRefreshesWithNewSettingsAndQuitStopsTheService() throws Exception {
		ActivityController<AccueilActivity> controller = Robolectric.buildActivity(AccueilActivity.class).setup();
		AccueilActivity activity = controller.get();
		// Lets the service's first run post the town request before the town changes.
		assertNotNull(BackgroundServiceTest.await(3));
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("ville", "EUR|FR|BREST").commit();
		// Leaving the activity is expected to make the service fetch again with the Brest location
		// just committed: current conditions under id 2 with icon t10_0b, then the forecast under
		// id 1.
		controller.pause().stop();
		assertEquals(R.drawable.t10_0b, BackgroundServiceTest.await(2).icon);
		assertNotNull(BackgroundServiceTest.await(1));

		controller.start().resume();
		// Quitting must both finish the activity and cancel the two weather notifications posted
		// above.
		shadowOf(activity).clickMenuItem(R.id.quit);
		assertTrue(activity.isFinishing());
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(manager).getNotification(1));
		assertNull(shadowOf(manager).getNotification(2));
	}
}
