// Stand-in for the SDK's REST server (see README: stubs/), which can't be had here. A small
// working replacement on the plain JDK HTTP server, serving under /GMAPI/1.0 what
// SolbedexRESTService calls. It keeps and prints each report, answers redeem checks from what it
// holds, counts click-throughs and hands out the iBeacon region UUIDs it was started with. It
// honours gzip both ways: a body sent with Content-Encoding gzip is unzipped, and a reply is
// zipped when the client accepts gzip.
// Run: java stubs/com/solbedex/stubs/RestServer.java PORT UUID[,UUID...]
package com.solbedex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipException;

public class RestServer {

	/** The account that the client sends as Basic credentials. */
	static final String CREDENTIALS = "test:test";
	private static final String BASE = "/GMAPI/1.0";

	private final HttpServer server;
	private final String regions;
	/** GET /alert reports, each with its parameters in the order sent. */
	public final List<Map<String, String>> alerts = new CopyOnWriteArrayList<Map<String, String>>();
	/** GET /beacon reports. */
	public final List<Map<String, String>> beacons = new CopyOnWriteArrayList<Map<String, String>>();
	/** Click-throughs counted per notification id. */
	public final Map<Integer, Integer> clicks = new ConcurrentHashMap<Integer, Integer>();
	private final Set<String> redeemed = Collections.synchronizedSet(new HashSet<String>());

	public RestServer(int port, String regions) throws IOException {
		this.regions = regions;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(BASE + "/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		RestServer server = new RestServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "");
		server.start();
		System.out.println("REST server stand-in listening on " + server.url());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The base URL to give the client in the "solbedex.resturl" system property. */
	public String url() {
		return "http://localhost:" + server.getAddress().getPort() + BASE;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(BASE.length());
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		String result;
		switch (call) {
		case "GET /alert":
		case "GET /beacon":
		case "GET /beacon/getIBeaconRegions":
			String expected = "Basic " + Base64.getEncoder().encodeToString(CREDENTIALS.getBytes(StandardCharsets.UTF_8));
			if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				System.out.println("rejected " + call + ": bad credentials");
				reply(exchange, 401, "unauthorized");
				return;
			}
			if (call.endsWith("getIBeaconRegions")) {
				result = regions;
			} else {
				(call.endsWith("alert") ? alerts : beacons).add(params);
				result = "ok";
			}
			break;
		case "POST /getNotificationInfo":
			result = redeemed.add(params.get("storeID") + "/" + params.get("regID")) ? "ok" : "redeemed";
			break;
		case "POST /createClickThrough":
			InputStream in = exchange.getRequestBody();
			String body;
			try {
				if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (ZipException e) {
				reply(exchange, 400, "body is not gzip");
				return;
			}
			Matcher id = Pattern.compile("\"notification_id\"\\s*:\\s*(\\d+)").matcher(body);
			if (!id.find()) {
				reply(exchange, 400, "no notification_id");
				return;
			}
			clicks.merge(Integer.valueOf(id.group(1)), 1, Integer::sum);
			params.put("notification_id", id.group(1));
			result = "ok";
			break;
		default:
			reply(exchange, 404, "unknown call");
			return;
		}
		System.out.println(call + " " + params + " -> " + result);
		reply(exchange, 200, result);
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (query == null) return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	private static void reply(HttpExchange exchange, int status, String result) throws IOException {
		byte[] body = ("{\"result\": \"" + result + "\"}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		if (String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
				gzip.write(body);
			}
			body = zipped.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
