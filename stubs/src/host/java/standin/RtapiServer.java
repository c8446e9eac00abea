// Stand-in for the RTAPI real-time server (WebSocket, Draft_10): listeners, logins, listener
// sessions with pushed change events, post-disconnect commands and live content data read
// from the station data file. Frames are {"command","method","data"}; one {"data":...} reply each.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_10;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RtapiServer extends WebSocketServer {
	public static final int DEFAULT_PORT = 18081;

	/** A frame to send once the reply to the current request is out. */
	private static final class Push {
		final WebSocket to; final String text;
		Push(WebSocket to, String text) { this.to = to; this.text = text; }
	}

	private final Object lock = new Object(); // guards all state below
	private final File dataFile;
	private final Map<String, JSONObject> listeners = new HashMap<>();      // token -> listener
	private final Map<String, JSONObject> sessions = new LinkedHashMap<>(); // id -> session
	private final Map<WebSocket, String> loggedIn = new HashMap<>();        // connection -> token
	private final Map<WebSocket, Set<String>> subscriptions = new HashMap<>(); // -> content ids
	private final Map<WebSocket, List<JSONObject>> postDisconnect = new HashMap<>();
	private volatile Exception fatal;
	private volatile Selector selector;
	private volatile Thread flusher;
	private int nextSession = 1001;

	public RtapiServer() {
		this(DEFAULT_PORT, StationApiServer.DEFAULT_DATA);
	}

	public RtapiServer(int port) {
		this(port, StationApiServer.DEFAULT_DATA);
	}

	public RtapiServer(int port, String dataFile) {
		super(new InetSocketAddress("localhost", port), Collections.<Draft>singletonList(new Draft_10()));
		this.dataFile = new File(dataFile);
	}

	/** Starts the server and returns once it accepts connections. */
	@Override
	public void start() {
		int port = getPort();
		try (ServerSocket probe = new ServerSocket()) { // fail fast when the port is taken
			probe.setReuseAddress(true);
			probe.bind(new InetSocketAddress("localhost", port));
		} catch (IOException e) {
			throw new IllegalStateException("RTAPI port " + port + " is in use", e);
		}
		super.start(); // binds (SO_REUSEADDR is on by default for server channels on Linux)
		flusher = new Thread(this::flush, "rtapi-flusher");
		flusher.setDaemon(true);
		flusher.start();
		// Unlike WebSocketServer.start, which only starts the server thread and returns, this
		// blocks until a test connect succeeds. It retries every 50 ms for up to 100 tries, and
		// throws if none succeeds or the server socket reported an error.
		for (int i = 0; i < 100 && fatal == null; i++) {
			try {
				new Socket("localhost", port).close();
				return;
			} catch (IOException e) {
				try { Thread.sleep(50); } catch (InterruptedException ie) { break; }
			}
		}
		throw new IllegalStateException("RTAPI server did not start", fatal);
	}

	/** Closes all connections, frees the port and forgets all state. */
	@Override
	public void stop() {
		try {
			List<WebSocket> open;
			synchronized (connections()) { open = new ArrayList<>(connections()); }
			for (WebSocket conn : open) conn.close(1001); // going away
			for (int i = 0; i < 20 && !connections().isEmpty(); i++) Thread.sleep(25);
			flusher.interrupt();
			super.stop(0);
			// 1.3.0 leaves its selector open, which keeps the closed port bound: close it here.
			Selector s = selector;
			if (s != null && s.isOpen()) {
				for (SelectionKey key : s.keys()) key.channel().close();
				s.close();
			}
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
		synchronized (lock) {
			listeners.clear(); sessions.clear(); loggedIn.clear();
			subscriptions.clear(); postDisconnect.clear();
		}
	}

	/** For tests: how many open connections are subscribed to the content's events. */
	public int subscribers(int contentId) {
		synchronized (lock) {
			int count = 0;
			for (Set<String> keys : subscriptions.values()) {
				if (keys.contains(String.valueOf(contentId))) count++;
			}
			return count;
		}
	}

	/**
	 * 1.3.0's selector thread can drop the write interest that another thread has just raised for
	 * a frame it queued, leaving the frame unsent: raise it again while frames wait.
	 */
	private void flush() {
		while (!Thread.currentThread().isInterrupted()) {
			synchronized (connections()) {
				for (WebSocket conn : connections()) {
					if (!((WebSocketImpl) conn).outQueue.isEmpty()) onWriteDemand(conn);
				}
			}
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		}
	}

	/** Called on each accept (start's own probe included): remembers the server's selector. */
	@Override
	protected boolean onConnect(SelectionKey key) {
		selector = key.selector();
		return true;
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
	}

	@Override
	public void onMessage(WebSocket conn, String text) {
		List<Push> pushes = new ArrayList<>();
		synchronized (lock) {
			String reply;
			try {
				reply = reply(execute(conn, new JSONObject(text), pushes));
			} catch (JSONException | IllegalArgumentException e) {
				pushes.clear();
				reply = error(e.getMessage());
			}
			send(conn, reply);
			for (Push p : pushes) send(p.to, p.text);
		}
	}

	@Override
	public void onMessage(WebSocket conn, ByteBuffer bytes) {
		synchronized (lock) { send(conn, error("binary frames are not supported")); }
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		List<Push> pushes = new ArrayList<>();
		synchronized (lock) {
			List<JSONObject> commands = postDisconnect.remove(conn);
			loggedIn.remove(conn);
			subscriptions.remove(conn);
			if (commands != null) {
				for (JSONObject c : commands) {
					try { execute(conn, c, pushes); } catch (JSONException | IllegalArgumentException e) { }
				}
			}
			for (Push p : pushes) send(p.to, p.text);
		}
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		if (conn == null) fatal = ex; // the server socket itself failed
	}

	/** Runs one request; returns the reply's data and adds the pushes it causes. */
	private Object execute(WebSocket conn, JSONObject req, List<Push> pushes) throws JSONException {
		String command = req.optString("command", ""), method = req.optString("method", "");
		JSONObject data = req.optJSONObject("data");
		if (data == null) data = new JSONObject();
		switch (command + "." + method) {
		case "Listener.create": {
			String type = data.has("facebook") ? "facebook" : data.has("survey") ? "survey" : null;
			if (type == null) throw new IllegalArgumentException("facebook or survey required");
			String cookie = data.optString("persistenceCookie", "");
			JSONObject listener = listeners.get(cookie.split("\\|", -1)[0]);
			if (listener == null) listener = newListener();
			listener.put(type, data.get(type));
			return new JSONObject().put("listenerToken", listener.getString("listenerToken"));
		}
		case "Login.create": {
			if (!"listener".equals(data.optString("handler", "")))
				throw new IllegalArgumentException("unsupported handler");
			String token = data.optString("listenerToken", "");
			if (token.isEmpty()) token = newListener().getString("listenerToken");
			else if (!listeners.containsKey(token)) throw new IllegalArgumentException("unknown listenerToken");
			loggedIn.put(conn, token);
			return new JSONObject().put("listenerToken", token);
		}
		case "Listener.read": {
			JSONObject listener = listeners.get(loggedIn.get(conn));
			if (listener == null) throw new IllegalArgumentException("not logged in");
			return copy(listener);
		}
		case "ListenerSession.create": {
			String token = data.optString("listenerToken", "");
			if (token.isEmpty() && loggedIn.containsKey(conn)) token = loggedIn.get(conn);
			if (!listeners.containsKey(token)) throw new IllegalArgumentException("unknown listener");
			if (!data.has("contentId")) throw new IllegalArgumentException("contentId required");
			JSONObject session = new JSONObject().put("id", String.valueOf(nextSession++))
					.put("contentId", data.get("contentId"))
					.put("state", data.optString("state", "listen"))
					.put("listener", token);
			sessions.put(session.getString("id"), session);
			return changed(session, pushes);
		}
		case "ListenerSession.update": {
			JSONObject session = sessions.get(data.optString("id", ""));
			if (session == null) throw new IllegalArgumentException("unknown session");
			if (data.has("state")) session.put("state", data.getString("state"));
			return changed(session, pushes);
		}
		case "ListenerSession.delete": {
			JSONObject session = sessions.remove(data.optString("id", ""));
			return session == null ? new JSONObject() : changed(session, pushes);
		}
		case "ListenerSession.list": {
			String content = String.valueOf(data.opt("contentId"));
			String token = loggedIn.get(conn);
			JSONArray list = new JSONArray();
			for (JSONObject s : sessions.values()) {
				if (content.equals(String.valueOf(s.opt("contentId")))
						&& (token == null || token.equals(s.optString("listener"))))
					list.put(copy(s));
			}
			return list;
		}
		case "EventSubscription.create": {
			if (!"ListenerSession".equals(data.optString("command", "")) || !data.has("key"))
				throw new IllegalArgumentException("only ListenerSession events with a key");
			subscriptions.computeIfAbsent(conn, c -> new HashSet<>()).add(String.valueOf(data.get("key")));
			return new JSONObject();
		}
		case "WebSocketPostDisconnect.create": {
			if (!data.has("command") || !data.has("method"))
				throw new IllegalArgumentException("command and method required");
			postDisconnect.computeIfAbsent(conn, c -> new ArrayList<>()).add(copy(data));
			return new JSONObject();
		}
		case "DataContent.read":
			return readContent(String.valueOf(data.opt("id")));
		default:
			throw new IllegalArgumentException("unknown command " + command + "." + method);
		}
	}

	private JSONObject newListener() throws JSONException {
		String token = UUID.randomUUID().toString().replace("-", "");
		JSONObject listener = new JSONObject().put("listenerToken", token);
		listeners.put(token, listener);
		return listener;
	}

	/**
	 * Queues {"data":[session]} for every subscriber of the session's content that may see it (as
	 * list does: its own listener, or a connection not logged in); returns a copy.
	 */
	private JSONObject changed(JSONObject session, List<Push> pushes) throws JSONException {
		String content = String.valueOf(session.opt("contentId"));
		String event = reply(new JSONArray().put(copy(session)));
		for (Map.Entry<WebSocket, Set<String>> e : subscriptions.entrySet()) {
			String token = loggedIn.get(e.getKey());
			if (e.getValue().contains(content) && (token == null || token.equals(session.optString("listener"))))
				pushes.add(new Push(e.getKey(), event));
		}
		return copy(session);
	}

	/** The live data of one channel content, from the station data file. */
	private JSONObject readContent(String id) throws JSONException {
		JSONObject all;
		try {
			all = StationApiServer.readData(dataFile);
		} catch (IOException e) {
			throw new IllegalArgumentException("cannot read data file: " + e.getMessage());
		}
		for (Iterator<String> dids = all.keys(); dids.hasNext();) {
			JSONArray channels = all.getJSONObject(dids.next()).getJSONObject("station").getJSONArray("channels");
			for (int i = 0; i < channels.length(); i++) {
				JSONObject c = channels.getJSONObject(i).getJSONObject("content");
				if (!id.equals(String.valueOf(c.opt("id")))) continue;
				JSONObject onair = c.optJSONObject("onair"), player = c.optJSONObject("player");
				return new JSONObject()
						.put("onAir", onair != null && onair.optInt("active", 0) == 1)
						.put("onAirTitle", onair == null ? "" : onair.optString("title", ""))
						.put("info", c.optString("info", ""))
						.put("name", c.optString("title", ""))
						.put("radiojar_mount", c.optString("radiojar_mount", ""))
						.put("playerBackgroundUrl", player == null ? "" : player.optString("backgroundUrl", ""));
			}
		}
		throw new IllegalArgumentException("unknown content " + id);
	}

	private static JSONObject copy(JSONObject o) throws JSONException {
		return new JSONObject(o.toString());
	}

	private static String reply(Object data) {
		try {
			return new JSONObject().put("data", data).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String error(String message) {
		try {
			return reply(new JSONObject().put("error", message == null ? "bad request" : message));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(WebSocket conn, String text) {
		if (conn.isOpen()) {
			// A frame for a connection that closed meanwhile is dropped silently, whereas
			// WebSocket.send on a closed connection throws.
			try { conn.send(text); } catch (RuntimeException e) { } // closed meanwhile
		}
	}
}
