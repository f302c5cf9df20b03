package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google's sign-in for installed apps (accounts.google.com/o/oauth2: the approval
 * page hands the code in an oauth_token cookie) and the Drive API v2 (www.googleapis.com/drive/v2,
 * resumable uploads under /upload, link permissions), on the files of a local folder: only the endpoints and reply
 * fields that the app's Drive client reads. The root folder's id is "root".
 */
public class DriveSite implements HttpHandler {
	public static final String[] HOSTS = { "accounts.google.com", "www.googleapis.com" };
	private static final String FOLDER = "application/vnd.google-apps.folder";
	private static final Pattern PARENT = Pattern.compile("'([^']*)' in parents");
	private final OAuth2Grants grants = new OAuth2Grants();
	private final FolderStore store;
	private final Map<String, File> uploads = new HashMap<String, File>();

	public DriveSite(File root) {
		store = new FolderStore(root);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		Map<String, String> query = CloudServer.form(exchange.getRequestURI().getRawQuery());
		try {
			if (path.equals("/o/oauth2/auth")) {
				exchange.getResponseHeaders().set("Set-Cookie", "oauth_token=" + grants.newCode() + "; Path=/");
				exchange.getResponseHeaders().set("Location", "https://accounts.google.com/o/oauth2/approval?as=1&xsrfsign=1");
				exchange.sendResponseHeaders(302, -1);
			} else if (path.equals("/o/oauth2/token")) {
				grants.answer(exchange, true);
			} else if (!grants.allows(exchange.getRequestHeaders().getFirst("Authorization"))) {
				CloudServer.reply(exchange, 401, new JSONObject().put("error", new JSONObject().put("code", 401)));
			} else if (path.equals("/drive/v2/about")) {
				CloudServer.reply(exchange, 200, new JSONObject().put("name", "user").put("rootFolderId", "root")
						.put("quotaBytesTotal", 1L << 30).put("quotaBytesUsed", store.used()));
			} else if (path.equals("/upload/drive/v2/files") && method.equals("POST")) {
				JSONObject body = new JSONObject(CloudServer.body(exchange));
				String session = String.valueOf(uploads.size() + 1);
				uploads.put(session, new File(folder(body), body.getString("title")));
				exchange.getResponseHeaders().set("Location", "https://www.googleapis.com/upload/drive/v2/files?uploadType=resumable&upload_id=" + session);
				exchange.sendResponseHeaders(200, -1);
			} else if (path.equals("/upload/drive/v2/files") && uploads.containsKey(query.get("upload_id"))) {
				File target = uploads.remove(query.get("upload_id"));
				// The whole file comes in this one request and the session ends here, unlike
				// Drive, which also takes an upload in Content-Range chunks and answers 308 until
				// the last one.
				store.write(target, exchange.getRequestBody());
				CloudServer.reply(exchange, 200, item(target));
			} else if (path.equals("/drive/v2/files") && method.equals("POST")) {
				JSONObject body = new JSONObject(CloudServer.body(exchange));
				File folder = new File(folder(body), body.getString("title"));
				// An existing name gives 409 here, unlike Drive, which keeps items with the same
				// title side by side in one folder.
				CloudServer.reply(exchange, folder.mkdir() ? 200 : 409, item(folder));
			} else if (path.equals("/drive/v2/files")) {
				// Only the parents clause of q is read and every item comes in one reply, unlike
				// Drive, which applies every term, such as trashed = false, and pages its results.
				Matcher parent = PARENT.matcher(String.valueOf(query.get("q")));
				boolean all = !parent.find();
				File folder = all ? store.root : store.get(parent.group(1).equals("root") ? "0" : parent.group(1));
				JSONArray items = new JSONArray();
				for (File each : folder == null ? new ArrayList<File>() : all ? FolderStore.walk(folder, new ArrayList<File>()) : FolderStore.list(folder)) {
					items.put(item(each));
				}
				CloudServer.reply(exchange, folder == null ? 404 : 200, new JSONObject().put("items", items));
			} else {
				String[] parts = path.substring("/drive/v2/files/".length()).split("/");
				// The root alias is mapped only for parents, so files/root gives 404 here, unlike
				// Drive, which takes root as the root folder's id.
				File file = store.get(parts[0]);
				if (file == null) {
					CloudServer.reply(exchange, 404, new JSONObject().put("error", new JSONObject().put("code", 404)));
				} else if (method.equals("GET") && "media".equals(query.get("alt"))) {
					FolderStore.content(exchange, file);
				} else if (method.equals("GET")) {
					CloudServer.reply(exchange, 200, item(file));
				} else if (method.equals("PATCH")) {
					File renamed = new File(file.getParentFile(), new JSONObject(CloudServer.body(exchange)).getString("title"));
					CloudServer.reply(exchange, store.move(file, renamed) ? 200 : 409, item(renamed));
				} else if (method.equals("DELETE")) {
					CloudServer.reply(exchange, store.delete(file) ? 204 : 409, "application/json", new byte[0]);
				} else if (method.equals("POST") && parts.length > 1 && parts[1].equals("permissions")) {
					CloudServer.reply(exchange, 200, new JSONObject(CloudServer.body(exchange)).put("id", "anyoneWithLink"));
				} else if (method.equals("POST") && parts.length > 1 && parts[1].equals("copy")) {
					File target = new File(folder(new JSONObject(CloudServer.body(exchange))), file.getName());
					CloudServer.reply(exchange, FolderStore.copy(file, target) ? 200 : 409, item(target));
				} else {
					CloudServer.reply(exchange, 400, new JSONObject().put("error", new JSONObject().put("code", 400)));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** The first parent that a request body names. */
	private File folder(JSONObject body) throws JSONException {
		String id = body.getJSONArray("parents").getJSONObject(0).getString("id");
		return store.get(id.equals("root") ? "0" : id);
	}

	private JSONObject item(File file) throws JSONException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String id = store.idOf(file);
		String type = file.isDirectory() ? FOLDER : URLConnection.guessContentTypeFromName(file.getName());
		JSONObject json = new JSONObject().put("id", id).put("title", file.getName())
				.put("mimeType", type != null ? type : "application/octet-stream")
				.put("modifiedDate", format.format(new Date(file.lastModified())));
		String content = "https://www.googleapis.com/drive/v2/files/" + id + "?alt=media";
		// A picture's thumbnail is the picture itself.
		return file.isDirectory() ? json : json.put("fileSize", String.valueOf(file.length())).put("downloadUrl", content)
				.put("thumbnailLink", type != null && type.startsWith("image/") ? content : "");
	}
}
