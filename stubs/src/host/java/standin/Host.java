// Stand-in for the phone that hosts the app (Robolectric plays the device): it runs the stand-in
// servers, lets the media player take any stream or sound, serves PJSUAService to bindService,
// starts the activities the app asks for and runs the main thread's queue. Used by the start
// (AppStart) and the tests.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.java_websocket.client.WebSocketClient;

import org.bratebex.multiradio.Main;
import org.bratebex.multiradio.MainActivity;
import org.bratebex.multiradio.PJSUAService;
import org.bratebex.multiradio.SettingMain;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;
import org.util.rtapi.RTAPI;

public final class Host {
	public static StationApiServer stationApi;
	public static RtapiServer rtapi;

	private Host() {
	}

	/** Starts both servers once for this process and points the app's RTAPI address at them. */
	public static synchronized void startServers() throws IOException {
		System.setProperty("rtapi.url", "ws://localhost:" + RtapiServer.DEFAULT_PORT + "/ws");
		if (stationApi == null) {
			stationApi = new StationApiServer();
			stationApi.start();
			rtapi = new RtapiServer();
			rtapi.start();
		}
	}

	/**
	 * A fresh phone: the app's process state as at its first start (its timers and sockets gone),
	 * a media player that plays any source, and PJSUAService created and handed to whoever binds
	 * it.
	 */
	public static void prepare() {
		if (Main.main != null && Main.main.rtapi != null) {
			for (String timer : new String[] {"refresh", "update", "listenerUpdate"}) {
				Timer left = ReflectionHelpers.getField(Main.main.rtapi, timer);
				if (left != null)
					left.cancel();
			}
		}
		Main.main = null;
		Main.playing = false;
		Main.calling = false;
		Main.loading = false;
		Main.checkPause = false;
		Main.flag = true;
		MainActivity.main = null;
		SettingMain.setting = null;
		PJSUAService.app = null;
		PJSUAService.currentCall = null;
		for (String socket : new String[] {"mWebSocketClient", "wsForUpdate", "listenerSocket"}) {
			WebSocketClient left = ReflectionHelpers.getStaticField(RTAPI.class, socket);
			if (left != null)
				left.close();
			ReflectionHelpers.setStaticField(RTAPI.class, socket, null);
		}

		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(600000, 0));
		// As a real player: a call made in the wrong state throws IllegalStateException or ends in
		// onError. MediaPlayer.create's own set-up steps through the states its own way: left alone.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			for (StackTraceElement frame : new Throwable().getStackTrace()) {
				if (frame.getClassName().equals(ShadowMediaPlayer.class.getName()) && frame.getMethodName().equals("create"))
					return;
			}
			shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
		});

		Application app = RuntimeEnvironment.getApplication();
		PJSUAService service = Robolectric.setupService(PJSUAService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, PJSUAService.class), service.onBind(null));
	}

	/** Prepares the phone and opens the app from its launcher. */
	public static Main launch() {
		prepare();
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/** Opens the activity that the app started last; fails if it started another one. */
	public static <T extends Activity> T startNext(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main thread's queue. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main thread's queue, with the phone's clock going on in step with real time, until
	 * the condition holds; fails after timeoutMs.
	 */
	public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
