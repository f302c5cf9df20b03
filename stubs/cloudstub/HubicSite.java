/*
 * Storage tokens from the credentials call are kept in memory for the life of the handler and are
 * never dropped or checked against the expiry the reply names, whereas OpenStack Swift tokens
 * lapse.
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for hubiC (api.hubic.com): its OAuth2 sign-in (a refresh keeps its refresh token), the
 * account's storage credentials and usage, and the OpenStack Swift storage that the credentials
 * name (/v1/AUTH_user/default), on the files of a local folder. Swift's objects are the folder's
 * files; a folder marker (content type application/directory) is a folder. Listing by path= (the
 * objects right below a folder) or prefix= (every object whose name starts with it), PUT (a copy
 * with X-Copy-From copies the one object), GET with Range and DELETE, under the storage token
 * given in X-Auth-Token.
 */
public class HubicSite implements HttpHandler {
	public static final String[] HOSTS = { "api.hubic.com" };
	private static final String ACCOUNT = "/v1/AUTH_user";
	private final OAuth2Grants grants = new OAuth2Grants(false);
	private final Set<String> tokens = new HashSet<String>();
	private final FolderStore store;

	public HubicSite(File root) {
		store = new FolderStore(root);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith("/oauth/")) {
				grants.answer(exchange, path.equals("/oauth/token"));
			} else if (path.startsWith(ACCOUNT + "/default")) {
				if (tokens.contains(exchange.getRequestHeaders().getFirst("X-Auth-Token"))) {
					storage(exchange, path.substring(ACCOUNT.length() + 8));
				} else {
					CloudServer.reply(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
				}
			} else if (!grants.allows(exchange.getRequestHeaders().getFirst("Authorization"))) {
				CloudServer.reply(exchange, 401, new JSONObject().put("error", "invalid_token"));
			} else if (path.equals("/1.0/account/credentials")) {
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				CloudServer.reply(exchange, 200, new JSONObject().put("token", token)
						.put("endpoint", "https://" + HOSTS[0] + ACCOUNT).put("expires", "2099-01-01T00:00:00+00:00"));
			} else if (path.equals("/1.0/account/usage")) {
				CloudServer.reply(exchange, 200, new JSONObject().put("quota", 1L << 30).put("used", store.used()));
			} else {
				CloudServer.reply(exchange, 404, new JSONObject().put("error", "not_found"));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** The container "default": name is "" for the container itself, else "/" and the object's name. */
	private void storage(HttpExchange exchange, String name) throws IOException, JSONException {
		String method = exchange.getRequestMethod();
		File file = new File(store.root, name);
		String copyFrom = exchange.getRequestHeaders().getFirst("X-Copy-From");
		if (name.isEmpty() || name.equals("/")) {
			// Listings are always JSON and always complete: format=, marker= and limit= are
			// ignored, whereas Swift sends plain-text names unless format=json asks otherwise and
			// caps one reply at 10000 names.
			Map<String, String> query = CloudServer.form(exchange.getRequestURI().getRawQuery());
			JSONArray objects = new JSONArray();
			if (query.containsKey("path")) {
				File folder = new File(store.root, query.get("path"));
				for (File each : folder.isDirectory() ? FolderStore.list(folder) : new ArrayList<File>()) {
					objects.put(object(each));
				}
			} else {
				String prefix = query.containsKey("prefix") ? query.get("prefix") : "";
				for (File each : FolderStore.walk(store.root, new ArrayList<File>())) {
					if (nameOf(each).startsWith(prefix)) {
						objects.put(object(each));
					}
				}
			}
			CloudServer.reply(exchange, 200, objects);
		} else if (method.equals("PUT") && copyFrom != null) {
			File source = new File(store.root, URLDecoder.decode(copyFrom, StandardCharsets.UTF_8).replaceFirst("^/?default", ""));
			if (!source.exists()) {
				CloudServer.reply(exchange, 404, "text/plain", new byte[0]);
				return;
			}
			file.getParentFile().mkdirs();
			if (source.isDirectory()) {
				file.mkdirs();
			} else if (!source.equals(file)) {
				Files.copy(source.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
			CloudServer.reply(exchange, 201, "text/plain", new byte[0]);
		} else if (method.equals("PUT")) {
			file.getParentFile().mkdirs();
			if ("application/directory".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
				exchange.getRequestBody().readAllBytes();
				file.mkdirs();
			} else {
				store.write(file, exchange.getRequestBody());
			}
			CloudServer.reply(exchange, 201, "text/plain", new byte[0]);
		} else if (!file.exists()) {
			CloudServer.reply(exchange, 404, "text/plain", new byte[0]);
		} else if (method.equals("DELETE")) {
			// A folder can't stand without its marker here, so a marker with objects below it stays.
			String[] below = file.list();
			// Swift's objects are flat, so deleting a marker there succeeds and leaves the objects
			// below it; here that case answers 409.
			CloudServer.reply(exchange, below != null && below.length > 0 ? 409 : file.delete() ? 204 : 500, "text/plain", new byte[0]);
		} else if (file.isDirectory()) {
			CloudServer.reply(exchange, 200, "application/directory", new byte[0]);
		} else {
			FolderStore.content(exchange, file);
		}
	}

	private String nameOf(File file) {
		return file.getPath().substring(store.root.getPath().length() + 1);
	}

	private JSONObject object(File file) throws IOException, JSONException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String hash;
		try {
			byte[] data = file.isDirectory() ? new byte[0] : Files.readAllBytes(file.toPath());
			hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		return new JSONObject().put("name", nameOf(file)).put("hash", hash).put("bytes", file.isDirectory() ? 0 : file.length())
				.put("content_type", file.isDirectory() ? "application/directory" : "application/octet-stream")
				.put("last_modified", format.format(new Date(file.lastModified())));
	}
}
