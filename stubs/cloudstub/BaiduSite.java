package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Baidu's sign-in (openapi.baidu.com/oauth/2.0) and its PCS API
 * (pcs.baidu.com/rest/2.0/pcs/file?method=…, quota and thumbnail beside it), on the files of a
 * local folder that stands for the app's folder /apps/MiFileExplorer: only the methods and reply
 * fields that the app's Baidu client reads; the token comes in the access_token parameter. A
 * picture's thumbnail is the picture itself.
 */
public class BaiduSite implements HttpHandler {
	public static final String[] HOSTS = { "openapi.baidu.com", "pcs.baidu.com" };
	private static final String APP = "/apps/MiFileExplorer";
	private final OAuth2Grants grants = new OAuth2Grants();
	private final FolderStore store;

	public BaiduSite(File root) {
		store = new FolderStore(root);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = CloudServer.form(exchange.getRequestURI().getRawQuery());
		String method = String.valueOf(query.get("method"));
		try {
			if (path.startsWith("/oauth/2.0/")) {
				grants.answer(exchange, path.equals("/oauth/2.0/token"));
			} else if (!grants.allows(query.get("access_token"))) {
				CloudServer.reply(exchange, 401, new JSONObject().put("error_code", 110).put("error_msg", "Access token invalid"));
			} else if (path.endsWith("/pcs/quota")) {
				// The quota is always 1 GiB (1L << 30) in this stub, whereas Baidu reports the
				// quota of the signed-in account.
				CloudServer.reply(exchange, 200, new JSONObject().put("quota", 1L << 30).put("used", store.used()));
			} else if (!path.endsWith("/pcs/file") && !path.endsWith("/pcs/thumbnail")) {
				CloudServer.reply(exchange, 404, new JSONObject().put("error_code", 31066).put("error_msg", "file does not exist"));
			} else {
				file(exchange, method, query);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private void file(HttpExchange exchange, String method, Map<String, String> query) throws IOException, JSONException {
		File file = file(query.get(method.equals("move") || method.equals("copy") ? "from" : "path"));
		if (file == null || !file.exists() && !method.equals("upload") && !method.equals("mkdir")) {
			CloudServer.reply(exchange, 404, new JSONObject().put("error_code", 31066).put("error_msg", "file does not exist"));
		} else if (method.equals("list") || method.equals("search")) {
			JSONArray list = new JSONArray();
			// Listing here ignores the by, order and limit parameters that Baidu uses to sort and
			// cut a list. Search always walks the whole subtree and ignores the re parameter,
			// which Baidu uses to choose between a recursive and a one-level search.
			for (File each : method.equals("list") ? FolderStore.list(file) : FolderStore.walk(file, new ArrayList<File>())) {
				if (method.equals("list") || each.getName().toLowerCase(Locale.ROOT).contains(query.get("wd").toLowerCase(Locale.ROOT))) {
					list.put(item(each));
				}
			}
			CloudServer.reply(exchange, 200, new JSONObject().put("list", list));
		} else if (method.equals("download") || method.equals("generate")) {
			FolderStore.content(exchange, file);
		} else if (method.equals("upload")) {
			for (String[] part : CloudServer.parts(exchange)) {
				store.write(file, new ByteArrayInputStream(part[2].getBytes(StandardCharsets.ISO_8859_1)));
			}
			CloudServer.reply(exchange, 200, item(file));
		} else if (method.equals("mkdir")) {
			CloudServer.reply(exchange, file.mkdir() ? 200 : 400, item(file));
		} else if (method.equals("delete")) {
			// request_id is always 1 in this stub, whereas Baidu sends a distinct id with each
			// reply.
			CloudServer.reply(exchange, store.delete(file) ? 200 : 400, new JSONObject().put("request_id", 1));
		} else if (method.equals("move") || method.equals("copy")) {
			File target = file(query.get("to"));
			boolean done = target != null && (method.equals("move") ? store.move(file, target) : FolderStore.copy(file, target));
			CloudServer.reply(exchange, done ? 200 : 400, new JSONObject().put("extra", new JSONObject().put("list",
					new JSONArray().put(new JSONObject().put("from", query.get("from")).put("to", query.get("to"))))));
		} else {
			CloudServer.reply(exchange, 400, new JSONObject().put("error_code", 31023).put("error_msg", "param error"));
		}
	}

	/** The local file for a path below the app's folder, or null for one outside it. */
	private File file(String path) {
		return path == null || !(path + "/").startsWith(APP + "/") ? null : new File(store.root, path.substring(APP.length()));
	}

	private JSONObject item(File file) throws JSONException {
		return new JSONObject().put("fs_id", Long.parseLong(store.idOf(file))).put("path", APP + file.getPath().substring(store.root.getPath().length()))
				.put("mtime", file.lastModified() / 1000).put("isdir", file.isDirectory() ? 1 : 0).put("size", file.isDirectory() ? 0 : file.length());
	}
}
