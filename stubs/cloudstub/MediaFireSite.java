/*
 * Answers MediaFire API calls from the files of one local folder, checking one configured e-mail,
 * password, application id and SHA-1 signature before handing out a random session token.
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for MediaFire's API (www.mediafire.com/api/<group>/<command>.php, JSON replies under
 * "response") on the files of a local folder: a session token for an e-mail, password and the
 * app's SHA-1 signature, then every call with that token; direct download links on /download/.
 * Only the commands and reply fields that the app's MediaFire client reads.
 */
public class MediaFireSite implements HttpHandler {
	public static final String[] HOSTS = { "www.mediafire.com" };
	/** Items in one chunk of a folder's listing, as many as MediaFire gives by default. */
	static final int CHUNK = 100;
	/**
	 * Tokens live as long as the handler and never expire here, and renewing one leaves the old
	 * token valid, whereas MediaFire's session tokens lapse after a while.
	 */
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final FolderStore store;
	private final String email;
	private final String password;
	private final String appId;
	private final String appKey;

	public MediaFireSite(File root, String email, String password, String appId, String appKey) {
		store = new FolderStore(root);
		this.email = email;
		this.password = password;
		this.appId = appId;
		this.appKey = appKey;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = CloudServer.form(exchange.getRequestURI().getRawQuery());
		try {
			if (path.startsWith("/download/")) {
				FolderStore.content(exchange, store.get(path.substring("/download/".length())));
			} else if (path.equals("/api/user/get_session_token.php")) {
				boolean signed = email.equals(query.get("email")) && password.equals(query.get("password"))
						&& appId.equals(query.get("application_id"))
						&& digest("SHA-1", (email + password + appId + appKey).getBytes(StandardCharsets.UTF_8)).equals(query.get("signature"));
				reply(exchange, signed ? 200 : 400, signed ? session() : new JSONObject().put("result", "Error"));
			} else if (!sessions.contains(String.valueOf(query.get("session_token")))) {
				reply(exchange, 403, new JSONObject().put("result", "Error").put("message", "Session token is missing or invalid"));
			} else if (path.equals("/api/user/renew_session_token.php")) {
				reply(exchange, 200, session());
			} else if (path.equals("/api/user/get_info.php")) {
				// The storage figures are fixed here (10 GiB base, no bonus) rather than the
				// account's, and display_name is just the configured e-mail.
				reply(exchange, 200, new JSONObject().put("display_name", email).put("base_storage", 10L << 30)
						.put("bonus_storage", 0).put("used_storage_size", store.used()));
			} else if (path.equals("/api/upload/upload.php")) {
				File folder = folder(query.get("uploadkey"));
				String name = URLDecoder.decode(exchange.getRequestHeaders().getFirst("x-filename"), StandardCharsets.UTF_8);
				store.write(new File(folder, name), exchange.getRequestBody());
				// The upload reply carries only a result of 0, while MediaFire also returns an
				// upload key that the client polls for the upload's outcome.
				reply(exchange, 200, new JSONObject().put("doupload", new JSONObject().put("result", "0")));
			} else {
				command(exchange, path.substring("/api/".length(), path.length() - ".php".length()), query);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** A command on a folder or file that the session may touch. */
	private void command(HttpExchange exchange, String command, Map<String, String> query) throws IOException, JSONException {
		File file = command.startsWith("folder/") ? folder(query.get("folder_key")) : store.get(query.get("quick_key"));
		if (file == null) {
			reply(exchange, 404, new JSONObject().put("result", "Error"));
		} else if (command.equals("folder/get_content")) {
			// The items come in chunks of CHUNK, numbered from 1; more_chunks tells whether more follow.
			JSONArray items = new JSONArray();
			boolean folders = "folders".equals(query.get("content_type"));
			int first = (Integer.parseInt(query.get("chunk")) - 1) * CHUNK, count = 0;
			for (File each : FolderStore.list(file)) {
				if (each.isDirectory() == folders && count++ >= first && items.length() < CHUNK) {
					items.put(folders ? new JSONObject().put("folderkey", store.idOf(each)).put("name", each.getName())
							.put("created", created(each)) : info(each));
				}
			}
			reply(exchange, 200, new JSONObject().put("folder_content", new JSONObject().put(query.get("content_type"), items)
					.put("more_chunks", count > first + CHUNK ? "yes" : "no")));
		} else if (command.equals("folder/create")) {
			File folder = new File(folder(query.get("parent_key")), query.get("foldername"));
			boolean made = folder.mkdir();
			reply(exchange, made ? 200 : 409, new JSONObject().put("folderkey", store.idOf(folder)).put("name", folder.getName()));
		} else if (command.equals("file/get_links")) {
			reply(exchange, 200, new JSONObject().put("links", new JSONArray().put(new JSONObject()
					.put("quickkey", query.get("quick_key")).put("direct_download", "https://www.mediafire.com/download/" + query.get("quick_key")))));
		} else if (command.endsWith("/update")) {
			String name = query.get(command.startsWith("folder/") ? "foldername" : "filename");
			boolean done = name == null || store.move(file, new File(file.getParentFile(), name));
			reply(exchange, done ? 200 : 409, new JSONObject().put("result", "Success"));
		} else if (command.endsWith("/delete")) {
			reply(exchange, store.delete(file) ? 200 : 409, new JSONObject().put("result", "Success"));
		} else if (command.endsWith("/move")) {
			File target = folder(query.get(command.startsWith("folder/") ? "folder_key_dst" : "folder_key"));
			boolean done = target != null && store.move(file, new File(target, file.getName()));
			reply(exchange, done ? 200 : 409, new JSONObject().put("result", "Success"));
		} else if (command.equals("file/copy")) {
			File target = new File(folder(query.get("folder_key")), file.getName());
			boolean done = FolderStore.copy(file, target);
			reply(exchange, done ? 200 : 409, new JSONObject().put("new_quickkeys", new JSONArray().put(store.idOf(target))));
		} else if (command.equals("file/get_info")) {
			reply(exchange, 200, new JSONObject().put("file_info", info(file)));
		} else {
			reply(exchange, 404, new JSONObject().put("result", "Error"));
		}
	}

	/** The folder of a folder key; none names the root. */
	private File folder(String key) {
		return store.get(key == null || key.isEmpty() ? "0" : key);
	}

	private JSONObject info(File file) throws JSONException {
		return new JSONObject().put("quickkey", store.idOf(file)).put("filename", file.getName())
				.put("size", String.valueOf(file.length())).put("created", created(file));
	}

	private JSONObject session() throws JSONException {
		String token = UUID.randomUUID().toString();
		sessions.add(token);
		return new JSONObject().put("session_token", token);
	}

	private static String created(File file) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(file.lastModified()));
	}

	private static void reply(HttpExchange exchange, int status, JSONObject response) throws IOException, JSONException {
		CloudServer.reply(exchange, status, new JSONObject().put("response", response.put("result", status == 200 ? "Success" : "Error")));
	}

	/** The hex digest of data by algorithm (SHA-1 for MediaFire's signature, MD5 for RapidShare's listing). */
	static String digest(String algorithm, byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte each : MessageDigest.getInstance(algorithm).digest(data)) {
				hex.append(String.format("%02x", each));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
