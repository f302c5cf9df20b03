/*
 * Keeps every refresh and access token in memory for as long as the handler runs, and maps
 * references to files through FolderStore ids.
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for SugarSync's API (api.sugarsync.com) on the files of a local folder: an
 * app-authorization for the user's name and password and the app's keys gives a refresh token,
 * /authorization turns that into an access token (sent as the Authorization header, by id or by
 * URL), then XML requests on the references it hands out: folder contents, new folder and file
 * entries, file data, rename and move, copy, delete, public links and the user's quota. Only the
 * requests and reply fields that the app's SugarSync client reads.
 */
public class SugarSyncSite implements HttpHandler {
	public static final String[] HOSTS = { "api.sugarsync.com" };
	private static final String API = "https://api.sugarsync.com";
	private static final String USER_ID = "1234";
	private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
	private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
	private final FolderStore store;
	private final String user;
	private final String password;
	private final String accessKey;

	public SugarSyncSite(File root, String user, String password, String accessKey) {
		store = new FolderStore(root);
		this.user = user;
		this.password = password;
		this.accessKey = accessKey;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		byte[] body = exchange.getRequestBody().readAllBytes();
		Element request = method.equals("POST") || method.equals("PUT") && !path.endsWith("/data") ? parse(body) : null;
		String token = exchange.getRequestHeaders().getFirst("Authorization");
		if (path.equals("/app-authorization")) {
			// Only the user name, password and access key id are compared. The private access key
			// and application fields, which the service also checks, are never read.
			boolean signed = request != null && user.equals(text(request, "username")) && password.equals(text(request, "password"))
					&& accessKey.equals(text(request, "accessKeyId"));
			created(exchange, signed ? path + "/" + issue(refreshTokens) : null, "");
		} else if (path.equals("/authorization")) {
			String refresh = request == null ? "" : text(request, "refreshToken");
			boolean known = refreshTokens.contains(refresh.substring(refresh.lastIndexOf('/') + 1));
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The reply names an expiration one hour ahead, but nothing ever removes the token
			// from accessTokens, so it is accepted for as long as this handler runs. The service
			// refuses it after that time.
			created(exchange, known ? path + "/" + issue(accessTokens) : null, "<authorization><expiration>"
					+ format.format(new Date(System.currentTimeMillis() + 3600000)) + "</expiration><user>" + API + "/user/" + USER_ID
					+ "</user></authorization>");
		} else if (token == null || !accessTokens.contains(token.substring(token.lastIndexOf('/') + 1))) {
			CloudServer.reply(exchange, 401, "text/plain", new byte[0]);
		} else if (path.equals("/user/" + USER_ID)) {
			// The limit is fixed at 10 GiB whatever the account, unlike the service, which reports
			// the user's own quota.
			xml(exchange, 200, "<user><quota><limit>" + (10L << 30) + "</limit><usage>" + store.used() + "</usage></quota></user>");
		} else {
			item(exchange, method, path, request, body);
		}
	}

