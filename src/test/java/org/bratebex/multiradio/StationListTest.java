package org.bratebex.multiradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class StationListTest {

	@Before
	public void servers() throws Exception {
		Host.startServers();
	}

	static ListView listOf(Main main) {
		ListView list = (ListView) main.findViewById(R.id.channel_list);
		// Waits up to 20 s for exactly three laid-out rows; a station list of any other length
		// times out here.
		Host.waitFor("the station list", 20000, () -> list.getChildCount() == 3);
		return list;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsTheStationAndItsChannels() {
		Main main = Host.launch();
		ListView list = listOf(main);

		assertEquals("Test Station", ((TextView) main.findViewById(R.id.station_name)).getText().toString());
		View live = list.getChildAt(0);
		assertEquals("Channel One", text(live, R.id.channel_name));
		assertEquals("Talk", text(live, R.id.channel_genre));
		assertEquals("English", text(live, R.id.channel_dialect));
		// Row 0 has both a genre and a dialect, so its bullet shows; its live toggle is checked.
		assertEquals(View.VISIBLE, live.findViewById(R.id.channel_bullet).getVisibility());
		assertTrue(((ToggleButton) live.findViewById(R.id.channel_live)).isChecked());
		View other = list.getChildAt(2);
		assertEquals("Channel Three", text(other, R.id.channel_name));
		assertEquals("French", text(other, R.id.channel_dialect));
		assertFalse(((ToggleButton) other.findViewById(R.id.channel_live)).isChecked());
		ImageView background = (ImageView) main.findViewById(R.id.station_logo);
		Host.waitFor("the station's background", 5000, () -> background.getDrawable() != null);
	}

	@Test
	public void fetchedChannelsReachTheListOnlyOnTheMainThread() throws Exception {
		Main main = Host.launch();
		listOf(main);
		ImageView background = (ImageView) main.findViewById(R.id.station_logo);
		Host.waitFor("the station's background", 5000, () -> background.getDrawable() != null);
		ChannelInfo shown = main.getChannelList().get(0);
		main.fetchData();
		long end = System.currentTimeMillis() + 20000;
		// Sleeps in 20 ms steps while the main looper stays idle, that is until the fetch posts
		// work to it or 20 s pass. Until that work runs, the list still holds the same first
		// ChannelInfo; after Host.idle it holds a new one.
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end)
			Thread.sleep(20);

		assertSame(shown, main.getChannelList().get(0));
		Host.idle();
		assertNotSame(shown, main.getChannelList().get(0));
	}

	@Test
	public void bulletShowsOnlyWhenGenreAndDialectAreBothGiven() {
		Main main = Host.launch();
		ArrayList<ChannelInfo> channels = new ArrayList<ChannelInfo>();
		// The genre is the string "null" and the dialect is a real null: both count as missing,
		// and the "null" genre shows as empty text.
		channels.add(new ChannelInfo(0, "No genre", "null", "English", 1, false, "", "", "a", 1));
		channels.add(new ChannelInfo(1, "No dialect", "Talk", null, 2, false, "", "", "b", 2));
		ChannelListAdapter adapter = new ChannelListAdapter(main, channels);
		ListView parent = new ListView(main);

		View noGenre = adapter.getView(0, null, parent);
		assertEquals("", text(noGenre, R.id.channel_genre));
		assertEquals(View.INVISIBLE, noGenre.findViewById(R.id.channel_bullet).getVisibility());
		assertEquals(View.INVISIBLE,
				adapter.getView(1, null, parent).findViewById(R.id.channel_bullet).getVisibility());
	}

	@Test
	public void cachedNameAndBackgroundShowWhenTheStationApiIsDown() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("stationname", "Cached Station").commit();
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("background", 0);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// With the API stopped, the name must come from the stationname preference and the image
		// from the 8×8 PNG written to the "background" file.
		Host.stationApi.stop();
		try {
			Main main = Host.launch();
			Host.idle();

			assertEquals("Cached Station", ((TextView) main.findViewById(R.id.station_name)).getText().toString());
			assertNotNull(((ImageView) main.findViewById(R.id.station_logo)).getDrawable());
			assertNotNull(main.getBackground());
		} finally {
			// Restarted in finally because Host.startServers creates the servers only once per
			// process; without this, later tests would find the API down.
			Host.stationApi.start();
		}
	}

	@Test
	public void likeIsStoredByChannelNameAndRestoredOnTheNextStart() {
		Main main = Host.launch();
		listOf(main).getChildAt(1).findViewById(R.id.channel_iffavorite).performClick();
		// The like is stored as a boolean preference keyed by the channel's name.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("Channel Two", false));
		main.finish();

		// Host.prepare resets the app's static state but not its preferences, so the new list
		// restores the like set before.
		Main again = Host.launch();
		ListView list = listOf(again);
		assertTrue(((ToggleButton) list.getChildAt(1).findViewById(R.id.channel_iffavorite)).isChecked());
		assertFalse(((ToggleButton) list.getChildAt(0).findViewById(R.id.channel_iffavorite)).isChecked());
	}
}
