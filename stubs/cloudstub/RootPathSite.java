/*
 * Serves every request from one handler on one local folder, with tokens from OAuth2Grants, and a
 * path after the root name is listed, searched, read or written directly on disk.
 */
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
 * Stand-in for the clouds whose API addresses items by path below a named root, on the files of a
 * local folder: MEO Cloud (meocloud.pt/oauth2, publicapi.meocloud.pt/1/…/meocloud/path, content on
 * api-content.meocloud.pt), VDisk (auth.sina.com.cn/oauth2, api.weipan.cn/2/…/basic/path,
 * uploads on upload-vdisk.sina.com.cn) and HiDrive (www.hidrive.strato.com/oauth2,
 * api.hidrive.strato.com/2.1/…/root/path, content at dir/root/path, listing at dir?path=root/path).
 * Only the endpoints and reply fields that the app's clients read; the token comes in the
 * access_token parameter, or as a Bearer header. A picture's thumbnail is the picture itself.
 */
public class RootPathSite implements HttpHandler {
	public static final String[] MEO_HOSTS = { "meocloud.pt", "publicapi.meocloud.pt", "api-content.meocloud.pt" };
	public static final String[] VDISK_HOSTS = { "auth.sina.com.cn", "api.weipan.cn", "upload-vdisk.sina.com.cn" };
	public static final String[] HIDRIVE_HOSTS = { "www.hidrive.strato.com", "api.hidrive.strato.com" };
	private final OAuth2Grants grants = new OAuth2Grants();
	private final FolderStore store;
	private final String root;
	private final String tokenPath;

	/** root: the name that the paths follow ("meocloud", "basic", "root"); tokenPath: the token endpoint. */
	public RootPathSite(File folder, String root, String tokenPath) {
		store = new FolderStore(folder);
		this.root = root;
		this.tokenPath = tokenPath;
	}

	/** Gives tokens said to last seconds (a client refreshes one that lasts under its margin each time). */
	public RootPathSite lifetime(int seconds) {
		grants.lifetime = seconds;
		return this;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = CloudServer.form(exchange.getRequestURI().getRawQuery());
		try {
			if (path.startsWith("/oauth2/")) {
				grants.answer(exchange, path.equals(tokenPath));
			} else if (!grants.allows(query.containsKey("access_token") ? query.get("access_token")
					: exchange.getRequestHeaders().getFirst("Authorization"))) {
				CloudServer.reply(exchange, 401, new JSONObject().put("error", "invalid token"));
			} else if (path.toLowerCase(Locale.ROOT).endsWith("/account/info")) {
				// Apart from usage, the account reply is fixed: uid 1, name "user" and a 1 GiB
				// quota whatever the folder holds. The real services report the account's own
				// values.
				CloudServer.reply(exchange, 200, new JSONObject().put("uid", "1").put("user_name", "user").put("quota_info", new JSONObject()
						.put("quota", 1L << 30).put("normal", store.used()).put("shared", 0).put("consumed", store.used())));
			} else if (path.toLowerCase(Locale.ROOT).contains("/fileops/")) {
				String op = path.substring(path.lastIndexOf('/') + 1).replace("_", "").toLowerCase(Locale.ROOT);
				fileops(exchange, op, CloudServer.form(CloudServer.body(exchange)));
			} else {
				String[] parts = query.containsKey("path") ? new String[] { "metadata", query.get("path").substring(root.length()) }
						: path.split("/" + root, 2);
				parts[0] = parts[0].substring(parts[0].lastIndexOf('/') + 1).toLowerCase(Locale.ROOT).replace("dir", "files");
				File file = parts.length < 2 || parts[1].contains("//") ? null : new File(store.root, parts[1]);
				String method = exchange.getRequestMethod();
				if (file == null || !file.exists() && !method.equals("PUT")) {
					CloudServer.reply(exchange, 404, new JSONObject().put("error", "not found"));
				} else if (parts[0].equals("metadata")) {
					JSONArray contents = new JSONArray();
					for (File each : FolderStore.list(file)) {
						contents.put(item(each));
					}
					CloudServer.reply(exchange, 200, item(file).put("contents", contents));
				} else if (parts[0].equals("search")) {
					JSONArray found = new JSONArray();
					for (File each : FolderStore.walk(file, new ArrayList<File>())) {
						if (each.getName().toLowerCase(Locale.ROOT).contains(query.get("query").toLowerCase(Locale.ROOT))) {
							found.put(item(each));
						}
					}
					CloudServer.reply(exchange, 200, found);
				} else if (parts[0].equals("shares")) {
					// A real public link opens without signing in. This link is the stub's own
					// download address for the file, so without the token it is refused with 401.
					CloudServer.reply(exchange, 200, new JSONObject().put("url", "https://" + exchange.getRequestHeaders().getFirst("Host")
							+ path.replaceFirst("(?i)/shares/", "/files/")));
				} else if (parts[0].startsWith("files") && method.equals("PUT")) {
					store.write(file, exchange.getRequestBody());
					CloudServer.reply(exchange, 200, item(file));
				} else {
					FolderStore.content(exchange, file);
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** createfolder, delete, move and copy, with the paths in form fields. */
	private void fileops(HttpExchange exchange, String op, Map<String, String> form) throws IOException, JSONException {
		File file = new File(store.root, op.equals("move") || op.equals("copy") ? form.get("from_path") : form.get("path"));
		File target = op.equals("move") || op.equals("copy") ? new File(store.root, form.get("to_path")) : file;
		boolean done = op.equals("createfolder") ? file.mkdir() : !file.exists() ? false : op.equals("delete") ? store.delete(file)
				: op.equals("move") ? store.move(file, target) : op.equals("copy") && FolderStore.copy(file, target);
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
