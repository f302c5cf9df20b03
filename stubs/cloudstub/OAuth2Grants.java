package cloudstub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a cloud's OAuth2 sign-in service: the authorize page gives a code at once (the
 * user consents), the token endpoint trades each code once, and a refresh token for new tokens;
 * a code or token it never gave is refused, and so is an access token once its refresh token
 * was traded.
 */
public class OAuth2Grants {
	private final Set<String> codes = new HashSet<String>();
	private final Set<String> access = new HashSet<String>();
	/** Each refresh token given, with the access token given beside it. */
	private final Map<String, String> refresh = new HashMap<String, String>();
	/** The seconds a token is said to last (expires_in). */
	int lifetime = 3600;
	private final boolean rotates;

	public OAuth2Grants() {
		this(true);
	}

	/** rotates: whether a refresh grant gives a new refresh token for the old, or keeps the old one (as hubiC does). */
	public OAuth2Grants(boolean rotates) {
		this.rotates = rotates;
	}

	/**
	 * Answers the authorize page (a redirect to the client's redirect_uri with its state and a new
	 * code) or, when token, the token endpoint (a form with grant_type and code or refresh_token).
	 */
	public void answer(HttpExchange exchange, boolean token) throws IOException, JSONException {
		if (!token) {
			Map<String, String> query = CloudServer.form(exchange.getRequestURI().getRawQuery());
			String state = query.containsKey("state") ? "state=" + query.get("state") + "&" : "";
			// The code is sent at once, without checking client_id, redirect_uri or response_type,
			// and it is not bound to the client. RFC 6749 has the token endpoint check the client
			// and the redirect_uri the code was given for.
			exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?" + state + "code=" + newCode());
			exchange.sendResponseHeaders(302, -1);
			return;
		}
		Map<String, String> form = CloudServer.form(CloudServer.body(exchange));
		JSONObject reply = grant(form.get("grant_type"), form.get("code"), form.get("refresh_token"));
		CloudServer.reply(exchange, reply == null ? 400 : 200, reply != null ? reply
				: new JSONObject().put("error", "invalid_grant").put("error_description", "The grant is not valid."));
	}

	synchronized String newCode() {
		String code = UUID.randomUUID().toString();
		codes.add(code);
		return code;
	}

	/** The token reply for an authorization_code or refresh_token grant, or null when refused. */
	private synchronized JSONObject grant(String type, String code, String refreshToken) throws JSONException {
		boolean renew = "refresh_token".equals(type);
		boolean known = renew ? refresh.containsKey(refreshToken) : codes.remove(code);
		if (!known) {
			return null;
		}
		// A refresh replaces the pair: the access token given beside the refresh token stops working.
		access.remove(refresh.remove(refreshToken));
		JSONObject token = new JSONObject().put("access_token", UUID.randomUUID().toString())
				.put("refresh_token", UUID.randomUUID().toString()).put("token_type", "bearer").put("expires_in", lifetime);
		access.add(token.getString("access_token"));
		if (renew && !rotates) {
			token.remove("refresh_token");
			refresh.put(refreshToken, token.getString("access_token"));
		} else {
			refresh.put(token.getString("refresh_token"), token.getString("access_token"));
		}
		return token;
	}

	/** Whether an Authorization header or token parameter carries a token that was given. */
	public synchronized boolean allows(String authorization) {
		return authorization != null && access.contains(authorization.replaceFirst("(?i)^bearer ", ""));
	}
}
