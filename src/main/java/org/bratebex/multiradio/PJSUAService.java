/*
 * Runs a SIP call through the pjsua2 wrapper as an Android service that can be both bound and
 * started. onCreate creates the static library object, account and call at most once per process,
 * and prepares a CallOpParam with one audio stream and no video. onStartCommand and play then dial
 * a station URL, attaching extra headers when Main.main holds a listener token. Library callbacks
 * reach the MyAppObserver methods, which post Messages to a Handler on this service; handleMessage
 * reacts to call-state changes by forwarding them to CallActivity, dialing again, or updating Main
 * and MainActivity flags. prm must be set by onCreate before play, stop or initCall run.
 */
package org.bratebex.multiradio;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.SipTxOption;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

public class PJSUAService extends Service implements Handler.Callback, MyAppObserver {
	/**
	 * These are static, so they outlive one service instance; onCreate reuses app and currentCall
	 * when they are non-null, and reuses the first account when the library already lists one.
	 */
	public static MyApp app = null;
	public static MyCall currentCall = null;
	public static MyAccount account = null;
	public static AccountConfig accCfg = null;
	private int playStatus;
	/**
	 * Stored as an offset from SystemClock.elapsedRealtime, not as an absolute time. Setting 50000
	 * when the clock reads 20000 stores 30000, and a read at clock 25000 returns 55000, so the
	 * value moves forward with the clock.
	 */
	private long timerValue;
	/**
	 * Shared call parameters used by play, initCall and stop's hangup. play and initCall either
	 * attach the header option to it or replace it with a fresh instance that has one audio stream
	 * and no video.
	 */
	private CallOpParam prm;
	/**
	 * Handler(Runnable-free) binds to the thread that constructs the service, so every callback
	 * posted through it runs there rather than on the library's thread.
	 */
	private final Handler handler = new Handler(this);
	private final IBinder mBinder = new LocalBinder();
	private int counter = 0;
	/**
	 * Copy of Main.sipURL taken in onCreate; onStartCommand uses it only when MainActivity.main is
	 * null.
	 */
	private String sipURL;

	/**
	 * These are Message.what codes. handleMessage also treats 0, which is not listed here, as a
	 * request to shut down the library and kill the process.
	 */
	public class MSG_TYPE {
		public final static int INCOMING_CALL = 1;
		public final static int CALL_STATE = 2;
		public final static int REG_STATE = 3;
		public final static int BUDDY_STATE = 4;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * A client in the same process that binds through onBind can fetch this service instance
	 * directly from the binder.
	 */
	public class LocalBinder extends Binder {
		PJSUAService getService() {
			return PJSUAService.this;
		}
	}

	/**
	 * Requires app to be non-null, which onCreate ensures.
	 */
	public void reinitialize() {
		app.init(this, getFilesDir().getAbsolutePath());
	}
	
	/**
	 * Initialize the SIP library, the account and the call
	 */
	public void onCreate() {
		System.gc();

		if (MainActivity.main != null)
			sipURL = Main.sipURL;

		if (app == null) {
			app = new MyApp();

			// Only debuggable builds pause five seconds before app.init; an interrupt just ends
			// the wait early.
			if ((getApplicationInfo().flags &
				ApplicationInfo.FLAG_DEBUGGABLE) != 0)
			{
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {}
			}

			app.init(this, getFilesDir().getAbsolutePath());
		}

		// When an account already exists, the first one and its config are reused, so the id URI,
		// session timers and ICE setting below apply only to a newly added account.
		if (app.accList.size() == 0) {
			accCfg = new AccountConfig();

			if (MainActivity.main != null && Main.sipURL != null) {
				accCfg.setIdUri(Main.sipURL);
			} else {
				accCfg.setIdUri("sip:10000000000@sip-server.example");
			}

			// session timer set to one day
			accCfg.getCallConfig().setTimerMinSESec(86400);
			accCfg.getCallConfig().setTimerSessExpiresSec(86400);

			// Turns on ICE in the account's NAT configuration.
			accCfg.getNatConfig().setIceEnabled(true);

			account = app.addAcc(accCfg);
		} else {
			account = app.accList.get(0);
			accCfg = account.cfg;
		}

		if (currentCall == null)
			currentCall = new MyCall(account, 1);

		// Base parameters for outgoing calls: one audio stream and no video.
		prm = new CallOpParam();

		CallSetting opt = prm.getOpt();
		opt.setAudioCount(1);
		opt.setVideoCount(0);
	}

