/*
 * Shows a station's channel list fetched from a JSON API, drives playback of the chosen channel
 * through the player object, and keeps likes, language and login tokens in the default shared
 * preferences. onCreate wires it together: it opens the Login activity, sets audio routing and a
 * volume observer, loads the stored Facebook and survey token maps, builds the list adapter over
 * stationList, binds PJSUAService, shows the cached background and starts fetchData, whose
 * background task parses the response and hands the channels to the main thread. A static main
 * reference lets other code reach this instance, and several methods reach back through
 * MainActivity.main. The static playing flag holds playback state, and checkPlaybar keeps the
 * bottom play bar in step with it. The login helpers build listener-create JSON commands for the
 * RTAPI object, reusing a stored per-user token as a persistence cookie.
 */
package org.bratebex.multiradio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.util.hardware.HeadsetPlugReceiver;
import org.util.others.ImageLoadTask;
import org.util.rtapi.RTAPI;

public class Main extends Activity {
	/**
	 * Milliseconds; checkFBTokenValidity uses it as both the connection and the socket timeout.
	 */
	static final int TIME_OUT = 30000;
	/**
	 * State codes for curState and stopLoading; only DISCON makes stopLoading place a call through
	 * MainActivity.
	 */
	public static final short DISCON = 0;
	public static final short LOADING = 1;
	public static final short NONE = 2;
	/**
	 * onCreate fills these from string resources; sipURL is built as "sip:" + didNo + "@" +
	 * serverAdd.
	 */
	static String serverAdd, directNo, didNo, sipURL;
	public static Timer timer, networkCheck;
	/**
	 * onCreate sets this to the latest created instance; the fetch task, the token loaders and
	 * hasFBAccount reach the activity through it.
	 */
	public static Main main;
	/**
	 * Static, so the values outlive a finished instance within the process; playing is read by the
	 * back key, checkPlaybar and sendInfoToAPI.
	 */
	public static boolean mBound = false, playing = false, flag = true,
			calling = false, checkPause = false, loading = false;
	/**
	 * Created in onCreate on the main thread; runLoading and stopLoadingMain post their view
	 * changes to it.
	 */
	private Handler ui;
	private RotateAnimation anim;
	private TextView animLabel;
	private HeadsetPlugReceiver headsetPlugReceiver;

	private SettingsContentObserver mSettingsContentObserver;
	private ImageView station_bg;
	private TextView station_name;
	/**
	 * Last bitmap decoded by getImageBitmap; null when the cached file is missing or cannot be
	 * decoded.
	 */
	private Bitmap background;

	public ChannelListAdapter channelListAdapter;
	public static PJSUAService pjsuaService;
	public static Intent serviceIntent;
	private ListView channelList;
	public Intent mainCall;
	/**
	 * onCreate passes this same object to the adapter; fetchData clears and refills it in place
	 * instead of assigning a new list.
	 */
	private ArrayList<ChannelInfo> stationList;
	/**
	 * The channel toggle last touched, set by a row click or playChannel; clickPlayPause and
	 * clickPlayPause2 write into it, so it must be set before the play bar is used.
	 */
	public ToggleButton pausePlayBtn;
	public String metadata = "";
	public boolean logged = false, processing = false, sendingSurvey;
	public ImageView iv;
	public boolean loadToQueue, onhold, pending;
	public RadioJarPlayer rjPlayer;
	/**
	 * Static; stopLoading sets it to NONE.
	 */
	public static short curState;
	protected boolean isFB;
	public static String lang;
	/**
	 * Holds the whole JSON last given to sendInfoToAPI, persistence cookie included.
	 */
	protected JSONObject rtapi_data;
	public RTAPI rtapi;
	public String firstname, cookie;
	String listenerToken, publicIP;
	/**
	 * Maps a Facebook user id to its listener token; retrieveFBToken loads it and updateFBToken
	 * writes it back.
	 */
	HashMap<String, String> fbTokens = new HashMap<String, String>();
	/**
	 * Same shape as fbTokens but keyed by the survey first name.
	 */
	HashMap<String, String> surveyTokens = new HashMap<String, String>();
	public Button playerStationBG;
	public boolean onLoginPage = false;
	/**
	 * Every save method writes through this one shared editor and then commits, so onCreate must
	 * create it before any of them runs.
	 */
	public SharedPreferences edit;
	public SharedPreferences.Editor editor;
	private View playbarPanel, channelBuffer;
	
	/**
	 * Connection to the PJSUA service; resets the elapsed time when the
	 * service is not available.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		// Any failure, including a binder of another type, is caught and only printed;
		// pjsuaService stays null until this callback has run.
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				System.out.println("on service....");
				PJSUAService.LocalBinder binder = (PJSUAService.LocalBinder) service;
				pjsuaService = binder.getService();
				if (pjsuaService == null) {
					System.out.println("pjsua service not started");
					editor.putLong("elapsedTime", 0);
					editor.commit();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Nothing is reset on disconnect, so pjsuaService keeps its last value.
		public void onServiceDisconnected(ComponentName arg0) {

		}
	};

	// Opens the settings screen.
	public void showSettings(View view) {
		Intent i = new Intent(this, SettingMain.class);
		startActivity(i);
		overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// While playing and not loading, the task goes to the background and the key is consumed
		// so the stream keeps going; otherwise everything is torn down and the activity finishes
		// before the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (playing && !processing) {
				checkPause = false;
				this.moveTaskToBack(true);
				return true;
			}
			if (timer != null) {
				// Cancel Counter Timer
				timer.cancel();
				timer.purge();
				// Destroy Instance
				timer = null;
			}
			if (networkCheck != null) {
				networkCheck.cancel();
				networkCheck.purge();
			}
			if (headsetPlugReceiver != null) {
				unregisterReceiver(headsetPlugReceiver);
				// Nulled so onDestroy, which checks for null, does not unregister the receiver a
				// second time.
				headsetPlugReceiver = null;
			}
			if (networkCheck != null) {
				networkCheck.cancel();
				networkCheck.purge();
			}
			stopService(serviceIntent);
			unbindService(mConnection);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * This method will be responsible in updating user's current location
	 * settings.
	 */
	public void selectLocation(boolean switchAction) {
		FlurryAgent.logEvent("UPDATE LOCATION");
		editor.putBoolean("location", switchAction);
		editor.commit();
	}

