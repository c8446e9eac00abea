/*
 * Runs a radio app's listening screen. It switches between a stream player reached through Main
 * and a voice call carried by a bound PJSUAService, and shows a loading spinner, a speak-to-host
 * queue and on-air panels around them. Play, call and speak-to-host buttons lead into makeCall,
 * makePJSUACall and speaktohost, which read and write static flags on Main (playing, calling,
 * loading, processing) that other screens share. runLoading and stopLoading bracket each step with
 * a spinner and record curState, which onPause reads. Tokens, language, favourite, options and
 * elapsed call time persist in default shared preferences or external files.
 */
package org.bratebex.multiradio;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.util.hardware.HeadsetPlugReceiver;
import org.util.network.NetworkUtility;
import org.util.others.ImageLoadTask;

/**
 * The static field main points at the most recent instance, set first in onCreate; updateLanguage
 * and the loading helpers reach views through it.
 */
public class MainActivity extends Activity {
	private AudioManager audioManager = null;
	private HeadsetPlugReceiver headsetPlugReceiver;
	private Dialog dialog, onairDialog;
	/**
	 * Y positions recorded by the info panel's touch listener on down and on up; a downward move
	 * of more than MIN_DISTANCE pixels closes the panel.
	 */
	private float y1 = 0, y2 = 0;
	static final int MIN_DISTANCE = 50;
	private Bitmap background;
	private String didNo, directNo, serverAdd;
	/**
	 * Assigned in onCreate before updateLanguage runs, because updateLanguage resolves resources
	 * through this reference.
	 */
	public static MainActivity main;
	public static boolean notifAllowed = true;
	public String sipURL;
	private TextView title, caption, caption1, infoPanel, speaktohostLabel;
	public ImageView iv;
	private ImageView stationBG;
	private View onairPanel, onairgridPanel, queuePanel, speakToHost,
			volumeControl;
	public Chronometer stopwatch;
	private TextView animLabel;
	private RotateAnimation anim;
	public TransparentProgressDialog loadDialog = null;
	/**
	 * While either flag is true, initialSpeakToHost leaves the panels alone, so a metadata refresh
	 * does not hide the queue or on-air view.
	 */
	public boolean queued, onair;
	private HashMap<String, String> fbTokens = new HashMap<String, String>();
	private HashMap<String, String> surveyTokens = new HashMap<String, String>();
	private SharedPreferences edit;
	private SharedPreferences.Editor editor;
	public boolean like = false;
	/**
	 * Stays -1 until updatePreference loads the stored value, which defaults to 1; a value of 3
	 * makes makeVoiceCall and onActivityResult skip the listening-method chooser.
	 */
	public int option = -1;
	public String lang;
	public boolean restarting;
	public boolean speakToHostFlag;
	public static int REQUEST_CODE = 11;
	/**
	 * Values for curState. runLoading stores its action argument and stopLoading resets it to
	 * NONE. With DISCON, runLoading also ends the call and stopLoading presses the play button
	 * again.
	 */
	public static final short DISCON = 0, LOADING = 1, NONE = 2;
	public static short curState;
	public String tokenWhole;
	public String listenerID;
	protected String token, radiojarMount;
	private Handler ui;
	public SettingsContentObserver mSettingsContentObserver;
	private Intent serviceIntent;
	private boolean networkCheckFlag;
	private Timer timer, networkCheck;
	private static RTAPI_STAGE STAGE = RTAPI_STAGE.SYS_LOGIN;
	
	private PJSUAService pjsuaService;
	/**
	 * Connect and socket timeout for the HTTP clients built here, in milliseconds (30 seconds).
	 */
	private final int TIME_OUT = 30*1000;
	@Override
	protected void onStart() {
		super.onStart();

		// The analytics session is left alone while something plays, matching onStop, which ends
		// it only when nothing is playing, so one session spans background playback.
		if (!Main.playing) {
			String flurryID = getResources().getString(R.string.flurry_id);
			FlurryAgent.onStartSession(this, flurryID);
		}

	}

	@Override
	protected void onResume() {

		try {
			super.onResume();
			// Clears the marker that onPause sets when the screen is left during playback or a
			// disconnect.
			if (Main.checkPause) {

				Main.checkPause = false;

			}

		} catch (Exception er) {
		}

	}

	@Override
	public void onPause() {
		try {

			super.onPause();
			// Persists the stopwatch's elapsed seconds before leaving, so the value survives if
			// the process is later killed.
			saveElapsedTime();

			if (Main.playing == true || curState == DISCON)
				Main.checkPause = true;

		} catch (Exception e) {
		}

	}

