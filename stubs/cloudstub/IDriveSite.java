/*
 * Every command checks uid and pwd, getServerAddress included, and every outcome, bad credentials
 * too, answers HTTP 200 with message SUCCESS or ERROR in the XML root; only downloadFile skips the
 * XML and streams the file.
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
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for IDrive's EVS API on the files of a local folder: the account's server address from
 * evs.idrive.com/evs/getServerAddress, then form POSTs to https://{that server}/evs/<command>, each
 * carrying the user id and password, answered by XML with message="SUCCESS" and items addressed by
 * path. Only the commands and reply fields that the app's IDrive client reads.
 */
public class IDriveSite implements HttpHandler {
	public static final String WEB_API_SERVER = "evsweb.idrive.com";
	public static final String[] HOSTS = { "evs.idrive.com", WEB_API_SERVER };
	private final FolderStore store;
	private final String user;
	private final String password;

	public IDriveSite(File root, String user, String password) {
		store = new FolderStore(root);
		this.user = user;
		this.password = password;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String command = exchange.getRequestURI().getPath().substring("/evs/".length());
		Map<String, String> form = new HashMap<String, String>();
		String[] upload = null;
		if (command.equals("uploadFile")) {
			for (String[] part : CloudServer.parts(exchange)) {
				if (part[1] == null) {
					form.put(part[0], new String(part[2].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				} else {
					upload = part;
				}
			}
		} else {
			form = CloudServer.form(CloudServer.body(exchange));
		}
		File file = file(form.get("p"));
		StringBuilder items = new StringBuilder();
		boolean done = true;
		if (!user.equals(form.get("uid")) || !password.equals(form.get("pwd"))) {
			done = false;
		} else if (command.equals("getServerAddress")) {
			items.append(" webApiServer=\"" + WEB_API_SERVER + "\">");
		} else if (command.equals("getAccountQuota")) {
			items.append("><totalquota>" + (10L << 30) + "</totalquota><usedquota>" + store.used() + "</usedquota>");
		} else if (command.equals("downloadFile")) {
			FolderStore.content(exchange, file);
			return;
		} else if (command.equals("browseFolder")) {
			items.append(">");
			for (File each : FolderStore.list(file)) {
				items.append(item(each));
			}
		} else if (command.equals("searchFiles")) {
			items.append(">");
			for (File each : FolderStore.walk(file, new ArrayList<File>())) {
				if (each.getName().toLowerCase(Locale.ROOT).contains(form.get("searchkey").toLowerCase(Locale.ROOT))) {
					items.append(item(each));
				}
			}
		} else if (command.equals("createFolder")) {
			done = new File(file, form.get("foldername")).mkdir();
		} else if (command.equals("deleteFile")) {
			done = store.delete(file);
		} else if (command.equals("renameFileFolder")) {
			done = store.move(file(form.get("oldpath")), file(form.get("newpath")));
		} else if (command.equals("copyPasteFileFolder")) {
			File from = file(form.get("fileFolderPaths"));
			done = FolderStore.copy(from, new File(file, from.getName()));
		} else if (upload != null) {
			File target = new File(file, new String(upload[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			store.write(target, new ByteArrayInputStream(upload[2].getBytes(StandardCharsets.ISO_8859_1)));
		} else {
			done = false;
		}
		String reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root message=\"" + (done ? "SUCCESS" : "ERROR")
				+ "\" desc=\"\"" + (items.length() == 0 ? ">" : items) + "</root>";
		CloudServer.reply(exchange, 200, "text/xml; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
	}

	private File file(String path) {
		return new File(store.root, path == null ? "" : path);
	}

	private static String item(File file) {
		return "<item resname=\"" + file.getName().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
				+ "\" restype=\"" + (file.isDirectory() ? 0 : 1) + "\" size=\"" + file.length() + "\" lmd=\""
				+ new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date(file.lastModified())) + "\"/>";
	}
}