	/**
	 * When Main.main holds a non-empty listener token, adds three extra SIP headers to prm: the
	 * call type, the token and the selected channel's extension. Otherwise prm is replaced with
	 * plain options, which drops any headers attached earlier. Any failure, including a null
	 * Main.main, shows a toast only if MainActivity.main exists.
	 */
	public void initCall() {
		// get header info
		try {
			if (Main.main.listenerToken != null && !Main.main.listenerToken.isEmpty()) {
				SipTxOption option = new SipTxOption();
				SipHeaderVector extraHeader = new SipHeaderVector();

				// setting header info
				SipHeader callType = new SipHeader();
				callType.setHName("X-ZR-call_type");
				callType.setHValue("ANDROID");

				SipHeader callToken = new SipHeader();
				callToken.setHName("X-ZR-token");
				callToken.setHValue(Main.main.listenerToken);

				SipHeader callAutoExtension = new SipHeader();
				callAutoExtension.setHName("X-ZR-auto_extension");
				// The extension becomes a string through concatenation with an empty string.
				callAutoExtension.setHValue("" + Main.main.getSelectedChannel().getExtNo());

				// adding the header
				extraHeader.add(callType);
				extraHeader.add(callToken);
				extraHeader.add(callAutoExtension);

				option.setHeaders(extraHeader);

				// setting value to prm
				prm.setTxOption(option);
			} else {
				prm = new CallOpParam();

				CallSetting opt = prm.getOpt();
				opt.setAudioCount(1);
				opt.setVideoCount(0);
			}
		} catch (Exception e) {
			if (MainActivity.main != null)
				Toast.makeText(MainActivity.main, "Header Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		// When MainActivity.main exists, the current Main.sipURL takes precedence over the copy
		// taken in onCreate.
		play(MainActivity.main != null ? Main.sipURL : sipURL);
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	public int getCounter() {
		return counter;
	}

	/**
	 * Dials unless the call is already active, then sets processing and Main.main.pending so that
	 * handleMessage can finish the request on CONFIRMED or DISCONNECTED. Returns 0 in every case;
	 * an exception only clears processing.
	 */
	public int play(String sipURL) {
		// play sipcall
		try {
			if (MainActivity.main != null) {
				// initCall runs here only while currentCall is null; the header block below
				// rebuilds prm on every play regardless.
				if (currentCall == null) {
					initCall();
				}

				// A null or empty argument falls back to Main.sipURL.
				if (sipURL == null || sipURL.isEmpty()) {
					sipURL = Main.sipURL;
				}

				if (Main.main.listenerToken != null && !Main.main.listenerToken.isEmpty()) {
					SipTxOption option = new SipTxOption();
					SipHeaderVector extraHeader = new SipHeaderVector();

					// setting header info
					SipHeader callType = new SipHeader();
					callType.setHName("X-ZR-call_type");
					callType.setHValue("ANDROID");

					SipHeader callToken = new SipHeader();
					callToken.setHName("X-ZR-token");
					callToken.setHValue(Main.main.listenerToken);

					SipHeader callAutoExtension = new SipHeader();
					callAutoExtension.setHName("X-ZR-auto_extension");
					callAutoExtension.setHValue("" + Main.main.getSelectedChannel().getExtNo());

					// adding the header
					extraHeader.add(callType);
					extraHeader.add(callToken);
					extraHeader.add(callAutoExtension);

					option.setHeaders(extraHeader);

					// setting value to prm
					prm.setTxOption(option);
				} else {
					prm = new CallOpParam();

					CallSetting opt = prm.getOpt();
					opt.setAudioCount(1);
					opt.setVideoCount(0);
				}

				// An active call is left untouched, so calling play again during a call changes
				// nothing.
				if (!currentCall.isActive()) {
					currentCall.makeCall(sipURL, prm);

					setProcessing(true);

					// While pending is set, handleMessage sends the extension as DTMF on
					// CONFIRMED, or reports a failure on DISCONNECTED.
					Main.main.pending = true;
				}
			} else {
				// Without the activity, a missing URL or an already active call tears the call
				// down, runs onDestroy directly and stops the service.
				if (sipURL != null && !sipURL.isEmpty() && !currentCall.isActive()) {
					currentCall.makeCall(sipURL, prm);

					setProcessing(true);

					Main.main.pending = true;
				} else {
					stop();
					destroyCall();
					this.onDestroy();
					stopSelf();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			setProcessing(false);
		}

		return 0;
	}

	// send dtmf call
	public int dtmfCall(String value) {
		// Does nothing unless a call is active; errors are only printed.
		try {
			if (currentCall != null && currentCall.isActive()) {
				currentCall.dialDtmf(value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	// onhold call
	public int onhold() {
		// This local instance shadows the prm field; true asks pjsua2 for its default call
		// settings.
		CallOpParam prm = new CallOpParam(true);

		try {
			if (currentCall != null && currentCall.isActive())
				currentCall.setHold(prm);
		} catch (Exception e) {
			e.printStackTrace();
		}

		stopLoading();

		return 0;
	}

	// unhold call
	public int unhold() {
		CallOpParam prm = new CallOpParam(true);
		prm.getOpt().setFlag(1);

		try {
			if (currentCall != null && currentCall.isActive())
				currentCall.reinvite(prm);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	// stop/hangup call
	public int stop() {
		try {
			if (currentCall != null && currentCall.isActive()) {
				currentCall.hangup(prm);

				setProcessing(true);
			} else {
				if (MainActivity.main != null && MainActivity.main.restarting) {
					MainActivity.main.restarting = false;
					MainActivity.main.runLoading(MainActivity.main.getResources().getString(R.string.loading));

					play(Main.sipURL);
				}
			}
		} catch (Exception e) {
			setProcessing(false);
			e.printStackTrace();
		}

		stopLoading();

		return 0;
	}

	// get call activity status
	public boolean isCallActive() {
		return (currentCall != null && currentCall.isActive()) ? true : false;
	}

	// destroying all call
	public void destroyCall() {
		try {
			// An inactive call is left in place, so no replacement call is created for it.
			if (currentCall != null && currentCall.isActive()) {
				currentCall.delete();
				// The deleted call is freed, so a new one takes its place for the next play.
				currentCall = new MyCall(account, 1);

				setProcessing(false);
			}
		} catch (Exception e) {
			setProcessing(false);
			e.printStackTrace();
		}
	}

	// called on destroy
	public void onDestroy() {
		// play also calls this directly, so processing is cleared both on a system destroy and on
		// that path.
		try {
			super.onDestroy();

			setProcessing(false);
		} catch (Exception e) {
			setProcessing(false);
			e.printStackTrace();
		}
	}

	// play status
	public int getPlayStatus() {
		return playStatus;
	}

	// set time for counting
	public long getTimerValue() {
		return SystemClock.elapsedRealtime() + timerValue;
	}

	public void setTimerValue(long timerValue) {
		this.timerValue = timerValue - SystemClock.elapsedRealtime();
	}

	@Override
	public void notifyRegState(pjsip_status_code code, String reason, int expiration) {
		try {
			String msg_str = "";
			if (expiration == 0)
				msg_str += "Unregistration";
			else
				msg_str += "Registration";

			if (code.swigValue()/100 == 2)
				msg_str += " successful";
			else
				msg_str += " failed: " + reason;

			Message m = Message.obtain(handler, MSG_TYPE.REG_STATE, msg_str);
			m.sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void notifyIncomingCall(MyCall call) {
		try {
			Message m = Message.obtain(handler, MSG_TYPE.INCOMING_CALL, call);
			m.sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void notifyCallState(MyCall call) {
		CallInfo ci = null;
		try {
			// getInfo may throw, for example once the call has gone away; the message is still
			// posted, carrying a null CallInfo.
			ci = call.getInfo();
		} catch (Exception e) {
		}

		try {
			Message m = Message.obtain(handler, MSG_TYPE.CALL_STATE, ci);
			m.sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void notifyBuddyState(MyBuddy buddy) {
		try {
			Message m = Message.obtain(handler, MSG_TYPE.BUDDY_STATE, buddy);
			m.sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean handleMessage(Message m) {
		boolean handled = true;

		try {
			if (m.what == 0) {
				Toast.makeText(this, "Deinitialization happen", Toast.LENGTH_LONG).show();

				app.deinit();

				Runtime.getRuntime().gc();
				Process.killProcess(Process.myPid());
			} else if (m.what == MSG_TYPE.CALL_STATE) {
				CallInfo ci = (CallInfo) m.obj;

				// Forward the message to call activity
				if (CallActivity.handler_ != null) {
					Message m2 = Message.obtain(CallActivity.handler_, MSG_TYPE.CALL_STATE, ci);
					m2.sendToTarget();
				}

				// After a disconnect with a restart requested, the call is dialed again. If a
				// survey is being sent, that flag is cleared in place of clearing processing.
				if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
					if (MainActivity.main != null && MainActivity.main.restarting) {
						MainActivity.main.restarting = false;
						MainActivity.main.runLoading(MainActivity.main.getResources().getString(R.string.loading));

						if (Main.main.sendingSurvey) {
							Main.main.sendingSurvey = false;
						} else setProcessing(false);

						play(Main.sipURL);
					} else {
						// On a plain disconnect, a still-pending dial means the call never
						// connected, so the play button is reset and a failure message shown.
						stopLoading();

						if (Main.main != null && Main.main.sendingSurvey) {
							Main.main.sendingSurvey = false;
						} else setProcessing(false);

						if (MainActivity.main != null && Main.main.pending) {
							MainActivity.main.stopPlayButton();

							Main.main.displayMessage("Sorry, Failed to connect SIP call.");
						}

						if (Main.main != null && Main.main.pending) Main.main.pending = false;
					}
				} else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
					stopLoading();

					// The extension is sent as "*" followed by its number; extension 5, for
					// example, sends "*5".
					if (Main.main != null && Main.main.pending) {
						dtmfCall("*" + Main.main.getSelectedChannel().getExtNo()); // Play selected extension
						Main.main.pending = false;
					}

					if (MainActivity.main != null && Main.main.loadToQueue) {
						try {
							// This three-second sleep blocks the handler's thread, so other queued
							// messages wait until it ends.
							Thread.sleep(3000);
						} catch (Exception e) {}

						Main.main.loadToQueue = false;
						MainActivity.main.displayQueuePanel();
					}

					setProcessing(false);
				}
			} else if (m.what != MSG_TYPE.BUDDY_STATE && m.what != MSG_TYPE.REG_STATE && m.what != MSG_TYPE.INCOMING_CALL) {
				handled = false;
			}
		} catch (Exception e) {
			if (MainActivity.main != null && Main.playing) {
				MainActivity.main.stopPlayButton();

				Main.main.displayMessage("Sorry, Error in making SIP call.");
			}

			setProcessing(false);

			e.printStackTrace();
		}

		return handled;
	}

	/**
	 * Hides the station loading view 10 ms after reaching the UI thread. The inner Handler is
	 * created there, so the delayed hide also runs on the UI thread.
	 */
	public void stopLoading() {
		try {
			if (MainActivity.main != null) {
				MainActivity.main.runOnUiThread(new Runnable() {
					public void run() {
						try {
							Handler ui = new Handler();
							ui.postDelayed(new Runnable() {
								public void run() {
									MainActivity.main.findViewById(R.id.station_loading).setVisibility(View.GONE);
								}
							}, 10);
						} catch (Exception e) {
							setProcessing(false);
						}
					}
				});
			}
		} catch (Exception e) {
			setProcessing(false);
			e.printStackTrace();
		}
	}

	/**
	 * Shows the text prefixed with "Message: " as a long toast, using the same 10 ms delay on the
	 * UI thread; without MainActivity.main nothing is shown.
	 */
	public void displayMessage(final String msg) {
		if (MainActivity.main != null) {
			MainActivity.main.runOnUiThread(new Runnable() {
				public void run() {
					try {
						Handler ui = new Handler();
						ui.postDelayed(new Runnable() {
							public void run() {
								Toast.makeText(MainActivity.main, "Message: " + msg, Toast.LENGTH_LONG).show();
							}
						}, 10);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	public boolean isProcessing() {
		// Returns false whenever MainActivity.main is null, whatever Main.main.processing holds.
		return (MainActivity.main != null) ? Main.main.processing : false;
	}

	public void setProcessing(boolean processing) {
		if (Main.main != null) Main.main.processing = processing;
	}

	public void deinitialize() {
		try {
			// Deletes an active call and deinitializes the library. An Error from deinit is
			// swallowed by the inner catch, and Exceptions from either step are printed.
			if (currentCall != null && currentCall.isActive()) currentCall.delete();

			try {
				if (app != null) app.deinit();
			} catch (Error e) {}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
