/*
 * Stand-in for the media server at MobileTVApp.SERVER_BASE_URL, which can't be had here: a small
 * working replacement on 127.0.0.1:80 (stubs/hosts points media-server.example at it). It answers
 * just what the app calls: client registration, app version updates, the channel list from
 * stubs/channels.json and the channel icons in stubs/.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaServerStub {
	private static final File DIR = new File("stubs");

	/** Known client ids and the app version each last reported. */
	public final Map<String, String> clients = new ConcurrentHashMap<String, String>();
	/** What channel_list.json answers a known client: OK, WARN_NOT_LTE, WARN_EXT, UNAVAIL or ERROR_NOT_SUBSCRIBED. */
	public volatile String status = "OK";
	/** The listed channels; icon and url are paths on this server. */
	public final JSONArray channels;
	private final HttpServer server;

	public MediaServerStub() throws IOException, JSONException {
		channels = new JSONArray(new String(Files.readAllBytes(new File(DIR, "channels.json").toPath()), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			JSONObject answer = new JSONObject();
			if (path.equals("/mobile/register.json")) {
				String cid = UUID.randomUUID().toString();
				clients.put(cid, params.get("appVersion"));
				answer.put("status", "OK").put("client_id", cid);
			} else if (path.equals("/mobile/update.json")) {
				boolean known = clients.replace(params.get("client_id"), params.get("appVersion")) != null;
				answer.put("status", known ? "OK" : "ERROR_ID");
			} else if (path.equals("/channel_list.json")) {
				String cid = params.get("cid");
				boolean known = cid != null && clients.containsKey(cid);
				answer.put("status", known ? status : "ERROR_ID");
				answer.put("channels", known ? list(exchange) : new JSONArray());
			} else {
				File file = new File(DIR, path.substring(1));
				if (path.endsWith(".png") && file.isFile()) {
					send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
				} else {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				}
				return;
			}
			send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The channels with their paths made into URLs on the host that the client asked. */
	private JSONArray list(HttpExchange exchange) throws JSONException {
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
		JSONArray result = new JSONArray();
		for (int i = 0; i < channels.length(); i++) {
			JSONObject channel = new JSONObject(channels.getJSONObject(i).toString());
			for (String key : new String[] {"url", "icon", "icon@2x", "icon@3x"}) {
				channel.put(key, base + channel.getString(key));
			}
			result.put(channel);
		}
		return result;
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> values = new HashMap<String, String>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				String[] kv = pair.split("=", 2);
				values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
