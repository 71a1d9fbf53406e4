/*
 * Opens each settings tab on its own and checks both directions: the saved preferences show in the
 * controls on creation, and changing a control writes the new value back under the same key. The
 * keys are the ones BackgroundServiceTest sets for the service: couleur, couleurNotif, bold,
 * highlight, delayRefresh and theme.
 */
package fr.alvobex.meteo.notifier.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import fr.alvobex.meteo.notifier.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabsTest {

	private final SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private static <T extends Activity> T open(Class<T> screen) {
		// setup() runs create through resume; idling the main looper afterwards runs what was
		// posted during creation, such as spinner selection callbacks, so later changes start from
		// a settled screen.
		T activity = Robolectric.buildActivity(screen).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void couleursRestoresAndSavesEachControl() {
		// couleur 2 and couleurNotif 3 must show as Bleu and Vert, which ties each saved int to a
		// position in the colour lists.
		prefs.edit().putInt("couleur", 2).putInt("couleurNotif", 3).putBoolean("bold", false)
				.putBoolean("highlight", true).commit();
		CouleurActivity activity = open(CouleurActivity.class);
		Spinner couleur = (Spinner) activity.findViewById(R.id.couleur_texte);
		Spinner couleurNotif = (Spinner) activity.findViewById(R.id.couleur_texte_notif);
		CheckBox bold = (CheckBox) activity.findViewById(R.id.checkbox);
		CheckBox highlight = (CheckBox) activity.findViewById(R.id.checkboxhighlight);
		assertEquals("Bleu", couleur.getSelectedItem().toString());
		assertEquals("Vert", couleurNotif.getSelectedItem().toString());
		assertFalse(bold.isChecked());
		assertTrue(highlight.isChecked());

		couleur.setSelection(1);
		couleurNotif.setSelection(0);
		// The spinner listeners run from the looper, so it is idled before the preferences are
		// read; the checkbox clicks take effect at once.
		ShadowLooper.idleMainLooper();
		bold.performClick();
		highlight.performClick();
		assertEquals(1, prefs.getInt("couleur", -1));
		assertEquals(0, prefs.getInt("couleurNotif", -1));
		assertTrue(prefs.getBoolean("bold", false));
		assertFalse(prefs.getBoolean("highlight", true));
	}

	@Test
	public void tempsSavesDelayInHoursAtLeastOne() {
		prefs.edit().putInt("delayRefresh", 6).commit();
		TempsActivity activity = open(TempsActivity.class);
		SeekBar seek = (SeekBar) activity.findViewById(R.id.seek);
		TextView label = (TextView) activity.findViewById(R.id.seeklbl);
		assertEquals(6, seek.getProgress());
		assertEquals("Rafraîchissement (heures) : 6", label.getText().toString());

		// setProgress calls the change listener at once, so the preference is checked right after,
		// with no idling.
		seek.setProgress(3);
		assertEquals(3, prefs.getInt("delayRefresh", -1));
		// Progress 0 is stored as 1 and the label shows 1: the delay is never saved below one
		// hour.
		seek.setProgress(0);
		assertEquals(1, prefs.getInt("delayRefresh", -1));
		assertEquals("Rafraîchissement (heures) : 1", label.getText().toString());
	}

	@Test
	public void themeRestoresAndSavesPosition() {
		prefs.edit().putInt("theme", 2).commit();
		ThemeActivity activity = open(ThemeActivity.class);
		Spinner theme = (Spinner) activity.findViewById(R.id.theme_icone);
		assertEquals(2, theme.getSelectedItemPosition());
		// Four entries, so positions 0 to 3 are valid; 3 is selected next.
		assertEquals(4, theme.getCount());

		theme.setSelection(3);
		ShadowLooper.idleMainLooper();
		assertEquals(3, prefs.getInt("theme", -1));
	}
}
