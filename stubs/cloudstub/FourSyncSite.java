/*
 * Every reply comes from the local folder: the user id, email and root folder id are constants,
 * and totalSpace is a fixed 1 GiB, with freeSpace being that minus the bytes in the folder, not
 * the figures 4Sync gives for a real account.
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for 4Sync's API v0 (api.4sync.com: OAuth 1.0a sign-in under /v0/oauth, /v0/user,
 * /v0/folders and /v0/files by id) and its file hosts (www.4sync.com: downloads at /v0/download/id, search), on the
 * files of a local folder: only the endpoints and reply fields that the app's 4Sync client reads;
 * every request signed with the app's placeholder key.
 */
public class FourSyncSite implements HttpHandler {
	public static final String[] HOSTS = { "api.4sync.com", "www.4sync.com" };
	private final OAuth1Grants grants = new OAuth1Grants("YOUR_4SYNC_CONSUMER_KEY", "YOUR_4SYNC_CONSUMER_SECRET");
	private final FolderStore store;

	public FourSyncSite(File root) {
		store = new FolderStore(root);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith("/v0/oauth/")) {
				String step = path.substring("/v0/oauth/".length());
				grants.answer(exchange, step.equals("initiate") ? "request" : step.equals("token") ? "access" : step);
				return;
			}
			Map<String, String> form = OAuth1Grants.form(exchange);
			String[] parts = path.split("/");
			File file = parts.length > 3 ? store.get(parts[3]) : null;
			String method = exchange.getRequestMethod();
			if (!grants.allows(exchange, form)) {
				CloudServer.reply(exchange, 401, new JSONObject().put("error", "unauthorized"));
			} else if (path.equals("/v0/user")) {
				CloudServer.reply(exchange, 200, new JSONObject().put("id", "1").put("email", "user@4sync").put("rootFolderId", "0")
						.put("totalSpace", 1L << 30).put("freeSpace", (1L << 30) - store.used()));
			} else if (path.equals("/v1/files.json")) {
				String query = CloudServer.form(exchange.getRequestURI().getRawQuery()).get("query").toLowerCase(Locale.ROOT);
				JSONArray files = new JSONArray();
				for (File each : FolderStore.walk(store.root, new ArrayList<File>())) {
					if (each.isFile() && each.getName().toLowerCase(Locale.ROOT).contains(query)) {
						files.put(item(each));
					}
				}
				CloudServer.reply(exchange, 200, new JSONObject().put("files", files));
			} else if (path.equals("/v0/folders") && method.equals("POST")) {
				File folder = new File(store.get(form.get("parentId")), form.get("name"));
				CloudServer.reply(exchange, folder.mkdir() ? 201 : 409, item(folder));
			} else if (path.equals("/v0/files") && method.equals("POST")) {
				File folder = null;
				for (String[] part : CloudServer.parts(exchange)) {
					if (part[0].equals("folderId")) {
						folder = store.get(part[2]);
					} else if (folder != null) {
						store.write(new File(folder, part[1]), new ByteArrayInputStream(part[2].getBytes(StandardCharsets.ISO_8859_1)));
						folder = new File(folder, part[1]);
					}
				}
				CloudServer.reply(exchange, folder != null && folder.isFile() ? 201 : 400, folder == null ? new JSONObject() : item(folder));
			} else if (file == null) {
				CloudServer.reply(exchange, 404, new JSONObject().put("error", "not found"));
			} else if (method.equals("GET") && parts[2].equals("folders") && parts.length > 4) {
				JSONArray items = new JSONArray();
				for (File each : FolderStore.list(file)) {
					if (each.isDirectory() == parts[4].equals("children")) {
						items.put(item(each));
					}
				}
				CloudServer.reply(exchange, 200, new JSONObject().put(parts[4].equals("children") ? "folders" : "files", items));
			} else if (method.equals("GET") && parts[2].equals("files")) {
				CloudServer.reply(exchange, 200, item(file));
			} else if (method.equals("GET") && parts[2].equals("download")) {
				FolderStore.content(exchange, file);
			} else if (method.equals("PUT")) {
				File target = form.containsKey("name") ? new File(file.getParentFile(), form.get("name"))
						: form.containsKey("parentId") ? new File(store.get(form.get("parentId")), file.getName()) : file;
				CloudServer.reply(exchange, target == file || store.move(file, target) ? 200 : 409, item(target));
			} else if (method.equals("DELETE")) {
				CloudServer.reply(exchange, store.delete(file) ? 200 : 409, new JSONObject());
			} else {
				CloudServer.reply(exchange, 400, new JSONObject().put("error", "bad request"));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private JSONObject item(File file) throws JSONException {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'UTC' yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String id = store.idOf(file);
		return new JSONObject().put("id", id).put("name", file.getName()).put("parentId", store.idOf(file.getParentFile()))
				.put("modified", format.format(new Date(file.lastModified()))).put("size", file.isDirectory() ? 0 : file.length())
				.put("downloadUrl", file.isDirectory() ? "" : "https://www.4sync.com/v0/download/" + id);
	}
}
