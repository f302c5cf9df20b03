package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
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
 * Stand-in for MEO Cloud's sign-in (meocloud.pt/oauth2) and its API v1 (publicapi.meocloud.pt,
 * file content on api-content.meocloud.pt), on the files of a local folder: items are addressed
 * by their path below the "meocloud" root; only the endpoints and reply fields that the app's MEO
 * client reads. The token comes in the access_token parameter.
 */
public class MeoSite implements HttpHandler {
	public static final String[] HOSTS = { "meocloud.pt", "publicapi.meocloud.pt", "api-content.meocloud.pt" };
	private final OAuth2Grants grants = new OAuth2Grants();
	private final FolderStore store;

	public MeoSite(File root) {
		store = new FolderStore(root);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = CloudServer.form(exchange.getRequestURI().getRawQuery());
		try {
			if (path.startsWith("/oauth2/")) {
				grants.answer(exchange, path.equals("/oauth2/token"));
			} else if (!grants.allows(query.get("access_token"))) {
				CloudServer.reply(exchange, 401, new JSONObject().put("error", "invalid token"));
			} else if (path.equals("/1/Account/Info")) {
				CloudServer.reply(exchange, 200, new JSONObject().put("uid", "1").put("user_name", "user").put("quota_info",
						new JSONObject().put("quota", 1L << 30).put("normal", store.used()).put("shared", 0)));
			} else if (path.startsWith("/1/Fileops/")) {
				fileops(exchange, path.substring("/1/Fileops/".length()), CloudServer.form(CloudServer.body(exchange)));
			} else {
				String[] parts = path.split("/meocloud", 2);
				File file = parts.length < 2 || parts[1].contains("//") ? null : new File(store.root, parts[1]);
				String method = exchange.getRequestMethod();
				if (file == null || !file.exists() && !method.equals("PUT")) {
					CloudServer.reply(exchange, 404, new JSONObject().put("error", "not found"));
				} else if (parts[0].equals("/1/Metadata")) {
					JSONArray contents = new JSONArray();
					for (File each : FolderStore.list(file)) {
						contents.put(item(each));
					}
					CloudServer.reply(exchange, 200, item(file).put("contents", contents));
				} else if (parts[0].equals("/1/Search")) {
					JSONArray found = new JSONArray();
					for (File each : FolderStore.walk(file, new ArrayList<File>())) {
						if (each.getName().toLowerCase(Locale.ROOT).contains(query.get("query").toLowerCase(Locale.ROOT))) {
							found.put(item(each));
						}
					}
					CloudServer.reply(exchange, 200, found);
				} else if (parts[0].equals("/1/Shares")) {
					CloudServer.reply(exchange, 200, new JSONObject().put("url", "https://api-content.meocloud.pt/1/Files/meocloud" + parts[1]));
				} else if (parts[0].equals("/1/Files") && method.equals("PUT")) {
					store.write(file, exchange.getRequestBody());
					CloudServer.reply(exchange, 200, item(file));
				} else if (parts[0].equals("/1/Files")) {
					FolderStore.content(exchange, file);
				} else {
					CloudServer.reply(exchange, 404, new JSONObject().put("error", "no thumbnail"));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** CreateFolder, Delete, Move and Copy, with the paths in form fields. */
	private void fileops(HttpExchange exchange, String op, Map<String, String> form) throws IOException, JSONException {
		File file = new File(store.root, op.equals("Move") || op.equals("Copy") ? form.get("from_path") : form.get("path"));
		File target = op.equals("Move") || op.equals("Copy") ? new File(store.root, form.get("to_path")) : file;
		boolean done = op.equals("CreateFolder") ? file.mkdir() : !file.exists() ? false : op.equals("Delete") ? store.delete(file)
				: op.equals("Move") ? store.move(file, target) : op.equals("Copy") && FolderStore.copy(file, target);
		CloudServer.reply(exchange, done ? 200 : 403, item(target));
	}

	private JSONObject item(File file) throws JSONException {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String path = file.getPath().substring(store.root.getPath().length());
		return new JSONObject().put("path", path.isEmpty() ? "/" : path).put("is_dir", file.isDirectory())
				.put("bytes", file.isDirectory() ? 0 : file.length()).put("modified", format.format(new Date(file.lastModified())));
	}
}
