package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the cloud storages' web hosts, which can't be had here: one HTTPS server on the
 * loopback address that hands each request to the replacement registered for its Host header (the
 * test run's hosts file points the clouds' host names at this machine). Its certificate, made by
 * the JDK's keytool into the given folder, names every registered host.
 */
public class CloudServer implements HttpHandler {
	private final Map<String, HttpHandler> sites = new HashMap<String, HttpHandler>();
	private static final Pattern PART = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?.*?\r\n\r\n(.*?)\r\n--",
			Pattern.DOTALL);
	private HttpsServer server;
	public static final String PASSWORD = "changeit";

	public void add(HttpHandler site, String... hosts) {
		for (String host : hosts) {
			sites.put(host, site);
		}
	}

	/** Listens on 127.0.0.1:port; returns the keystore that holds the certificate. */
	public File start(int port, File dir) throws Exception {
		File store = new File(dir, "cloud.p12");
		StringBuilder names = new StringBuilder("dns:localhost");
		for (String host : sites.keySet()) {
			names.append(",dns:").append(host);
		}
		store.delete();
		// The certificate is self-signed and lasts two days, so a client must trust the returned
		// keystore, unlike the real hosts, whose certificates chain to public authorities.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-alias", "cloud", "-dname", "CN=localhost", "-ext", "SAN=" + names, "-validity", "2", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return store;
	}

	public void stop() {
		server.stop(0);
	}

	/** The request body as text. */
	public static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The fields of a form body or query, decoded. */
	public static Map<String, String> form(String text) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	/** The parts of a multipart/form-data body: name, file name (or null) and bytes in ISO-8859-1. */
	public static List<String[]> parts(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		List<String[]> parts = new ArrayList<String[]>();
		for (Matcher part = PART.matcher(body); part.find();) {
			parts.add(new String[] { part.group(1), part.group(2), part.group(3) });
		}
		return parts;
	}

	public static void reply(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		exchange.getResponseBody().write(data);
	}

	public static void reply(HttpExchange exchange, int status, Object json) throws IOException {
		reply(exchange, status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		HttpHandler site = host == null ? null : sites.get(host.replaceFirst(":\\d+$", "").toLowerCase());
		try {
			if (site == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				site.handle(exchange);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}
}
