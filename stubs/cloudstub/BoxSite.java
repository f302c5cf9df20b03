package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Box's sign-in (www.box.com/api/oauth2) and its 2.0 API (api.box.com, uploads on
 * upload.box.com), on the files of a local folder: only the endpoints and reply fields that the
 * app's Box client reads. Item ids are the store's; the root folder is "0"; a picture's thumbnail
 * is the picture itself.
 */
public class BoxSite implements HttpHandler {
	public static final String[] HOSTS = { "www.box.com", "api.box.com", "upload.box.com" };
	private final OAuth2Grants grants = new OAuth2Grants();
	private final FolderStore store;

	public BoxSite(File root) {
		store = new FolderStore(root);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		try {
			if (path.startsWith("/api/oauth2/")) {
				grants.answer(exchange, path.endsWith("/token"));
			} else if (!grants.allows(exchange.getRequestHeaders().getFirst("Authorization"))) {
				CloudServer.reply(exchange, 401, new JSONObject().put("type", "error").put("code", "unauthorized"));
			} else if (path.equals("/api/2.0/files/content")) {
				upload(exchange);
			} else if (path.equals("/2.0/users/me")) {
				CloudServer.reply(exchange, 200, new JSONObject().put("type", "user").put("space_amount", 1L << 30)
						.put("space_used", store.used()));
			} else if (path.equals("/2.0/search")) {
				String query = CloudServer.form(exchange.getRequestURI().getRawQuery()).get("query").toLowerCase(Locale.ROOT);
				JSONArray found = new JSONArray();
				// Search matches only file names, as a case-insensitive substring over the whole
				// store. It ignores the paging and filter parameters that Box accepts, and Box can
				// also match on content and descriptions.
				for (File each : FolderStore.walk(store.root, new ArrayList<File>())) {
					if (each.getName().toLowerCase(Locale.ROOT).contains(query)) {
						found.put(item(each, false));
					}
				}
				CloudServer.reply(exchange, 200, new JSONObject().put("entries", found));
			} else if (path.equals("/2.0/folders") && method.equals("POST")) {
				JSONObject body = new JSONObject(CloudServer.body(exchange));
				File parent = store.get(body.getJSONObject("parent").getString("id"));
				File folder = new File(parent, body.getString("name"));
				CloudServer.reply(exchange, parent != null && folder.mkdir() ? 201 : 409, item(folder, false));
			} else {
				String[] parts = path.split("/");
				File file = parts.length > 3 ? store.get(parts[3]) : null;
				if (file == null) {
					CloudServer.reply(exchange, 404, new JSONObject().put("type", "error").put("code", "not_found"));
				} else {
					item(exchange, method, parts.length > 4 ? parts[4] : "", file);
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** A request on /2.0/folders/{id}/… or /2.0/files/{id}/…; action is what follows the id. */
	private void item(HttpExchange exchange, String method, String action, File file) throws IOException, JSONException {
		if (method.equals("GET") && action.equals("items")) {
			JSONArray entries = new JSONArray();
			for (File each : FolderStore.list(file)) {
				entries.put(item(each, false));
			}
			// Every entry comes back in one reply. The limit and offset query parameters that Box
			// uses to page folder items are ignored, so total_count is just the number of entries
			// sent.
			CloudServer.reply(exchange, 200, new JSONObject().put("total_count", entries.length()).put("entries", entries));
		} else if (method.equals("GET") && (action.equals("content") || action.equals("thumbnail.jpg"))) {
			FolderStore.content(exchange, file);
		} else if (method.equals("POST") && action.equals("copy")) {
			// Only the parent is read from the copy body. Box also accepts a name there for the
			// copy, which this stub ignores.
			File target = new File(store.get(new JSONObject(CloudServer.body(exchange)).getJSONObject("parent").getString("id")), file.getName());
			CloudServer.reply(exchange, FolderStore.copy(file, target) ? 201 : 409, item(target, false));
		} else if (method.equals("DELETE")) {
			CloudServer.reply(exchange, store.delete(file) ? 204 : 409, "application/json", new byte[0]);
		} else if (method.equals("PUT")) {
			JSONObject body = new JSONObject(CloudServer.body(exchange));
			File target = body.has("name") ? new File(file.getParentFile(), body.getString("name"))
					: body.has("parent") ? new File(store.get(body.getJSONObject("parent").getString("id")), file.getName()) : file;
			boolean done = target.equals(file) || store.move(file, target);
			CloudServer.reply(exchange, done ? 200 : 409, item(target, body.has("shared_link")));
		} else {
			CloudServer.reply(exchange, 404, new JSONObject().put("type", "error").put("code", "not_found"));
		}
	}

	/** The multipart upload: a parent_id field and the file's part, its name in the part's filename. */
	private void upload(HttpExchange exchange) throws IOException, JSONException {
		String parent = null;
		File target = null;
		byte[] data = null;
		for (String[] part : CloudServer.parts(exchange)) {
			if (part[0].equals("parent_id")) {
				parent = part[2];
			} else if (part[1] != null) {
				target = new File(new String(part[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				data = part[2].getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		File folder = parent == null ? null : store.get(parent);
		if (folder == null || target == null) {
			CloudServer.reply(exchange, 400, new JSONObject().put("type", "error").put("code", "bad_request"));
			return;
		}
		target = new File(folder, target.getPath());
		store.write(target, new ByteArrayInputStream(data));
		CloudServer.reply(exchange, 201, new JSONObject().put("total_count", 1).put("entries", new JSONArray().put(item(target, false))));
	}

	private JSONObject item(File file, boolean shared) throws JSONException {
		String id = store.idOf(file);
		// etag is always "0" in this stub, whereas Box changes an item's etag with each new
		// version. Both url and download_url of the shared link point at the API content endpoint,
		// not at a Box share page.
		return new JSONObject().put("type", file.isDirectory() ? "folder" : "file").put("id", id).put("etag", "0")
				.put("name", file.getName()).put("modified_at", FolderStore.date(file))
				.put("size", file.isDirectory() ? 0 : file.length()).put("shared_link", shared ? new JSONObject()
						.put("url", "https://api.box.com/2.0/files/" + id + "/content")
						.put("download_url", "https://api.box.com/2.0/files/" + id + "/content") : JSONObject.NULL);
	}
}