	/*
	 * This method will be responsible in updating user's current language
	 * settings.
	 */
	public void updateLanguage(String lang) {
		// Sets the process default Locale and pushes it into the base context's resources, then
		// stores the code under "language"; the captions on MainActivity are only refreshed when
		// that activity exists.
		FlurryAgent.logEvent("UPDATE LANGUAGE");
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());

		editor.putString("language", lang);
		editor.commit();
		if (MainActivity.main != null) {
			TextView caption1 = (TextView) MainActivity.main
					.findViewById(R.id.caption1);
			caption1.setText(getResources().getString(R.string.caption1));
			TextView infoPanel = (TextView) MainActivity.main
					.findViewById(R.id.infopanel_str);
			infoPanel.setText(getResources().getString(R.string.info_str));

		}
	}
	
	private AudioManager audioManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainCall = new Intent(this, MainActivity.class);
		main = this;
		rtapi = new RTAPI();
		rjPlayer = new RadioJarPlayer(this, "");
		Intent i = new Intent(this, Login.class);
		// Login is started at once, so it opens on top of this list.
		startActivity(i);

		initAudioSettings();
		
		ui = new Handler();
		edit = PreferenceManager.getDefaultSharedPreferences(this);
		editor = edit.edit();
		lang = PreferenceManager.getDefaultSharedPreferences(this).getString(
				"language", "default choice");
		stationList = new ArrayList<ChannelInfo>();
		// Runs before setContentView so the layout inflates with the stored locale's strings.
		updateLanguage(lang);
		setContentView(R.layout.station_list);

		didNo = getResources().getString(R.string.did);
		serverAdd = getResources().getString(R.string.server);
		directNo = getResources().getString(R.string.phoneno);
		// For a did resource D and a server resource S this gives "sip:D@S".
		sipURL = "sip:" + didNo + "@" + serverAdd;
		animLabel = (TextView) this.findViewById(R.id.loadlabel);
		// A full turn around the view's own center, linear, repeated forever at 3000 ms per turn.
		anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(3000);
		// Both token maps are loaded here, before any login call reads them.
		retrieveSurveyToken();
		retrieveFBToken();
		mSettingsContentObserver = new SettingsContentObserver(this,
				new Handler());
		// Registered with descendants on the system settings URI, so a change to volume settings
		// calls madeAdjustment; onDestroy unregisters it.
		this.getApplicationContext()
				.getContentResolver()
				.registerContentObserver(android.provider.Settings.System.CONTENT_URI,
						true, mSettingsContentObserver);
		channelListAdapter = new ChannelListAdapter(this, this.getChannelList());
		// stationList is still empty here, so this applies nothing; fetchData calls it again once
		// channels arrive.
		loadLikeState();
		channelList = (ListView) this.findViewById(R.id.channel_list);
		channelList.setAdapter(channelListAdapter);
		channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Flips and selects the row's toggle and points the player at that channel's mount,
			// then opens MainActivity; it does not start playback itself.
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				pausePlayBtn = (ToggleButton) view
						.findViewById(R.id.channel_pauseplay);
				pausePlayBtn.setChecked(!pausePlayBtn.isChecked());
				channelListAdapter.selectChannel(pausePlayBtn);

				// This will set the mount of server of RadioJar Player.
				rjPlayer.setRadioMount(channelListAdapter.getSelectedChannel()
						.getRadioMount());
				// switchToMainActivity.
				startActivity(mainCall);
				overridePendingTransition(R.anim.right_to_left,
						R.anim.left_to_right);
			}
		});
		iv = (ImageView) findViewById(R.id.loadimage);
		station_bg = (ImageView) this.findViewById(R.id.station_logo);
		serviceIntent = new Intent(this, PJSUAService.class);
		// BIND_AUTO_CREATE creates the service if needed; pjsuaService is filled only later, in
		// the connection callback.
		bindService(serviceIntent, mConnection, BIND_AUTO_CREATE);
		playbarPanel = this.findViewById(R.id.background_play);
		channelBuffer = this.findViewById(R.id.channel_list_panel);
		// playing is static, so a new instance can start with the play bar shown when a stream is
		// still marked as playing.
		if (this.playing == false) {
			playbarPanel.setVisibility(View.GONE);
			channelBuffer.setVisibility(View.GONE);
		} else {
			playbarPanel.setVisibility(View.VISIBLE);
			channelBuffer.setVisibility(View.VISIBLE);
		}
		station_name = (TextView) this.findViewById(R.id.station_name);
		playerStationBG = (Button) this.findViewById(R.id.thumbnail);
		
		// The call also shows the stored station name; its returned URL is not used here.
		getImageBitmap(this, "background"); // loads the cached background bitmap
		// Called last because its main-thread step writes to station_name, station_bg and the
		// adapter found above.
		fetchData();
	}

	public void back(View view) {
		startActivity(mainCall);
		overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
	}

	/**
	 * Hides the bar when nothing plays; when playing with a selected channel it shows the channel
	 * name, copies MainActivity's background and syncs the toggle.
	 */
	public void checkPlaybar() {
		channelListAdapter.updateChannel(this.playing);
		if (this.playing == false) {
			playbarPanel.setVisibility(View.GONE);
			channelBuffer.setVisibility(View.GONE);
		} else {
			if (channelListAdapter.getSelectedChannel() != null) {
				playbarPanel.setVisibility(View.VISIBLE);
				channelBuffer.setVisibility(View.VISIBLE);
				((TextView) playbarPanel.findViewById(R.id.station_name_ind))
						.setText(channelListAdapter.getSelectedChannel()
								.getChannelName());
				Bitmap background = null;
				// The button's background changes only when MainActivity exists and holds a
				// bitmap; otherwise it keeps what it had.
				if(MainActivity.main!=null)
				background = MainActivity.main.getBackground();
				if (background != null) {
					BitmapDrawable bdrawable = new BitmapDrawable(background);
					playerStationBG.setBackground(bdrawable);
				}
				updateBGPlay();
			}
		}
	}

	/**
	 * The toggle's checked state and its pause or play image both come from playing.
	 */
	public void updateBGPlay() {
		ToggleButton bgPlayPause = (ToggleButton) this
				.findViewById(R.id.playbutton);
		bgPlayPause.setChecked(this.playing);
		if (bgPlayPause.isChecked()) {
			bgPlayPause.setBackgroundResource(R.drawable.barpausebutton1);
		} else {
			bgPlayPause.setBackgroundResource(R.drawable.barplaybutton1);
		}
	}
	
	/**
	 * Flips the bar toggle and copies it to the row toggle; clickPlayPause then copies the same
	 * state again and plays or pauses, so both toggles end up matching.
	 */
	public void clickPlayPause2() {
		ToggleButton playPause = (ToggleButton) playbarPanel.findViewById(R.id.playbutton);
		playPause.setChecked(!playPause.isChecked());
		pausePlayBtn.setChecked(playPause.isChecked());
		channelListAdapter.selectChannel(pausePlayBtn);
		clickPlayPause(playPause);
	}

	/**
	 * Checked means play, unchecked means pause; onhold is always the opposite of playing
	 * afterwards. It does not call checkPlaybar.
	 */
	public void clickPlayPause(View view) {
		ToggleButton bgPlayPause = (ToggleButton) view;
		pausePlayBtn.setChecked(bgPlayPause.isChecked());
		channelListAdapter.selectChannel(pausePlayBtn);
		if (bgPlayPause.isChecked()) {
			bgPlayPause.setBackgroundResource(R.drawable.barpausebutton1);
			rjPlayer.play();
			this.onhold = false;
			this.playing = true;
		} else {
			bgPlayPause.setBackgroundResource(R.drawable.barplaybutton1);
			rjPlayer.pause();
			this.onhold = true;
			this.playing = false;
		}
	}

	public void playChannel(View view) {
		try {
			ToggleButton pausePlay = (ToggleButton) view;
			// Stored before the null check, so the toggle is remembered even when the method
			// returns early.
			pausePlayBtn = pausePlay;
			if (rjPlayer == null || channelListAdapter == null) {
				return;
			}
			if (pausePlay.isChecked()) {
				// The current stream is paused first so that a switch between channels stops the
				// old mount before the new one is set.
				if (rjPlayer.isPlaying()) {
					rjPlayer.pause();
				}
				channelListAdapter.selectChannel(pausePlay);
				channelListAdapter.updateChannel(pausePlay.isChecked());
				rjPlayer.setRadioMount(channelListAdapter.getSelectedChannel()
						.getRadioMount());
				rjPlayer.play();
				// Disables the list and marks processing until stopLoadingMain runs.
				runLoading("Station loading...");
				this.onhold = false;
				this.playing = true;
			} else {
				channelListAdapter.updateChannel(pausePlay.isChecked());
				rjPlayer.pause(); // This will pause the player of Selected
									// station channel.
				this.onhold = true;
				this.playing = false;
			}
			// Any exception in the steps above is shown as a long toast prefixed "Play Channel: ".
			checkPlaybar();
		} catch (Exception e) {
			Toast.makeText(this, "Play Channel: " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	public void loadBackground() {
		// Only sets the flag; nothing here loads an image.
		pending = true;
	}

	/**
	 * The adapter records the toggle's like state, then every channel's like flag is persisted.
	 */
	public void likeChannel(View view) {
		ToggleButton like = (ToggleButton) view;
		channelListAdapter.setLike(like);
		saveLikeState();
	}

	public ChannelInfo getSelectedChannel() {
		return channelListAdapter.getSelectedChannel();
	}

	public void networkCheck() {

	}

	public void reconnect() {

	}

	public ArrayList<ChannelInfo> getChannelList() {
		return this.stationList;
	}

	/**
	 * Keys are channel names, so two channels with the same name share one stored flag.
	 */
	public void saveLikeState() {
		List<ChannelInfo> channelList = channelListAdapter.getChannelList();
		for (int j = 0; j < channelList.size(); j++) {
			ChannelInfo curChannel = channelList.get(j);
			this.editor.putBoolean(curChannel.getChannelName(),
					curChannel.isLiked());
		}
		this.editor.commit();
	}

	/**
	 * A channel with no stored entry reads as not liked.
	 */
	public void loadLikeState() {
		SharedPreferences myPreference = PreferenceManager
				.getDefaultSharedPreferences(this);
		List<ChannelInfo> channelList = channelListAdapter.getChannelList();
		for (int j = 0; j < channelList.size(); j++) {
			ChannelInfo curChannel = channelList.get(j);
			curChannel.setLiked(myPreference.getBoolean(
					curChannel.getChannelName(), false));
		}
	}

	/**
	 * Reads the body as UTF-8 line by line and appends "\n" after each line, so a body "a\r\nb"
	 * comes back as "a\nb\n". Null entity content returns "Did not work!"; an exception before
	 * reading starts returns "".
	 */
	public static String GET(String url) {
		InputStream inputStream = null;
		String result = "";
		try {
			// create HttpClient
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(new HttpGet(url));
			inputStream = httpResponse.getEntity().getContent();
			if (inputStream != null) {
				// a read failure returns null
				result = null;
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream, "utf-8"), 8);
				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				inputStream.close();
				result = sb.toString();
			} else
				return "Did not work!";
		} catch (Exception e) {
			try {
				if (inputStream != null) inputStream.close();
			} catch (Exception ex) {}
			return result;
		}
		return result;
	}

	/**
	 * The token, cookie and publicIP keys are shared with saveSurveyAccount, so saving one account
	 * kind overwrites the other's stored values.
	 */
	protected void saveFBAccount(String fbID, String listenerToken,
			String cookie, String publicIP) {
		this.editor.putString("fbUser", fbID);
		this.editor.putString("token", listenerToken);
		this.editor.putString("cookie", cookie);
		this.editor.putString("publicIP", publicIP);
		this.editor.commit();
	}

	protected void deleteFBAccount() {
		// Putting null in SharedPreferences removes the key.
		this.editor.putString("fbUser", null);
		this.editor.putString("token", null);
		this.editor.putString("cookie", null);
		this.editor.putString("publicIP", null);
		this.editor.commit();
	}

	/**
	 * Needs a non-blank stored fbUser and a positive online check; only then are token, cookie and
	 * publicIP loaded into the fields. The check makes a network request on the calling thread.
	 */
	private boolean hasFBAccount() {
		SharedPreferences myPreference = PreferenceManager
				.getDefaultSharedPreferences(this);
		String fbUser = myPreference.getString("fbUser", "");
		boolean hasAccount = ((fbUser != null) && (!fbUser.trim().isEmpty()));
		if (hasAccount)
			hasAccount = main.checkFBTokenValidity();
		if (hasAccount) {
			this.main.logged = true;
			this.listenerToken = myPreference.getString("token", "");
			this.cookie = myPreference.getString("cookie", "");
			this.publicIP = myPreference.getString("publicIP", "");
		}
		return hasAccount;
	}

	private void saveSurveyAccount(String firstname, String listenerToken,
			String cookie, String publicIP) {
		this.editor.putString("surveyFirstname", firstname);
		this.editor.putString("token", listenerToken);
		this.editor.putString("cookie", cookie);
		this.editor.putString("publicIP", publicIP);
		this.editor.commit();
	}

	protected void deleteSurveyAccount() {
		this.editor.putString("surveyFirstname", null);
		this.editor.putString("token", null);
		this.editor.putString("cookie", null);
		this.editor.putString("publicIP", null);
		this.editor.commit();
	}

	/**
	 * Unlike the Facebook path, a non-blank stored first name alone counts as an account; there is
	 * no online check.
	 */
	private boolean hasSurveyAccount() {
		SharedPreferences myPreference = PreferenceManager
				.getDefaultSharedPreferences(this);
		String firstname = myPreference.getString("surveyFirstname", "");
		boolean hasAccount = (firstname != null) && (!firstname.trim().isEmpty());

		if (hasAccount) {
			this.main.logged = true;
			this.listenerToken = myPreference.getString("token", "");
			this.cookie = myPreference.getString("cookie", "");
			this.publicIP = myPreference.getString("publicIP", "");
		}
		return hasAccount;
	}

	public void saveSkip(boolean skip) {
		this.editor.putBoolean("skip", skip);
		this.editor.commit();
	}

	private boolean isSkipped() {
		SharedPreferences myPreference = PreferenceManager
				.getDefaultSharedPreferences(this);
		// False until saveSkip has stored a value.
		return myPreference.getBoolean("skip", false);
	}

	/**
	 * Checks only when a Facebook session is active, the user is marked logged and firstname is
	 * empty; otherwise it returns false. It posts to the Graph /me endpoint with the session token
	 * and reads a boolean "success".
	 */
	public boolean checkFBTokenValidity() {
		boolean isValid = false;
		Session session = Session.getActiveSession();
		if ((session != null) && (this.main.logged)
				&& ((this.firstname == null) || this.firstname.isEmpty())) {
			try {
				HttpParams myParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(myParams,
						TIME_OUT);
				HttpConnectionParams.setSoTimeout(myParams,
						TIME_OUT);
				HttpClient httpclient = new DefaultHttpClient(myParams);
				HttpPost httppost = new HttpPost(
						"https://graph.facebook.com/me?access_token="
								+ session.getAccessToken());

				HttpResponse response = httpclient.execute(httppost);
				String temp = EntityUtils.toString(response.getEntity());
				try {
					JSONObject jsonObject = new JSONObject(temp);
					boolean status = jsonObject.getBoolean("success");
					// A false status clears the token fields but leaves logged as it was.
					if (!status) {
						this.resetBasicAtt();
						this.main.loadToQueue = false;
					} else {
						isValid = true;
					}
				} catch (Exception xEx) {
					this.main.logged = false;
					this.resetBasicAtt();
					this.main.loadToQueue = false;
				}
			} catch (Exception e) {
				this.displayMessage(e.getMessage());
			}
		}
		return isValid;
	}

	protected void resetBasicAtt() {
		// publicIP is left as it was.
		this.listenerToken = null;
		this.cookie = null;
		this.firstname = null;
	}

	/**
	 * Safe to call from any thread because the centered long toast is posted to the UI thread.
	 */
	protected void displayMessage(final String msgs) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(Main.this, msgs,
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
		return;
	}

	/**
	 * If fbTokens holds "123" mapped to "abc", the fields become token "abc" and cookie "abc|",
	 * and the object sent is {"facebook":{"fbToken":..,"fbUid":"123"},"persistenceCookie":"abc|"}.
	 * A null token or id sends nothing, but the fields are still cleared.
	 */
	public void sendFBAccessToken(String accessToken, String fbID) {
		try {
			this.resetBasicAtt();
			if ((accessToken != null) && (fbID != null)) {

				if (fbTokens.get(fbID) != null) {
					listenerToken = fbTokens.get(fbID);
					cookie = fbTokens.get(fbID) + "|";
				}
				JSONObject fbLogin = new JSONObject();
				fbLogin.put("fbToken", accessToken);
				fbLogin.put("fbUid", fbID);
				JSONObject fbJSON = new JSONObject();
				fbJSON.put("facebook", fbLogin);

				if (cookie != null && cookie.isEmpty() == false) {
					fbJSON.put("persistenceCookie",
							cookie);
				}
				this.sendInfoToAPI(fbJSON, true);
			}
		} catch (Exception e) {
			this.resetFBAtts();
		}
	}

	/**
	 * Clears the token fields, stops the loading UI, closes the Facebook session and shows the
	 * Facebook error text.
	 */
	private void resetFBAtts() {
		this.main.resetBasicAtt();
		this.clearGUIStuffs();
		this.logoutFB();
		this.main.displayMessage(this.getResources().getString(
				R.string.fb_error));
	}

	public void clearGUIStuffs() {
		// NONE only hides MainActivity's spinner; no call is placed.
		this.stopLoading(NONE);
		this.main.loadToQueue = false;
		this.processing = false;
	}

	/**
	 * Sets logged before building anything. The command is built by string concatenation as
	 * {"command":"Listener","method":"create","data":{"facebook" or "survey":<that part>}}, so
	 * only that part of the object reaches the command and the cookie stays in rtapi_data.
	 */
	private void sendInfoToAPI(JSONObject object, boolean isFB) {
		try {
			this.main.logged = true;
			this.isFB = isFB;
			this.rtapi_data = object;
			if (isFB) {

				String toSend = "{\"command\":\"Listener\",\"method\":\"create\",\"data\":{\"facebook\":"
						+ object.getString("facebook") + "}}";
				System.out.println(toSend);
				// The Facebook command is always stored on the RTAPI object but is sent now only
				// while a stream plays; the survey command is sent straight away.
				this.main.rtapi.setCommand(toSend);
				if (this.playing) {
					this.main.rtapi.callListenerCreate(toSend);
				}
			} else {
				String toSend = "{\"command\":\"Listener\",\"method\":\"create\",\"data\":{\"survey\":"
						+ object.getString("survey") + "}}";
				System.out.println(toSend);
				this.main.rtapi.callListenerCreate(toSend);
			}
		} catch (Exception e) {
			Toast.makeText(this, "Error Sending info: " + e.getMessage(),
					Toast.LENGTH_LONG).show();
			// A failure resets the attributes of the kind that was being sent.
			if (isFB)
				this.resetFBAtts();
			else
				resetSurveyAtts();
		}
	}

	private void logoutFB() {
		Session session = Session.getActiveSession();
		// Only an open session is closed, and its cached token is cleared with it.
		if ((session != null) && (!session.isClosed())) {
			session.closeAndClearTokenInformation();
		}

	}

	/**
	 * Works on MainActivity.main's spinner. processing is cleared first, so it is reset even when
	 * a later step throws and the catch swallows the error, such as when MainActivity.main is
	 * null.
	 */
	public void stopLoading(short action) {
		try {
			this.main.processing = false;
			MainActivity.main.iv.clearAnimation();
			MainActivity.main.findViewById(R.id.station_loading).setVisibility(
					android.view.View.GONE);
			this.curState = NONE;
			if (action == DISCON) {
				View play = this.findViewById(R.id.playbutton);
				// DISCON passes this activity's play button to MainActivity.makeCall.
				MainActivity.main.makeCall(play);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Uses its own keys, listenerToken and persistentCookie, which differ from the token and
	 * cookie keys used by the save*Account methods.
	 */
	private void updateListenerToken() {
		try {
			this.editor.putString("listenerToken", listenerToken);
			this.editor.putString("persistentCookie", cookie);
			this.editor.putString("publicIP", publicIP);
			this.editor.putString("firstname", firstname);

			this.editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes each entry as id-token and joins the entries with "<zeno>", so {a:x, b:y} becomes
	 * "a-x<zeno>b-y" in HashMap iteration order.
	 */
	private void updateFBToken() {
		try {
			String data = "";
			Object[] keys = this.main.fbTokens.keySet().toArray();

			for (int i = 0; i < keys.length; i++) {
				if (i < keys.length - 1) {
					data += keys[i] + "-" + this.main.fbTokens.get(keys[i])
							+ "<zeno>";
				} else {
					data += keys[i] + "-" + this.main.fbTokens.get(keys[i]);
				}
			}
			// The mounted check only chooses the store: the file goes under getFilesDir, otherwise
			// the text goes to a preference key.
			Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED);

			if (isSDPresent) {
				File dir = this.getFilesDir();
				File myFile = new File(dir, this.getResources().getString(
						R.string.fb_filename));
				try {
					FileOutputStream fOut = new FileOutputStream(
							myFile.getAbsoluteFile());
					OutputStreamWriter myOutWriter = new OutputStreamWriter(
							fOut);
					// The writer replaces the whole file, so the text is a full snapshot of the
					// map.
					myOutWriter.write(data);

					myOutWriter.close();

					fOut.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				this.editor.putString(
						this.getResources()
								.getString(R.string.fb_preference), data);
				this.editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same format and store choice as updateFBToken, applied to surveyTokens and the survey file
	 * or preference.
	 */
	private void updateSurveyToken() {
		try {
			String data = "";
			Object[] keys = this.main.surveyTokens.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
				if (i < keys.length - 1) {
					data += keys[i] + "-"
							+ this.main.surveyTokens.get(keys[i]) + "<zeno>";
				} else
					data += keys[i] + "-"
							+ this.main.surveyTokens.get(keys[i]);
			}
			Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED);

			if (isSDPresent) {
				File dir = this.getFilesDir();
				File myFile = new File(dir, this.getResources().getString(
						R.string.survey_filename));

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
				this.editor.putString(this.getResources().getString(
						R.string.survey_preference), data);
				this.editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void resetSurveyAtts() {
		this.main.resetBasicAtt();
		this.main.clearGUIStuffs();
		this.sendingSurvey = false;
		this.main.displayMessage(this.getResources().getString(
				R.string.survey_error));
	}

	/**
	 * Shows MainActivity's loading indicator first, then sends
	 * {"survey":{"firstName":name,"lastName":"","email":""}}, plus the stored token with "|"
	 * appended as the persistence cookie when one exists. A null name sends nothing after the
	 * indicator appears.
	 */
	public void sendSurveyData(String name) {
		try {
			this.resetBasicAtt();
			MainActivity.main.runLoading("Sending user data.");
			if (name != null) {
				if (surveyTokens.get(name) != null) {
					listenerToken = surveyTokens.get(name);
					cookie = surveyTokens.get(name) + "|";
				}
				JSONObject survey = new JSONObject();
				survey.put("firstName", name);
				survey.put("lastName", "");
				survey.put("email", "");
				JSONObject surveyObject = new JSONObject();
				surveyObject.put("survey", survey);
				
				if (cookie != null && cookie.isEmpty() == false) {
					surveyObject.put("persistenceCookie",
							cookie);
				}
				
				this.sendInfoToAPI(surveyObject, false);
			}
		} catch (Exception e) {
			this.resetSurveyAtts();
		}
	}

	/**
	 * Clears the map first so that entries removed from the store do not linger.
	 */
	public void retrieveFBToken() {
		try {
			fbTokens.clear();
			Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED);

			String data = "";
			if (isSDPresent) {
				File dir = this.getFilesDir();
				File myFile = new File(dir, this.getResources().getString(
						R.string.fb_filename));
				try {
					if (!myFile.exists()) {
						// A missing file is created empty, which gives an empty map on the first
						// run.
						myFile.createNewFile();
					}
					FileInputStream fis = new FileInputStream(myFile);
					InputStreamReader isr = new InputStreamReader(fis);
					BufferedReader bufferedReader = new BufferedReader(isr);
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = bufferedReader.readLine()) != null) {
						// Lines are joined with no separator, so any line breaks in the stored
						// text disappear before the split.
						sb.append(line);
					}
					data = sb.toString();
					isr.close();
					bufferedReader.close();
					fis.close();
				} catch (Exception e) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG)
							.show();
				}
			} else {
				SharedPreferences myPreference = PreferenceManager
						.getDefaultSharedPreferences(this);
				data = myPreference.getString(this.getResources().getString(
						R.string.fb_preference), "");
			}
			// "a-x<zeno>b-y" gives {a:x, b:y}. A group whose split on "-" is not exactly two parts
			// is dropped, including an empty store and any id or token that contains "-".
			String[] tokenGroup = data.split("<zeno>");
			for (int i = 0; i < tokenGroup.length; i++) {
				String[] tokenItem = tokenGroup[i].split("-");
				if (tokenItem.length == 2)
					fbTokens.put(tokenItem[0], tokenItem[1]);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same parsing as retrieveFBToken, applied to surveyTokens and the survey file or preference.
	 */
	void retrieveSurveyToken() {
		try {
			this.main.surveyTokens.clear();
			Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED);

			String data = "";
			if (isSDPresent) {
				File dir = this.getFilesDir();
				File myFile = new File(dir, this.getResources().getString(
						R.string.survey_filename));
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
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG)
							.show();
				}
			} else {
				SharedPreferences myPreference = PreferenceManager
						.getDefaultSharedPreferences(this);
				data = myPreference.getString(this.getResources().getString(
						R.string.survey_preference), "");
			}

			String[] tokenGroup = data.split("<zeno>");

			for (int i = 0; i < tokenGroup.length; i++) {
				String[] tokenItem = tokenGroup[i].split("-");
				if (tokenItem.length == 2)
					this.main.surveyTokens.put(tokenItem[0], tokenItem[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The did resource is appended directly to the api_link resource, with no separator added.
	 */
	private String getAPILink() {
		String apiLink = this.getResources().getString(R.string.api_link);
		String callDID = this.getResources().getString(R.string.did);
		return apiLink + callDID;		
	}

	/**
	 * Fetches and parses on a background thread and then posts the UI update itself instead of
	 * using onPostExecute. It expects a "station" object with "title", an optional
	 * "player.backgroundUrl", a "channels" array and "info".
	 */
	public void fetchData() {
		new AsyncTask<Object, Object, Object>() {
			private String imgURL = "";
			private String titleStr = "";
			// The channels read here; the adapter's list takes them on the main thread.
			private ArrayList<ChannelInfo> fetched;
			@Override
			protected Object doInBackground(Object... arg0) {
				try {
					String rawData = GET(getAPILink());
					if (rawData != null && !rawData.isEmpty()) {
						JSONObject json = new JSONObject(rawData);
						json = json.getJSONObject("station");
						try {
							titleStr = json.getString("title");	
							try {
								JSONObject player = json.getJSONObject("player");
								imgURL = player.getString("backgroundUrl");							
							} catch(Exception e) {
								imgURL=null;
							}					
							JSONArray station = json.getJSONArray("channels");

							// Read after the channels array, so a missing "info" throws before
							// fetched is created and the old list is kept.
							metadata = json.getString("info");
							// The old list is replaced, on the main thread, only when the response
							// has channels, so an empty channel array keeps the previous list.
							if (station.length() > 0)
								fetched = new ArrayList<ChannelInfo>();
							for (int i = 0; i < station.length(); i++) {
								try {
									String stationStr = "", languageStr = "", infoStr = "", bgStr = "", genreStr = "", mount = "";
									int extNo = 0, contentID = 0;
									boolean isLive = false;
									JSONObject stationItem = station.getJSONObject(i);
									JSONObject content = stationItem
											.getJSONObject("content");
									// extension is required: without it the channel is skipped by
									// the outer catch. Every other field falls back: language to
									// "English", info to the station's info, background to the
									// station image URL, the rest to "", 0 or false.
									extNo = stationItem.getInt("extension");

									try {
										stationStr = content
												.getString("title");
									} catch (Exception e) {
										e.printStackTrace();
									}
									try {
										JSONObject language = content
												.getJSONObject("language");
										languageStr = language
												.getString("title");
									} catch (Exception e) {
										languageStr = "English";
										e.printStackTrace();
									}

									try {
										infoStr = content.getString("info");
									} catch (Exception e) {
										infoStr = metadata;
										e.printStackTrace();
									}
									try {
										JSONObject player = content.getJSONObject("player");
										bgStr = player.getString("backgroundUrl");
									} catch(Exception e) {
										bgStr = imgURL;
										e.printStackTrace();
									}


									try {
										JSONObject genre = content.getJSONObject("genre");
										genreStr = genre.getString("title");
									} catch(Exception e) {
										e.printStackTrace();
									}

									try {
										JSONObject onair = content
												.getJSONObject("onair");
										if (onair.getInt("active") == 1) {
											isLive = true;
										} else {
											isLive = false;
										}
									} catch(Exception e) {
										e.printStackTrace();
									}

									try {
										mount = content.getString("radiojar_mount");
									} catch(Exception  e) {
										e.printStackTrace();
									}
									try {
										contentID = content.getInt("id");
									} catch(Exception  e) {
										e.printStackTrace();
									}
									try {
										// The array index i becomes the channel's position value,
										// so a skipped channel leaves a gap in the numbering.
										fetched.add(new ChannelInfo(i,
												stationStr, genreStr, languageStr,
												extNo, isLive, infoStr,
												bgStr, mount, contentID));
									} catch(Exception e) {
										e.printStackTrace();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					FlurryAgent.logEvent("ERROR IN LOADING DATA");
				}
				// Posted even when the fetch failed; likes are applied again because the list now
				// holds new ChannelInfo objects.
				main.runOnUiThread(new Runnable() {
					public void run() {
						try {
							if (fetched != null) {
								stationList.clear();
								stationList.addAll(fetched);
							}
							loadLikeState();
							channelListAdapter.notifyDataSetChanged();
							// The literal text "null" is treated the same as a missing title.
							if(!titleStr.isEmpty() && !titleStr.trim().equalsIgnoreCase("null")) {
								station_name.setText(titleStr);
							}
							if(imgURL != null && !imgURL.isEmpty() && !imgURL.trim().equalsIgnoreCase("null"))
							{
								// The image URL is loaded into station_bg; getImageBitmap first
								// redraws the cached bitmap and supplies the stored station_bg
								// preference, "default" when none is stored.
								ImageLoadTask il = new ImageLoadTask(main, imgURL, station_bg, null, getImageBitmap(main, "background"));
				                il.execute(new Void[]{null, null});
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				
				return "";
			}
		}.execute(null, null, null);
	}

	/**
	 * Resets background to null and then decodes the private file with the given name; a missing
	 * or bad file leaves the view unchanged. It returns the station_bg preference, or "default" if
	 * unset, and returns null if a later step throws.
	 */
	public String getImageBitmap(Context context, String name) {
		String url = null;
		try {
			this.background = null;
			SharedPreferences myPreference = PreferenceManager
					.getDefaultSharedPreferences(this);
			try {
				FileInputStream fis = context.openFileInput(name);
				this.background = BitmapFactory.decodeStream(fis);
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (this.background != null) {
				this.station_bg.setImageBitmap(this.background);
			}
			
			if(!myPreference.getString("stationname", "").isEmpty())
			{
				this.station_name.setText(myPreference.getString("stationname", ""));
			}
			url = myPreference.getString("station_bg", "default");
		} catch (Exception e) {

		}
		return url;
	}

	public Bitmap getBackground() {
		return this.background;
	}
	
	/**
	 * Volume keys drive the voice-call stream, and the speakerphone is turned on unless a wired
	 * headset is plugged in; the receiver gets the AudioManager so it can react to plug events.
	 */
	public void initAudioSettings() {
		headsetPlugReceiver = new HeadsetPlugReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(headsetPlugReceiver, intentFilter);
		
		audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		
		if (!audioManager.isWiredHeadsetOn()) {
			audioManager.setSpeakerphoneOn(true);
		} 
		headsetPlugReceiver.setAudioManager(audioManager); 
	}
	
	protected void onDestroy() {
		try {
			super.onDestroy();
			if (headsetPlugReceiver != null) {
				unregisterReceiver(headsetPlugReceiver);
				headsetPlugReceiver = null;
			}
			// Stops the RTAPI refresh, the updates and the listener before the observer is
			// unregistered.
			if (this.rtapi != null) {
				this.rtapi.deactivateRefresh();
				this.rtapi.deactivateUpdate();
				this.rtapi.stopListener2();
			}
			this.getApplicationContext().getContentResolver()
					.unregisterContentObserver(mSettingsContentObserver);
			// The back key has already unbound when it finishes the list.
			if (!isFinishing()) unbindService(mConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only for a non-null, non-empty firstname.
	 */
	public boolean isUserDatalogged() {
		return (this.firstname != null) && (!this.firstname.isEmpty());
	}

	/**
	 * The list is disabled and processing is set right away on the calling thread; the spinner is
	 * shown later, after a 1 ms post to ui, so it comes after any UI work already queued.
	 */
	public void runLoading(final String message) {
		this.channelList.setEnabled(false);
		this.processing = true;
		this.runOnUiThread(new Runnable() {
			public void run() {
				try {
					ui.postDelayed(new Runnable() {

						@Override
						public void run() {
							try {
	                        findViewById(R.id.station_loading).setVisibility(
	                                android.view.View.VISIBLE);
							animLabel.setText(message);
							iv.requestLayout();
							iv.setAnimation(anim);
							iv.startAnimation(anim);
							} catch (Exception e) {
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
	 * Every change, processing included, happens inside the posted runnable, so processing stays
	 * true until that runnable runs.
	 */
	public void stopLoadingMain() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				try {
					ui.postDelayed(new Runnable() {

						@Override
						public void run() {
							try {
							channelList.setEnabled(true);
							processing = false;
							iv.clearAnimation();
							findViewById(R.id.station_loading).setVisibility(
									android.view.View.GONE);
							} catch( Exception e) {
								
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
	 * Observes system settings and maps the voice-call volume step to a transmit level on
	 * MyCall.am.
	 */
	public class SettingsContentObserver extends ContentObserver {
	    Context context;

	    static final float MIN = 0.1f;
	    static final float LOWMID = 1.0f;
	    static final float HIGHMID = 1.1f;
	    static final float MAX = 2.5f;
	    /**
	     * Indexed by volume step minus one.
	     */
	    float[] value;

	    AudioManager audio;

	    public SettingsContentObserver(Context c, Handler handler) {
	        super(handler);
	        context = c;

	        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	        initValue();
	        // Applied once at construction so the level matches the volume before any change
	        // arrives.
	        madeAdjustment();
	    }

	    @Override
	    public boolean deliverSelfNotifications() {
	        return super.deliverSelfNotifications();
	    }

	    @Override
	    public void onChange(boolean selfChange) {
	        // Any settings change recomputes the level; an unchanged volume just applies the same
	        // value again.
	        super.onChange(selfChange);
	        madeAdjustment() ;
	    }
	    
	    // Builds a linear transmit level table, one entry per volume step.
	    private void initValue() {
	    	int max = this.getMax();
			value = new float[max];
			// With a maximum of 5 steps, inc is 0.25 and the table is 0.25, 0.5, 0.75, 1.0, 1.25.
			float inc = 1.0f/(max-1);
			float curVal = inc;
			for(int i=0; i<value.length; i++) {
				value[i] = curVal;
				curVal+=inc;
			}
			
		}
		
		private int getMax() {
			AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

		}
	    
	    /**
	     * Volume 3 with the table above applies 0.75. Volume 0 indexes -1, which throws, and the
	     * catch leaves the level unchanged; nothing happens while MyCall.am is null.
	     */
	    public void madeAdjustment()
	    {
	    	try {
            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            if(MyCall.am != null && currentVolume<=value.length) {
            	MyCall.am.adjustTxLevel(value[currentVolume-1]);
            } 
	    	} catch (Exception e) {
	    		
	    	}
	    }

	}
}
