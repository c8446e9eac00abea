/*
 * Runs a JSON-over-WebSocket protocol on three sockets held in static fields. mWebSocketClient
 * walks a login, listener-session, "hand" update and event-subscription sequence, where static
 * STAGE picks how each incoming message is handled and which command goes next. wsForUpdate reads
 * the content for key and passes its fields to MainActivity.main.updateData, re-read every 15
 * seconds by the update timer. listenerSocket keeps a separate listening session, stepped by
 * STAGE2 and refreshed every 5 seconds. Sockets and stages are shared by all instances, while key,
 * tokens, session ids and timers belong to each instance.
 */
package org.util.rtapi;

import android.os.Handler;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_10;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.bratebex.multiradio.Main;
import org.bratebex.multiradio.MainActivity;

public class RTAPI {

	/**
	 * After a finished sequence or a close, STAGE goes back to SYS_LOGIN, which the switch in
	 * createWebsocket handles in its default branch as a session-list update.
	 */
	private static RTAPI_STAGE STAGE = RTAPI_STAGE.SYS_LOGIN;
	/**
	 * Steps listenerSocket's replies; NONE ignores them.
	 */
	private static RTAPI_STAGE2 STAGE2 = RTAPI_STAGE2.LOGIN;

	public static enum RTAPI_STAGE {
	    SYS_LOGIN, READ_CONTENT, LOGIN, LIS_SESSION, LIS_SESSION2, RAISE_HAND,
	    SUBSCRIBE, DISCON_EVENT, DISCON_LIS, SIP_CALL, SUBSCRIBE_DONE
	}
	
	public static enum RTAPI_STAGE2 {
	    LOGIN, LOGOUT, LOAD_SESSID, REFRESH, NONE, CLOSE
	}
	
	/**
	 * Static, so creating a socket in any instance replaces the one every other instance uses.
	 */
	static WebSocketClient mWebSocketClient, wsForUpdate, listenerSocket;
	/**
	 * Set true when wsForUpdate opens and false on its close, error or a failed send; the update
	 * timer sends when true and reconnects when false.
	 */
	public boolean connected = false;
	//Content ID
	private int key;
	//SessionID
	private String sessionID;
	/**
	 * Id of listenerSocket's session, taken from the LOAD_SESSID reply and used by its keep-alive
	 * and delete messages.
	 */
	private String sessionID2;

	/**
	 * Taken from the first reply on mWebSocketClient and sent back in the token login and the
	 * session create.
	 */
	private String listenerToken;
	private String listenerToken2;

	/**
	 * Raw first message sent when mWebSocketClient opens in the LOGIN stage.
	 */
	String command = "";
	/**
	 * refresh lists sessions every 5 s, update re-reads content every 15 s, listenerUpdate keeps
	 * listenerSocket's session alive every 5 s; each is null when stopped.
	 */
	Timer refresh;
	Timer update;
	Timer listenerUpdate;

	/**
	 * The system property rtapi.url overrides the default; all three sockets connect to it.
	 */
	private static String RTAPI_URL = System.getProperty("rtapi.url", "ws://stage-rtapi.example/ws");
	
	public RTAPI() {
		key = 0;
	}
	
	/**
	 * The timer's first run comes after 15 s, and since connected is false it opens wsForUpdate
	 * then, not now.
	 */
	public RTAPI(int key) {
		this.key = key;
		activateUpdate();
	}
	
	/**
	 * Stops both timers and closes all three sockets so nothing keeps reporting for the old key,
	 * then restarts the update timer, which reconnects with the new key on its next tick.
	 */
	public void setContentID(int key) {
		this.key = key;
		deactivateUpdate();
		deactivateRefresh();
		if (mWebSocketClient != null) {
			try {
				mWebSocketClient.close();
			} catch (Exception e) {}
		}
		if (wsForUpdate != null) {
			try {
				wsForUpdate.close();
			} catch (Exception e) {}
		}
		if (listenerSocket != null) {
			try {
				listenerSocket.close();
			} catch (Exception e) {}
		}
		// Makes the next tick rebuild wsForUpdate instead of sending on the closed one.
		connected = false;
		activateUpdate();
	}

