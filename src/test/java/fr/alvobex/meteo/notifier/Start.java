/*
 * One test that launches the app and prints what it shows instead of asserting anything. It
 * resolves the launcher activity through the package manager, builds it as a TabActivity and
 * prints its title and tab labels. It then waits for notifications and prints each one, either as
 * title and text or as the texts of its inflated custom layout.
 */
package fr.alvobex.meteo.notifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Starts the app in Robolectric as a user would (README): the manifest's launcher activity, its
 * service bound for real (robolectric.bindRealServices), the replacement weather server. Prints the
 * tabs and the notifications posted. -Dville=LOCATION stands for a town chosen before.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		WeatherServers.start();
		Application app = RuntimeEnvironment.getApplication();
		if (System.getProperty("ville") != null)
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ville", System.getProperty("ville")).commit();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class is taken from the manifest rather than named here; if it is not a
		// TabActivity, the cast below throws ClassCastException.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		TabActivity home = (TabActivity) Robolectric.buildActivity(launcher, launch).setup().get();

		System.out.println("== " + home.getTitle());
		ShadowTabHost tabs = shadowOf(home.getTabHost());
		// The tab count is not read: up to 10 indexes are tried, and the loop ends at the first
		// one for which getCurrentTabSpec throws IndexOutOfBoundsException.
		for (int i = 0; i < 10; i++) {
			home.getTabHost().setCurrentTab(i);
			try {
				ShadowTabHost.ShadowTabSpec tab = shadowOf(tabs.getCurrentTabSpec());
				System.out.println("Onglet " + (i + 1) + " : " + tab.getIndicatorLabel());
			} catch (IndexOutOfBoundsException e) {
				break;
			}
		}

		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Waits up to 10 s (200 × 50 ms) for a first notification, then 500 ms more so that the
		// others from the same run can arrive.
		for (int i = 0; i < 200 && notifications.size() == 0; i++)
			Thread.sleep(50);
		Thread.sleep(500);
		for (Notification n : notifications.getAllNotifications()) {
			System.out.print("Notification [" + app.getResources().getResourceEntryName(n.icon) + "]");
			// A notification with EXTRA_TEXT, such as the town request, prints as title and text;
			// the others carry a custom content view and print their texts.
			if (n.extras.getCharSequence(Notification.EXTRA_TEXT) != null)
				System.out.print(" " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " : " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
			else
				print(n.contentView.apply(app, null));
			System.out.println();
		}
	}

	/**
	 * Depth-first walk that prints the text of every TextView in layout order, subclasses such as
	 * Button included.
	 */
	private static void print(View view) {
		if (view instanceof TextView)
			System.out.print(" | " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
