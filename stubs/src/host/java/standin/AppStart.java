// The start command's runner (not a test): starts the stand-in servers, launches the app on the
// Robolectric phone as a user would, skips the welcome screen and prints the station list.
package standin;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.bratebex.multiradio.Login;
import org.bratebex.multiradio.Main;
import org.bratebex.multiradio.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Host.startServers();
		Main main = Host.launch();

		Login login = Host.startNext(Login.class);
		System.out.println("Welcome screen shown; skipping it.");
		login.findViewById(R.id.skip).performClick();
		System.out.println("Welcome screen closed: " + login.isFinishing());

		ListView list = (ListView) main.findViewById(R.id.channel_list);
		Host.waitFor("the station list", 20000, () -> list.getChildCount() > 0);

		System.out.println("Station: " + text(main, R.id.station_name));
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			boolean live = ((ToggleButton) row.findViewById(R.id.channel_live)).isChecked();
			System.out.println("  " + text(row, R.id.channel_name) + " | " + text(row, R.id.channel_genre)
					+ " | " + text(row, R.id.channel_dialect) + (live ? " | LIVE" : ""));
		}
	}

	private static CharSequence text(Object parent, int id) {
		View view = parent instanceof View ? ((View) parent).findViewById(id)
				: ((android.app.Activity) parent).findViewById(id);
		return ((TextView) view).getText();
	}
}