	/**
	 * After opening, logs in without a token. The LOGIN reply gives listenerToken2 and triggers
	 * the session create, and the LOAD_SESSID reply gives sessionID2 and starts the keep-alive
	 * timer. After that, NONE ignores replies until stopListener or stopListener2 change STAGE2.
	 */
	public void createListenerWebSocket() {
		URI uri;
		try {
			uri = new URI(RTAPI_URL);
			listenerSocket = new WebSocketClient(uri, new Draft_10()) {
				@Override
				public void onMessage(String data) {
					try {
						switch (STAGE2) {
						case LOGIN:
							//login done
							try {
								JSONObject obj = new JSONObject(data);
								obj = obj.getJSONObject("data");
								listenerToken2 = obj.getString("listenerToken");
								callListenerSessionCreate2(listenerToken2);
								STAGE2 = RTAPI_STAGE2.LOAD_SESSID;
							} catch (Exception e) {
								e.printStackTrace();
								// A bad reply ends here, so no session is created and no
								// keep-alive starts.
								STAGE2 = RTAPI_STAGE2.NONE;
							}
							break;

						case LOAD_SESSID:
							try {
								JSONObject obj = new JSONObject(data);
								obj = obj.getJSONObject("data");
								sessionID2 = obj.getString("id");
								activateListenerUpdate();
								STAGE2 = RTAPI_STAGE2.NONE;
							} catch (Exception e) {
								e.printStackTrace();
								STAGE2 = RTAPI_STAGE2.NONE;
							}
							break;
							//delete listener session
						case LOGOUT:
							// Sent on whatever message arrives after stopListener, such as the
							// reply to a keep-alive update.
							send("{\"command\":\"ListenerSession\",\"method\":\"delete\",\"data\":{\"id\":\""+sessionID2+"\"}}");
							STAGE2 = RTAPI_STAGE2.CLOSE;
							break;
						case REFRESH:

							break;
						case CLOSE:
							STAGE2 = RTAPI_STAGE2.NONE;
							// Reached on the message after the delete, normally its reply, so the
							// socket closes once the server has answered.
							close();
							break;
						case NONE:
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onClose(int arg0, String arg1, boolean arg2) {
					System.out.println("close: " + arg0 + ", boolean: " + arg2);
					// Clearing the field lets startListener build a new socket.
					listenerSocket = null;
					STAGE2 = RTAPI_STAGE2.NONE;
					// The session's updates end with its socket; the next session starts its own.
					if (listenerUpdate != null) {
						listenerUpdate.cancel();
						listenerUpdate = null;
					}
				}

				@Override
				public void onError(Exception arg0) {
					System.out.println("error: " + arg0.getMessage());
					arg0.printStackTrace();
					listenerSocket = null;
					STAGE2 = RTAPI_STAGE2.NONE;
				}

				@Override
				public void onOpen(ServerHandshake arg0) {
					// Set before the login is sent, so its reply is read as the login result.
					STAGE2 = RTAPI_STAGE2.LOGIN;
					callLoginCreate2();
				}
			};
			listenerSocket.connect();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The data object's fields are read one by one, and the same handler also takes the replies to
	 * the timer's reads.
	 */
	public void createWebsocketForUpdate() {
		URI uri;
		try {
			uri = new URI(RTAPI_URL);
			wsForUpdate = new WebSocketClient(uri, new Draft_10()) {
				@Override
				public void onMessage(String data) {
					try {
						if (MainActivity.main != null) {
							JSONObject obj = new JSONObject(data);
							obj = obj.getJSONObject("data");
							// Each field has its own try, so a missing or mistyped field keeps its
							// default. A reply with only name gives onAir false and empty strings
							// for the rest.
							boolean onAir = false;
							String title = "", info = "", name = "", radojar = "", background = "";
							try {
								onAir = obj.getBoolean("onAir");
							} catch (Exception e) {}
							try {
								title = obj.getString("onAirTitle");
							} catch (Exception e) {}
							try {
								info = obj.getString("info");
							} catch (Exception e) {}
							try {
								name = obj.getString("name");
							} catch (Exception e) {}
							try {
								radojar = obj.getString("radiojar_mount");
							} catch (Exception e) {}
							try {
								background = obj.getString("playerBackgroundUrl");
							} catch (Exception e) {}
							MainActivity.main.updateData(onAir, title, info, name, radojar, background);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onClose(int arg0, String arg1, boolean arg2) {
					System.out.println("close: " + arg0 + ", boolean: " + arg2);
					connected = false;
				}

				@Override
				public void onError(Exception arg0) {
					System.out.println("error: " + arg0.getMessage());
					arg0.printStackTrace();
					connected = false;
				}

				@Override
				public void onOpen(ServerHandshake arg0) {
					// The id is fixed when the socket opens; setContentID reconnects to change it.
					String command = "{\"command\":\"DataContent\",\"method\":\"read\",\"data\":{\"id\":"+key+"}}"; 
					send(command);
					connected = true;
				}
			};
			wsForUpdate.connect();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each reply moves STAGE one step and sends the next command. Starting from LOGIN: the token
	 * login, LIS_SESSION, the session create, LIS_SESSION2, storing sessionID and setting state
	 * hand, SUBSCRIBE, the subscription, SUBSCRIBE_DONE, starting refresh, back to SYS_LOGIN.
	 * Stages without parsing react to the next message whatever it holds.
	 */
	public void createWebsocket() {
		URI uri;
		try {
			uri = new URI(RTAPI_URL);
			// The socket of an earlier request is closed below, so it leaves its subscription.
			WebSocketClient previous = mWebSocketClient;
			mWebSocketClient = new WebSocketClient(uri, new Draft_10()) {
				// Per socket, and true while the on-air screen is shown, so the screen calls fire
				// only on a change. States onair, onair, listen give one displayOnAir and then one
				// hangupOnAir.
				private boolean stateFlag;
				private String state;

				@Override
				public void onMessage(String data) {
					try {
						System.out.println("Message: "+data);
						switch (STAGE) {
						case LOGIN:
							//login done
							try {
								JSONObject obj = new JSONObject(data);
								obj = obj.getJSONObject("data");
								listenerToken = obj.getString("listenerToken");
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Sent even if parsing failed, with whatever listenerToken then holds.
							callLoginCreate(listenerToken);
							STAGE = RTAPI_STAGE.LIS_SESSION;
							break;
						case LIS_SESSION:
							//send listener session create
							callListenerSessionCreate(listenerToken);
							STAGE = RTAPI_STAGE.LIS_SESSION2;
							break;
						case LIS_SESSION2:
							//listener session done
							try {
								JSONObject obj = new JSONObject(data);
								obj = obj.getJSONObject("data");
								sessionID = obj.getString("id");
								callListenerUpdate();
							} catch (Exception e) {
								e.printStackTrace();
								// A failed parse ends the loading display, but the stage still
								// moves to SUBSCRIBE.
								if (MainActivity.main != null)
									MainActivity.main.stopLoading3();
							}
							STAGE = RTAPI_STAGE.SUBSCRIBE;
							break;
						case SUBSCRIBE:
							//subscribe event
							callSubscribeEvent();
							STAGE = RTAPI_STAGE.SUBSCRIBE_DONE;
							break;
						case SUBSCRIBE_DONE:
							//subscribe done
							if (MainActivity.main != null) {
								// Refresh starts only with MainActivity.main present. Its list
								// replies land in the default branch because STAGE returns to
								// SYS_LOGIN below.
								activateRefresh();
								MainActivity.main.afterSend();
							}
							STAGE = RTAPI_STAGE.SYS_LOGIN;
							break;
						// Set by callWebSocketPostDisconnect; the reply to that registration
						// triggers the direct session delete.
						case DISCON_EVENT:
							//delete listener
							callListenerSessionDelete();
							STAGE = RTAPI_STAGE.SYS_LOGIN;
							break;
						default:
							//session list updates: toggle the on-air screen when this listener's state changes
							if (MainActivity.main != null) {
								try {
									JSONObject obj = new JSONObject(data);
									// Only the first session in the list is checked.
									obj = obj.getJSONArray("data").getJSONObject(0);
									state = obj.getString("state");

									if (state.equalsIgnoreCase("onair") && !stateFlag) {
										stateFlag = true;
										MainActivity.main.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Created inside runOnUiThread, so the Handler binds
												// to the main looper; the call runs 10 ms later.
												Handler handler = new Handler();
												handler.postDelayed(new Runnable() {
													@Override
													public void run() {
														try {
															MainActivity.main.displayOnAir(null);
														} catch (Exception e) {}
													}
												}, 10);
											}
										});
									}
									else if (state.equalsIgnoreCase("listen") && stateFlag) {
										stateFlag = false;
										MainActivity.main.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Handler handler = new Handler();
												handler.postDelayed(new Runnable() {
													@Override
													public void run() {
														try {
															MainActivity.main.hangupOnAir(null);
														} catch (Exception e) {}
													}
												}, 10);
											}
										});
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onClose(int arg0, String arg1, boolean arg2) {
					// A replaced socket's close leaves the stage of the one that replaced it.
					if (this != mWebSocketClient) return;
					// A close mid-sequence counts as a failed request: the user sees a message and
					// loading and processing end.
					if (STAGE != RTAPI_STAGE.SYS_LOGIN) {
						if (MainActivity.main != null) {
							MainActivity.main.displayMessage("Error connecting, please try again");
							MainActivity.main.stopLoading3();
							Main.main.processing = false;
						}
					}
					System.out.println("close: " + arg0 + ", boolean: " + arg2);
					// Refresh sends through this socket, so it stops with it.
					deactivateRefresh();
					STAGE = RTAPI_STAGE.SYS_LOGIN;
				}

				@Override
				public void onError(Exception arg0) {
					System.out.println("error: " + arg0.getMessage());
					arg0.printStackTrace();

				}

				@Override
				public void onOpen(ServerHandshake arg0) {
					// Only a socket opened through callListenerCreate is in LOGIN here. The
					// separate listener session is deleted first, and its socket closes on the
					// reply.
					if (STAGE == RTAPI_STAGE.LOGIN) {
						System.out.println("Calling raisehand 1");
						stopListener2();
						// callListenerCreate() without an argument resends whatever command last
						// held.
						mWebSocketClient.send(command);
					}
				}
			};
			// Closed only after the field points at the new socket, so the guard in the old one's
			// onClose returns early.
			if (previous != null) previous.close();
			mWebSocketClient.connect();
		} catch (URISyntaxException e) {
			if (MainActivity.main != null) {
				MainActivity.main.displayMessage("Error in create websocket: "+e.getMessage());
			}
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing while a refresh timer exists, so repeated completions don't stack timers; the
	 * first list request goes out after 5 s.
	 */
	public void activateRefresh() {
		try {
			if (refresh == null) {
				int delay = 1000 * 5;
				refresh = new Timer();
				refresh.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						callListenerUpdate2();
					}
				}, delay, delay);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same single-timer rule; a null listenerSocket makes send throw, which is printed and retried
	 * on the next tick.
	 */
	public void activateListenerUpdate() {
		try {
			if (listenerUpdate == null) {
				int delay = 1000 * 5;
				listenerUpdate = new Timer();
				listenerUpdate.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						try {
							listenerSocket.send("{\"command\":\"ListenerSession\",\"method\":\"update\",\"data\":{\"id\":\"" + sessionID2 + "\"}}");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, delay, delay);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A dropped wsForUpdate is rebuilt within one 15 s period, whether the drop was seen through
	 * connected or through a throwing send.
	 */
	public void activateUpdate() {
		try {
			if (update == null) {
				int delay = 1000 * 15;
				update = new Timer();
				update.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						if (connected) {
							try {
								String command = "{\"command\":\"DataContent\",\"method\":\"read\",\"data\":{\"id\":"+key+"}}"; 
								wsForUpdate.send(command);
							} catch (Exception e) {
								connected = false;
								createWebsocketForUpdate();
							}
						}
						else {
							createWebsocketForUpdate();
						}
					}
				}, delay, delay);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A cancelled Timer cannot be reused, so the field is nulled for activateRefresh to create a
	 * new one.
	 */
	public void deactivateRefresh() {
		try {
			if (refresh != null) {
				refresh.cancel();
				refresh.purge();
				refresh = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void deactivateUpdate() {
		try {
			if (update != null) {
				update.cancel();
				update.purge();
				update = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * STAGE is set before the socket is made, so onOpen sends this command.
	 */
	public void callListenerCreate(String command) {
		try {
			STAGE = RTAPI_STAGE.LOGIN;
			this.command = command;
			createWebsocket();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	public void callListenerCreate() {
		try {
			STAGE = RTAPI_STAGE.LOGIN;
			System.out.println("Calling raisehand 1.1");
			createWebsocket();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like the other call methods on mWebSocketClient, this only sends; an exception from send is
	 * printed and nothing is retried.
	 */
	public void callDataContentRead() {
		String command;
		try {
			command = "{\"command\":\"DataContent\",\"method\":\"read\",\"data\":{\"id\":"+key+"}}"; 
			mWebSocketClient.send(command);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void callLoginCreate(String listenerToken) {
		String command;
		try {
			command = "{\"command\":\"Login\",\"method\":\"create\",\"data\":{\"handler\":\"listener\",\"listenerToken\":\""+listenerToken+"\"}}"; 
			mWebSocketClient.send(command);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static because it only touches the static listenerSocket.
	 */
	public static void callLoginCreate2() {
		String command;
		try {
			command = "{\"command\":\"Login\",\"method\":\"create\",\"data\":{\"handler\":\"listener\"}}";
			listenerSocket.send(command);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void callListenerSessionCreate(String listenerToken) {
		String command;
		try {
			// contentId goes as a number and the session starts in state listen.
			command = "{\"command\":\"ListenerSession\",\"method\":\"create\",\"data\":{\"contentId\":"+key+",\"callType\":\"ANDROID\",\"state\":\"listen\",\"realTime\":true,\"listenerToken\":\""+listenerToken+"\"}}" ; 
			mWebSocketClient.send(command);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void callListenerSessionCreate2(String listenerToken) {
		String command;
		try {
			command = "{\"command\":\"ListenerSession\",\"method\":\"create\",\"data\":{\"contentId\":"+key+",\"callType\":\"ANDROID\",\"state\":\"listen\",\"realTime\":true,\"listenerToken\":\""+listenerToken+"\"}}" ;
			listenerSocket.send(command);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void callListenerUpdate() {
		String command;
		try {
			command = "{\"command\":\"ListenerSession\",\"method\":\"update\",\"data\":{\"id\":\""+sessionID+"\",\"state\":\"hand\"}}" ; 
			mWebSocketClient.send(command);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void callListenerUpdate2() {
		String command;
		try {
			// Replies are read by the default branch in createWebsocket.
			command = "{\"command\":\"ListenerSession\",\"method\":\"list\",\"data\":{\"contentId\":"+key+"}}" ; 
			mWebSocketClient.send(command);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void callSubscribeEvent() {
		String command;
		try {
			// key goes as a JSON string here, while the other commands send it as a number.
			command = "{\"command\":\"EventSubscription\",\"method\":\"create\",\"data\":{\"command\":\"ListenerSession\",\"key\":\""+key+"\"}}" ; 
			mWebSocketClient.send(command);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void callListenerRead() {
		String command;
		try {
			command = "{\"command\":\"Listener\",\"method\":\"read\",\"data\":{}}"; 
			mWebSocketClient.send(command);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Asks the server to delete the session when this socket disconnects. STAGE becomes
	 * DISCON_EVENT first so the reply also triggers an immediate delete, and refresh stops so no
	 * new list requests are sent meanwhile.
	 */
	public void callWebSocketPostDisconnect() {
		String command;
		try {
			STAGE = RTAPI_STAGE.DISCON_EVENT;
			deactivateRefresh();
			command = "{\"command\":\"WebSocketPostDisconnect\",\"method\":\"create\",\"data\":{\"command\":\"ListenerSession\",\"method\":\"delete\",\"data\":{\"id\":\""+sessionID+"\"}}}" ;
			mWebSocketClient.send(command);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void callListenerSessionDelete() {
		String command;
		try {
			command = "{\"command\":\"ListenerSession\",\"method\":\"delete\",\"data\":{\"id\":\""+sessionID+"\"}}" ; 
			mWebSocketClient.send(command);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * onClose and onError null the field, so a closed socket is replaced here.
	 */
	public void startListener() {
		if (listenerSocket == null) {
			createListenerWebSocket();
		}
	}

	/**
	 * Only changes the stage; the delete goes out on listenerSocket's next incoming message.
	 */
	public void stopListener() {
		STAGE2 = RTAPI_STAGE2.LOGOUT;
	}

	/**
	 * Sends the delete at once. If listenerSocket is null, the exception is printed and STAGE2 is
	 * left as it was.
	 */
	public void stopListener2() {
		try {
			listenerSocket.send("{\"command\":\"ListenerSession\",\"method\":\"delete\",\"data\":{\"id\":\"" + sessionID2 + "\"}}");
			STAGE2 = RTAPI_STAGE2.CLOSE;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getKey() {
		return key;
	}

	/**
	 * Unlike setContentID, nothing reconnects; the next built command uses the new key.
	 */
	public void setKey(int key) {
		this.key = key;
	}

	public String getSessionID() {
		return sessionID;
	}
	
	public String getListenerToken() {
		return listenerToken;
	}
	
	/**
	 * Used at the next open of mWebSocketClient in the LOGIN stage.
	 */
	public void setCommand(String toSend) {
		this.command = toSend;
	}
}
