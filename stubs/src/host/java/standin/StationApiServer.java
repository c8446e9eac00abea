// Stand-in for the station API web server (HTTP): station data by DID, the background images
// and the Facebook logout POST, all served on localhost from stubs/data/.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves station data, images and logout posts over HTTP on localhost with the JDK HttpServer,
 * which start creates and stop discards, so the same object can start again. Each station GET
 * rereads the data file and answers the object under the DID after /station/, or 404. Images come
 * as PNG from the images folder beside that file. A logout POST whose JSON has facebook.logout
 * readable as an int is kept for logouts(); any other gets 400.
 */
public class StationApiServer {
	public static final int DEFAULT_PORT = 18080;
	public static final String DEFAULT_DATA = "stubs/data/station.json";

	private final int port;
	private final File dataFile;
	private final File imageDir;
	private final List<JSONObject> logouts = new ArrayList<>();
	private HttpServer server;

	public StationApiServer() {
		this(DEFAULT_PORT, DEFAULT_DATA);
	}

	public StationApiServer(int port) {
		this(port, DEFAULT_DATA);
	}

	/** dataFile: JSON object keyed by DID; images are read from "images" next to it. */
	public StationApiServer(int port, String dataFile) {
		this.port = port;
		this.dataFile = new File(dataFile);
		this.imageDir = new File(this.dataFile.getAbsoluteFile().getParentFile(), "images");
	}

	public synchronized void start() throws IOException {
		if (server != null) return;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/station/", this::station);
		server.createContext("/images/", this::image);
		server.createContext("/logout", this::logout);
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public int getPort() {
		return port;
	}

	/** The logout requests received so far (their JSON bodies), oldest first. */
	public List<JSONObject> logouts() {
		synchronized (logouts) {
			return new ArrayList<>(logouts);
		}
	}

	/** The whole data file (keyed by DID), read afresh on every call. */
	static JSONObject readData(File file) throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	private void station(HttpExchange ex) throws IOException {
		if (!"GET".equals(ex.getRequestMethod())) { send(ex, 405, "text/plain", "GET only"); return; }
		String did = ex.getRequestURI().getPath().substring("/station/".length());
		try {
			JSONObject station = readData(dataFile).optJSONObject(did);
			if (station == null) send(ex, 404, "application/json", "{\"error\":\"unknown station\"}");
			else send(ex, 200, "application/json; charset=utf-8", station.toString());
		} catch (JSONException e) {
			send(ex, 500, "text/plain", "bad data file: " + e.getMessage());
		}
	}

	private void image(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/images/".length());
		File file = new File(imageDir, name);
		if (!"GET".equals(ex.getRequestMethod())) { send(ex, 405, "text/plain", "GET only"); return; }
		if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
			send(ex, 404, "text/plain", "no such image");
			return;
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
	}

	private void logout(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) { send(ex, 405, "text/plain", "POST only"); return; }
		String body;
		try (InputStream in = ex.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		JSONObject json;
		try {
			json = new JSONObject(body);
			json.getJSONObject("facebook").getInt("logout");
		} catch (JSONException e) {
			send(ex, 400, "application/json", "{\"success\":false,\"error\":\"bad request\"}");
			return;
		}
		synchronized (logouts) { logouts.add(json); }
		System.out.println("StationApiServer: logout " + json);
		send(ex, 200, "application/json", "{\"success\":true}");
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
	}
}
