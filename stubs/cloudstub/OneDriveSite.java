package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for OneDrive's sign-in (login.live.com) and its Live API v5.0 (apis.live.net), on the
 * files of a local folder: only the endpoints and reply fields that the app's OneDrive client
 * reads. Item ids are "folder." or "file." and the store's id; a picture's thumbnail is itself.
 */
public class OneDriveSite implements HttpHandler {
	public static final String[] HOSTS = { "login.live.com", "apis.live.net" };
	private final OAuth2Grants grants = new OAuth2Grants();
	private final FolderStore store;

	public OneDriveSite(File root) {
		store = new FolderStore(root);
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
		if (path.equals("/oauth20_authorize.srf") || path.equals("/oauth20_token.srf")) {
			grants.answer(exchange, path.equals("/oauth20_token.srf"));
		} else {
			// Any other login.live.com path gets a bare placeholder page, not a real sign-in page.
			CloudServer.reply(exchange, 200, "text/html", "<html><title>signed in</title></html>".getBytes(StandardCharsets.UTF_8));
		}
	}

	private void api(HttpExchange exchange) throws IOException, JSONException {
		String method = exchange.getRequestMethod();
		String[] parts = exchange.getRequestURI().getRawPath().substring("/v5.0/".length()).split("/");
		for (int i = 0; i < parts.length; i++) {
			parts[i] = URLDecoder.decode(parts[i].replace("+", "%2B"), StandardCharsets.UTF_8);
		}
		boolean me = parts[0].equals("me");
		String tail = String.join("/", Arrays.copyOfRange(parts, me ? 2 : 1, parts.length));
		File file = store.get(me ? "0" : parts[0].substring(parts[0].indexOf('.') + 1));
		if (file == null) {
			CloudServer.reply(exchange, 404, new JSONObject().put("error", new JSONObject().put("code", "resource_not_found")));
		} else if (tail.equals("quota")) {
			// The quota is always 1 GiB here, whatever the account, and available is that minus
			// the store's usage.
			CloudServer.reply(exchange, 200, new JSONObject().put("quota", 1L << 30).put("available", (1L << 30) - store.used()));
		} else if (method.equals("GET") && tail.isEmpty()) {
			CloudServer.reply(exchange, 200, item(file));
		} else if (method.equals("GET") && (tail.equals("files") || tail.equals("search"))) {
			String query = CloudServer.form(exchange.getRequestURI().getRawQuery()).get("q");
			JSONArray data = new JSONArray();
			for (File each : tail.equals("files") ? FolderStore.list(file) : FolderStore.walk(file, new ArrayList<File>())) {
				if (query == null || each.getName().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
					data.put(item(each));
				}
			}
			CloudServer.reply(exchange, 200, new JSONObject().put("data", data));
		} else if (method.equals("GET") && tail.equals("content")) {
			FolderStore.content(exchange, file);
		} else if (method.equals("GET") && tail.equals("shared_read_link")) {
			// This link points at the API's own content endpoint, which handle() serves only with
			// a valid bearer token. OneDrive's shared read link opens without signing in.
			CloudServer.reply(exchange, 200, new JSONObject().put("link", "https://apis.live.net/v5.0/" + parts[0] + "/content"));
		} else if (method.equals("PUT") && tail.startsWith("files/")) {
			File target = new File(file, tail.substring("files/".length()));
			store.write(target, exchange.getRequestBody());
			CloudServer.reply(exchange, 201, item(target));
		} else if (method.equals("POST")) {
			File folder = new File(file, new JSONObject(CloudServer.body(exchange)).getString("name"));
			CloudServer.reply(exchange, folder.mkdir() ? 201 : 400, item(folder));
		} else if (method.equals("PUT")) {
			File renamed = new File(file.getParentFile(), new JSONObject(CloudServer.body(exchange)).getString("name"));
			CloudServer.reply(exchange, store.move(file, renamed) ? 200 : 400, item(renamed));
		} else if (method.equals("DELETE")) {
			CloudServer.reply(exchange, store.delete(file) ? 204 : 400, "application/json", new byte[0]);
		} else if (method.equals("MOVE") || method.equals("COPY")) {
			String destination = new JSONObject(CloudServer.body(exchange)).getString("destination");
			File target = new File(store.get(destination.substring(destination.indexOf('.') + 1)), file.getName());
			boolean done = method.equals("MOVE") ? store.move(file, target) : FolderStore.copy(file, target);
			CloudServer.reply(exchange, done ? 201 : 400, item(target));
		} else {
			CloudServer.reply(exchange, 400, new JSONObject().put("error", new JSONObject().put("code", "request_url_invalid")));
		}
	}

	private JSONObject item(File file) throws JSONException {
		JSONObject json = new JSONObject().put("id", (file.isDirectory() ? "folder." : "file.") + store.idOf(file))
				.put("name", file.getName()).put("updated_time", FolderStore.date(file));
		String type = URLConnection.guessContentTypeFromName(file.getName());
		// A picture is a photo, whose thumbnail is the picture itself.
		return file.isDirectory() ? json.put("type", "folder").put("count", FolderStore.list(file).size())
				: type != null && type.startsWith("image/") ? json.put("type", "photo").put("size", file.length())
						.put("picture", "https://apis.live.net/v5.0/" + json.getString("id") + "/content")
				: json.put("type", "file").put("size", file.length());
	}
}
