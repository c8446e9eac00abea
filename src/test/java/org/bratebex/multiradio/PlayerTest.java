/*
 * Each test reaches MainActivity as a user would, through the station list and a tap on the first
 * row, and waits for the stream before acting. Results are read back from views, shared
 * preferences, toasts and the activities the shadow application records as started. The voice-call
 * flow is driven by hand: the player's request is peeked, ListeningMethod is finished by a button,
 * and its result is handed back to the player. The player then dials or not according to the
 * stored option.
 */
package org.bratebex.multiradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	@Before
	public void servers() throws Exception {
		Host.startServers();
	}

	static ShadowApplication phone() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	/** Starts the app, skips the welcome screen and opens the first channel's player. */
	static MainActivity open() {
		PlaybackTest.open();
		return tapFirstRow(Main.main);
	}

	static MainActivity tapFirstRow(Main main) {
		ListView list = StationListTest.listOf(main);
		list.performItemClick(list.getChildAt(0), 0, 0);
		MainActivity player = Host.startNext(MainActivity.class);
		Host.waitFor("the stream", 5000, () -> main.rjPlayer.isPlaying());
		return player;
	}

	static boolean streaming() {
		return Main.main.rjPlayer.isPlaying();
	}

	/** Presses voice call, answers ListeningMethod with the given button and hands its result back. */
	static void answerListeningMethod(MainActivity player, int button) {
		player.findViewById(R.id.voicecall).performClick();
		// The intent is peeked rather than taken, so startNext below still finds the
		// ListeningMethod intent; it is kept to match the result to the request.
		Intent asked = phone().peekNextStartedActivity();
		ListeningMethod method = Host.startNext(ListeningMethod.class);
		method.findViewById(button).performClick();
		assertTrue(method.isFinishing());
		// receiveResult feeds the finished screen's code and intent to the player, as
		// onActivityResult would receive them.
		shadowOf(player).receiveResult(asked, shadowOf(method).getResultCode(), shadowOf(method).getResultIntent());
	}

	static void assertDialed() {
		Intent call = phone().getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550199", call.getDataString());
	}

	@Test
	public void playButtonPausesAndRestartsTheStream() {
		MainActivity player = open();
		assertTrue(Main.playing);
		View play = player.findViewById(R.id.playbutton);

		play.performClick();
		Host.idle();
		assertFalse(Main.playing);
		assertFalse(streaming());

		play.performClick();
		Host.waitFor("the stream again", 5000, PlayerTest::streaming);
		assertTrue(Main.playing);
	}

	@Test
	public void withoutNetworkThePlayButtonStopsAndWillNotStart() {
		MainActivity player = open();
		View play = player.findViewById(R.id.playbutton);
		// With no active network, NetworkUtility.isNetworkAvailable returns false for every later
		// click.
		shadowOf((ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);

		// The first press pauses without a toast, because stopping needs no network.
		play.performClick();
		Host.idle();
		assertFalse(Main.playing);
		assertNull(ShadowToast.getLatestToast());

		// The second press would start playback, so it is refused with the network_con toast and
		// nothing plays.
		play.performClick();
		Host.idle();
		assertEquals(player.getString(R.string.network_con), ShadowToast.getTextOfLatestToast());
		assertFalse(Main.playing);
	}

	@Test
	public void infoPanelShowsAndClosesByButtonOrSwipeDown() {
		MainActivity player = open();
		View panel = player.findViewById(R.id.info_panel);
		player.findViewById(R.id.info).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		player.findViewById(R.id.close).performClick();
		assertEquals(View.GONE, panel.getVisibility());

		player.findViewById(R.id.info).performClick();
		// A downward swipe of 55 pixels, from y 5 to y 60 over 90 ms, must be enough to close the
		// panel.
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 90, MotionEvent.ACTION_UP, 5, 60, 0));
		assertEquals(View.GONE, panel.getVisibility());
	}

	/** Threads running the player's own code: its caption and title scrollers. */
	static int scrollers() {
		// A thread counts once, at its first frame from a class nested in MainActivity, however
		// deep that frame lies.
		int count = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(MainActivity.class.getName() + "$")) {
					count++;
					break;
				}
			}
		}
		return count;
	}

	@Test
	public void draggingOnTheCaptionOrTitleScrollsItFromOneThreadUntilReleased() {
		MainActivity player = open();
		for (int id : new int[] { R.id.caption1, R.id.stationname_display }) {
			View text = player.findViewById(id);
			// Three moves of 1 pixel each, spread over 30 ms, make a drag. After idling, exactly
			// one scroller thread must run, not one per move.
			text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
			for (int move = 1; move <= 3; move++)
				text.dispatchTouchEvent(MotionEvent.obtain(0, move * 10, MotionEvent.ACTION_MOVE, 5 + move, 5, 0));
			Host.idle();
			assertEquals(1, scrollers());

			text.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 9, 5, 0));
			// Releasing must end the thread within 2 seconds, before the next view is tried, so
			// the count starts from zero again.
			Host.waitFor("the scroller to stop", 2000, () -> scrollers() == 0);
		}
	}

	@Test
	public void shareOffersTheStationLinkInAChooser() {
		MainActivity player = open();
		player.findViewById(R.id.share).performClick();

		Intent chooser = phone().getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("https://play.google.com/store/apps/details?id=org.bratebex.teststation",
				send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Test Station", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void favouriteIsStoredAndRestoredWhenThePlayerOpensAgain() {
		MainActivity player = open();
		player.findViewById(R.id.favorite).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(player).getBoolean("like", false));
		// A back press finishes the player. Tapping the row again builds a new one, which must
		// read the stored like back from preferences.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(player.isFinishing());

		MainActivity again = tapFirstRow(Main.main);
		assertTrue(((ToggleButton) again.findViewById(R.id.favorite)).isChecked());
	}

	@Test
	public void voiceAnswerDialsTheStationAndLaterPressesDialAtOnce() {
		MainActivity player = open();
		answerListeningMethod(player, R.id.listen_voice);
		assertDialed();

		// The question is asked once: from then on the button dials straight away.
		player.findViewById(R.id.voicecall).performClick();
		assertDialed();
	}

	@Test
	public void optionThreeDialsWithoutAskingAndTheDataAnswerDoesNotDial() {
		// Option 3 is stored before the app starts, so the player reads it when it opens.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("option", 3).commit();
		MainActivity player = open();
		player.findViewById(R.id.voicecall).performClick();
		assertDialed();

		// selectOption(1) switches back to asking first, and this time the data answer must start
		// no activity.
		player.selectOption(1);
		answerListeningMethod(player, R.id.listen_data);
		assertNull(phone().getNextStartedActivity());
	}

	@Test
	public void offAirScreenQueuesOrJustCloses() {
		MainActivity player = open();
		View queuePanel = player.findViewById(R.id.queue_panel);

		// The screen is built on its own rather than from the player, yet its buttons change the
		// open player's queue panel.
		Activity cancelled = Robolectric.buildActivity(OffAirNotification.class).setup().get();
		cancelled.findViewById(R.id.cancel).performClick();
		assertTrue(cancelled.isFinishing());
		assertEquals(View.INVISIBLE, queuePanel.getVisibility());

		Activity queued = Robolectric.buildActivity(OffAirNotification.class).setup().get();
		queued.findViewById(R.id.queue).performClick();
		assertTrue(queued.isFinishing());
		assertEquals(View.VISIBLE, queuePanel.getVisibility());
		// Queueing also sets the player's queued flag.
		assertTrue(player.queued);
	}
}
