package fr.alvobex.meteo.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.widget.TabHost;

import fr.alvobex.meteo.notifier.tab.CouleurActivity;
import fr.alvobex.meteo.notifier.tab.TempsActivity;
import fr.alvobex.meteo.notifier.tab.ThemeActivity;
import fr.alvobex.meteo.notifier.tab.VilleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class AccueilActivityTest {

	@Test
	public void opensFourTabsMenuAndService() {
		AccueilActivity activity = Robolectric.buildActivity(AccueilActivity.class).setup().get();

		ShadowTabHost tabs = shadowOf(activity.getTabHost());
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

		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("Quitter", menu.findItem(R.id.quit).getTitle());

		Application app = RuntimeEnvironment.getApplication();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
	}
}
