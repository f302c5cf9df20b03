/*
 * Every reply comes from the local folder: the account's last name is always "User" and its quota
 * is a fixed 1 GiB, not the figures Copy gives for a real account.
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Copy's API (api.copy.com: OAuth 1.0a sign-in under /oauth, /rest/user,
 * /rest/meta/copy/path listings, /rest/files/path for content, upload, mkdir, rename, move and
 * delete, /rest/links) and its authorize page (www.copy.com), on the files of a local folder: only
 * the endpoints and reply fields that the app's Copy client reads; every request signed with the
 * app's placeholder key and sent with X-Api-Version 1.
 */
public class CopySite implements HttpHandler {
	public static final String[] HOSTS = { "api.copy.com", "www.copy.com" };
	private final OAuth1Grants grants = new OAuth1Grants("YOUR_COPY_CONSUMER_KEY", "YOUR_COPY_CONSUMER_SECRET");
	private final FolderStore store;

	public CopySite(File root) {
		store = new FolderStore(root);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		Map<String, String> query = CloudServer.form(exchange.getRequestURI().getRawQuery());
		try {
			if (path.startsWith("/oauth/") || path.equals("/applications/authorize")) {
				grants.answer(exchange, path.endsWith("/request") ? "request" : path.endsWith("/access") ? "access" : "authorize");
				return;
			}
			File file = path.startsWith("/rest/files") ? new File(store.root, path.substring("/rest/files".length()))
					: path.startsWith("/rest/meta/copy") ? new File(store.root, path.substring("/rest/meta/copy".length())) : null;
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (!"1".equals(exchange.getRequestHeaders().getFirst("X-Api-Version")) || !grants.allows(exchange, OAuth1Grants.form(exchange))) {
				CloudServer.reply(exchange, 401, new JSONObject().put("error", 1401).put("message", "Unauthorized"));
			} else if (path.equals("/rest/user")) {
				CloudServer.reply(exchange, 200, new JSONObject().put("last_name", "User")
						.put("storage", new JSONObject().put("quota", 1L << 30).put("used", store.used())));
			} else if (path.equals("/rest/links")) {
				String linked = new JSONObject(CloudServer.body(exchange)).getJSONArray("paths").getString(0);
				CloudServer.reply(exchange, new File(store.root, linked).exists() ? 200 : 404,
						new JSONObject().put("url", "https://www.copy.com/s/" + linked.replaceFirst("^/", "")));
			} else if (method.equals("POST") && file != null && type != null && type.startsWith("multipart/form-data")) {
				JSONArray objects = new JSONArray();
				for (String[] part : CloudServer.parts(exchange)) {
					File target = new File(file, part[1]);
					store.write(target, new ByteArrayInputStream(part[2].getBytes(StandardCharsets.ISO_8859_1)));
					objects.put(item(target, true));
				}
				CloudServer.reply(exchange, file.isDirectory() ? 200 : 404, new JSONObject().put("objects", objects));
			} else if (method.equals("POST") && file != null) {
				CloudServer.reply(exchange, file.mkdir() ? 200 : 409, item(file, true));
			} else if (file == null || !file.exists()) {
				CloudServer.reply(exchange, 404, new JSONObject().put("error", 1404).put("message", "Not found"));
			} else if (path.startsWith("/rest/meta/copy")) {
				JSONArray children = new JSONArray();
				for (File each : FolderStore.list(file)) {
					children.put(item(each, false));
				}
				CloudServer.reply(exchange, 200, item(file, false).put("children", children));
			} else if (method.equals("GET")) {
				FolderStore.content(exchange, file);
			} else if (method.equals("PUT")) {
				File target = query.containsKey("name") ? new File(file.getParentFile(), query.get("name"))
						: new File(store.root, query.get("path"));
				CloudServer.reply(exchange, store.move(file, target) ? 200 : 409, new JSONObject().put("object", item(target, true)));
			} else if (method.equals("DELETE")) {
				CloudServer.reply(exchange, store.delete(file) ? 200 : 409, new JSONObject());
			} else {
				CloudServer.reply(exchange, 400, new JSONObject().put("error", 1400).put("message", "Bad request"));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** A file or folder as the files endpoints give it (its path) or as a listing does (its name). */
	private JSONObject item(File file, boolean withPath) throws JSONException {
		JSONObject json = new JSONObject().put("type", file.isDirectory() ? "dir" : "file").put("size", file.isDirectory() ? 0 : file.length());
		return withPath ? json.put("path", file.getPath().substring(store.root.getPath().length())).put("modified_time", file.lastModified() / 1000)
				: json.put("name", file.getName()).put("date_last_synced", file.lastModified() / 1000);
	}
}
