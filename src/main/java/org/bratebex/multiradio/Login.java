/*
 * Signs the listener in through the Facebook SDK or records a skip, both through Main.main.
 * Sign-in runs two asynchronous steps: opening the session, then a Graph me request. A failure in
 * either step shows a toast and leaves the screen open.
 */
package org.bratebex.multiradio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

/**
 * Welcome screen that Main opens at start: sign in with Facebook, or skip. Either way it closes.
 */
public class Login extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
	}

	public void loginFacebook(View view) {
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			@Override
			public void call(final Session session, SessionState state, Exception exception) {
				// Any state other than opened counts as an error here, including a callback that
				// carries an exception.
				if (session == null || !session.isOpened()) {
					showError();
					return;
				}
				Request.newMeRequest(session, new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (user == null) {
							showError();
							return;
						}
						// The token and the user id are read together, only after both steps have
						// succeeded.
						Main.main.sendFBAccessToken(session.getAccessToken(), user.getId());
						finish();
					}
				}).executeAsync();
			}
		});
	}

	public void skip(View view) {
		Main.main.saveSkip(true);
		finish();
	}

	private void showError() {
		Toast.makeText(this, getResources().getString(R.string.fb_error), Toast.LENGTH_LONG).show();
	}
}
