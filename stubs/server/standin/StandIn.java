/*
 * Stand-in for the servers Forum Runner talks to, which can't be had here: the forums' Forum Runner plug-in
 * (<base>/<forum>/forumrunner/request.php) and the central Forum Runner service (<base>/service/request.php:
 * p, push and the forum directory). One small program on the JDK's HTTP server, holding its data in memory,
 * seeded from stubs/server/seed.json. Tests start it in-process; by hand:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.StandIn -Dexec.args=8080
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandIn {
	/** Small solid PNGs from stubs/server/: served for avatars not uploaded, and for icons and post images. */
	static final byte[] AVATAR = image("avatar.png"), PNG = image("image.png");

	private static byte[] image(String name) {
		try {
			return Files.readAllBytes(Paths.get("stubs/server", name));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public final String base;
	public final Map<String, Forum> forums = new LinkedHashMap<String, Forum>();
	final JSONArray categories;
	public final Map<String, JSONObject> pushAccounts = new HashMap<String, JSONObject>();
	private final HttpServer server;

	/** One request: its form fields, uploaded files and the answer's cookies. */
	public static class Request {
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();
		public final Map<String, String> cookies = new HashMap<String, String>();
		final List<String> setCookies = new ArrayList<String>();

		public String get(String name) {
			return params.get(name);
		}

		public String get(String name, String def) {
			return params.containsKey(name) ? params.get(name) : def;
		}

		public int getInt(String name, int def) {
			try {
				return Integer.parseInt(params.get(name).trim());
			} catch (Exception e) {
				return def;
			}
		}
	}

	public StandIn(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
		categories = seed.getJSONArray("categories");
		JSONArray list = seed.getJSONArray("forums");
		for (int i = 0; i < list.length(); i++) {
			Forum f = new Forum(this, list.getJSONObject(i));
			forums.put(f.key, f);
		}
		JSONArray push = seed.getJSONArray("push");
		for (int i = 0; i < push.length(); i++) {
			JSONObject account = push.getJSONObject(i);
			account.put("md5", md5(account.getString("password")));
			pushAccounts.put(account.getString("username"), account);
		}
		server.createContext("/", this::handle);
		server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		StandIn s = new StandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in servers at " + s.base + "; central service " + s.base + "/service/request.php");
		for (Forum f : s.forums.values()) {
			System.out.println("  forum " + f.id + " " + f.name + ": " + f.url());
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String[] path = ex.getRequestURI().getPath().substring(1).split("/");
			Request r = read(ex);
			Object answer;
			if (path[0].equals("service")) {
				answer = path.length > 1 && path[1].equals("icon.png") ? PNG : service(r);
			} else if (forums.containsKey(path[0]) && path.length > 2 && path[2].equals("request.php")) {
				answer = forums.get(path[0]).handle(r);
			} else if (forums.containsKey(path[0])) {
				answer = forums.get(path[0]).file(path);
			} else {
				answer = null;
			}
			for (String c : r.setCookies) {
				ex.getResponseHeaders().add("Set-Cookie", c);
			}
			byte[] body;
			if (answer instanceof byte[]) {
				body = (byte[]) answer;
				ex.getResponseHeaders().set("Content-Type", "image/png");
			} else if (answer != null) {
				body = answer.toString().getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			} else {
				body = "Not found".getBytes(StandardCharsets.UTF_8);
			}
			ex.sendResponseHeaders(answer == null ? 404 : 200, body.length);
			ex.getResponseBody().write(body);
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private static Request read(HttpExchange ex) throws IOException {
		Request r = new Request();
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie != null) {
			for (String pair : cookie.split(";")) {
				String[] kv = pair.trim().split("=", 2);
				if (kv.length == 2) {
					r.cookies.put(kv[0], kv[1]);
				}
			}
		}
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			multipart(r, body, type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"));
		} else {
			String query = ex.getRequestURI().getRawQuery();
			form(r, query == null ? "" : query);
			form(r, new String(body, StandardCharsets.UTF_8));
		}
		return r;
	}

	private static void form(Request r, String text) {
		for (String pair : text.split("&")) {
			if (pair.length() > 0) {
				String[] kv = pair.split("=", 2);
				r.params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
	}

	private static void multipart(Request r, byte[] body, String boundary) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + boundary)) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String headers = part.substring(0, split);
			String value = part.substring(split + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (!name.find()) {
				continue;
			}
			if (headers.contains("filename=")) {
				r.files.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
			} else {
				r.params.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	/** The central Forum Runner service. */
	private JSONObject service(Request r) throws Exception {
		String cmd = r.get("cmd", "");
		int page = Math.max(1, r.getInt("page", 1));
		switch (cmd) {
		case "p":
			int id = r.getInt("forumid", 0);
			for (Forum f : forums.values()) {
				if (f.id == id) {
					return ok(new JSONObject());
				}
			}
			return error("This forum is not in the Forum Runner directory.");
		case "push":
			return push(r);
		case "categories":
			int categoryID = r.getInt("categoryid", 0);
			List<Forum> inCategory = new ArrayList<Forum>();
			for (Forum f : forums.values()) {
				if (f.category == categoryID) {
					inCategory.add(f);
				}
			}
			JSONObject data = directory(inCategory, r);
			JSONArray cats = new JSONArray();
			for (int i = 0; page == 1 && i < categories.length(); i++) {
				JSONObject c = categories.getJSONObject(i);
				if (c.getInt("parent") == categoryID) {
					cats.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name"))
							.put("description", c.optString("description", null)).put("icon", base + "/service/icon.png"));
				}
			}
			return ok(data.put("categories", cats));
		case "newarrivals":
			List<Forum> recent = new ArrayList<Forum>(forums.values());
			recent.sort((a, b) -> b.added.compareTo(a.added));
			return ok(directory(recent, r));
		case "searchforums":
			String query = r.get("query", "").toLowerCase(Locale.ROOT);
			List<Forum> found = new ArrayList<Forum>();
			for (Forum f : forums.values()) {
				if (query.length() > 0 && (f.name.toLowerCase(Locale.ROOT).contains(query) || f.description.toLowerCase(Locale.ROOT).contains(query))) {
					found.add(f);
				}
			}
			return ok(directory(found, r));
		default:
			return error("Unknown command " + cmd);
		}
	}

	private JSONObject directory(List<Forum> list, Request r) throws Exception {
		JSONArray out = new JSONArray();
		for (Forum f : page(list, r)) {
			out.put(new JSONObject().put("id", f.id).put("name", f.name).put("description", f.description)
					.put("icon", f.url() + "/forumrunner/icons/forum.png").put("url", f.url()));
		}
		return new JSONObject().put("forums", out).put("total_forums", list.size());
	}

	/** Push accounts: create (create=1, email), log in (active=1, token) and log out (active=0). */
	private JSONObject push(Request r) throws Exception {
		String username = r.get("username", "").trim();
		JSONObject account = pushAccounts.get(username);
		if (r.get("create") != null) {
			if (username.length() == 0 || r.get("email", "").length() == 0) {
				return error("A user name and an e-mail address are needed.");
			}
			if (account != null) {
				return error("That user name is taken.");
			}
			account = new JSONObject().put("username", username).put("md5", r.get("md5_password")).put("email", r.get("email")).put("verified", false);
			pushAccounts.put(username, account);
		}
		if (account == null || !account.getString("md5").equals(r.get("md5_password"))) {
			return error("Invalid push account user name or password.");
		}
		if (r.get("active", "1").equals("0")) {
			account.remove("token");
		} else {
			account.put("token", r.get("token")).put("type", r.get("type"));
		}
		return ok(new JSONObject().put("verified", account.getBoolean("verified")));
	}

	/** The rows of the asked page (page and perpage, 1-based). */
	static <T> List<T> page(List<T> list, Request r) {
		int perpage = Math.max(1, r.getInt("perpage", 10));
		int from = Math.min(list.size(), (Math.max(1, r.getInt("page", 1)) - 1) * perpage);
		return list.subList(from, Math.min(list.size(), from + perpage));
	}

	static JSONObject ok(JSONObject data) throws Exception {
		return new JSONObject().put("success", true).put("data", data);
	}

	static JSONObject error(String message) throws Exception {
		return new JSONObject().put("success", false).put("message", message);
	}

	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String date(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("MM-dd-yyyy hh:mm a", Locale.US);
		return f.format(new Date(millis));
	}

	/** A session cookie: it has no expiry. */
	static void setCookie(Request r, String name, String value, String path) {
		r.setCookies.add(name + "=" + value + "; path=" + path);
	}

	static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
