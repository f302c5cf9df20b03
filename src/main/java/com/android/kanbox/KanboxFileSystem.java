/*
 * Connects the cloud-client base to the Kanbox HTTP API: an OAuth authorization-code exchange and
 * refresh-token exchanges against the token endpoint, then listing, download, upload, folder
 * creation, move, copy, delete and account calls against the API hosts. The file operations first
 * call refreshAccessToken and then send their request with bearer authorization. The inherited
 * auth field is the shared state: resolveAuth and refreshAccessToken replace it, and copyEntry
 * seeds it from stored credentials. Failed responses become exceptions, which @SneakyThrows lets
 * escape methods that declare none.
 */
package com.android.kanbox;

import android.text.TextUtils;

import com.android.cloud.AuthException;
import com.android.cloud.AuthType;
import com.android.cloud.CloudClient;
import com.android.cloud.HttpResponse;
import com.android.cloud.OAuthToken;
import com.android.cloud.ProgressEntity;
import com.android.cloud.ProgressListener;
import com.android.cloud.TokenSource;
import com.android.util.UriUtils;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.RemoteEntry;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.options.FileUtils;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KanboxFileSystem extends CloudClient {
	/**
	 * Cached account details, filled on the first getTokenSource call and only ever assigned
	 * there.
	 */
	private TokenSource accountInfo;

	/**
	 * Seeds the entry cache with a bare root entry under "/" and keeps the app key and secret as
	 * defaultAuth, which every token request sends as client_id and client_secret.
	 */
	public KanboxFileSystem(String key, String secret, Charset charSet, boolean urlEncoded) {
		super(charSet, urlEncoded);
		entries.put("/", new KanboxEntry());
		defaultAuth = new OAuthToken(key, secret);
	}

	/**
	 * Synchronized so concurrent operations do not send overlapping refresh requests. When
	 * hasAuth() is true nothing is sent; otherwise auth must already hold a refresh token as its
	 * secret, as set by resolveAuth or copyEntry. A failed response throws a plain AuthException
	 * instead of the response's own exception.
	 */
	synchronized private void refreshAccessToken() throws AuthException, IOException, InvalidKeyException, JSONException {
		if (!hasAuth()) {
			final String reqBody = String.format("client_id=%s&client_secret=%s&grant_type=%s&%s", defaultAuth.getKey(),
					defaultAuth.getSecret(), "refresh_token", "refresh_token=" + auth.getSecret());
			final HttpPost req = new HttpPost("https://auth.kanbox.com/0/token");
			req.setHeader("Content-Type", formType.toString());
			req.setHeader("Accept", jsonType.toString());
			ByteArrayEntity body = new org.apache.http.entity.ByteArrayEntity(reqBody.getBytes());
			req.setEntity(body);
			final HttpResponse resp = executeRequest(req, AuthType.BEARER);
			if (resp.checkFailure()) {
				throw new AuthException();
			}
			JSONObject obj = resp.getJsonObject();
			// The server returns a new refresh token with each exchange, so auth is replaced whole
			// and the old refresh token is dropped; expires_in is the lifetime in seconds.
			auth = new OAuthToken(obj.getString("access_token"), obj.getString("refresh_token"), obj.getInt("expires_in"));
		}
	}

	@Override
	@SneakyThrows
	public String buildUrl(String path, boolean forFile, boolean forUpload) {
		throw new Exception();
	}

	@Override
	public void onDisconnect() {
	}

	/**
	 * Completes the authorization-code flow: the code query parameter is taken from the callback
	 * URL and posted with the app credentials. The returned tokens are stored in auth before being
	 * returned. The request goes through executeSimple, not the bearer-authorized executeRequest.
	 */
	@Override
	@SneakyThrows
	public OAuthToken resolveAuth(String url, String token) {
		final String reqBody = String.format("client_id=%s&client_secret=%s&grant_type=%s&%s", defaultAuth.getKey(), defaultAuth.getSecret(),
				"authorization_code",
				"code=" + UriUtils.rebuildUri(url).getQueryParameter("code") + "&redirect_uri=" + toLocalPath("https://auth-callback.example/callback/"));
		final HttpPost req = new HttpPost("https://auth.kanbox.com/0/token");
		req.setHeader("Content-Type", formType.toString());
		req.setHeader("Accept", jsonType.toString());
		ByteArrayEntity body = new org.apache.http.entity.ByteArrayEntity(reqBody.getBytes());
		req.setEntity(body);
		HttpResponse resp = executeSimple(req);
		if (resp.checkFailure()) {
			throw resp.logAndGetException();
		}
		JSONObject obj = resp.getJsonObject();
		auth = new OAuthToken(obj.getString("access_token"), obj.getString("refresh_token"), obj.getInt("expires_in"));
		return auth;
	}

	@Override
	@SneakyThrows
	public FileInfoBase doPutFile(String path, String name, long length, InputStream in, ProgressListener progress) {
		refreshAccessToken();
		HttpPost req = new HttpPost(String.format("https://api-upload.kanbox.com/0/upload%s", toLocalPath(FileUtils.joinPath(path, name))));
		org.apache.http.HttpEntity multiPart = org.apache.http.entity.mime.MultipartEntityBuilder.create().setMode(org.apache.http.entity.mime.HttpMultipartMode.BROWSER_COMPATIBLE).setCharset(charset).addPart("file", new UploadBody(this, in, name, length)).build();
		req.setEntity(new ProgressEntity(multiPart, progress));
		HttpResponse resp = executeRequest(req, AuthType.BEARER);
		if (resp.checkFailure()) {
			throw resp.logAndGetException();
		}
		resp.close();
		return null;
	}

	/**
	 * True only for a non-empty URL that starts with the callback address and carries code=, which
	 * is the redirect that resolveAuth can complete.
	 */
	@Override
	public boolean requiresAuth(String url) {
		return !TextUtils.isEmpty(url) && url.startsWith("https://auth-callback.example/callback/") && url.contains("code=");
	}

	@Override
	@SneakyThrows
	public HttpResponse readRange(String path, long start, long end) {
		refreshAccessToken();
		final HttpGet req = new HttpGet(String.format("https://api.kanbox.com/0/download%s", toLocalPath(path)));
		// A Range header is sent only for a nonzero start or a positive end; an end of 0 or less leaves the range
		// open, e.g. start 100 and end 0 gives "bytes=100-".
		if (start > 0 || end > 0) {
			final String rangesSerialized = "bytes=" + start + "-" + (end > 0 ? end : "");
			req.setHeader("Range", rangesSerialized);
		}
		// Accepts any content type, because the body is raw file data rather than JSON.
		req.setHeader("Accept", anyType.toString());
		final HttpResponse resp = executeRequest(req, AuthType.BEARER);
		if (resp.checkFailure()) {
			throw resp.logAndGetException();
		}
		// The response is returned unclosed so the caller can stream the body.
		return resp;
	}

	/**
	 * Builds the browser authorization URL: response_type=code with the app key, the callback as
	 * redirect_uri and the device's default language code.
	 */
	@Override
	public String getVersion() {
		return String.format("https://auth.kanbox.com/0/auth?response_type=code&client_id=%s&platform=android&redirect_uri=%s&user_language=%s",
				defaultAuth.getKey(), toLocalPath("https://auth-callback.example/callback/"), Locale.getDefault().getLanguage());
	}

	@Override
	public String getAccountId() {
		return null;
	}

	@Override
	@SneakyThrows
	public final FileInfoBase makeDirectory(String parentPath, String name) {
		// The folder is created at parentPath joined with name; on success the response is closed
		// unread.
		refreshAccessToken();
		final HttpPost req = new HttpPost(String.format("https://api.kanbox.com/0/create_folder%s", toLocalPath(FileUtils.joinPath(parentPath, name))));
		req.setHeader("Accept", jsonType.toString());
		final HttpResponse resp = executeRequest(req, AuthType.BEARER);
		if (resp.checkFailure()) {
			throw resp.logAndGetException();
		}
		resp.close();
		return null;
	}

	@Override
	@SneakyThrows
	public FileInfoBase moveEntry(String oldPath, String newPath, boolean isFile) {
		refreshAccessToken();
		// newPath is treated as a name inside oldPath's parent, so "/docs/a.txt" with "b.txt"
		// targets "/docs/b.txt", a rename in place.
		newPath = FileUtils.joinPath(FileUtils.getParent(oldPath), newPath);
		HttpResponse resp = executeRequest(
				new HttpPost(String.format("https://api.kanbox.com/0/move%s?destination_path=%s", toLocalPath(oldPath), toLocalPath(newPath))), AuthType.BEARER);
		if (resp.checkFailure()) {
			throw resp.logAndGetException();
		}
		resp.close();
		return null;
	}

	@Override
	@SneakyThrows
	public FileInfoBase getEntry(String path, String name, boolean isFile) {
		refreshAccessToken();
		name = FileUtils.joinPath(name, FileUtils.getName(path));
		HttpPost req = new HttpPost(String.format("https://api.kanbox.com/0/copy%s?destination_path=%s", toLocalPath(path), toLocalPath(name)));
		req.setHeader("Accept", jsonType.toString());
		HttpResponse resp = executeRequest(req, AuthType.BEARER);
		if (resp.checkFailure()) {
			throw resp.logAndGetException();
		}
		resp.close();
		return null;
	}

	@Override
	@SneakyThrows
	public FileInfoBase createFolder(String oldPath, String newPath, boolean isFile) {
		refreshAccessToken();
		newPath = FileUtils.joinPath(newPath, FileUtils.getName(oldPath));
		HttpResponse resp = executeRequest(
				new HttpPost(String.format("https://api.kanbox.com/0/move%s?destination_path=%s", toLocalPath(oldPath), toLocalPath(newPath))), AuthType.BEARER);
		if (resp.checkFailure()) {
			throw resp.logAndGetException();
		}
		resp.close();
		return null;
	}

	@Override
	@SneakyThrows
	public TokenSource getTokenSource() {
		if (accountInfo == null) {
			refreshAccessToken();
			final HttpGet req = new HttpGet(String.format("https://api.kanbox.com/0/info"));
			req.setHeader("Accept", jsonType.toString());
			final HttpResponse resp = executeRequest(req, AuthType.BEARER);
			if (resp.checkFailure()) {
				throw resp.logAndGetException();
			}
			accountInfo = new AccountInfo(resp.getJsonObject());
		}
		return accountInfo;
	}

	@Override
	@SneakyThrows
	public List listFolder(String path) {
		refreshAccessToken();
		final HttpGet httpGet = new HttpGet(String.format("https://api.kanbox.com/0/list%s", toLocalPath(path)));
		httpGet.setHeader("Accept", jsonType.toString());
		final HttpResponse resp = executeRequest(httpGet, AuthType.BEARER);
		if (resp.checkFailure()) {
			throw resp.logAndGetException();
		}
		final List ret;
		// A response without a contents array yields an empty list rather than an error.
		final JSONArray resList = resp.getJsonObject().optJSONArray("contents");
		if (resList == null) {
			ret = new ArrayList();
		} else {
			final int len = resList.length();
			ret = new ArrayList(len);
			for (int i = 0; i < len; i++) {
				// Each element becomes a KanboxEntry, kept in the order the server returned them.
				ret.add(new KanboxEntry(resList.optJSONObject(i)));
			}
		}
		return ret;
	}

	@Override
	@SneakyThrows
	public void copyEntry(String dest, String accessSecret, String accessKey) {
		if (TextUtils.isEmpty(accessSecret) || TextUtils.isEmpty(accessKey)) {
			throw new AuthException();
		}
		if (!hasAuth()) {
			auth = new OAuthToken(accessSecret, accessKey, -1);
			refreshAccessToken();
			// The refreshed key and secret are written back into the bookmark for dest's root
			// path, so a later session starts from the rotated refresh token.
			RemoteEntry remote = AppImpl.settings.getEntry(FileUtils.getRootPath(dest), MenuType.BOOKMARK);
			remote.setCredentials(auth.getKey(), auth.getSecret());
			AppImpl.settings.updateEntry(remote);
		}
	}

	@Override
	@SneakyThrows
	public List searchEntries(String query, String path) {
		throw new Exception();
	}

	@Override
	@SneakyThrows
	public void setReadOnly(String path, boolean readOnly) {
		refreshAccessToken();
		// Issues a delete request for path and closes the response once it succeeds.
		final HttpPost req = new HttpPost(String.format("https://api.kanbox.com/0/delete%s", toLocalPath(path)));
		req.setHeader("Accept", jsonType.toString());
		final HttpResponse resp = executeRequest(req, AuthType.BEARER);
		if (resp.checkFailure()) {
			throw resp.logAndGetException();
		}
		resp.close();
	}

	@Override
	public String getBaseUrl() {
		return "Kanbox";
	}

	@Override
	public InputStream openFile(String path) {
		return null;
	}
}