	/** A request on a folder or file reference. */
	private void item(HttpExchange exchange, String method, String path, Element request, byte[] body) throws IOException {
		String[] parts = path.split("/");
		File file = parts.length > 2 ? file(parts[2]) : null;
		String what = parts.length > 3 ? parts[3] : "";
		if (file == null) {
			CloudServer.reply(exchange, 404, "text/plain", new byte[0]);
		} else if (method.equals("GET") && what.equals("contents")) {
			StringBuilder items = new StringBuilder();
			for (File each : FolderStore.list(file)) {
				items.append(entry(each));
			}
			// Every entry comes in one reply with hasMore false, and the start and max query
			// parameters are never read. The service pages large folders instead.
			xml(exchange, 200, "<collectionContents start=\"0\" hasMore=\"false\" end=\"" + FolderStore.list(file).size() + "\">" + items
					+ "</collectionContents>");
		} else if (method.equals("GET") && what.equals("data")) {
			FolderStore.content(exchange, file);
		} else if (method.equals("GET")) {
			xml(exchange, 200, entry(file));
		} else if (method.equals("PUT") && what.equals("data")) {
			store.write(file, new ByteArrayInputStream(body));
			CloudServer.reply(exchange, 204, "text/plain", new byte[0]);
		} else if (method.equals("DELETE")) {
			CloudServer.reply(exchange, store.delete(file) ? 204 : 409, "text/plain", new byte[0]);
		} else if (request == null) {
			CloudServer.reply(exchange, 400, "text/plain", new byte[0]);
		} else if (method.equals("PUT")) {
			String name = text(request, "displayName");
			File parent = request.getElementsByTagName("parent").getLength() > 0 ? file(text(request, "parent")) : file.getParentFile();
			boolean done = request.getElementsByTagName("publicLink").getLength() > 0 || store.move(file, new File(parent, name.isEmpty() ? file.getName() : name));
			// A publicLink request changes nothing, and every reply here, a rename included,
			// reports the link as enabled. At the service, enabled="false" turns the link off.
			xml(exchange, done ? 200 : 409, entry(file(parts[2])).replaceFirst("</(\\w+)>$", "<publicLink enabled=\"true\">https://www.sugarsync.com/pf/"
					+ store.idOf(file) + "</publicLink></$1>"));
		} else if (request.getTagName().equals("fileCopy")) {
			File target = new File(file, file(request.getAttribute("source")).getName());
			created(exchange, FolderStore.copy(file(request.getAttribute("source")), target) ? ref(target) : null, "");
		} else {
			File target = new File(file, text(request, "displayName"));
			boolean made = request.getTagName().equals("folder") ? target.mkdir() : target.createNewFile();
			created(exchange, made ? ref(target) : null, "");
		}
	}

	/** The item of a reference (or its last part): ":sc:<user>:2" is the root, ":sc:<user>:n<id>" the item with that id. */
	private File file(String reference) {
		String id = reference.substring(reference.lastIndexOf(':') + 1);
		return id.equals("2") ? store.root : id.startsWith("n") ? store.get(id.substring(1)) : null;
	}

	private String ref(File file) {
		return API + (file.isDirectory() ? "/folder/" : "/file/") + ":sc:" + USER_ID + ":" + (file.equals(store.root) ? "2" : "n" + store.idOf(file));
	}

	private String entry(File file) {
		String name = file.getName().replace("&", "&amp;").replace("<", "&lt;");
		if (file.isDirectory()) {
			return "<collection type=\"folder\"><displayName>" + name + "</displayName><ref>" + ref(file) + "</ref><contents>" + ref(file)
					+ "/contents</contents></collection>";
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz", Locale.US);
		return "<file><displayName>" + name + "</displayName><ref>" + ref(file) + "</ref><size>" + file.length() + "</size><lastModified>"
				+ format.format(new Date(file.lastModified())) + "</lastModified></file>";
	}

	private static String issue(Set<String> tokens) {
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		return token;
	}

	/** 201 with the new item's address in Location, or 400 when there is none. */
	private static void created(HttpExchange exchange, String location, String xml) throws IOException {
		if (location != null) {
			exchange.getResponseHeaders().set("Location", location.startsWith("/") ? API + location : location);
		}
		xml(exchange, location != null ? 201 : 400, xml);
	}

	private static void xml(HttpExchange exchange, int status, String xml) throws IOException {
		CloudServer.reply(exchange, status, "application/xml; charset=UTF-8",
				("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" + xml).getBytes(StandardCharsets.UTF_8));
	}

	/** The request's XML document element, or null when the body is not well-formed XML. */
	private static Element parse(byte[] body) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		} catch (Exception e) {
			return null;
		}
	}

	private static String text(Element element, String tag) {
		NodeList found = element.getElementsByTagName(tag);
		return found.getLength() == 0 ? "" : found.item(0).getTextContent();
	}
}
