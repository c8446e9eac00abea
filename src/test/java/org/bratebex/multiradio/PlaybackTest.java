/*
 * Each test starts the servers, launches Main, skips Login, then plays from a list row, the play
 * bar or the player screen MainActivity. Clicks and key events drive the app, and Host.waitFor
 * polls until Main.main.rjPlayer and the static Main.playing reach the wanted state. One test also
 * asks Studio for the sessions of content 201, to see a listener session open and then close.
 * PlayerTest and SettingsTest reuse the static helpers.
 */
package org.bratebex.multiradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;
import standin.Studio;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	@Before
	public void servers() throws Exception {
		Host.startServers();
	}

	/** Starts the app, skips the welcome screen and waits for the station list. */
	static ListView open() {
		Main main = Host.launch();
		// startNext hands back the Login screen that Main started; pressing skip closes it, which
		// leaves the station list in front.
		Host.startNext(Login.class).findViewById(R.id.skip).performClick();
		return StationListTest.listOf(main);
	}

	/** Lets 20 ms of phone time pass (the app's delayed posts run); true while the stream plays. */
	static boolean streaming() {
		// Idling the main looper for 20 ms runs the posts that fall due in that window, so a pause
		// or play click has taken effect before isPlaying is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return Main.main.rjPlayer.isPlaying();
	}

	static ToggleButton toggle(View parent, int id) {
		return (ToggleButton) parent.findViewById(id);
	}

	static View bar() {
		return Main.main.findViewById(R.id.background_play);
	}

	@Test
	public void playAndPauseFromTheRowAndThePlayBar() {
		ListView list = open();
		// Row 1 is the second station, which is why the bar must name Channel Two.
		toggle(list.getChildAt(1), R.id.channel_pauseplay).performClick();
		Host.waitFor("the stream", 5000, PlaybackTest::streaming);
		assertEquals(View.VISIBLE, bar().getVisibility());
		assertEquals("Channel Two", StationListTest.text(bar(), R.id.station_name_ind));
		ToggleButton barButton = toggle(bar(), R.id.playbutton);
		assertTrue(barButton.isChecked());

		// Pausing from the bar must clear Main.playing and stop the player at once. Resuming must
		// also re-check the row's own toggle.
		barButton.performClick();
		assertFalse(Main.playing);
		assertFalse(streaming());
		barButton.performClick();
		Host.waitFor("the stream again", 5000, PlaybackTest::streaming);
		assertTrue(toggle(list.getChildAt(1), R.id.channel_pauseplay).isChecked());

		// Pausing from the row hides the bar, rather than leaving it shown in a paused state.
		toggle(list.getChildAt(1), R.id.channel_pauseplay).performClick();
		assertFalse(streaming());
		assertEquals(View.GONE, bar().getVisibility());
	}

	@Test
	public void playingAnotherRowSwitchesTheStreamToItsMount() {
		ListView list = open();
		toggle(list.getChildAt(0), R.id.channel_pauseplay).performClick();
		Host.waitFor("the stream", 5000, PlaybackTest::streaming);
		toggle(list.getChildAt(2), R.id.channel_pauseplay).performClick();
		Host.waitFor("the second stream", 5000, PlaybackTest::streaming);

		// The player's MediaPlayer is private, so it is read by reflection. Its data source is
		// then compared with the stream URL built from the third channel's mount.
		MediaPlayer player = ReflectionHelpers.getField(Main.main.rjPlayer, "player");
		String mount = Main.main.getChannelList().get(2).getRadioMount();
		assertEquals(DataSource.toDataSource("http://stream.radiojar.com/" + mount), shadowOf(player).getDataSource());
	}

	@Test
	public void openingAStationPlaysItAndHoldsAListenerSessionUntilPaused() {
		ListView list = open();
		// Sessions that were already listening before the tap are remembered, so a leftover
		// session is not taken for this one.
		Set<String> before = listening(201);
		list.performItemClick(list.getChildAt(0), 0, 0);
		MainActivity player = Host.startNext(MainActivity.class);

		Host.waitFor("the stream", 5000, PlaybackTest::streaming);
		assertTrue(Main.playing);
		assertTrue((Boolean) ReflectionHelpers.getField(player.stopwatch, "mStarted"));
		assertEquals(View.GONE, player.findViewById(R.id.station_loading).getVisibility());
		Set<String> session = new HashSet<String>();
		// Gathers new ids over successive polls and passes only when exactly one new session has
		// appeared.
		Host.waitFor("the listener session", 10000, () -> {
			session.addAll(listening(201));
			session.removeAll(before);
			return session.size() == 1;
		});

		player.findViewById(R.id.playbutton).performClick();
		assertFalse(Main.playing);
		assertFalse(streaming());
		assertFalse((Boolean) ReflectionHelpers.getField(player.stopwatch, "mStarted"));
		// Up to 15 seconds are allowed for the session's ids to leave the listening set. After
		// that, rtapi's listenerUpdate must be cleared.
		Host.waitFor("the session's end", 15000, () -> !listening(201).containsAll(session));
		Host.waitFor("its updates to stop", 5000,
				() -> ReflectionHelpers.getField(Main.main.rtapi, "listenerUpdate") == null);
	}

	@Test
	public void backOnTheListGoesToBackgroundWhilePlayingElseStopsTheService() {
		ListView list = open();
		Main main = Main.main;
		toggle(list.getChildAt(0), R.id.channel_pauseplay).performClick();
		Host.waitFor("the stream", 5000, PlaybackTest::streaming);
		// While the stream plays, back is handled by moving the task to the back, which leaves
		// Main alive.
		assertTrue(back(main));
		assertTrue(shadowOf(main).isTaskMovedToBack());
		assertFalse(main.isFinishing());

		toggle(list.getChildAt(0), R.id.channel_pauseplay).performClick();
		back(main);
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(PJSUAService.class.getName(), stopped.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void backOnThePlayerReturnsToTheListWithThePlayBar() {
		ListView list = open();
		// Counts observers on system settings before the player opens. The player adds one while
		// it is shown and must remove it when destroyed.
		int observers = volumeObservers();
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The player is built with a controller from the intent Main started, so the test itself
		// can drive pause, stop and destroy.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, opened).setup();
		MainActivity player = controller.get();
		Host.waitFor("the stream", 5000, PlaybackTest::streaming);
		assertEquals(observers + 1, volumeObservers());

		back(player);
		assertTrue(player.isFinishing());
		controller.pause().stop().destroy();
		assertEquals(observers, volumeObservers());
		assertFalse(Main.main.isFinishing());
		assertEquals(View.VISIBLE, bar().getVisibility());
		assertEquals("Channel Three", StationListTest.text(bar(), R.id.station_name_ind));
		assertTrue(toggle(bar(), R.id.playbutton).isChecked());
	}

	@Test
	public void headsetPlugTurnsTheSpeakerphoneOffAndUnplugOn() {
		open();
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		assertTrue(audio.isSpeakerphoneOn());
		plug(1);
		assertFalse(audio.isSpeakerphoneOn());
		plug(0);
		assertTrue(audio.isSpeakerphoneOn());
	}

	static void plug(int state) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		Host.idle();
	}

	/** Presses and releases the back key; true if the press was handled. */
	static boolean back(Activity activity) {
		boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Only the down event's result is returned; the up event is still sent so that the press
		// completes.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.idle();
		return handled;
	}

	static int volumeObservers() {
		return shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.getContentObservers(Settings.System.CONTENT_URI).size();
	}

	/** Ids of the content's sessions in state "listen", as the studio lists them. */
	static Set<String> listening(int content) {
		try {
			Studio studio = new Studio();
			JSONArray list = studio.sessions(content);
			// The connection is closed before the list is read, so a parse failure cannot leave it
			// open.
			studio.closeBlocking();
			Set<String> ids = new HashSet<String>();
			for (int i = 0; i < list.length(); i++)
				if ("listen".equals(list.getJSONObject(i).getString("state")))
					ids.add(list.getJSONObject(i).getString("id"));
			return ids;
		} catch (Exception e) {
			// Any failure becomes an AssertionError, so callers, including waitFor lambdas, need
			// not handle checked exceptions.
			throw new AssertionError(e);
		}
	}
}
