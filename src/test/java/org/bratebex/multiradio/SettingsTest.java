/*
 * Most tests reach SettingMain through the player's settings button. One reaches it from the
 * station list before any player exists, where AccountSetting must log out without MainActivity.
 * Each change is checked in shared preferences and in the views it relabels, both on SettingMain
 * and on the open MainActivity. The play bar on the settings screens is checked against
 * Main.main.rjPlayer and Main.playing.
 */
package org.bratebex.multiradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void servers() throws Exception {
		Host.startServers();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Launch, skip the welcome screen, tap the first station, press the player's settings button. */
	static SettingMain openSettings() {
		PlayerTest.open().findViewById(R.id.settings).performClick();
		return Host.startNext(SettingMain.class);
	}

	/** Presses and releases the phone's menu key on the screen. */
	static void pressMenuKey(Activity screen) {
		screen.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		screen.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
	}

	static void pressAndWait(Activity screen, boolean playing) {
		screen.findViewById(R.id.playbutton).performClick();
		// Waits until the player and the shared flag both match the wanted state, so a click that
		// changed only one of them fails.
		Host.waitFor("the stream playing: " + playing, 5000,
				() -> Main.main.rjPlayer.isPlaying() == playing && Main.playing == playing);
	}

	@Test
	public void skipOnTheWelcomeScreenIsStoredAndClosesIt() {
		Host.launch();
		Login login = Host.startNext(Login.class);
		login.findViewById(R.id.skip).performClick();

		assertTrue(prefs().getBoolean("skip", false));
		assertTrue(login.isFinishing());
	}

	@Test
	public void locationSwitchIsStoredToastedAndShownAgain() {
		SettingMain settings = openSettings();
		ToggleButton location = (ToggleButton) settings.findViewById(R.id.location_switch);
		// Location detection starts enabled when no value has been stored.
		assertTrue(location.isChecked());
		location.performClick();

		assertFalse(prefs().getBoolean("location", true));
		assertEquals("Location detection disabled", ShadowToast.getTextOfLatestToast());
		settings.findViewById(R.id.back).performClick();
		// The settings button on the still-open player makes a new SettingMain, which must show
		// the stored off state.
		MainActivity.main.findViewById(R.id.settings).performClick();
		assertFalse(((ToggleButton) Host.startNext(SettingMain.class).findViewById(R.id.location_switch)).isChecked());
	}

	@Test
	public void settingsFromTheStationListWorkBeforeAnyPlayerIsOpened() {
		// Plays the second station from its row, so only the list and its play bar exist. Setting
		// Main.main.firstname and the stored surveyFirstname makes the listener look signed in by
		// name.
		PlaybackTest.toggle(PlaybackTest.open().getChildAt(1), R.id.channel_pauseplay).performClick();
		Host.waitFor("the stream", 5000, PlaybackTest::streaming);
		Main.main.firstname = "Ann";
		prefs().edit().putString("surveyFirstname", "Ann").commit();
		Main.main.findViewById(R.id.settings).performClick();
		SettingMain settings = Host.startNext(SettingMain.class);
		// The play bar on the settings screen pauses the list's stream too.
		pressAndWait(settings, false);
		assertFalse(PlaybackTest.toggle(PlaybackTest.bar(), R.id.playbutton).isChecked());
		ToggleButton location = (ToggleButton) settings.findViewById(R.id.location_switch);
		assertTrue(location.isChecked());
		location.performClick();
		assertFalse(prefs().getBoolean("location", true));

		settings.findViewById(R.id.language_row).performClick();
		Host.startNext(LanguageSettings.class).findViewById(R.id.lang3).performClick();
		assertEquals("fr", prefs().getString("language", null));
		// Choosing lang3 stores fr and relabels the still-open settings screen at once.
		assertEquals("Paramètres", text(settings, R.id.setting_title));

		settings.findViewById(R.id.preference_row).performClick();
		Host.startNext(PreferenceSettings.class).findViewById(R.id.option3).performClick();
		assertEquals(3, prefs().getInt("option", 0));

		settings.findViewById(R.id.account_row).performClick();
		// With no Facebook session and no player, logout takes the branch that clears the name,
		// the stored survey name and the skip flag directly.
		Host.startNext(AccountSetting.class).findViewById(R.id.logout).performClick();
		assertNull(Main.main.firstname);
		assertNull(prefs().getString("surveyFirstname", null));
		assertFalse(prefs().getBoolean("skip", true));

		// A session is made active and logged is raised, so the next logout takes the Facebook
		// branch, which closes the session and clears logged.
		Session.setActiveSession(new Session("fb-access-token", "1001"));
		Main.main.logged = true;
		settings.findViewById(R.id.account_row).performClick();
		Host.startNext(AccountSetting.class).findViewById(R.id.logout).performClick();
		assertFalse(Main.main.logged);
		assertNull(Session.getActiveSession());
		// MainActivity.main stays null throughout, which is what sent both logouts to their
		// no-player branches.
		assertNull(MainActivity.main);
	}

	@Test
	public void playBarOnTheSettingsScreensPausesAndResumesTheStream() {
		SettingMain settings = openSettings();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.background_play).getVisibility());
		assertTrue(((ToggleButton) settings.findViewById(R.id.playbutton)).isChecked());
		pressAndWait(settings, false);
		pressAndWait(settings, true);

		settings.findViewById(R.id.preference_row).performClick();
		PreferenceSettings preference = Host.startNext(PreferenceSettings.class);
		pressAndWait(preference, false);
		pressAndWait(preference, true);
	}

	@Test
	public void languageRelabelsTheSettingsScreenAndThePlayer() {
		SettingMain settings = openSettings();
		settings.findViewById(R.id.language_row).performClick();
		LanguageSettings language = Host.startNext(LanguageSettings.class);
		pressMenuKey(language);
		pressMenuKey(settings);
		// Each row holds the stored code, then the texts expected on the settings screen and on
		// the player.
		String[][] expected = {
				{ "sp", "Ajustes", "Ubicación", "Idioma", "Español", "Bienvenido a la emisora",
						"Información sobre esta emisora." },
				{ "fr", "Paramètres", "Localisation", "Langue", "Français", "Bienvenue sur la station",
						"Informations sur cette station." } };
		int[] rows = { R.id.lang2, R.id.lang3 };
		for (int i = 0; i < rows.length; i++) {
			// Picking a language must relabel both the settings screen behind and the open player
			// at once.
			language.findViewById(rows[i]).performClick();
			String[] want = expected[i];
			assertEquals(want[0], prefs().getString("language", null));
			assertEquals(want[1], text(settings, R.id.setting_title));
			assertEquals(want[2], text(settings, R.id.location_str));
			assertEquals(want[3], text(settings, R.id.language_str));
			assertEquals(want[4], text(settings, R.id.language_sub));
			assertEquals(want[5], text(MainActivity.main, R.id.caption1));
			assertEquals(want[6], text(MainActivity.main, R.id.infopanel_str));
		}
	}

	@Test
	public void preferenceOptionIsStoredAndPassedToThePlayer() {
		openSettings().findViewById(R.id.preference_row).performClick();
		PreferenceSettings preference = Host.startNext(PreferenceSettings.class);
		pressMenuKey(preference);
		int[] rows = { R.id.option1, R.id.option2, R.id.option3 };
		for (int option = 1; option <= 3; option++) {
			preference.findViewById(rows[option - 1]).performClick();
			assertEquals(option, prefs().getInt("option", 0));
			// Each option also reaches the open player's option field straight away.
			assertEquals(option, MainActivity.main.option);
		}
	}

	@Test
	public void accountShowsTheListenerByFirstNameAndLogsOut() {
		SettingMain settings = openSettings();
		// Setting only the first name is enough for the account screen to greet the listener by
		// it.
		Main.main.firstname = "Ann";
		settings.findViewById(R.id.account_row).performClick();
		AccountSetting account = Host.startNext(AccountSetting.class);
		assertEquals("Signed in as Ann", text(account, R.id.account_name));

		// Here the player is open, so logout goes through MainActivity.logoutUserData, which must
		// clear the same name and skip flag.
		account.findViewById(R.id.logout).performClick();
		assertNull(Main.main.firstname);
		assertFalse(prefs().getBoolean("skip", true));
		assertTrue(account.isFinishing());
	}
}
