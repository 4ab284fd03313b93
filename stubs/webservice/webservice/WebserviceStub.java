/*
 * Stand-in for the content web service that WebserviceConnection talks to (the maker's server
 * can't be had). It answers on 127.0.0.1 at the port it is given, from the data file beside it:
 * knowledge items, doctors, and a Timestamp that changes when that file changes.
 */
package webservice;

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

import org.json.JSONArray;
import org.json.JSONObject;

public class WebserviceStub {

	private final HttpServer server;
	private final File dataFile;

	public WebserviceStub(int port, File dataFile) throws IOException {
		this.dataFile = dataFile;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The base URL that the app's webservice.url setting takes. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String answer;
		try {
			answer = answer(exchange.getRequestURI().getPath(), query).toString();
		} catch (Exception e) {
			answer = "{\"Result\":\"FAILED\"}";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject answer(String path, Map<String, String> query) throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		String action = query.get("action");
		String timestamp = String.valueOf(dataFile.lastModified() / 1000);
		JSONObject result = new JSONObject().put("Result", "OK");
		if ("/content/wissen/".equals(path) && "timestamp".equals(action)) {
			return result.put("Timestamp", timestamp);
		} else if ("/content/wissen/".equals(path) && "content".equals(action)) {
			return result.put("Content", data.getJSONArray("knowledge"));
		} else if ("/userdata/home/".equals(path) && "timestamp".equals(action)) {
			return result.put("Timestamp", timestamp);
		} else if ("/userdata/home/".equals(path) && "users".equals(action)) {
			JSONArray doctors = data.getJSONArray("doctors");
			if ("search".equals(query.get("option"))) {
				double ambit = Double.parseDouble(query.get("ambit"));
				double lat = Double.parseDouble(query.get("lat"));
				double lng = Double.parseDouble(query.get("lng"));
				JSONArray near = new JSONArray();
				for (int i = 0; i < doctors.length(); i++) {
					JSONObject doctor = doctors.getJSONObject(i);
					if (distanceKm(lat, lng, doctor.getDouble("lat"), doctor.getDouble("lng")) <= ambit)
						near.put(doctor);
				}
				doctors = near;
			}
			return result.put("Users", doctors);
		}
		return new JSONObject().put("Result", "FAILED");
	}

	/** Great-circle distance on a sphere of the earth's mean radius. */
	static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
