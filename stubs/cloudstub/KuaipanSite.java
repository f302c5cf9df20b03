/*
 * Each request first maps its path or its path=/from_path= query onto a file under the folder,
 * then either goes to the OAuth1 grants (the /open and /api.php pages) or must pass their
 * signature check before it reaches the store.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Kuaipan's open API (openapi.kuaipan.cn: OAuth 1.0a sign-in under /open,
 * /1/account_info, /1/metadata/app_folder/path, /1/fileops/…, /1/shares), its content host
 * (api-content.dfs.kuaipan.cn: download_file, upload_locate, upload_file), its thumbnails
 * (conv.kuaipan.cn, none here) and its authorize page (www.kuaipan.cn/api.php), on the files of a
 * local folder that stands for the app's folder: only the endpoints and reply fields that the
 * app's Kuaipan client reads; every request signed in its query with the app's placeholder key.
 */
public class KuaipanSite implements HttpHandler {
	public static final String[] HOSTS = { "openapi.kuaipan.cn", "api-content.dfs.kuaipan.cn", "conv.kuaipan.cn", "www.kuaipan.cn" };
	private final OAuth1Grants grants = new OAuth1Grants("YOUR_KUAIPAN_CONSUMER_KEY", "YOUR_KUAIPAN_CONSUMER_SECRET");
	private final FolderStore store;

	public KuaipanSite(File root) {
		store = new FolderStore(root);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = CloudServer.form(exchange.getRequestURI().getRawQuery());
		String op = path.substring(path.lastIndexOf('/') + 1);
		File file = path.startsWith("/1/metadata/app_folder") || path.startsWith("/1/shares/app_folder")
				? new File(store.root, path.substring(path.indexOf("/app_folder") + "/app_folder".length()))
				: new File(store.root, query.containsKey("path") ? query.get("path") : query.getOrDefault("from_path", ""));
		try {
			if (path.startsWith("/open/") || path.equals("/api.php")) {
				grants.answer(exchange, op.equals("requestToken") ? "request" : op.equals("accessToken") ? "access" : "authorize");
			} else if (!grants.allows(exchange, OAuth1Grants.form(exchange))) {
				CloudServer.reply(exchange, 401, new JSONObject().put("msg", "bad signature"));
			} else if (op.equals("account_info")) {
				CloudServer.reply(exchange, 200, new JSONObject().put("user_id", 1).put("user_name", "user")
						.put("quota_total", 1L << 30).put("quota_used", store.used()));
			} else if (op.equals("upload_locate")) {
				CloudServer.reply(exchange, 200, new JSONObject().put("stat", "OK").put("url", "https://api-content.dfs.kuaipan.cn/"));
			} else if (op.equals("upload_file")) {
				for (String[] part : CloudServer.parts(exchange)) {
					store.write(file, new ByteArrayInputStream(part[2].getBytes(StandardCharsets.ISO_8859_1)));
				}
				CloudServer.reply(exchange, 200, item(file));
			} else if (op.equals("create_folder")) {
				CloudServer.reply(exchange, file.mkdir() ? 200 : 403, new JSONObject().put("msg", "ok"));
			} else if (!file.exists() || op.equals("thumbnail")) {
				CloudServer.reply(exchange, 404, new JSONObject().put("msg", "file not exist"));
			} else if (path.startsWith("/1/metadata/")) {
				JSONArray files = new JSONArray();
				String text = query.containsKey("query") ? query.get("query").toLowerCase(Locale.ROOT) : null;
				for (File each : text == null ? FolderStore.list(file) : FolderStore.walk(file, new ArrayList<File>())) {
					if (text == null || each.getName().toLowerCase(Locale.ROOT).contains(text)) {
						files.put(item(each));
					}
				}
				CloudServer.reply(exchange, 200, item(file).put("files", files));
			} else if (path.startsWith("/1/shares/")) {
				CloudServer.reply(exchange, 200, new JSONObject().put("url", "https://www.kuaipan.cn/s/" + store.idOf(file)));
			} else if (op.equals("download_file")) {
				FolderStore.content(exchange, file);
			} else if (op.equals("delete")) {
				CloudServer.reply(exchange, store.delete(file) ? 200 : 403, new JSONObject().put("msg", "ok"));
			} else if (op.equals("move") || op.equals("copy")) {
				File target = new File(store.root, query.get("to_path"));
				boolean done = op.equals("move") ? store.move(file, target) : FolderStore.copy(file, target);
				CloudServer.reply(exchange, done ? 200 : 403, new JSONObject().put("msg", "ok"));
			} else {
				CloudServer.reply(exchange, 404, new JSONObject().put("msg", "bad request"));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private JSONObject item(File file) throws JSONException {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(file.lastModified()));
		return new JSONObject().put("file_id", store.idOf(file)).put("name", file.getName()).put("type", file.isDirectory() ? "folder" : "file")
				.put("size", file.isDirectory() ? 0 : file.length()).put("modify_time", time).put("create_time", time);
	}
}
