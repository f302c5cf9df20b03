package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for RapidShare's API (api.rapidshare.com/cgi-bin/rsapi.cgi?sub=…, the login and password
 * in every request, plain-text replies) on the files of a local folder: account details, folder
 * and file listings by real folder id (the root is 0), new folder, rename, move, delete, the next
 * upload server (rs1.rapidshare.com, multipart uploads) and downloads from rapidshare.com/files/.
 * Only the subroutines and reply fields that the app's RapidShare client reads.
 */
public class RapidShareSite implements HttpHandler {
	public static final String[] HOSTS = { "api.rapidshare.com", "rapidshare.com", "rs1.rapidshare.com" };
	private static final Pattern EDIT = Pattern.compile("folders=(\\w+).name=(.*)");
	private final FolderStore store;
	private final String login;
	private final String password;

	public RapidShareSite(File root, String login, String password) {
		store = new FolderStore(root);
		this.login = login;
		this.password = password;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = CloudServer.form(exchange.getRequestURI().getRawQuery());
		String[] upload = null;
		if (exchange.getRequestMethod().equals("POST")) {
			query = new HashMap<String, String>();
			for (String[] part : CloudServer.parts(exchange)) {
				query.put(part[0], new String(part[2].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				upload = part[1] != null ? part : upload;
			}
		}
		String sub = String.valueOf(query.get("sub"));
		StringBuilder reply = new StringBuilder();
		if (!login.equals(query.get("login")) || !password.equals(query.get("password"))) {
			reply.append("ERROR: Login failed.");
		} else if (path.startsWith("/files/")) {
			FolderStore.content(exchange, store.get(path.split("/")[2]));
			return;
		} else if (upload != null) {
			File target = new File(store.get(query.get("folder")), new String(upload[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			store.write(target, new ByteArrayInputStream(upload[2].getBytes(StandardCharsets.ISO_8859_1)));
			reply.append("COMPLETE\n" + store.idOf(target) + "," + target.getName() + "," + target.length() + "," + MediaFireSite.digest("MD5", Files.readAllBytes(target.toPath())));
		} else if (sub.equals("getaccountdetails")) {
			// The space figures are fixed at 10 GB with no extra space for every account. Only
			// curspace comes from the folder.
			reply.append("accountid=1\nusername=" + login + "\nname=" + login + "\ncurspace=" + store.used() + "\nmaxspacegb=10\nadditionalspacegb=0\n");
		} else if (sub.equals("nextuploadserver")) {
			// The upload server is always 1, so uploads always go to rs1.rapidshare.com, while the
			// real API handed out changing server numbers.
			reply.append("1");
		} else if (sub.startsWith("listrealfolders") || sub.equals("listfiles")) {
			boolean folders = sub.startsWith("listrealfolders");
			String filter = String.valueOf(query.get("filename")).replace("%", "").toLowerCase(Locale.ROOT);
			File folder = store.get(query.get("realfolder"));
			for (File each : FolderStore.list(folder == null ? new File(store.root, "\0") : folder)) {
				if (each.isDirectory() == folders && (folders || filter.equals("null") || each.getName().toLowerCase(Locale.ROOT).contains(filter))) {
					reply.append(store.idOf(each) + "," + query.get("realfolder") + "," + each.getName()
							+ (folders ? "" : "," + each.length() + "," + each.lastModified() / 1000 + "," + MediaFireSite.digest("MD5", Files.readAllBytes(each.toPath()))) + "\n");
				}
			}
			reply.append(reply.length() == 0 ? "NONE" : "");
		} else if (sub.equals("addrealfolder")) {
			File folder = new File(store.get(query.get("parent")), query.get("name"));
			reply.append(folder.mkdir() ? store.idOf(folder) : "ERROR: Folder exists.");
		} else {
			reply.append(edit(sub, query) ? "OK" : "ERROR: Failed.");
		}
		CloudServer.reply(exchange, 200, "text/plain; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A rename, move or delete: whether it was done. */
	private boolean edit(String sub, Map<String, String> query) {
		File file = store.get(query.get(sub.equals("renamefile") ? "fileid" : sub.contains("files") ? "files" : "realfolder"));
		Matcher edit = EDIT.matcher(String.valueOf(query.get("commands")));
		if (sub.equals("editfolders") && edit.matches()) {
			file = store.get(edit.group(1));
			return file != null && store.move(file, new File(file.getParentFile(), edit.group(2)));
		} else if (file == null) {
			return false;
		} else if (sub.equals("renamefile")) {
			return store.move(file, new File(file.getParentFile(), query.get("newname")));
		} else if (sub.equals("deletefiles") || sub.equals("delrealfolder")) {
			return store.delete(file);
		}
		File target = store.get(query.get(sub.equals("moverealfolder") ? "newparent" : "realfolder"));
		return target != null && store.move(file, new File(target, file.getName()));
	}
}
