/*
 * Answers Kanbox sign-in and API requests from the files of one local folder rather than from an
 * account; every API command gets 401 until a Bearer token that OAuth2Grants has granted is sent.
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Kanbox's sign-in (auth.kanbox.com/0) and its API (api.kanbox.com/0/<command><path>,
 * uploads on api-upload.kanbox.com), on the files of a local folder: only the commands and reply
 * fields that the app's Kanbox client reads; the token comes as a Bearer header.
 */
public class KanboxSite implements HttpHandler {
	public static final String[] HOSTS = { "auth.kanbox.com", "api.kanbox.com", "api-upload.kanbox.com" };
	private final OAuth2Grants grants = new OAuth2Grants();
	private final FolderStore store;

	public KanboxSite(File root) {
		store = new FolderStore(root);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int slash = path.indexOf('/', "/0/".length());
		String command = path.substring("/0/".length(), slash < 0 ? path.length() : slash);
		File file = new File(store.root, slash < 0 ? "" : path.substring(slash));
		try {
			if (exchange.getRequestHeaders().getFirst("Host").startsWith("auth.")) {
				grants.answer(exchange, command.equals("token"));
			} else if (!grants.allows(exchange.getRequestHeaders().getFirst("Authorization"))) {
				CloudServer.reply(exchange, 401, new JSONObject().put("status", "error"));
			} else if (command.equals("info")) {
				// The e-mail and the 1 GiB quota are fixed values here, whatever the account,
				// unlike Kanbox, which reports the signed-in user's own.
				CloudServer.reply(exchange, 200, new JSONObject().put("status", "ok").put("email", "user@kanbox")
						.put("spaceQuota", String.valueOf(1L << 30)).put("spaceUsed", String.valueOf(store.used())));
			} else if (command.equals("upload")) {
				for (String[] part : CloudServer.parts(exchange)) {
					store.write(file, new ByteArrayInputStream(part[2].getBytes(StandardCharsets.ISO_8859_1)));
				}
				CloudServer.reply(exchange, 200, new JSONObject().put("status", "ok"));
			} else if (command.equals("create_folder")) {
				CloudServer.reply(exchange, file.mkdir() ? 200 : 409, new JSONObject().put("status", "ok"));
			} else if (!file.exists()) {
				CloudServer.reply(exchange, 404, new JSONObject().put("status", "error"));
			} else if (command.equals("list")) {
				JSONArray contents = new JSONArray();
				for (File each : FolderStore.list(file)) {
					contents.put(new JSONObject().put("fullPath", each.getPath().substring(store.root.getPath().length()))
							.put("modificationDate", FolderStore.date(each)).put("isFolder", each.isDirectory())
							.put("fileSize", each.isDirectory() ? 0 : each.length()));
				}
				CloudServer.reply(exchange, 200, new JSONObject().put("status", "ok").put("contents", contents));
			} else if (command.equals("download")) {
				FolderStore.content(exchange, file);
			} else if (command.equals("delete")) {
				CloudServer.reply(exchange, store.delete(file) ? 200 : 409, new JSONObject().put("status", "ok"));
			} else if (command.equals("move") || command.equals("copy")) {
				File target = new File(store.root, CloudServer.form(exchange.getRequestURI().getRawQuery()).get("destination_path"));
				boolean done = command.equals("move") ? store.move(file, target) : FolderStore.copy(file, target);
				CloudServer.reply(exchange, done ? 200 : 409, new JSONObject().put("status", "ok"));
			} else {
				CloudServer.reply(exchange, 404, new JSONObject().put("status", "error"));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
