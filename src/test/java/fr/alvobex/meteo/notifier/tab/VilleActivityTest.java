/*
 * Exercises the town tab against the local weather server: typing a name and pressing the button,
 * choosing among several matches in ListVilleActivity, and locating the device from a simulated
 * GPS fix through a geocoder or the reverse geocoding service. Lookups run off the UI thread and
 * report through toasts, so the tests wait on the toast count while idling the main looper. Each
 * test checks what ends up under the ville preference. One test times the UI thread while the
 * server never answers.
 */
package fr.alvobex.meteo.notifier.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.alvobex.meteo.notifier.ListVilleActivity;
import fr.alvobex.meteo.notifier.R;
import fr.alvobex.meteo.notifier.WeatherServers;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VilleActivityTest {

	private VilleActivity activity;

	private SharedPreferences prefs;

	@Before
	public void open() throws Exception {
		// Called before each test; it returns at once when the host property is already set.
		WeatherServers.start();
		activity = Robolectric.buildActivity(VilleActivity.class).setup().get();
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	private EditText field() {
		return (EditText) activity.findViewById(R.id.ville);
	}

	private void valider(String name) throws InterruptedException {
		field().setText(name);
		activity.findViewById(R.id.button).performClick();
		// The toast count is global, so waiting for one more than already shown waits for this
		// lookup's own toast.
		awaitToasts(ShadowToast.shownToastCount() + 1);
	}

	/** Runs the UI thread until the lookups on their own threads have shown count toasts, up to 10 s. */
	private static void awaitToasts(int count) throws InterruptedException {
		// The looper is idled inside the loop because the toast only appears once the lookup's
		// result has been run on the UI thread.
		for (int i = 0; i < 200 && ShadowToast.shownToastCount() < count; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void oneTownIsSavedAndShown() throws Exception {
		// lyon matches a single town, whose location is both saved and written into the field.
		valider("lyon");
		assertEquals("EUR|FR|LYON", prefs.getString("ville", null));
		assertEquals("EUR|FR|LYON", field().getText().toString());
		assertEquals("1 ville trouvée", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyFieldOrNoMatchSavesNothing() throws Exception {
		// An empty field starts no lookup: even after idling, no toast exists.
		activity.findViewById(R.id.button).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(ShadowToast.getLatestToast());
		// Atlantide gets the no-data toast, and neither a saved town nor a started list follows.
		valider("Atlantide");
		assertEquals("Aucune donnée météo disponible pour cette ville", ShadowToast.getTextOfLatestToast());
		assertNull(prefs.getString("ville", null));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void severalTownsArePickedInTheList() throws Exception {
		// The server's name matching ignores accents, case and hyphens, so Saint Denis matches
		// both Saint-Denis rows and the list activity is started instead of a save.
		valider("Saint Denis");
		assertEquals("2 villes trouvées", ShadowToast.getTextOfLatestToast());
		Intent list = shadowOf(activity).getNextStartedActivity();
		assertEquals(ListVilleActivity.class.getName(), list.getComponent().getClassName());

		// Built from the very intent that VilleActivity sent, so the towns reach the picker
		// through that intent.
		ListVilleActivity picker = Robolectric.buildActivity(ListVilleActivity.class, list).setup().get();
		ListView rows = picker.getListView();
		// populateItems makes the shadow create the adapter's rows, so getChildAt can read their
		// text, which comes from Ville.toString.
		shadowOf(rows).populateItems();
		assertEquals("Saint-Denis (Île-de-France)", ((TextView) rows.getChildAt(0)).getText().toString());
		assertEquals("Saint-Denis (La Réunion)", ((TextView) rows.getChildAt(1)).getText().toString());
		// Picking row 1, the Réunion town, saves its location and finishes the picker.
		shadowOf(rows).performItemClick(1);
		assertTrue(picker.isFinishing());
		assertEquals("AFR|RE|SAINT-DENIS", prefs.getString("ville", null));

		// The result comes back as RESULT_CANCELED with no data, so the field's text cannot come
		// from result data; the saved location is expected there.
		shadowOf(activity).receiveResult(list, Activity.RESULT_CANCELED, null);
		assertEquals("AFR|RE|SAINT-DENIS", field().getText().toString());
	}

	private void locate(double lat, double lon) {
		// The GPS button shows a dialog; the fix is then fed to the shadow LocationManager and the
		// looper is idled so that the location listener runs.
		activity.findViewById(R.id.gps).performClick();
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		shadowOf(manager).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void lookupsLeaveTheScreenFreeWhileTheServiceIsSlow() throws Exception {
		String weather = System.getProperty("meteo.weather.host"), geo = System.getProperty("meteo.geo.host");
		// Takes connections but never answers them; they fail after 2 s.
		ServerSocket silent = new ServerSocket(0);
		Executors.newSingleThreadScheduledExecutor().schedule(() -> { silent.close(); return null; }, 2, TimeUnit.SECONDS);
		System.setProperty("meteo.weather.host", "http://127.0.0.1:" + silent.getLocalPort());
		System.setProperty("meteo.geo.host", "http://127.0.0.1:" + silent.getLocalPort());
		// busy covers the button click, the GPS click, the fix and one idle of the looper; staying
		// under 1 s shows that neither lookup waited on the silent socket on the UI thread.
		long start = System.currentTimeMillis();
		field().setText("lyon");
		activity.findViewById(R.id.button).performClick();
		locate(47.2, 6.0);
		long busy = System.currentTimeMillis() - start;
		// Both lookups fail and each shows a toast; the properties are restored before the
		// assertions, so a failing assertion does not leave them pointing at the closed socket.
		awaitToasts(2);
		System.setProperty("meteo.weather.host", weather);
		System.setProperty("meteo.geo.host", geo);
		assertTrue("UI thread busy " + busy + " ms", busy < 1000);
		// A failed lookup still dismisses the dialog and saves nothing.
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
		assertNull(prefs.getString("ville", null));
	}

	/** The device's geocoder, answering Brest wherever the fix is. */
	@Implements(Geocoder.class)
	public static class BrestGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			Address address = new Address(Locale.US);
			address.setLocality("Brest");
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = BrestGeocoder.class)
	public void locateTakesTheTownFromGeocoderThenValidatesIt() throws Exception {
		// The fix is at Lyon, yet Brest is expected: the geocoder's locality is treated as a town
		// name and validated against the server.
		locate(45.76, 4.84);
		awaitToasts(1);
		assertEquals("EUR|FR|BREST", prefs.getString("ville", null));
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void locateFallsBackOnTheReverseGeocodingService() throws Exception {
		// Without the Brest shadow, the town is expected from the reverse geocoding service, where
		// the local server answers with the town in its data nearest to 47.2, 6.0, Besancon.
		locate(47.2, 6.0);
		awaitToasts(1);
		assertEquals("EUR|FR|BESANCON", prefs.getString("ville", null));
	}

	@Test
	public void locateWithoutProviderOffersTheLocationSettings() {
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// With both the GPS and the passive provider turned off, the button shows the prompt to
		// turn location on instead of waiting for a fix.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
		activity.findViewById(R.id.gps).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Merci d'activer votre service de localisation", shadowOf(dialog).getMessage().toString());
		// The positive button is expected to open the system location settings through an intent
		// with that action.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
