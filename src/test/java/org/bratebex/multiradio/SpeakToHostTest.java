/*
 * Drives the speak-to-the-host flow for a listener who has not signed in with Facebook. Before
 * each test the servers start and the player opens; the label reading "Speak to the host" is taken
 * as live data having loaded. raiseHandAsNewListener fills the MicNotification form and waits for
 * the queue panel. The tests then move the listener between queue, on air and radio in several
 * ways: Studio state changes, SIP instant messages delivered straight to PJSUAService.currentCall,
 * the cancel and end buttons, and the call volume.
 */
package org.bratebex.multiradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.SipRxData;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.Studio;

@RunWith(RobolectricTestRunner.class)
public class SpeakToHostTest {
	private Main main;
	private MainActivity player;

	@Before
	public void openTheLiveChannel() throws Exception {
		Host.startServers();
		player = PlayerTest.open();
		main = Main.main;
		Host.waitFor("the live data", 30000, () -> text(R.id.speaktohost_label).equals("Speak to the host"));
	}

	private String text(int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	private boolean shows(int id) {
		// Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
		return player.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void raiseHandAsNewListener() {
		player.findViewById(R.id.speaktohost).performClick();
		MicNotification mic = Host.startNext(MicNotification.class);
		((EditText) mic.findViewById(R.id.first_name)).setText("Ann");
		mic.findViewById(R.id.send).performClick();
		Host.waitFor("the queue", 20000, () -> shows(R.id.queue_panel));
	}

	@Test
	public void liveDataShowsOnThePlayer() {
		assertEquals("Channel One", text(R.id.stationname_display));
		assertEquals("Morning Talk", text(R.id.caption1));
		assertEquals("Morning talk and callers, live from the studio.", text(R.id.infopanel_str));
		Host.waitFor("the background image", 10000, () -> player.getBackground() != null);
		assertEquals("Channel One", player.getStationName());
		assertTrue(main.rjPlayer.isPlaying());
	}

	@Test
	public void newListenerGivesAFirstNameRaisesTheHandAndIsQueued() throws Exception {
		player.findViewById(R.id.speaktohost).performClick();
		MicNotification mic = Host.startNext(MicNotification.class);
		mic.findViewById(R.id.send).performClick();
		assertEquals("Please enter your first name.", ShadowToast.getTextOfLatestToast());
		assertFalse(mic.isFinishing());

		((EditText) mic.findViewById(R.id.first_name)).setText("Ann");
		mic.findViewById(R.id.send).performClick();
		// The form closes as soon as a name is sent, while the queue panel may take up to 20 s to
		// show.
		assertTrue(mic.isFinishing());
		Host.waitFor("the queue", 20000, () -> shows(R.id.queue_panel));

		assertNotNull(new Studio().session(201, "hand"));
		assertEquals("*101", PJSUAService.currentCall.getDialedDtmf());
		// There are no SIP headers for this listener; a call after Facebook sign-in carries three,
		// as SignInTest expects.
		assertEquals(0, PJSUAService.currentCall.getLastCallOpParam().getTxOption().getHeaders().size());
		assertFalse(shows(R.id.speaktohost));
	}

	@Test
	public void studioPutsTheListenerOnAirAndBackToListening() throws Exception {
		raiseHandAsNewListener();
		Studio studio = new Studio();
		String session = studio.session(201, "hand").getString("id");

		// onair shows the on-air grid and hides the queue. listen hides the grid and shows the
		// toast; radio playback resumes later, so it is waited for separately.
		studio.setState(session, "onair");
		Host.waitFor("on air", 15000, () -> shows(R.id.onairgrid_panel));
		assertFalse(shows(R.id.queue_panel));

		studio.setState(session, "listen");
		Host.waitFor("off air", 15000, () -> !shows(R.id.onairgrid_panel));
		assertEquals("You are no longer on air", ShadowToast.getTextOfLatestToast());
		Host.waitFor("the radio again", 10000, () -> main.rjPlayer.isPlaying());
		assertTrue(shows(R.id.speaktohost));
	}

	@Test
	public void sipMessagesWithCseq105And106PutTheListenerOnAndOffAir() {
		// The cseq in the info string picks the action: 105 puts the listener on air and 107
		// leaves the grid as it was. A non-number gives a toast starting with "Error: ", and 106
		// takes the listener off air and shows the speak button again.
		raiseHandAsNewListener();
		deliverSipMessage("MESSAGE/cseq=105 (rdata0x1)");
		assertTrue(shows(R.id.onairgrid_panel));

		deliverSipMessage("MESSAGE/cseq=107 (rdata0x2)");
		assertTrue(shows(R.id.onairgrid_panel));
		deliverSipMessage("MESSAGE/cseq=x (rdata0x3)");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));

		deliverSipMessage("MESSAGE/cseq=106 (rdata0x4)");
		assertFalse(shows(R.id.onairgrid_panel));
		assertTrue(shows(R.id.speaktohost));
	}

	private void deliverSipMessage(String info) {
		SipRxData rdata = new SipRxData();
		rdata.setInfo(info);
		OnInstantMessageParam prm = new OnInstantMessageParam();
		prm.setRdata(rdata);
		PJSUAService.currentCall.onInstantMessage(prm);
		// Advances the main looper's clock by 20 ms and runs what is due, so UI changes the
		// message posted are made before the asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	@Test
	public void cancellingTheQueueOrEndingOnAirGoesBackToTheRadio() throws Exception {
		raiseHandAsNewListener();
		player.findViewById(R.id.queue_btn).performClick();
		assertFalse(shows(R.id.queue_panel));
		Host.waitFor("the radio again", 10000, () -> main.rjPlayer.isPlaying());

		player.findViewById(R.id.speaktohost).performClick();
		Host.waitFor("the queue again", 20000, () -> shows(R.id.queue_panel));
		// RtapiServer drops a connection's subscriptions in onClose. A count of exactly one
		// therefore means the first request's socket has closed and only the new one listens to
		// content 201.
		Host.waitFor("the first request's socket to close", 5000, () -> Host.rtapi.subscribers(201) == 1);
		Studio studio = new Studio();
		studio.setState(studio.session(201, "hand").getString("id"), "onair");
		Host.waitFor("on air", 15000, () -> shows(R.id.onairgrid_panel));
		((ViewGroup) player.findViewById(R.id.onairgrid_panel)).getChildAt(1).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(shows(R.id.onairgrid_panel));
		Host.waitFor("the radio again", 10000, () -> main.rjPlayer.isPlaying());
	}

	@Test
	public void volumeKeysSetTheCallsTransmitLevel() {
		raiseHandAsNewListener();
		AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
		player.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
		Host.idle();
		// The expected level is the stream volume over max - 1; with a maximum of 5, for example,
		// that is 2 / 4 = 0.5.
		assertEquals(2f / (max - 1), MyCall.am.getTxLevel(), 0.001f);
	}
}
