// Stand-in for the radio studio's console: an RTAPI client on its own connection that lists the
// listener sessions of a content and sets a session's state, as the host does to put a caller on
// air ("onair") or back to listening ("listen").
package standin;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_10;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

public class Studio extends WebSocketClient {
	private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

	public Studio() throws Exception {
		super(new URI("ws://localhost:" + RtapiServer.DEFAULT_PORT + "/ws"), new Draft_10());
		if (!connectBlocking())
			throw new IOException("the RTAPI server is not reachable");
	}

	/** The sessions of that content (the studio is not a listener, so it sees them all). */
	public JSONArray sessions(int contentId) throws Exception {
		return (JSONArray) request("ListenerSession", "list", new JSONObject().put("contentId", contentId));
	}

	/** The newest session of that content in that state, or null. */
	public JSONObject session(int contentId, String state) throws Exception {
		JSONArray all = sessions(contentId);
		for (int i = all.length() - 1; i >= 0; i--) {
			if (state.equals(all.getJSONObject(i).getString("state")))
				return all.getJSONObject(i);
		}
		return null;
	}

	public void setState(String sessionId, String state) throws Exception {
		request("ListenerSession", "update", new JSONObject().put("id", sessionId).put("state", state));
	}

	private Object request(String command, String method, JSONObject data) throws Exception {
		send(new JSONObject().put("command", command).put("method", method).put("data", data).toString());
		String reply = replies.poll(10, TimeUnit.SECONDS);
		if (reply == null)
			throw new IOException("no reply to " + command + " " + method);
		return new JSONObject(reply).get("data");
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
	}

	@Override
	public void onMessage(String message) {
		replies.add(message);
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
	}

	@Override
	public void onError(Exception ex) {
		ex.printStackTrace();
	}
}
