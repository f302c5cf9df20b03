package cloudstub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a cloud's OAuth 1.0a sign-in service: a request token for a request that the app
 * signs (HMAC-SHA1) with its consumer key and secret, an authorize page that sends the browser to
 * the given callback with a verifier (the user consents), and an access token for the request
 * token and its verifier, given once. Every other request must be signed with an access token
 * that was given, and carries no sign-in parameter (callback or verifier).
 */
public class OAuth1Grants {
	private static final Pattern HEADER = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private final String consumerKey;
	private final String consumerSecret;
	/** Request tokens: secret, callback, and once authorized, verifier. */
	private final Map<String, String[]> requests = new HashMap<String, String[]>();
	private final Map<String, String> access = new HashMap<String, String>();

	public OAuth1Grants(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	/** The fields of a form body (read here), or none for another body (left unread). */
	public static Map<String, String> form(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		return type != null && type.startsWith("application/x-www-form-urlencoded") ? CloudServer.form(CloudServer.body(exchange))
				: new HashMap<String, String>();
	}

	/**
	 * Answers the sign-in step of the request: "request" (a request token), "authorize" (the
	 * browser's page) or "access" (an access token); tokens as a form, as OAuth 1.0a sends them.
	 */
	public synchronized void answer(HttpExchange exchange, String step) throws IOException {
		Map<String, String> params = parameters(exchange, form(exchange));
		String token = params.get("oauth_token");
		String[] request = token == null ? null : requests.get(token);
		String[] given = { UUID.randomUUID().toString(), UUID.randomUUID().toString() };
		if (step.equals("authorize") && request != null) {
			request[2] = UUID.randomUUID().toString();
			exchange.getResponseHeaders().set("Location", request[1] + (request[1].contains("?") ? "&" : "?") + "oauth_token="
					+ encode(token) + "&oauth_verifier=" + request[2]);
			exchange.sendResponseHeaders(302, -1);
			return;
		} else if (step.equals("request") && params.containsKey("oauth_callback") && signed(exchange, params, "")) {
			requests.put(given[0], new String[] { given[1], params.get("oauth_callback"), null });
		} else if (step.equals("access") && request != null && request[2] != null && request[2].equals(params.get("oauth_verifier"))
				&& signed(exchange, params, request[0])) {
			requests.remove(token);
			access.put(given[0], given[1]);
		} else {
			CloudServer.reply(exchange, 401, "application/x-www-form-urlencoded", "oauth_problem=permission_denied".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// The access reply also carries oauth_callback_confirmed=true, which RFC 5849 sends only
		// with a request token.
		CloudServer.reply(exchange, 200, "application/x-www-form-urlencoded", ("oauth_token=" + given[0] + "&oauth_token_secret="
				+ given[1] + "&oauth_callback_confirmed=true").getBytes(StandardCharsets.UTF_8));
	}

	/** Whether the request (with the fields of its form body) is signed with an access token that was given. */
	public synchronized boolean allows(HttpExchange exchange, Map<String, String> form) {
		Map<String, String> params = parameters(exchange, form);
		String secret = params.get("oauth_token") == null ? null : access.get(params.get("oauth_token"));
		return secret != null && !params.containsKey("oauth_callback") && !params.containsKey("oauth_verifier")
				&& signed(exchange, params, secret);
	}

	/** The OAuth parameters of the Authorization header, the query's and the form body's, decoded. */
	private static Map<String, String> parameters(HttpExchange exchange, Map<String, String> form) {
		Map<String, String> params = CloudServer.form(exchange.getRequestURI().getRawQuery());
		params.putAll(form);
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			for (Matcher field = HEADER.matcher(header); field.find();) {
				params.put(field.group(1), URLDecoder.decode(field.group(2), StandardCharsets.UTF_8));
			}
		}
		params.remove("realm");
		return params;
	}

	/** Whether the parameters carry this app's key and the HMAC-SHA1 signature of the request under tokenSecret. */
	private boolean signed(HttpExchange exchange, Map<String, String> params, String tokenSecret) {
		// The parameters sit in a map, so a name sent twice is signed once, with its last value.
		// RFC 5849 signs every pair and sorts equal names by value.
		Map<String, String> sorted = new TreeMap<String, String>();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (!param.getKey().equals("oauth_signature")) {
				sorted.put(encode(param.getKey()), encode(param.getValue()));
			}
		}
		StringBuilder normalized = new StringBuilder();
		for (Map.Entry<String, String> param : sorted.entrySet()) {
			normalized.append(normalized.length() == 0 ? "" : "&").append(param.getKey()).append('=').append(param.getValue());
		}
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":443$", "").toLowerCase();
		// The base string always starts with https and drops only a :443 port, whatever scheme the
		// request used. RFC 5849 uses the request's own scheme and drops only that scheme's
		// default port.
		String base = exchange.getRequestMethod().toUpperCase() + "&" + encode("https://" + host + exchange.getRequestURI().getRawPath())
				+ "&" + encode(normalized.toString());
		try {
			// Only HMAC-SHA1 is checked, and oauth_signature_method is ignored. RFC 5849 also
			// defines PLAINTEXT and RSA-SHA1.
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String signature = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
			return consumerKey.equals(params.get("oauth_consumer_key")) && signature.equals(params.get("oauth_signature"));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Percent-encoding as OAuth signs with it (RFC 3986: all but letters, digits and -._~). */
	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