	@Override
	protected void onStop() {
		try {

			super.onStop();

			// While playback continues in the background, the analytics session and timer are
			// kept; they end only when nothing is playing.
			if (Main.playing == false) {
				FlurryAgent.onEndSession(this);
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		try {

			super.onDestroy();

			// The back key may already have unregistered the receiver and nulled it. The null
			// check avoids a second unregister, which the platform rejects with an exception.
			if (headsetPlugReceiver != null) {
				unregisterReceiver(headsetPlugReceiver);
				headsetPlugReceiver = null;
			}
			getApplicationContext().getContentResolver()
					.unregisterContentObserver(mSettingsContentObserver);
			// Pairs with bindService in onCreate.
			unbindService(mConnection);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				System.out.println("KEY BACK");
				// Timers, stopwatch and headset receiver are released only when nothing plays or
				// Main reports work in progress; during playback they keep running after the
				// screen closes.
				if (Main.playing == false || Main.main.processing) {
					if (timer != null) {
						timer.cancel();
						timer.purge();
						timer = null;
					}

					if (networkCheck != null) {
						networkCheck.cancel();
						networkCheck.purge();
					}
					if (stopwatch != null) {
						stopwatch.stop();
					}
					if (headsetPlugReceiver != null) {
						unregisterReceiver(headsetPlugReceiver);
						headsetPlugReceiver = null;
					}

					if (networkCheck != null) {
						networkCheck.cancel();
						networkCheck.purge();
					}

				}
				// Runs in every case so Main can refresh its own play bar before this screen
				// closes.
				Main.main.checkPlaybar();
				this.overridePendingTransition(R.anim.left_to_right2,
						R.anim.right_to_left2);
			} catch (Exception e) {
			}

		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			try {

				saveElapsedTime();
			} catch (Exception e) {
			}

		}

		// Passing the key on lets the default handling finish the activity on back.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Fetches a URL with a GET request and returns the whole body as text, with a newline after
	 * each line. It returns null if there is no content stream or reading fails; errors from the
	 * request itself propagate to the caller.
	 */
	public String GET(String url) throws Exception {

		String result = null;

		HttpGet get = new HttpGet(url);

		HttpParams myParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(myParams, TIME_OUT);
		HttpConnectionParams.setSoTimeout(myParams, TIME_OUT);
		HttpClient httpclient = new DefaultHttpClient(myParams);

		// Runs on the calling thread, so the call blocks until a response arrives or the 30-second
		// timeouts expire.
		HttpResponse httpResponse = httpclient.execute(get);
		InputStream inputStream = httpResponse.getEntity().getContent();
		if (inputStream != null) {
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream, "utf-8"), 8);
				StringBuilder sb = new StringBuilder();

				String line = null;
				// readLine removes line endings, so each line gets a newline again; a body without
				// a trailing newline gains one.
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				inputStream.close();

				result = sb.toString();
			} catch (Exception e) {
				try {
					inputStream.close();
				} catch (Exception ex) {}
				// The toast is posted to the UI thread because GET may run on a background thread.
				runOnUiThread(new Runnable() {
					public void run() {

						Toast.makeText(MainActivity.this,
								"Error retrieving data from API",
								Toast.LENGTH_LONG).show();

					}

				});

			}
		}
		return result;
	}

	public void updateLanguage(String lang) {
		FlurryAgent.logEvent("UPDATE LANGUAGE");

		// The stored language string becomes the default locale and the app's resource
		// configuration, so resource strings looked up afterwards follow it.
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		main.getBaseContext()
				.getResources()
				.updateConfiguration(
						config,
						main.getBaseContext().getResources()
								.getDisplayMetrics());

		// Saved under "language", which onCreate reads back on the next start.
		editor.putString("language", lang);
		editor.commit();

		// title is first assigned here; onCreate calls this before it attaches the scroll listener
		// to title.
		title = (TextView) findViewById(R.id.stationname_display);
		caption1 = (TextView) findViewById(R.id.caption1);
		caption1.setText(getResources().getString(R.string.caption1));
		infoPanel = (TextView) findViewById(R.id.infopanel_str);
		infoPanel.setText(getResources().getString(R.string.info_str));
	}

	public void makeVoiceCall(View view) {
		try {
			// While the call service reports processing, the tap only shows a message, so a second
			// request cannot overlap a connect or disconnect.
			if(pjsuaService.isProcessing()) {
				Toast.makeText(MainActivity.this, getResources().getString(R.string.processing_message), Toast.LENGTH_SHORT).show();
			} else {
				FlurryAgent.logEvent("CLICKED VOICE CALL OPTION");
				Button playButton = (Button) findViewById(R.id.playbutton);

				try {
					// An active data call is torn down and its timer saved before dialling; a
					// pending load is cancelled instead.
					if (Main.calling && Main.playing) {
						pjsuaService.stop();
						displayVolumeControl();
						Main.playing = false;
						pjsuaService.setTimerValue(stopwatch.getBase());
						saveElapsedTime();
						stopwatch.stop();
					} else if(Main.loading) {
						stopLoading(LOADING);
					}
				} catch (Exception er) {
					Toast.makeText(MainActivity.this, "Error: " + er.getMessage(),
							Toast.LENGTH_LONG).show();
				}
				// The button and panels are reset even if the teardown above failed.
				Main.playing = false;
				playButton.setBackgroundResource(R.drawable.playbutton1);
				displayVolumeControl();

				// While Main.flag is set and option is not 3, the listening-method screen opens
				// first. onActivityResult clears the flag, and a true result returns here to dial
				// directly.
				if (Main.flag && option != 3) {
					FlurryAgent.logEvent("POPUP DATA OPTION");
					Intent i = new Intent(this, ListeningMethod.class);
					startActivityForResult(i, REQUEST_CODE);
					overridePendingTransition(android.R.anim.fade_in,
							android.R.anim.fade_out);
				} else {
					FlurryAgent.logEvent("VOICE CALL");
					// ACTION_CALL places the call at once without the dialer, using the number
					// from the phoneno resource.
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:" + directNo));
					startActivity(intent);
				}
			}

		} catch (Exception e) {
			Toast.makeText(MainActivity.this, "Error: " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	public void makeDataCall(View view) {
		FlurryAgent.logEvent("CLICKED DATA CALL OPTION");

		// Only unchecks the button and clears playing; no player or call is touched.
		ToggleButton playButton = (ToggleButton) findViewById(R.id.playbutton);
		playButton.setChecked(false);

		Main.playing = false;
	}

	public void showPopup(View view) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		String stationname = getResources().getString(R.string.stationname);
		// The link suffix is the station name with spaces removed and lower-cased; for example "My
		// Radio" becomes "myradio".
		String link = "https://play.google.com/store/apps/details?id=org.bratebex."
				+ stationname.replace(" ", "").toLowerCase();
		sendIntent.putExtra(Intent.EXTRA_TEXT, link);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, stationname);
		startActivity(Intent.createChooser(sendIntent, "Share with"));
	}

	public void showSettings(View view) {
		FlurryAgent.logEvent("CLICKED SETTING BUTTON");
		Intent i = new Intent(this, SettingMain.class);
		startActivity(i);
		overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
	}

	/**
	 * Sets Main.playing to the given state and then runs makeCall, whose branch depends on that
	 * flag.
	 */
	public void makeDataCall(boolean checked) {
		Button playbutton = (Button) findViewById(R.id.playbutton);
		Main.playing = checked;
		makeCall(playbutton);
	}

	/**
	 * Pauses the stream player and resets the panels. The stopwatch base goes to the service
	 * before the elapsed time is saved and the stopwatch stops.
	 */
	public void pausePlayer() {
		FlurryAgent.logEvent("DATA CALL PAUSED");
		Button play = (Button) findViewById(R.id.playbutton);
		play.setBackgroundResource(R.drawable.playbutton1);
		Main.main.rjPlayer.pause();
		Main.calling = false;
		displayVolumeControl();
		pjsuaService.setTimerValue(stopwatch.getBase());
		saveElapsedTime();
		stopwatch.stop();
		Main.playing = false;

	}

	/**
	 * Same as pausePlayer but leaves the panels as they are and clears playing first; afterSend
	 * uses it before reconnecting.
	 */
	public void pausePlayer2() {
		FlurryAgent.logEvent("DATA CALL PAUSED");
		Main.playing = false;
		Button play = (Button) findViewById(R.id.playbutton);
		play.setBackgroundResource(R.drawable.playbutton1);
		Main.main.rjPlayer.pause();
		Main.calling = false;
		pjsuaService.setTimerValue(stopwatch.getBase());
		saveElapsedTime();
		stopwatch.stop();

	}

	/**
	 * Needs initAudioSettings to have run, since it uses audioManager and headsetPlugReceiver. It
	 * routes audio to the speaker unless a wired headset is in, then starts the stream player and
	 * marks the call as active.
	 */
	public void playPlayer() {
		if (!audioManager.isWiredHeadsetOn())
			audioManager.setSpeakerphoneOn(true);
		headsetPlugReceiver.setAudioManager(audioManager);
		Main.main.rjPlayer.play();
		Main.calling = true;
		Main.playing = true;
		Main.main.processing = false;
		initialSpeakToHost();
		FlurryAgent.logEvent("MAKE DATA CALL");	
	}
	
	/**
	 * Toggles playback from the play button: without a network it resets any load or play in
	 * progress; otherwise it starts or pauses the stream player.
	 */
	public void makeCall(View view) {
		Button play = (Button) view;
		if (!NetworkUtility.isNetworkAvailable(MainActivity.this)) {
			try {

				// Without a network, a load or play in progress is reset: flags cleared, stopwatch
				// stopped, listener and spinner stopped. If nothing was running, only the message
				// appears.
				if (Main.loading || Main.playing) {
					Main.loading = false;
					Main.playing = false;
					Main.calling = false;
					stopwatch.stop();
					stopListener();
					stopLoading(LOADING);
				} else {
					Toast.makeText(
							MainActivity.this,
							getResources().getString(R.string.network_con),
							Toast.LENGTH_SHORT).show();
				}

				play.setBackgroundResource(R.drawable.playbutton1);
				displayVolumeControl();
			} catch (Exception e) {
				Toast.makeText(MainActivity.this,
						"ERROR CHECKING NETWORK: " + e.getMessage(),
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		} else {
			// When the stream player is not playing but Main.playing is set, makePJSUACall runs;
			// with playing true it takes its disconnect branch.
			if (!Main.main.rjPlayer.isPlaying()) {
				if (Main.playing) {
					makePJSUACall();
				} else {					
					// The spinner shows with LOADING state before the player starts; its hiding is
					// left to other code.
					runLoading(getResources().getString(R.string.loading),
							LOADING);
					play.setBackgroundResource(R.drawable.pausebutton1);
					playPlayer();
				}
			} else {
				// A playing stream is paused and the listener session stopped.
				pausePlayer();
				stopListener();
			}
		}

	}

	/**
	 * Stored under "option" and read back by updatePreference in onCreate.
	 */
	public void selectOption(int option) {
		FlurryAgent.logEvent("UPDATE PREFERENCE");
		this.option = option;
		editor.putInt("option", option);
		editor.commit();
	}

	public void selectLocation(boolean switchAction) {
		FlurryAgent.logEvent("UPDATE LOCATION");
		editor.putBoolean("location", switchAction);
		editor.commit();
	}

	/**
	 * Must run before playPlayer or makePJSUACall, which use the receiver and the audio manager
	 * set up here.
	 */
	public void initAudioSettings() {
		headsetPlugReceiver = new HeadsetPlugReceiver();
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);

		registerReceiver(headsetPlugReceiver, intentFilter);
		audioManager = (AudioManager) getApplicationContext()
				.getSystemService(Context.AUDIO_SERVICE);

		audioManager.setMode(AudioManager.MODE_NORMAL);
		// Hardware volume keys on this screen adjust the voice-call stream, which
		// SettingsContentObserver reads.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		// Audio goes to the speaker unless a wired headset is plugged in; the receiver gets the
		// manager so it can change routing on plug events.
		if (!audioManager.isWiredHeadsetOn())
			audioManager.setSpeakerphoneOn(true);
		headsetPlugReceiver.setAudioManager(audioManager);

	}

	public void showInfo(boolean visible) {
		View infoView = findViewById(R.id.info_panel);
		View captionPanel = findViewById(R.id.caption_panel);
		View bottomPanel = findViewById(R.id.bottom_panel);
		// The info panel is sized to cover the caption and bottom panels together. Before first
		// layout both heights are 0.
		int height = captionPanel.getHeight() + bottomPanel.getHeight();
		infoView.getLayoutParams().height = height;
		if (visible) {
			FlurryAgent.logEvent("SHOW INFO");
			Animation a = AnimationUtils.loadAnimation(infoView.getContext(),
					R.anim.slideup);
			infoView.startAnimation(a);
			infoView.setVisibility(View.VISIBLE);
		} else {
			Animation a = AnimationUtils.loadAnimation(infoView.getContext(),
					R.anim.slidedown);
			infoView.startAnimation(a);
			infoView.setVisibility(View.GONE);
		}
	}

	/**
	 * Toggles the voice call through the service. Nothing happens while Main reports processing;
	 * this guard is why afterSend clears processing before calling here.
	 */
	public void makePJSUACall() {
		if (!Main.main.processing) {
			try {
				Button play = (Button) findViewById(R.id.playbutton);
				if (!NetworkUtility.isNetworkAvailable(MainActivity.this)) {
					try {

						// Same network-loss reset as makeCall, but without stopping the listener
						// session.
						if (Main.loading || Main.playing) {
							Main.loading = false;
							Main.playing = false;
							Main.calling = false;
							stopwatch.stop();
							stopLoading(LOADING);
						} else {
							Toast.makeText(
									MainActivity.this,
									getResources().getString(
											R.string.network_con),
									Toast.LENGTH_SHORT).show();
						}

						play.setBackgroundResource(R.drawable.playbutton1);
						displayVolumeControl();
					} catch (Exception e) {
						Toast.makeText(MainActivity.this,
								"ERROR CHECKING NETWORK: " + e.getMessage(),
								Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				} else {
					// Starting path: audio routing, spinner, then the call. If the service has not
					// bound yet, startService runs and no play request is sent here.
					if (!Main.playing) {
						if (!audioManager.isWiredHeadsetOn())
							audioManager.setSpeakerphoneOn(true);
						headsetPlugReceiver.setAudioManager(audioManager);
						try {
							runLoading(getResources().getString(R.string.loading), LOADING);
							// The SIP address is rebuilt from the did and server resources on each
							// start.
							sipURL = "sip:" + didNo + "@" + serverAdd;
							if (pjsuaService == null) {
								startService(serviceIntent);
							} else {
								pjsuaService.play(sipURL);
							}
							Main.calling = true;
							Main.playing = true;
							play.setBackgroundResource(R.drawable.pausebutton1);
							initialSpeakToHost();
							FlurryAgent.logEvent("MAKE DATA CALL");
						} catch (Exception er) {
							Toast.makeText(MainActivity.this, "PLAY WHEN MAKING CALL: " + er.getMessage(), Toast.LENGTH_LONG).show();
							er.printStackTrace();
						}
						// Cleared whether or not the start succeeded.
						Main.loading = false;						
					} else {
						// Stopping path: the "Disconnecting..." spinner sets processing, then the
						// service stops and the timer base and elapsed time are saved.
						FlurryAgent.logEvent("DATA CALL PAUSED");
						Main.playing = false;
						runLoading("Disconnecting...");
						pjsuaService.stop();
						Main.playing = false;
						Main.calling = false;
						play.setBackgroundResource(R.drawable.playbutton1);
						displayVolumeControl();
						pjsuaService.setTimerValue(stopwatch.getBase());
						saveElapsedTime();
						stopwatch.stop();
					}
				}
			} catch (Exception er) {
				Toast.makeText(MainActivity.this, "PLAY ERROR: " + er.getMessage(), Toast.LENGTH_LONG)
				.show();
			}
		}
	}

	/**
	 * Serialises fbTokens as key-value pairs joined by "-", with the literal separator between
	 * entries. For example {a=1, b=2} becomes "a-1" + separator + "b-2", in HashMap order.
	 */
	private void updateFBToken() {
		try {
			String data = "";
			Object[] keys = fbTokens.keySet().toArray();

			// The last entry gets no trailing separator; an empty map produces an empty string.
			for (int i = 0; i < keys.length; i++) {
				if (i < keys.length - 1)
					data += keys[i] + "-" + fbTokens.get(keys[i]) + "<zeno>";
				else
					data += keys[i] + "-" + fbTokens.get(keys[i]);
			}

			// With external storage mounted the data overwrites a file named by a resource in its
			// root; otherwise it goes into preferences. retrieveFBToken reads from the same place.
			Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

			if (isSDPresent) {

				File sdCard = Environment.getExternalStorageDirectory();
				File myFile = new File(sdCard, getResources().getString(R.string.fb_filename));

				try {

					FileOutputStream fOut = new FileOutputStream(
							myFile.getAbsoluteFile());
					OutputStreamWriter myOutWriter = new OutputStreamWriter(
							fOut);

					myOutWriter.write(data);

					myOutWriter.close();
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else {
				editor.putString(
						getResources().getString(R.string.fb_preference), data);
				editor.commit();
			}

		} catch (Exception er) {
			Toast.makeText(MainActivity.this, "Update FB Token: " + er.getMessage(), Toast.LENGTH_LONG).show();
			er.printStackTrace();
		}
	}

	/**
	 * Works like updateFBToken but for surveyTokens, using the survey file and preference names.
	 */
	private void updateSurveyToken() {
		try {
			String data = "";
			Object[] keys = surveyTokens.keySet().toArray();

			for (int i = 0; i < keys.length; i++) {
				if (i < keys.length - 1)
					data += keys[i] + "-" + surveyTokens.get(keys[i])
							+ "<zeno>";
				else
					data += keys[i] + "-" + surveyTokens.get(keys[i]);
			}

			Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

			if (isSDPresent) {
				File sdCard = Environment.getExternalStorageDirectory();
				File myFile = new File(sdCard, getResources().getString(R.string.survey_filename));

				try {

					FileOutputStream fOut = new FileOutputStream(
							myFile.getAbsoluteFile());
					OutputStreamWriter myOutWriter = new OutputStreamWriter(
							fOut);

					myOutWriter.write(data);

					myOutWriter.close();
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				editor.putString(
						getResources().getString(R.string.survey_preference),
						data);
				editor.commit();
			}
		} catch (Exception er) {
			Toast.makeText(MainActivity.this, "Update Survey Token " + er.getMessage(), Toast.LENGTH_LONG).show();
			er.printStackTrace();
		}
	}

	/**
	 * Rebuilds fbTokens from the external file or the preference that updateFBToken writes. The
	 * map is cleared first, so a failed read leaves it empty.
	 */
	public void retrieveFBToken() {
		try {

			fbTokens.clear();

			Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			String data = "";

			if (isSDPresent) {

				File sdCard = Environment.getExternalStorageDirectory();
				File myFile = new File(sdCard, getResources().getString(R.string.fb_filename));

				try {
					// A missing file is created empty, so a first run parses an empty string and
					// adds no tokens.
					if (!myFile.exists()) {
						myFile.createNewFile();
					}

					FileInputStream fis = new FileInputStream(myFile);
					InputStreamReader isr = new InputStreamReader(fis);
					BufferedReader bufferedReader = new BufferedReader(isr);

					StringBuilder sb = new StringBuilder();
					String line;

					// Lines are joined without separators, because the written data holds no line
					// breaks.
					while ((line = bufferedReader.readLine()) != null) {
						sb.append(line);
					}

					data = sb.toString();

					isr.close();
					bufferedReader.close();
					fis.close();
				} catch (Exception e) {
					Toast.makeText(MainActivity.this, e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
			} else {
				SharedPreferences myPreference = PreferenceManager
						.getDefaultSharedPreferences(MainActivity.this);

				data = myPreference.getString(
						getResources().getString(R.string.fb_preference), "");
			}

			// Splitting an empty string gives one empty item, which has fewer than two parts and
			// is skipped.
			String tokenGroup[] = data.split("<zeno>");

			for (int i = 0; i < tokenGroup.length; i++) {
				String tokenItem[] = tokenGroup[i].split("-");

				// Only items that split into exactly two parts are kept; a key or value holding
				// "-" splits further and is dropped.
				if (tokenItem.length == 2)
					fbTokens.put(tokenItem[0], tokenItem[1]);
			}
		} catch (Exception er) {
			Toast.makeText(MainActivity.this, "Error Retriving FB Token: " + er.getMessage(), 
					Toast.LENGTH_LONG).show();
			er.printStackTrace();
		}
	}

	/**
	 * Same parsing as retrieveFBToken, for surveyTokens and the survey file or preference.
	 */
	private void retrieveSurveyToken() {
		try {
			surveyTokens.clear();
			Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			String data = "";

			if (isSDPresent) {

				File sdCard = Environment.getExternalStorageDirectory();
				File myFile = new File(sdCard, getResources().getString(R.string.survey_filename));

				try {
					if (!myFile.exists()) {
						myFile.createNewFile();
					}

					FileInputStream fis = new FileInputStream(myFile);
					InputStreamReader isr = new InputStreamReader(fis);
					BufferedReader bufferedReader = new BufferedReader(isr);

					StringBuilder sb = new StringBuilder();
					String line;

					while ((line = bufferedReader.readLine()) != null) {
						sb.append(line);
					}

					data = sb.toString();

					isr.close();
					bufferedReader.close();
					fis.close();
				} catch (Exception e) {
					Toast.makeText(MainActivity.this, e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
			} else {
				SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

				data = myPreference.getString(getResources().getString(
						R.string.survey_preference), "");
			}

			String tokenGroup[] = data.split("<zeno>");

			for (int i = 0; i < tokenGroup.length; i++) {
				String tokenItem[] = tokenGroup[i].split("-");
				if (tokenItem.length == 2)
					surveyTokens.put(tokenItem[0], tokenItem[1]);
			}
		} catch (Exception er) {
			Toast.makeText(MainActivity.this, "Error Retriving Survey Token: " + er.getMessage(), Toast.LENGTH_LONG).show();
			er.printStackTrace();
		}
	}

	private void updatePreference() {
		SharedPreferences myPreference = PreferenceManager
				.getDefaultSharedPreferences(MainActivity.this);
		// Defaults to 1 when nothing is stored, replacing the initial -1.
		option = myPreference.getInt("option", 1);
	}

	private void getLikeState() {
		SharedPreferences myPreference = PreferenceManager
				.getDefaultSharedPreferences(MainActivity.this);
		like = myPreference.getBoolean("like", false);
	}

	/**
	 * The toggle state is saved under "like" and restored into the favourite button by
	 * getLikeState during onCreate.
	 */
	public void makeFavorite(View view) {
		like = ((ToggleButton) view).isChecked();
		editor.putBoolean("like", like);
		editor.commit();
	}

	/**
	 * Logs a Base64 SHA digest of each signing certificate of a fixed package. If the package is
	 * not installed, only a stack trace is printed.
	 */
	void getHasKey() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					"org.bratebex.ruftaradio", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.e("KeyHash:",
						Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// Order matters here: main and editor come first because later calls use them, and
			// updateLanguage must run before title gets its listener.
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_main);

			main = this;

			edit = PreferenceManager.getDefaultSharedPreferences(this);
			editor = edit.edit();
			// Hides the info panel at start; the slide-down animation plays even though the panel
			// has never been shown.
			showInfo(false);

			initAudioSettings();
			System.out.println("Starting service");
			serviceIntent = new Intent(this, PJSUAService.class);
			// Binding is asynchronous; pjsuaService stays null until mConnection's callback runs,
			// and makePJSUACall starts the service instead when it is still null.
			bindService(serviceIntent, mConnection, BIND_AUTO_CREATE);
		
			System.out.println("Service binded");
			
			ui = new Handler();
			View infoView = findViewById(R.id.info_panel);
			// swiping down on the info panel closes it
			infoView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View arg0, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						y1 = event.getY();
						break;
					case MotionEvent.ACTION_UP:
						y2 = event.getY();
						float deltaY = y2 - y1;
						if (y2 > y1 && Math.abs(deltaY) > MIN_DISTANCE)
							showInfo(false);
						break;
					}
					return true;
				}

			});

			stopwatch = (Chronometer) findViewById(R.id.timer);

			// Tokens and preferences load before the favourite toggle is set from like.
			retrieveSurveyToken();
			retrieveFBToken();
			updatePreference();
			getLikeState();

			ToggleButton favorite = (ToggleButton) findViewById(R.id.favorite);
			favorite.setChecked(like);

			didNo = getResources().getString(R.string.did);
			serverAdd = getResources().getString(R.string.server);
			directNo = getResources().getString(R.string.phoneno);
			// Initial SIP address built from the did and server resources; makePJSUACall rebuilds
			// it the same way.
			sipURL = "sip:" + didNo + "@" + serverAdd;

			lang = PreferenceManager.getDefaultSharedPreferences(
					this).getString("language",
					"default choice");

			// With no stored choice, the default literal is passed as the language.
			updateLanguage(lang);
			loadDialog = new TransparentProgressDialog(MainActivity.this);

			TextView caption1 = (TextView) findViewById(R.id.caption1);
			caption1.setOnTouchListener(scrollWhilePressed(R.id.caption_scroll));
			// title is only valid here because updateLanguage assigned it just above.
			title.setOnTouchListener(scrollWhilePressed(R.id.title_scroll));

			iv = (ImageView) findViewById(R.id.loadimage);
			stationBG = (ImageView) findViewById(R.id.station_logo);
			caption = (TextView) findViewById(R.id.caption1);

			speakToHost = findViewById(R.id.speaktohost);
			speaktohostLabel = (TextView) findViewById(R.id.speaktohost_label);
			volumeControl = findViewById(R.id.volume_control);
			queuePanel = findViewById(R.id.queue_panel);
			onairPanel = findViewById(R.id.onair_panel);
			onairgridPanel = findViewById(R.id.onairgrid_panel);

			TextView queueTxt = (TextView) findViewById(R.id.queue_text);
			Button queueBtn = (Button) findViewById(R.id.queue_btn);

			TextView onairTxt = (TextView) findViewById(R.id.onair_text);
			Button onairBtn = (Button) findViewById(R.id.onair_btn);

			Typeface custom_font = Typeface.createFromAsset(getAssets(),
					"fonts/ClearSans-Regular.ttf");

			queueTxt.setTypeface(custom_font);
			queueBtn.setTypeface(custom_font);
			onairTxt.setTypeface(custom_font);
			onairBtn.setTypeface(custom_font);

			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(R.layout.off_air2);
			View offGrid2 = dialog.findViewById(R.id.off_air2);
			offGrid2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
					}
					return true;
				}
			});

			onairDialog = new Dialog(this);
			onairDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			onairDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			onairDialog.setContentView(R.layout.onair);
			View onair = onairDialog.findViewById(R.id.onair);
			onair.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onairDialog.dismiss();
				}
			});
			onairDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
					}
					return true;
				}
			});

			initialSpeakToHost();
			// Runs after stationBG and caption are assigned, since it writes the saved background
			// and metadata into them.
			getImageBitmap(this, "background");

			animLabel = (TextView) findViewById(R.id.loadlabel);
			anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setDuration(3000);

			// permitAll removes the thread policy checks for the UI thread, so disk and network
			// calls made on it are not flagged.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

			// Watches system settings and their descendants; the constructor already applies the
			// current call volume once.
			mSettingsContentObserver = new SettingsContentObserver(this,
					new Handler());
			getApplicationContext()
					.getContentResolver()
					.registerContentObserver(
							Settings.System.CONTENT_URI, true,
							mSettingsContentObserver);

			getHasKey();
			// Playback state is reset and the selected channel's content ID passed on before the
			// play button is pressed in code.
			Main.main.rjPlayer.pause();
			Main.playing = false;
			Main.calling = false;
			Main.main.rtapi.setContentID(Main.main.channelListAdapter
					.getSelectedChannel().getContentID());

			View play = findViewById(R.id.playbutton);
			// With playing just cleared, makeCall starts the stream player unless it reports
			// playing, so the screen begins playing on open.
			makeCall(play);

		} catch (Exception er) {
			Toast.makeText(MainActivity.this, er.getMessage(), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Scrolls the caption or title line while it is pressed and back to its start when released.
	 */
	private View.OnTouchListener scrollWhilePressed(final int scrollId) {
		// Each returned listener keeps its own flag and scroller thread, so the caption and the
		// title scroll on their own.
		return new View.OnTouchListener() {
			// Read by the scroller thread, so each change is seen at once.
			private volatile boolean pressed;
			private Thread scroller;

			public boolean onTouch(View v, final MotionEvent event) {
				final HorizontalScrollView scroll = (HorizontalScrollView) findViewById(scrollId);
				boolean result = true;
				// Every event clears the flag first. For down and move, the posted task sets it
				// again on the UI thread; a scroller that saw the gap and ended is replaced by a
				// new one.
				pressed = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					scroll.post(new Runnable() {
						public void run() {
							pressed = true;
							// Move events come here too: the one running scroller goes on.
							if (scroller != null && scroller.isAlive())
								return;
							scroller = new Thread(new Runnable() {
								public void run() {
									// Roughly one pixel every 20 milliseconds, about 50 pixels a
									// second, until the flag drops.
									while (pressed) {
										try {
											Thread.sleep(20);
											// Views are scrolled on the UI thread.
											scroll.post(new Runnable() {
												public void run() {
													scroll.smoothScrollBy(1, 0);
												}
											});
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}
							});
							scroller.start();
						}
					});

					break;

				// Release stops the scroller at its next check and smoothly returns the line to
				// the start.
				case MotionEvent.ACTION_UP:
					scroll.post(new Runnable() {
						public void run() {
							try {
								pressed = false;
								scroll.smoothScrollTo(0, 0);
							} catch (Exception er) {
							}
						}
					});
					break;

				// Other actions, cancel included, are not consumed, so the flag stays as it was.
				default:
					result = false;
					break;
				}
				return result;
			}
		};
	}

	/**
	 * Stores the new metadata in fields and then applies them on the UI thread through
	 * updateData(String).
	 */
	public void updateData(boolean speakToHostFlagV, String captionV,
			String infoV, String titleV, String radiojarMountV, String imgURLV) {
		speakToHostFlag = speakToHostFlagV;
		captionStr = captionV;
		infoStr = infoV;
		titleStr = titleV;
		radiojarMount = radiojarMountV;
		updateData(imgURLV);
	}

	public void updateData(final String imgURLV) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					initialSpeakToHost();
					// Empty text and the word "null" (any case, surrounding spaces ignored) count
					// as missing. A missing title or info keeps the current text.
					if (!titleStr.isEmpty()
							&& !titleStr.trim().equalsIgnoreCase("null")) {
						title.setText(titleStr);
						saveStationName();
					}

					if (!captionStr.isEmpty()
							&& !captionStr.trim().equalsIgnoreCase("null")) {
						caption1.setText(captionStr);
					} else {
						// A missing caption is replaced by two resource strings placed around the
						// current title.
						caption1.setText(getResources().getString(
								R.string.metadata_p1)
								+ " "
								+ title.getText()
								+ " "
								+ getResources().getString(
										R.string.metadata_p2));
					}

					if (!infoStr.isEmpty()
							&& !infoStr.trim().equalsIgnoreCase("null")) {
						infoPanel.setText(infoStr);
					}

					// The image reloads only when the URL differs from the last one, ignoring
					// case. The saved background is passed along with the views.
					if (imgURLV != null && !imgURLV.isEmpty()
							&& !imgURLV.equalsIgnoreCase(imgURL)) {
						imgURL = imgURLV;
						ImageLoadTask imgContainer = new ImageLoadTask(
								MainActivity.this, imgURL, stationBG, caption,
								getImageBitmap(MainActivity.this, "background"));
						imgContainer.execute(null, null);
					}

					// A non-empty mount becomes the stream player's source; an empty one keeps the
					// current source.
					if (radiojarMount != null && !radiojarMount.isEmpty()) {						
						Main.main.rjPlayer.setSource(radiojarMount);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Shows the bitmap saved in the app-private file with the given name, and the cached
	 * "metadata" caption if there is one. It returns the "station_bg" preference, defaulting to
	 * "default", or null if preferences fail.
	 */
	public String getImageBitmap(Context context, String name) {
		String data = null;
		try {
			background = null;
			SharedPreferences myPreference = PreferenceManager
					.getDefaultSharedPreferences(MainActivity.this);
			try {
				// A missing or unreadable file is ignored; background then stays null and the
				// image view keeps its content.
				FileInputStream fis = context.openFileInput(name);
				background = BitmapFactory.decodeStream(fis);
				fis.close();
			} catch (Exception e) {
			}
			if (background != null) {
				stationBG.setImageBitmap(background);
			}
			if (!myPreference.getString("metadata", "").isEmpty()) {
				caption.setText(myPreference.getString("metadata", ""));
			}
			data = myPreference.getString("station_bg", "default");
		} catch (Exception e) {
		}
		return data;
	}

	/**
	 * Scales by the horizontal physical dpi over the 160-dpi baseline; for example 10 dp at 320
	 * xdpi gives 20 px.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return Math.round(dp
				* (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	public void showInfo(View view) {
		showInfo(true);
	}

	public void closeInfo(View view) {
		showInfo(false);
	}

	private String getAPILink() {
		return "http://dev-rtapi.example/api/Login/create?data={%22handler%22:%22listener%22}";
	}

	/**
	 * The did resource is appended to the api_link2 resource.
	 */
	private String getAPILink2() {
		String apiLink = getResources().getString(R.string.api_link2);
		String callDID = getResources().getString(R.string.did);
		return apiLink + callDID;
	}

	/**
	 * Safe to call from background threads, since the toast is posted to the UI thread; it shows
	 * centred for the long duration.
	 */
	public void displayMessage(final String msgs) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(MainActivity.this, msgs,
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	/**
	 * Only acts during an active data call when the host accepts callers and nothing is
	 * processing. It checks the token, marks the listener for the queue, then asks for a name or
	 * creates the listener session.
	 */
	public void speaktohost(View view) {
		if (!Main.main.processing) {
			if (speakToHostFlag && Main.calling && Main.playing) {
				Main.main.checkFBTokenValidity();
				Main.main.loadToQueue = true;				
				// A logged-out listener without a first name is sent to the mic notification
				// screen; otherwise the session is created under the spinner.
				if (!Main.main.logged) {
					if (Main.main.firstname == null
							|| Main.main.firstname.isEmpty()) {
						Intent i = new Intent(this, MicNotification.class);
						startActivity(i);
					} else {
						runLoading(
								getResources().getString(R.string.loading),
								LOADING);
						Main.main.rtapi.callListenerCreate();
					}
				} else {
					runLoading(getResources().getString(R.string.loading),
							LOADING);
					Main.main.rtapi.callListenerCreate();
				}
			}

		}
	}

	/**
	 * Called with the chooser's result; only true leads to makeVoiceCall, which now dials because
	 * Main.flag was cleared.
	 */
	public void makeCall(boolean status) {
		if (status) {
			Button voicecall = (Button) findViewById(R.id.voicecall);
			makeVoiceCall(voicecall);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cleared for any result, cancel included, so the chooser shows only once.
		Main.flag = false;

		// data is read only when the result is OK, for this request code, and option is not 3.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE
				&& option != 3) {
			if (data.hasExtra("result"))
				makeCall(data.getExtras().getBoolean("result"));
		}
	}

	/**
	 * Shows the spinner with the message and records action in curState. For DISCON it also ends
	 * the call, resets the panels and saves the timer.
	 */
	public void runLoading(final String message, final short action) {
		try {
			curState = action;

			runOnUiThread(new Runnable() {
				public void run() {
					try {
						// Work is posted with a 1 ms delay on the handler, after the current UI
						// work ends.
						ui.postDelayed(new Runnable() {
							public void run() {
								try {
									findViewById(R.id.station_loading).setVisibility(View.VISIBLE);
									animLabel.setText(message);
									iv.requestLayout();
									iv.setAnimation(anim);
									iv.startAnimation(anim);
								} catch (Exception er) {
								}
							}
						}, 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			});
			// Set at once, before the spinner appears, so flag checks on this thread see the load
			// immediately.
			Main.loading = true;
			if (action == DISCON) {
				pjsuaService.stop();
				displayVolumeControl();
				Main.playing = false;
				Main.calling = false;
				pjsuaService.setTimerValue(stopwatch.getBase());
				saveElapsedTime();
				stopwatch.stop();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shows the spinner without touching curState or loading, but marks Main as processing; that
	 * blocks makePJSUACall and speaktohost until a stopLoading variant clears it.
	 */
	public void runLoading(final String message) {
		Main.main.processing = true;
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					ui.postDelayed(new Runnable() {
						public void run() {
							try {
								findViewById(R.id.station_loading).setVisibility(View.VISIBLE);
								animLabel.setText(message);
								iv.requestLayout();
								iv.setAnimation(anim);
								iv.startAnimation(anim);
							} catch (Exception er) {
							}
						}
					}, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

	}

	/**
	 * Hides the spinner and clears processing like stopLoading, but posted to the UI thread, so it
	 * can be called from any thread.
	 */
	public void stopLoading3() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					ui.postDelayed(new Runnable() {
						public void run() {
							try {
								Main.main.processing = false;
								iv.clearAnimation();
								main.findViewById(R.id.station_loading)
										.setVisibility(View.GONE);
								curState = NONE;
							} catch (Exception er) {
							}
						}
					}, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

	}

	/**
	 * Runs on the caller's thread and touches views directly, so it expects the UI thread.
	 */
	public void stopLoading(short action) {
		try {
			Main.main.processing = false;
			iv.clearAnimation();
			main.findViewById(R.id.station_loading).setVisibility(View.GONE);
			curState = NONE;
			// DISCON presses the play button again through makeCall, which continues the toggle.
			if (action == DISCON) {
				View play = findViewById(R.id.playbutton);
				makeCall(play);
			}
		} catch (Exception er) {
		}

	}

	/**
	 * The queue panel shows only during an active data call; otherwise the screen falls back to
	 * cancelQueue.
	 */
	public void displayQueuePanel() {
		if (Main.calling && Main.playing) {
			queued = true;
			speakToHost.setVisibility(View.INVISIBLE);
			volumeControl.setVisibility(View.INVISIBLE);
			onairPanel.setVisibility(View.INVISIBLE);
			queuePanel.setVisibility(View.VISIBLE);
			onairgridPanel.setVisibility(View.INVISIBLE);
			Main.main.processing = false;
		} else {
			cancelQueue(null);
		}
	}

	/**
	 * Clears queued and puts the speak-to-host area back in its inactive look; onair is left
	 * unchanged.
	 */
	public void displayVolumeControl() {
		try {
			queued = false;
			speakToHost.setVisibility(View.VISIBLE);
			speakToHost.setBackgroundResource(R.drawable.speaktohost_bg0);
			speaktohostLabel.setBackgroundResource(R.color.s2h_inactive);
			speaktohostLabel.setText(getResources().getString(
					R.string.notspeaktohost));
			queuePanel.setVisibility(View.INVISIBLE);
			onairPanel.setVisibility(View.INVISIBLE);
			onairgridPanel.setVisibility(View.INVISIBLE);
		} catch (Exception er) {
		}

	}

	/**
	 * Leaves the queue and on-air states. When the host accepts callers, the button shows as
	 * active and restart3 restarts the call.
	 */
	public void cancelQueue(View view) {
		queued = false;
		onair = false;
		if (speakToHostFlag) {
			speakToHost.setBackgroundResource(R.drawable.speaktohost_bg);
			speaktohostLabel.setBackgroundResource(R.color.s2h_active);
			speaktohostLabel.setText(getResources().getString(
					R.string.speaktohost));
			speakToHost.setVisibility(View.VISIBLE);
			volumeControl.setVisibility(View.INVISIBLE);
			queuePanel.setVisibility(View.INVISIBLE);
			onairPanel.setVisibility(View.INVISIBLE);
			onairgridPanel.setVisibility(View.INVISIBLE);
			restart3();
		} else {
			speakToHost.setBackgroundResource(R.drawable.speaktohost_bg0);
			speaktohostLabel.setBackgroundResource(R.color.s2h_inactive);
			speaktohostLabel.setText(getResources().getString(
					R.string.notspeaktohost));
			speakToHost.setVisibility(View.VISIBLE);
			volumeControl.setVisibility(View.INVISIBLE);
			queuePanel.setVisibility(View.INVISIBLE);
			onairPanel.setVisibility(View.INVISIBLE);
			onairgridPanel.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Switches to the on-air grid and announces it in a centred toast.
	 */
	public void displayOnAir(View view) {
		displayOnAirGrid(view);
		displayMessage("You're On Air with the host.");
	}

	/**
	 * Plays the bundled notification sound once; the player is released when playback completes.
	 */
	public void playAudio() {
		MediaPlayer mPlayer = MediaPlayer.create(MainActivity.this,
				R.raw.notif_audio);
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		mPlayer.start();
	}

	/**
	 * Ends the on-air state with a sound and a message, makes speak-to-host active again and
	 * restarts the call.
	 */
	public void hangupOnAir(View view) {
		// Alert with the sound
		playAudio();
		queued = false;
		onair = false;
		displayMessage("You are no longer on air");
		onairPanel.setVisibility(View.INVISIBLE);
		speakToHost.setBackgroundResource(R.drawable.speaktohost_bg);
		speaktohostLabel.setText(getResources()
				.getString(R.string.speaktohost));
		speaktohostLabel.setBackgroundResource(R.color.s2h_active);
		speakToHost.setVisibility(View.VISIBLE);
		volumeControl.setVisibility(View.INVISIBLE);
		queuePanel.setVisibility(View.INVISIBLE);
		onairgridPanel.setVisibility(View.INVISIBLE);
		restart3();
	}

	/**
	 * Leaves the queue, then shows the off-air dialog.
	 */
	public void endOnAir(View view) {
		cancelQueue(null);
		dialog.show();
	}

	/**
	 * Only during an active data call; otherwise cancelQueue resets the panels.
	 */
	public void displayOnAirGrid(View view) {
		if (Main.calling && Main.playing) {
			onairgridPanel.setVisibility(View.VISIBLE);
			onairPanel.setVisibility(View.INVISIBLE);
			speakToHost.setVisibility(View.INVISIBLE);
			volumeControl.setVisibility(View.INVISIBLE);
			queuePanel.setVisibility(View.INVISIBLE);
			queued = false;
			onair = true;
		} else {
			cancelQueue(null);
		}

	}

	/**
	 * Sets the speak-to-host button's look: active only when the host accepts callers and a data
	 * call is live, inactive otherwise. It does nothing while queued or on air.
	 */
	public void initialSpeakToHost() {
		if (!queued && !onair) {
			if (speakToHostFlag) {
				if (Main.calling && Main.playing) {
					speakToHost.setBackgroundResource(R.drawable.speaktohost_bg);
					speaktohostLabel.setBackgroundResource(R.color.s2h_active);
					speaktohostLabel.setText(getResources().getString(
							R.string.speaktohost));
				} else {
					speakToHost
							.setBackgroundResource(R.drawable.speaktohost_bg0);
					speaktohostLabel
							.setBackgroundResource(R.color.s2h_inactive);
					speaktohostLabel.setText(getResources().getString(
							R.string.notspeaktohost));
				}
				speakToHost.setVisibility(View.VISIBLE);
				volumeControl.setVisibility(View.INVISIBLE);
				queuePanel.setVisibility(View.INVISIBLE);
				onairPanel.setVisibility(View.INVISIBLE);
				onairgridPanel.setVisibility(View.INVISIBLE);
			} else {
				volumeControl.setVisibility(View.INVISIBLE);
				speakToHost.setBackgroundResource(R.drawable.speaktohost_bg0);
				speaktohostLabel.setBackgroundResource(R.color.s2h_inactive);
				speaktohostLabel.setText(getResources().getString(
						R.string.notspeaktohost));
				queuePanel.setVisibility(View.INVISIBLE);
				onairPanel.setVisibility(View.INVISIBLE);
				onairgridPanel.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Marks a restart and stops the service during an active call.
	 */
	public void restart() {
		if (Main.calling && Main.playing) {
			restarting = true;
			pjsuaService.stop();
		}
		
	}

	/**
	 * During an active call, makePJSUACall takes its disconnect branch. makeDataCall(false) then
	 * clears playing and runs makeCall, which starts or pauses the stream player depending on
	 * whether it plays.
	 */
	public void restart3() {
		if (Main.calling && Main.playing) {
			makePJSUACall();
			makeDataCall(false);
		}
		
	}

	/**
	 * Asks the service to play the current SIP address.
	 */
	public void restart2() {
		pjsuaService.play(sipURL);
	}

	/**
	 * Clears the listener's identity, hides the spinner, closes the Facebook session and shows the
	 * error string.
	 */
	private void resetFBAtts() {
		resetBasicAtt();
		clearGUIStuffs();
		logoutFB();
		displayMessage(getResources().getString(R.string.fb_error));
	}

	/**
	 * Like resetFBAtts but for a survey login: clears the survey-sending flag instead of closing
	 * the Facebook session.
	 */
	private void resetSurveyAtts() {
		resetBasicAtt();
		clearGUIStuffs();
		Main.main.sendingSurvey = false;
		displayMessage(getResources().getString(R.string.survey_error));
	}

	/**
	 * Spinner for a login in progress; loginLoading lets stopLoading() and stopLoading2() know a
	 * login started it.
	 */
	public void runLoading() {
		Main.main.processing = true;
		loginLoading = true;
		runLoading(getResources().getString(R.string.sending_fb), LOADING);
	}

	/**
	 * Only hides the spinner if a login started it, so other loading states stay visible.
	 */
	public void stopLoading() {
		if (loginLoading) {
			stopLoading(LOADING);
			Main.main.processing = false;
			loginLoading = false;
		}
	}

	/**
	 * Same as stopLoading() but posted to the UI thread.
	 */
	public void stopLoading2() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (loginLoading) {
					stopLoading(LOADING);
					Main.main.processing = false;
					loginLoading = false;
				}
			}
		});
	}

	private void resetBasicAtt() {
		Main.main.listenerToken = null;
		Main.main.cookie = null;
		Main.main.firstname = null;
	}

	private void clearGUIStuffs() {
		stopLoading(NONE);
		Main.main.loadToQueue = false;
		Main.main.processing = false;
	}

	/**
	 * Closes the active Facebook session and clears its stored token, when there is an open one.
	 */
	private void logoutFB() {
		Session session = Session.getActiveSession();
		if (session != null && !session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
	}

	/**
	 * Sends the logout request on a background thread. On success, logged is cleared, the stored
	 * account removed and skip reset. Failures only show a message.
	 */
	private void fbLogout() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... param) {
				try {
					// Here we are building the json
					JSONObject facebooklogin = new JSONObject();
					facebooklogin.put("logout", 1);
					JSONObject holder = new JSONObject();
					holder.put("facebook", facebooklogin);
					holder.put("persistenceCookie", Main.main.cookie);

					HttpParams myParams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(myParams, TIME_OUT);
					HttpConnectionParams.setSoTimeout(myParams, TIME_OUT);
					HttpClient httpclient = new DefaultHttpClient(myParams);
					String json = holder.toString();
					HttpPost httppost = new HttpPost(
							getResources().getString(R.string.api_link3));
					httppost.setHeader("Content-type", "application/json");
					StringEntity se = new StringEntity(json);
					se.setContentEncoding(new BasicHeader(
							"Content-Type", "application/json"));
					httppost.setEntity(se);
					HttpResponse response = httpclient.execute(httppost);

					// The response body is read and discarded; any completed response counts as
					// success.
					EntityUtils.toString(response.getEntity());
					Main.main.logged = false;
					deleteFBAccount();
					saveSkip(false);
				} catch (Exception e) {
					// displayMessage posts to the UI thread, which is required here on the
					// background thread.
					displayMessage("Error " + e.getMessage());
				}
				return null;
			}
		}.execute(null, null, null);
	}

	/**
	 * Marks the user logged out at once, before the request completes, then shows
	 * "Disconnecting..." and stops the call.
	 */
	public void setFBLogout() {
		Main.main.logged = false;
		fbLogout();
		runLoading("Disconnecting...");	
		stopPlayButton();
	}

	/**
	 * Local-only logout for a survey user: clears name and stored survey values, resets skip and
	 * stops the call.
	 */
	public void logoutUserData() {
		Main.main.logged = false;
		Main.main.firstname = null;
		deleteSurveyAccount();
		saveSkip(false);
		stopPlayButton();
		
	}

	/**
	 * Posted to the UI thread because callers may run elsewhere. It stops the call, resets the
	 * button and panels, and saves the timer.
	 */
	public void stopPlayButton() {
		main.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Button play = (Button) findViewById(R.id.playbutton);
					pjsuaService.stop();
					Main.playing = false;
					play.setBackgroundResource(R.drawable.playbutton1);
					displayVolumeControl();
					pjsuaService.setTimerValue(stopwatch.getBase());
					saveElapsedTime();
					stopwatch.stop();
				} catch (Exception er) {
				}
			}
		});
	}

	/**
	 * Writes the login values under fixed keys in one commit.
	 */
	private void saveFBAccount(String fbID, String listenerToken,
			String cookie, String publicIP) {
		editor.putString("fbUser", fbID);
		editor.putString("token", listenerToken);
		editor.putString("cookie", cookie);
		editor.putString("publicIP", publicIP);
		editor.commit();
	}

	private void deleteFBAccount() {
		editor.putString("fbUser", null);
		editor.putString("token", null);
		editor.putString("cookie", null);
		editor.putString("publicIP", null);
		editor.commit();
	}

	/**
	 * Clears the same token, cookie and publicIP keys that saveFBAccount writes, so either logout
	 * removes both sets of session values.
	 */
	private void deleteSurveyAccount() {
		editor.putString("surveyFirstname", null);
		editor.putString("token", null);
		editor.putString("cookie", null);
		editor.putString("publicIP", null);
		editor.commit();
	}

	/**
	 * Stored under "skip"; both logout paths reset it to false.
	 */
	public void saveSkip(boolean skip) {
		editor.putBoolean("skip", skip);
		editor.commit();
	}

	/**
	 * Stores the stopwatch's elapsed seconds under "elapsedTime".
	 */
	private void saveElapsedTime() {
		// The base is the start time on the elapsedRealtime clock. For example base 10000 ms and
		// now 75500 ms give (10000 - 75500) / 1000 = -65 after integer truncation, stored as 65.
		editor.putLong("elapsedTime", Math.abs((stopwatch.getBase() - SystemClock.elapsedRealtime()) / 1000));
		editor.commit();
	}

	public Bitmap getBackground() {
		return background;
	}

	public void setBackground(Bitmap newBG) {
		this.background = newBG;
	}

	/**
	 * Returns the last title saved by saveStationName, or null before any.
	 */
	public String getStationName() {
		return PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
				.getString("stationname", null);
	}

	/**
	 * Called from updateData whenever a usable title arrives.
	 */
	private void saveStationName() {
		editor.putString("stationname", titleStr);
		editor.commit();
	}

	public String getListenerToken() {
		return Main.main.rtapi.getListenerToken();
	}

	public String getSessionID() {
		return Main.main.rtapi.getSessionID();
	}

	public void raiseHand() {
		Main.main.rtapi.callListenerUpdate();
	}

	/**
	 * Posted to the UI thread: pausePlayer2 clears playing, and processing is cleared so
	 * makePJSUACall passes its guard and takes the starting branch to reconnect.
	 */
	public void afterSend() {
		try {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						pausePlayer2();
						Main.main.processing = false;
						makePJSUACall();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void deleteListenerSession() {
		Main.main.rtapi.callWebSocketPostDisconnect();
	}

	public void startListener() {
		Main.main.rtapi.startListener();
	}

	public void stopListener() {
		Main.main.rtapi.stopListener();
	}

	/**
	 * Responds to system-setting changes by mapping the voice-call stream volume to a level in
	 * value and passing it to MyCall.am's adjustTxLevel.
	 */
	public class SettingsContentObserver extends ContentObserver {
		float[] value;
		Context context;
		AudioManager audio;
		static final float LOWMID = 1.0f;
		static final float HIGHMID = 1.1f;
		static final float MIN = 0.1f;
		static final float MAX = 2.5f;

		public SettingsContentObserver(Context c, Handler handler) {
			super(handler);
			context = c;
			audio = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			initValue();
			// initiate audio level
			madeAdjustment();
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			madeAdjustment();
		}

		/**
		 * Builds one level per volume step in steps of 1/(max-1). For example max 5 gives inc 0.25
		 * and levels 0.25, 0.5, 0.75, 1.0, 1.25.
		 */
		private void initValue() {
			int max = getMax();
			float inc = 1f / (max - 1);

			value = new float[max];

			float i = inc;
			for (int a = 0; a < value.length; a++) {
				value[a] = i;
				i += inc;
			}
		}

		private int getMax() {
			AudioManager audio = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			return audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		}

		/**
		 * Volume n selects value[n-1]; with max 5, volume 3 passes 0.75. Errors, including those
		 * from index lookups, are swallowed.
		 */
		public void madeAdjustment() {
			try {
				int currentVolume = audio
						.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

				// Nothing is sent until MyCall.am exists, so changes before a call starts are
				// skipped; each later settings change sends the current level.
				if (MyCall.am != null && currentVolume <= value.length) {
					MyCall.am.adjustTxLevel(value[currentVolume - 1]);
				}
			} catch (Exception e) {
			}
		}
	}

	public boolean loginLoading = false, onLoginPage = false;

	public String imgURL = "", msg = "",
			captionStr = "", infoStr = "", titleStr = "";
	
	/**
	 * Connects this screen to the call service; pjsuaService stays null until onServiceConnected
	 * runs.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				System.out.println("on service....");
				PJSUAService.LocalBinder binder = (PJSUAService.LocalBinder) service;
				pjsuaService = binder.getService();
				if (pjsuaService == null) {
					System.out.println("pjsua service not started");
					// When the binder yields no service, the saved elapsed time resets to 0.
					editor.putLong("elapsedTime", 0);
					editor.commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {

		}
	};
	
	/**
	 * Named stages for a listener session; the static STAGE starts at SYS_LOGIN.
	 */
	public enum RTAPI_STAGE {
		SYS_LOGIN, READ_CONTENT, LOGIN, LIS_SESSION, LIS_SESSION2, FB_LOGIN, SURVEY_LOGIN
	}
}
