/*
 * Talks to a cloud-disk REST API over OAuth2 for the file manager. Each operation builds an
 * endpoint URL that carries the current access token, plus a flat name/value parameter array, and
 * passes them to sendRequest, sendRequestranged or sendRequestWithListener, which refresh the
 * token, build a GET, PUT or POST and execute it. Except in openFile, a failed response is thrown;
 * JSON bodies become VDiskFile or VDiskAccount objects. defaultAuth holds the app key and secret,
 * sent as client id and secret, and auth holds the user's access token as key and refresh token as
 * secret, which resolveAuth or copyEntry must set before file calls.
 */
package com.android.b.a.vdisk;

import android.net.Uri;
import android.text.TextUtils;

import com.android.cloud.AuthException;
import com.android.cloud.CloudClient;
import com.android.cloud.HttpResponse;
import com.android.cloud.OAuthToken;
import com.android.cloud.ProgressEntity;
import com.android.cloud.ProgressInputStream;
import com.android.cloud.ProgressListener;
import com.android.cloud.TokenSource;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.RemoteEntry;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.options.FileUtils;
import com.android.util.UriUtils;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VDiskClient extends CloudClient {

	/**
	 * Account info from getTokenSource, fetched on first use and then kept for the client's
	 * lifetime.
	 */
	private TokenSource accountInfo;

	
	
	/**
	 * Seeds the inherited entries map with an empty VDiskFile under "/" and stores the app key and
	 * secret as defaultAuth, which the token requests send as client id and secret.
	 */
	public VDiskClient(final String appKey, final String appSecret, final Charset charset, boolean dev) {
		super(charset, dev);
		entries.put("/", new VDiskFile());
		defaultAuth = new OAuthToken(appKey, appSecret);
	}

	/**
	 * Plain request with no body entity, start 0 and end -1, so it sends no Range header and asks
	 * for JSON.
	 */
	private HttpResponse sendRequest(String method, String url, String[] params) {
		return sendRequestWithListener(method, url, params, null, 0, -1);
	}

	/**
	 * Like sendRequest but forwards a byte range; readRange is its only caller.
	 */
	private HttpResponse sendRequestranged(String method, String url, String[] params, long start, long end) {
		return sendRequestWithListener(method, url, params, null, start, end);
	}

	/**
	 * params must have even length, with each name at an even index and its value after it; an odd
	 * length throws ArrayIndexOutOfBoundsException when the last name reads its value. The entity
	 * is used only by the PUT branch.
	 */
	@SneakyThrows
	private HttpResponse sendRequestWithListener(String method, String url, String[] params, ProgressEntity entity, long startByte, long endByte) {

		// Every request first ensures a usable access token, so callers need not refresh it
		// themselves; a refreshed token takes the place of the one the caller put in the URL.
		String used = auth.getKey();
		refreshAccessToken();
		// If no refresh happened, used equals the current key and the replace leaves the URL
		// unchanged.
		url = url.replace("access_token=" + used, "access_token=" + auth.getKey());
		HttpRequestBase request;
		// params hold alternating names and values
		if (method.equals("PUT")) {
			Uri.Builder builder = UriUtils.rebuildUri(url).buildUpon();
			for (int i = 0; i < params.length; i++) {
				if (i % 2 == 0) {
					builder.appendQueryParameter(params[i], params[i + 1]);
				}
			}
			// For PUT the query is appended first and toLocalPath is then applied to the whole
			// built URL, the reverse of the GET branch.
			final HttpPut req = new HttpPut(toLocalPath(builder.build().toString()));
			request = req;
			req.setHeader("Content-Type", octetType.toString());
			req.setEntity(entity);
		} else if (method.equals("GET")) {
			// The URL is encoded before the parameters are appended, which Uri encodes itself.
			Uri.Builder builder = UriUtils.rebuildUri(toLocalPath(url)).buildUpon();
			for (int i = 0; i < params.length; i++) {
				if (i % 2 == 0) {
					builder.appendQueryParameter(params[i], params[i + 1]);
				}
			}
			request = new HttpGet(builder.build().toString());
		} else {
			final HttpPost req = new HttpPost(toLocalPath(url));
			request = req;
			req.setHeader("Content-Type", formType.toString());
			final List<org.apache.http.message.BasicNameValuePair> formparams = new ArrayList<org.apache.http.message.BasicNameValuePair>();
			// POST sends params as a URL-encoded form body rather than a query and skips pairs
			// whose value is null, e.g. {"a","1","b",null} sends only a=1.
			for (int i = 0; i < params.length; i += 2) {
				if (params[i + 1] == null) {
					continue;
				}
				formparams.add(new org.apache.http.message.BasicNameValuePair(params[i], params[i + 1]));
			}
			try {
				req.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(formparams, charsetName));
			} catch (UnsupportedEncodingException e) {
				// The checked exception is rethrown wrapped; @SneakyThrows lets it leave the
				// method without a throws clause.
				throw new Exception(e);
			}
		}

		// Only a GET with an end of 0 or more asks for any content type; every other request,
		// including sendRequest's end of -1, asks for JSON. E.g. readRange(path, 0, 99) gets
		// anyType and "bytes=0-99".
		request.setHeader("Accept", ((method.equals("GET") && endByte >= 0) ? anyType : jsonType).toString());
		// A start of 0 with no positive end sends no Range header at all, so the whole body is returned; an end of 0 or
		// less leaves the range open-ended, e.g. start 100, end -1 gives "bytes=100-".
		if (startByte > 0 || endByte > 0) {
			request.setHeader("Range", "bytes=" + startByte + "-" + (endByte > 0 ? endByte : ""));
		}
		HttpResponse ret = executeSimple(request);

		return ret;
	}

	/**
	 * Synchronized so that concurrent requests run the hasAuth check and the refresh one at a
	 * time. When hasAuth() reports a usable token it returns at once. Otherwise it posts a
	 * refresh_token grant with the app credentials and auth's secret as the refresh token, then
	 * replaces auth with the returned access token, refresh token and expiry. A failed response
	 * becomes an AuthException.
	 */
	private synchronized void refreshAccessToken() throws AuthException, IOException, InvalidKeyException, JSONException {
		if (hasAuth()) {
			return;
		}
		// fetch new tokens
		final String text = String.format("client_id=%s&client_secret=%s&grant_type=%s&%s", defaultAuth.getKey(), defaultAuth.getSecret(), "refresh_token", "refresh_token=" + auth.getSecret());

		final byte[] content = text.getBytes();
		final HttpPost req = new HttpPost("https://auth.sina.com.cn/oauth2/access_token");

		req.setHeader("Content-Type", formType.toString());
		req.setHeader("Accept", jsonType.toString());
		req.setEntity(new ByteArrayEntity(content));

		final HttpResponse response = executeSimple(req);
		if (response.checkFailure()) {
			throw new AuthException(response.logAndGetException());
		}
		final JSONObject json = response.getJsonObject();
		auth = new OAuthToken(json.getString("access_token"), json.getString("refresh_token"), json.getInt("expires_in"));
	}

	

	/**
	 * Downloads the body at path; start and end become the Range header as set in
	 * sendRequestWithListener, so start 0 with end -1 fetches the whole file.
	 */
	@Override
	@SneakyThrows
	public HttpResponse readRange(String path, long start, long end) {
		String[] params = new String[] {};
		HttpResponse ret = sendRequestranged("GET", String.format("https://api.weipan.cn/2/files/basic%s?access_token=%s", path, auth.getKey()), params, start, end);
		if (ret.checkFailure())
			throw ret.logAndGetException();
		return ret;
	}

	/**
	 * Reads the "code" query parameter from the redirect URL and exchanges it in an
	 * authorization_code grant, sending the same callback as redirect_uri that requiresAuth
	 * checks. The returned tokens replace auth and are also returned to the caller.
	 */
	@Override
	@SneakyThrows
	public OAuthToken resolveAuth(String url, String access_code) {
		final String authCode = UriUtils.rebuildUri(url).getQueryParameter("code");

		final String text = String.format("client_id=%s&client_secret=%s&grant_type=%s&%s", defaultAuth.getKey(), defaultAuth.getSecret(), "authorization_code", "code=" + authCode + "&redirect_uri=https://app.example/callback/");

		final byte[] content = text.getBytes();
		final HttpPost req = new HttpPost("https://auth.sina.com.cn/oauth2/access_token");

		req.setHeader("Content-Type", formType.toString());
		req.setHeader("Accept", jsonType.toString());
		req.setEntity(new ByteArrayEntity(content));

		final HttpResponse response = executeSimple(req);
		if (response.checkFailure()) {
			throw response.logAndGetException();
		}
		final JSONObject json = response.getJsonObject();
		auth = new OAuthToken(json.getString("access_token"), json.getString("refresh_token"), json.getInt("expires_in"));
		return auth;
	}

	/**
	 * Uploads source as desti/name with overwrite=true. The stream is wrapped, with its declared
	 * length, in a ProgressEntity so that listener is told of bytes as they are sent, and the
	 * returned metadata becomes the result.
	 */
	@Override
	@SneakyThrows
	public FileInfoBase doPutFile(String desti, String name, long fileLen, InputStream source, ProgressListener listener) {
		String[] params = new String[] { "overwrite", "true" };
		HttpResponse ret = sendRequestWithListener("PUT", String.format("https://upload-vdisk.sina.com.cn/2/files_put/basic%s?access_token=%s", FileUtils.joinPath(desti, name), auth.getKey()), params, new ProgressEntity(new InputStreamEntity(source, fileLen),
				listener), 0L, -1L);
		if (ret.checkFailure())
			throw ret.logAndGetException();

		return new VDiskFile(ret.getJsonObject());
	}

	/**
	 * Copies source into folder root under its own name, e.g. source /a/x.txt and root /b give
	 * to_path /b/x.txt, and returns the new entry's metadata.
	 */
	@Override
	@SneakyThrows
	public FileInfoBase getEntry(String source, String root, boolean move) {
		String target = FileUtils.joinPath(root, FileUtils.getName(source));
		String[] params = new String[] { "root", "basic", "from_path", source, "to_path", target };
		HttpResponse ret = sendRequest("POST", String.format("https://api.weipan.cn/2/fileops/copy?access_token=%s", auth.getKey()), params);
		if (ret.checkFailure())
			throw ret.logAndGetException();
		return new VDiskFile(ret.getJsonObject());
	}

	/**
	 * Posts to the share endpoint for path and returns the "url" field, or an empty string when it
	 * is absent. The cancel value sent is the inverse of the argument: cancel false sends "true".
	 */
	@Override
	@SneakyThrows
	public String buildUrl(String path, boolean cancel, boolean short_url) {
		String[] params = new String[] { "cancel", String.valueOf(!cancel) };
		HttpResponse ret = sendRequest("POST", String.format("https://api.weipan.cn/2/shares/basic%s?access_token=%s", path, auth.getKey()), params);
		if (ret.checkFailure())
			throw ret.logAndGetException();
		return ret.getJsonObject().optString("url");
	}

	/**
	 * Installs stored user tokens. An empty token or refresh throws AuthException, and an auth
	 * that is already usable is kept unchanged. Otherwise auth gets an expiry of -1,
	 * refreshAccessToken runs, and the resulting key and secret are written back to the bookmark
	 * for the user's root path, so the saved credentials match any refreshed token.
	 */
	@Override
	@SneakyThrows
	public void copyEntry(String user, String token, String refresh) {
		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(refresh))
			throw new AuthException();

		if (hasAuth()) {
			return;
		}

		auth = new OAuthToken(token, refresh, -1);

		refreshAccessToken();
		
		RemoteEntry entry = AppImpl.settings.getEntry(FileUtils.getRootPath(user), MenuType.BOOKMARK);
		entry.setCredentials(auth.getKey(), auth.getSecret());
		AppImpl.settings.updateEntry(entry);

	}

	@Override
	@SneakyThrows
	public void setReadOnly(String path, boolean add) {
		String[] params = new String[] { "root", "basic", "path", path };

		HttpResponse ret = sendRequest("POST", String.format("https://api.weipan.cn/2/fileops/delete?access_token=%s", auth.getKey()), params);
		if (ret.checkFailure())
			throw ret.logAndGetException();

		ret.close();

	}

	/**
	 * True only for the OAuth redirect that carries an authorization code, the URL resolveAuth
	 * reads "code" from; an empty or null URL gives false.
	 */
	@Override
	public boolean requiresAuth(String url) {
		if (TextUtils.isEmpty(url))
			return false;

		return url.startsWith("https://app.example/callback/") && url.contains("code=");

	}

	/**
	 * Creates folder name inside path and returns its metadata.
	 */
	@Override
	@SneakyThrows
	public final FileInfoBase makeDirectory(String path, String name) {

		String[] params = new String[] { "root", "basic", "path", FileUtils.joinPath(path, name) };

		HttpResponse ret = sendRequest("POST", String.format("https://api.weipan.cn/2/fileops/create_folder?access_token=%s", auth.getKey()), params);
		if (ret.checkFailure())
			throw ret.logAndGetException();
		return new VDiskFile(ret.getJsonObject());

	}

	/**
	 * Moves path into folder dest and keeps its name, e.g. /a/x into /b gives /b/x.
	 */
	@Override
	@SneakyThrows
	public FileInfoBase createFolder(String path, String dest, boolean move) {

		String[] params = new String[] { "root", "basic", "from_path", path, "to_path", FileUtils.joinPath(dest, FileUtils.getName(path)) };
		HttpResponse ret = sendRequest("POST", String.format("https://api.weipan.cn/2/fileops/move?access_token=%s", auth.getKey()), params);
		if (ret.checkFailure())
			throw ret.logAndGetException();
		return new VDiskFile(ret.getJsonObject());

	}

	@Override
	public String getBaseUrl() {
		return "VDisk";
	}

	/**
	 * Reads folder metadata with list=true and wraps each element of "contents" in a VDiskFile; a
	 * response without that array yields an empty list, not null.
	 */
	@Override
	@SneakyThrows
	public List listFolder(String path) {
		String[] params = new String[] { "list", "true", "include_deleted", "false" };

		HttpResponse ret = sendRequest("GET", String.format("https://api.weipan.cn/2/metadata/basic%s?access_token=%s", path, auth.getKey()), params);
		if (ret.checkFailure())
			throw ret.logAndGetException();
		JSONArray dir = ret.getJsonObject().optJSONArray("contents");
		List<VDiskFile> list;
		if (dir == null) {
			list = new ArrayList<VDiskFile>();
		} else {
			int size = dir.length();
			list = new ArrayList<VDiskFile>(size);
			for (int i = 0; i < size; i++) {
				list.add(new VDiskFile(dir.optJSONObject(i)));
			}
		}
		return list;
	}

	/**
	 * Renames in place: to_path is source's parent joined with newname, e.g. /a/x with y gives
	 * /a/y, sent to the move operation.
	 */
	@Override
	@SneakyThrows
	public FileInfoBase moveEntry(String source, String newname, boolean move) {

		String[] params = new String[] { "root", "basic", "from_path", source, "to_path", FileUtils.joinPath(FileUtils.getParent(source), newname) };
 
		HttpResponse ret = sendRequest("POST", String.format("https://api.weipan.cn/2/fileops/move?access_token=%s", auth.getKey()), params);
		if (ret.checkFailure())
			throw ret.logAndGetException();
		return new VDiskFile(ret.getJsonObject());

	}

	/**
	 * Fetches the small ("s") thumbnail for path, not the file body. Any failure, including a
	 * failed response, is caught and null is returned, so callers must check for null.
	 */
	@Override
	public InputStream openFile(String path) {
		ProgressInputStream ret = null;
		String[] params = new String[] { "size", "s" };

		try {
			HttpResponse response = sendRequest("GET", String.format("https://api.weipan.cn/2/thumbnails/basic%s?access_token=%s", path, auth.getKey()), params);
			if (response.checkFailure())
				throw response.logAndGetException();

			ret = response.getStream();
		} catch (Exception nope) {

		}
		return ret;
	}

	@Override
	public String getAccountId() {
		return null;
	}

	/**
	 * Searches under dir. Unlike listFolder, the body is read as a top-level JSON array, and a
	 * null array gives an empty list.
	 */
	@Override
	@SneakyThrows
	public List searchEntries(String dir, String query) {
		String[] params = new String[] { "query", query, "include_deleted", "false" };
		HttpResponse ret = sendRequest("GET", String.format("https://api.weipan.cn/2/search/basic%s?access_token=%s", dir, auth.getKey()), params);
		if (ret.checkFailure())
			throw ret.logAndGetException();
		JSONArray dirs = ret.getJsonArray();
		List<VDiskFile> list;
		if (dirs == null) {
			list = new ArrayList<VDiskFile>();
		} else {
			int size = dirs.length();
			list = new ArrayList<VDiskFile>(size);
			for (int i = 0; i < size; i++) {
				list.add(new VDiskFile(dirs.optJSONObject(i)));
			}
		}
		return list;
	}

	/**
	 * Builds the authorization page address for the code flow, with the app key as client_id and
	 * the callback passed through toLocalPath; requiresAuth then recognises the redirect back.
	 */
	@Override
	public String getVersion() {
		return String.format("https://auth.sina.com.cn/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=%s&display=mobile", new Object[] { defaultAuth.getKey(),
				toLocalPath("https://app.example/callback/") });
	}

	/**
	 * Fetches account info once and caches it in accountInfo, so later calls return the cached
	 * object without a request and the quota figures stay as first read.
	 */
	@Override
	@SneakyThrows
	public TokenSource getTokenSource() {
		if (accountInfo == null) {
			HttpResponse ret = sendRequest("GET", String.format("https://api.weipan.cn/2/account/info?access_token=%s", auth.getKey()), new String[] {});
			if (ret.checkFailure()) {
				throw ret.logAndGetException();
			}
			accountInfo = new VDiskAccount(ret.getJsonObject());
		}
		return accountInfo;

	}

	@Override
	public void onDisconnect() {

	}

}
