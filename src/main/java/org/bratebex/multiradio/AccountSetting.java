package org.bratebex.multiradio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;

/**
 * Shows who is signed in and logs them out: a Facebook session through setFBLogout, a listener
 * who gave a first name through logoutUserData; without a player, on the station list only.
 */
public class AccountSetting extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_setting);

		TextView account = (TextView) findViewById(R.id.account_name);
		if (isFacebookSession()) {
			account.setText("Signed in with Facebook");
		} else if (Main.main.isUserDatalogged()) {
			account.setText("Signed in as " + Main.main.firstname);
		} else {
			account.setText("Not signed in");
		}
	}

	private boolean isFacebookSession() {
		Session session = Session.getActiveSession();
		return session != null && session.isOpened();
	}

	public void logout(View view) {
		if (isFacebookSession()) {
			if (MainActivity.main != null) MainActivity.main.setFBLogout();
			else Main.main.logged = false;
			Session.getActiveSession().closeAndClearTokenInformation();
		} else if (MainActivity.main != null) {
			MainActivity.main.logoutUserData();
		} else {
			// Without a player, the station list forgets the listener as logoutUserData does.
			Main.main.logged = false;
			Main.main.firstname = null;
			Main.main.deleteSurveyAccount();
			Main.main.saveSkip(false);
		}
		finish();
	}

	public void back(View view) {
		finish();
		overridePendingTransition(R.anim.left_to_right2, R.anim.right_to_left2);
	}
}
