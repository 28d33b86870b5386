/*
 * Stand-in for the portal, the app's one server, at the URLs of res/values/strings.xml
 * (http://localhost:18642): the consumer-devices REST service with its file downloads and streams,
 * and the DRM service's play tokens. Basic auth on every call; JSON keys in PascalCase, dates as
 * /Date(ms)/. Its data is stubs/portal/portal.json, read at each start (paths are relative to the
 * project directory); a file's bytes are its name repeated up to its Size. Tests call start/stop;
 * alone: java -cp <test classes>:<gson jar> com.zalnotec.android.stubs.PortalStub [port]
 */
package com.zalnotec.android.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortalStub implements HttpHandler {
	private static final Pattern FILE = Pattern.compile("/api/consumer-devices/files/(download|stream)/(\\d+)");
	private static final Pattern PLAY_TOKEN = Pattern.compile("/api/drm/playtoken/(\\d+)/(\\d+)");
	private HttpServer server;
	private JsonArray users;
	private JsonArray items;
	// Device token -> the user who registered it.
	private final Map<String, JsonObject> devices = new HashMap<String, JsonObject>();
	private final List<JsonObject> events = new CopyOnWriteArrayList<JsonObject>();

	public void start(int port) throws IOException, NoSuchAlgorithmException {
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/portal/portal.json")), StandardCharsets.UTF_8)).getAsJsonObject();
		users = data.getAsJsonArray("Users");
		items = data.getAsJsonArray("Items");
		for (JsonElement item : items) {
			for (JsonElement file : item.getAsJsonObject().getAsJsonArray("Files")) {
				byte[] md5 = MessageDigest.getInstance("MD5").digest(bytes(file.getAsJsonObject()));
				file.getAsJsonObject().addProperty("Hash", String.format("%032x", new BigInteger(1, md5)));
			}
		}
		devices.clear();
		events.clear();
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/api/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The DeviceEvent bodies that arrived, oldest first. */
	public List<JsonObject> getEvents() {
		return events;
	}

	public static void main(String[] args) throws Exception {
		new PortalStub().start(args.length > 0 ? Integer.parseInt(args[0]) : 18642);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JsonObject request = body.isEmpty() ? null : JsonParser.parseString(body).getAsJsonObject();
		JsonObject user = user(exchange.getRequestHeaders().getFirst("Authorization"));
		if (user == null) {
			send(exchange, 401, null, null);
			return;
		}
		Set<Long> owned = owned(user);
		Matcher file = FILE.matcher(path);
		Matcher playToken = PLAY_TOKEN.matcher(path);
		JsonElement reply = null;
		if (path.equals("/api/consumer-devices/user/authenticate")) {
			reply = user.get("Info");
		} else if (path.equals("/api/consumer-devices/device/register")) {
			// The DeviceData comes back as the ConsumerDeviceInfo, with a new token.
			String token = UUID.randomUUID().toString();
			request.addProperty("Token", token);
			request.addProperty("CreationDate", "/Date(" + System.currentTimeMillis() + ")/");
			devices.put(token, user);
			reply = request;
		} else if (path.equals("/api/consumer-devices/user/content")) {
			reply = new JsonArray();
			for (Long id : owned) {
				reply.getAsJsonArray().add(id);
			}
		} else if (path.equals("/api/consumer-devices/content-item-infos")) {
			Set<Long> wanted = new TreeSet<Long>();
			for (JsonElement id : request.getAsJsonArray("ContentItemIds")) {
				wanted.add(id.getAsLong());
			}
			reply = new JsonArray();
			for (JsonElement item : items) {
				Long id = item.getAsJsonObject().get("ContentItemId").getAsLong();
				if (owned.contains(id) && wanted.contains(id)) {
					reply.getAsJsonArray().add(item);
				}
			}
		} else if (path.startsWith("/api/consumer-devices/device/")) {
			// Actions and events are the device's: its token must be one this user registered.
			JsonElement token = request.has("Token") ? request.get("Token") : request.get("DeviceToken");
			if (token == null || devices.get(token.getAsString()) != user) {
				send(exchange, 403, null, null);
				return;
			}
			if (path.endsWith("/device/actions")) {
				reply = user.get("Actions");
			} else if (path.endsWith("/device/actions/clear")) {
				for (JsonElement sent : request.getAsJsonArray("DeviceActions")) {
					user.getAsJsonArray("Actions").remove(sent);
				}
			} else if (path.endsWith("/device/event")) {
				events.add(request);
			}
		} else if (file.matches()) {
			// Only files of items the user owns.
			JsonObject found = file(owned, null, Long.parseLong(file.group(2)));
			send(exchange, found == null ? 403 : 200, "application/octet-stream", found == null ? null : bytes(found));
			return;
		} else if (playToken.matches()) {
			if (file(owned, Long.parseLong(playToken.group(1)), Long.parseLong(playToken.group(2))) == null) {
				send(exchange, 403, null, null);
				return;
			}
			reply = new JsonPrimitive("PT-" + playToken.group(1) + "-" + playToken.group(2) + "-" + UUID.randomUUID());
		} else {
			send(exchange, 404, null, null);
			return;
		}
		send(exchange, 200, "application/json; charset=utf-8", reply == null ? null : reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private JsonObject user(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		String credentials = new String(Base64.getMimeDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
		for (JsonElement user : users) {
			JsonObject candidate = user.getAsJsonObject();
			if (credentials.equals(candidate.getAsJsonObject("Info").get("Email").getAsString() + ":" + candidate.get("Password").getAsString())) {
				return candidate;
			}
		}
		return null;
	}

	/** The ids in the user's Owns, and the children of those items. */
	private Set<Long> owned(JsonObject user) {
		Set<Long> owned = new TreeSet<Long>();
		for (JsonElement id : user.getAsJsonArray("Owns")) {
			owned.add(id.getAsLong());
		}
		for (JsonElement item : items) {
			JsonElement parent = item.getAsJsonObject().get("ParentContentItemId");
			if (parent != null && owned.contains(parent.getAsLong())) {
				owned.add(item.getAsJsonObject().get("ContentItemId").getAsLong());
			}
		}
		return owned;
	}

	/** The file with fileId of an owned item (of the item itemId when that is given), or null. */
	private JsonObject file(Set<Long> owned, Long itemId, long fileId) {
		for (JsonElement item : items) {
			Long id = item.getAsJsonObject().get("ContentItemId").getAsLong();
			if (owned.contains(id) && (itemId == null || itemId.equals(id))) {
				for (JsonElement file : item.getAsJsonObject().getAsJsonArray("Files")) {
					if (file.getAsJsonObject().get("FileId").getAsLong() == fileId) {
						return file.getAsJsonObject();
					}
				}
			}
		}
		return null;
	}

	private static byte[] bytes(JsonObject file) {
		byte[] pattern = (file.get("Name").getAsString() + "\n").getBytes(StandardCharsets.UTF_8);
		byte[] bytes = new byte[file.get("Size").getAsInt()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = pattern[i % pattern.length];
		}
		return bytes;
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		if (body != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}
}
