package org.bratebex.multiradio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Asks a listener who has not signed in for a first name before speaking to the host, and sends
 * it as survey data.
 */
public class MicNotification extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mic_notification);
	}

	public void send(View view) {
		String name = ((EditText) findViewById(R.id.first_name)).getText().toString().trim();
		if (name.isEmpty()) {
			Toast.makeText(this, "Please enter your first name.", Toast.LENGTH_SHORT).show();
			return;
		}
		Main.main.firstname = name;
		Main.main.sendSurveyData(name);
		finish();
	}

	public void cancel(View view) {
		finish();
	}
}
