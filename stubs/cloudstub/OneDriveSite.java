package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for OneDrive's sign-in (login.live.com) and its Live API v5.0 (apis.live.net), on the
 * files of a local folder: only the endpoints and reply fields that the app's OneDrive client
 * reads. Items get ids ("folder.N", "file.N") that stay theirs through renames and moves.
 */
public class OneDriveSite implements HttpHandler {
	public static final String[] HOSTS = { "login.live.com", "apis.live.net" };
	private final OAuth2Grants grants = new OAuth2Grants();
	private final Map<String, File> ids = new LinkedHashMap<String, File>();
	private final File root;

	public OneDriveSite(File root) {
		this.root = root;
		ids.put("folder.root", root);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			if (exchange.getRequestHeaders().getFirst("Host").startsWith("login.")) {
				signIn(exchange);
			} else if (!grants.allows(exchange.getRequestHeaders().getFirst("Authorization"))) {
				CloudServer.reply(exchange, 401, new JSONObject().put("error", new JSONObject().put("code", "request_token_missing")));
			} else {
				api(exchange);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private void signIn(HttpExchange exchange) throws IOException, JSONException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/oauth20_authorize.srf")) {
			Map<String, String> query = CloudServer.form(exchange.getRequestURI().getRawQuery());
			exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + grants.newCode());
			exchange.sendResponseHeaders(302, -1);
		} else if (path.equals("/oauth20_token.srf")) {
			Map<String, String> form = CloudServer.form(CloudServer.body(exchange));
			JSONObject token = grants.grant(form.get("grant_type"), form.get("code"), form.get("refresh_token"));
			CloudServer.reply(exchange, token == null ? 400 : 200, token != null ? token
					: new JSONObject().put("error", "invalid_grant").put("error_description", "The grant is not valid."));
		} else {
			CloudServer.reply(exchange, 200, "text/html", "<html><title>signed in</title></html>".getBytes(StandardCharsets.UTF_8));
		}
	}

	private void api(HttpExchange exchange) throws IOException, JSONException {
		String method = exchange.getRequestMethod();
		String[] parts = exchange.getRequestURI().getRawPath().substring("/v5.0/".length()).split("/");
		for (int i = 0; i < parts.length; i++) {
			parts[i] = URLDecoder.decode(parts[i].replace("+", "%2B"), StandardCharsets.UTF_8);
		}
		String id = parts[0].equals("me") ? "folder.root" : parts[0];
		String tail = parts[0].equals("me") ? String.join("/", java.util.Arrays.copyOfRange(parts, 2, parts.length))
				: String.join("/", java.util.Arrays.copyOfRange(parts, 1, parts.length));
		File file = ids.get(id);
		if (file == null || !file.exists()) {
			CloudServer.reply(exchange, 404, new JSONObject().put("error", new JSONObject().put("code", "resource_not_found")));
		} else if (tail.equals("quota")) {
			long used = 0;
			for (File each : walk(root, new ArrayList<File>())) {
				used += each.length();
			}
			CloudServer.reply(exchange, 200, new JSONObject().put("quota", 1L << 30).put("available", (1L << 30) - used));
		} else if (method.equals("GET") && tail.isEmpty()) {
			CloudServer.reply(exchange, 200, item(file));
		} else if (method.equals("GET") && (tail.equals("files") || tail.equals("search"))) {
			String query = CloudServer.form(exchange.getRequestURI().getRawQuery()).get("q");
			JSONArray data = new JSONArray();
			for (File each : tail.equals("files") ? list(file) : walk(file, new ArrayList<File>())) {
				if (query == null || each.getName().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
					data.put(item(each));
				}
			}
			CloudServer.reply(exchange, 200, new JSONObject().put("data", data));
		} else if (method.equals("GET") && tail.equals("content")) {
			content(exchange, file);
		} else if (method.equals("GET") && tail.equals("shared_read_link")) {
			CloudServer.reply(exchange, 200, new JSONObject().put("link", "https://apis.live.net/v5.0/" + id + "/content"));
		} else if (method.equals("PUT") && tail.startsWith("files/")) {
			File target = new File(file, tail.substring("files/".length()));
			try (OutputStream out = new FileOutputStream(target)) {
				exchange.getRequestBody().transferTo(out);
			}
			CloudServer.reply(exchange, 201, item(target));
		} else if (method.equals("POST")) {
			File folder = new File(file, new JSONObject(CloudServer.body(exchange)).getString("name"));
			CloudServer.reply(exchange, folder.mkdir() ? 201 : 400, item(folder));
		} else if (method.equals("PUT")) {
			File renamed = new File(file.getParentFile(), new JSONObject(CloudServer.body(exchange)).getString("name"));
			CloudServer.reply(exchange, move(file, renamed) ? 200 : 400, item(renamed));
		} else if (method.equals("DELETE")) {
			for (File each : walk(file, new ArrayList<File>())) {
				each.delete();
			}
			CloudServer.reply(exchange, file.delete() ? 204 : 400, "application/json", new byte[0]);
		} else if (method.equals("MOVE") || method.equals("COPY")) {
			File target = new File(ids.get(new JSONObject(CloudServer.body(exchange)).getString("destination")), file.getName());
			boolean done = method.equals("MOVE") ? move(file, target) : copy(file, target);
			CloudServer.reply(exchange, done ? 201 : 400, item(target));
		} else {
			CloudServer.reply(exchange, 400, new JSONObject().put("error", new JSONObject().put("code", "request_url_invalid")));
		}
	}

	private static List<File> list(File folder) {
		List<File> files = new ArrayList<File>();
		File[] children = folder.listFiles();
		if (children != null) {
			java.util.Arrays.sort(children);
			files.addAll(java.util.Arrays.asList(children));
		}
		return files;
	}

	/** Every file and folder below folder, children after their parent. */
	private static List<File> walk(File folder, List<File> found) {
		for (File each : list(folder)) {
			found.add(each);
			walk(each, found);
		}
		return found;
	}

	private synchronized String idOf(File file) {
		for (Map.Entry<String, File> entry : ids.entrySet()) {
			if (entry.getValue().equals(file)) {
				return entry.getKey();
			}
		}
		String id = (file.isDirectory() ? "folder." : "file.") + ids.size();
		ids.put(id, file);
		return id;
	}

	private JSONObject item(File file) throws JSONException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONObject json = new JSONObject().put("id", idOf(file)).put("name", file.getName())
				.put("updated_time", format.format(new Date(file.lastModified())));
		return file.isDirectory() ? json.put("type", "folder").put("count", list(file).size())
				: json.put("type", "file").put("size", file.length());
	}

	/** Renames or moves file; the ids of it and of everything below it follow. */
	private synchronized boolean move(File file, File target) {
		if (target.exists() || !file.renameTo(target)) {
			return false;
		}
		String from = file.getPath();
		for (Map.Entry<String, File> entry : ids.entrySet()) {
			String path = entry.getValue().getPath();
			if (path.equals(from) || path.startsWith(from + File.separator)) {
				entry.setValue(new File(target.getPath() + path.substring(from.length())));
			}
		}
		return true;
	}

	private static boolean copy(File file, File target) throws IOException {
		if (target.exists()) {
			return false;
		}
		if (file.isDirectory()) {
			target.mkdir();
			for (File each : list(file)) {
				copy(each, new File(target, each.getName()));
			}
		} else {
			Files.copy(file.toPath(), target.toPath());
		}
		return true;
	}

	/** The file's bytes, or the part that a Range header asks for. */
	private static void content(HttpExchange exchange, File file) throws IOException {
		long start = 0;
		long end = file.length() - 1;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] bounds = range.substring(6).split("-", -1);
			start = Long.parseLong(bounds[0]);
			end = bounds[1].isEmpty() ? end : Math.min(end, Long.parseLong(bounds[1]));
		}
		byte[] data = new byte[(int) Math.max(0, end - start + 1)];
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(start);
			in.readFully(data);
		}
		if (range != null) {
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.length());
		}
		CloudServer.reply(exchange, range != null ? 206 : 200, "application/octet-stream", data);
	}
}
