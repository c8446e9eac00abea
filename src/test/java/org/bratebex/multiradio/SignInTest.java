package org.bratebex.multiradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SipHeaderVector;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.Studio;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Before
	public void servers() throws Exception {
		Host.startServers();
	}

	/** Launches the app with a Facebook user signed in on the phone and signs in on the welcome screen. */
	private static Main signInWithFacebook() throws Exception {
		// A listener token kept from an earlier sign-in of this user (Main keeps "fbID-token" pairs).
		String data = "1001-kepttoken";
		// The pair is written to one of two places, picked by the storage state: fb_tokens.txt in
		// the app's files directory when external storage reports mounted, otherwise the fb_tokens
		// preference.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			FileWriter out = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "fb_tokens.txt"));
			out.write(data);
			out.close();
		} else {
			SettingsTest.prefs().edit().putString("fb_tokens", data).commit();
		}
		// The user id 1001 matches the seeded pair, so the tests can expect "kepttoken" rather
		// than a new token, as the header and logout cookie checks below do.
		Session.setActiveSession(new Session("fb-access-token", "1001"));
		Main main = Host.launch();
		Login login = Host.startNext(Login.class);
		login.findViewById(R.id.fb_login).performClick();
		// Login finishing marks the sign-in as done; the wait fails after 5 s.
		Host.waitFor("the sign-in", 5000, login::isFinishing);
		return main;
	}

	private static MainActivity openLiveChannel(Main main) {
		MainActivity player = PlayerTest.tapFirstRow(main);
		// speakToHostFlag turning true is taken as the live data having arrived, allowing up to 30
		// s.
		Host.waitFor("the live data", 30000, () -> player.speakToHostFlag);
		return player;
	}

	@Test
	public void signInFailsWithAMessageWhenNobodyIsSignedInOnThePhone() {
		Host.launch();
		Login login = Host.startNext(Login.class);
		login.findViewById(R.id.fb_login).performClick();
		// Runs what the click posted to the main thread, so the toast exists before it is read.
		Host.idle();
		assertEquals("Sign-in failed. Please try again.", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
	}

	@Test
	public void signedInListenerSpeaksToTheHostWithTheListenerTokenInTheCall() throws Exception {
		Main main = signInWithFacebook();
		assertTrue(main.logged);
		MainActivity player = openLiveChannel(main);

		player.findViewById(R.id.speaktohost).performClick();
		Host.waitFor("the queue", 30000, () -> player.findViewById(R.id.queue_panel).getVisibility() == View.VISIBLE);

		assertNotNull(new Studio().session(201, "hand"));
		// The dialed code and the last header both carry 101. The three headers set this call
		// apart from one by a listener who only gave a first name, where SpeakToHostTest expects
		// none.
		assertEquals("*101", PJSUAService.currentCall.getDialedDtmf());
		SipHeaderVector headers = PJSUAService.currentCall.getLastCallOpParam().getTxOption().getHeaders();
		assertEquals(3, headers.size());
		assertEquals("X-ZR-call_type", headers.get(0).getHName());
		assertEquals("ANDROID", headers.get(0).getHValue());
		assertEquals("kepttoken", headers.get(1).getHValue());
		assertEquals("101", headers.get(2).getHValue());
	}

	@Test
	public void accountScreenLogsTheFacebookUserOut() throws Exception {
		Main main = signInWithFacebook();
		openLiveChannel(main).findViewById(R.id.settings).performClick();
		Host.startNext(SettingMain.class).findViewById(R.id.account_row).performClick();
		AccountSetting account = Host.startNext(AccountSetting.class);
		assertEquals("Signed in with Facebook", ((TextView) account.findViewById(R.id.account_name)).getText().toString());

		account.findViewById(R.id.logout).performClick();
		// Both must hold: a logout reached the station API, and the "skip" preference reads false.
		// True is the default, so a missing key keeps the wait going.
		Host.waitFor("the logout", 10000,
				() -> !Host.stationApi.logouts().isEmpty() && !SettingsTest.prefs().getBoolean("skip", true));
		JSONObject logout = Host.stationApi.logouts().get(0);
		assertEquals(1, logout.getJSONObject("facebook").getInt("logout"));
		assertEquals("kepttoken|", logout.getString("persistenceCookie"));
		assertNull(Session.getActiveSession());
		assertFalse(main.logged);
	}
}
