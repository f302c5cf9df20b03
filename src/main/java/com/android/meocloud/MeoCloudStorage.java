/*
 * Adapts the MeoCloud REST API to CloudClient. Most operations format an endpoint URL that carries
 * the current access token and send it through requestWithListener. When checkFailure reports a
 * failure they throw its exception; otherwise they turn the JSON reply into MeoFile entries, an
 * AccountInfo or a share URL. Authorization runs in order: getVersion gives the authorize URL,
 * requiresAuth recognises the redirect, and resolveAuth trades its code for the token stored in
 * auth, which every later call reads. copyEntry can set a token directly instead.
 */
package com.android.meocloud;

import android.net.Uri;
import android.text.TextUtils;

import com.android.cloud.AuthException;
import com.android.cloud.CloudClient;
import com.android.cloud.HttpResponse;
import com.android.cloud.OAuthToken;
import com.android.cloud.ProgressEntity;
import com.android.cloud.ProgressListener;
import com.android.cloud.TokenSource;
import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.options.FileUtils;
import com.android.util.UriUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MeoCloudStorage extends CloudClient {

	/**
	 * Only getTokenSource sets this, and only while it is null, so later calls reuse the first
	 * reply.
	 */
	private TokenSource accountInfo;

	/**
	 * Seeds the entry cache with an empty MeoFile for the root path and keeps the app key and
	 * secret in defaultAuth, which getVersion and resolveAuth read; the per-user token in auth is
	 * set later.
	 */
	public MeoCloudStorage(String appKey, String appSecret, Charset charset, boolean expBackoff) {
		super(charset, expBackoff);
		this.entries.put("/", new MeoFile());
		this.defaultAuth = new OAuthToken(appKey, appSecret);
	}

	/**
	 * Sends no progress body, with start 0 and end -1, so no Range header goes out and Accept asks
	 * for JSON.
	 */
	private HttpResponse request(final String method, final String urlPath, final String[] params) {
		return requestWithListener(method, urlPath, params, null, 0, -1);
	}

	private HttpResponse requestRange(final String method, final String urlPath, final String[] params, final long start, final long end) {
		return requestWithListener(method, urlPath, params, null, start, end);
	}

	// params holds key/value pairs: query parameters for PUT and GET, form fields otherwise
	@SneakyThrows
	private HttpResponse requestWithListener(final String method, final String urlPath, final String[] params, final ProgressEntity listener,
			final long start, final long end) {
		// @SneakyThrows lets checked exceptions escape undeclared. params must have an even
		// length, because the PUT and GET loops read params[i + 1] for each even i.
		HttpRequestBase request;
		// For PUT the pairs go onto the query string, and the body is the listener entity sent as
		// octet-stream.
		if (method.equals("PUT")) {
			Uri.Builder newUri = UriUtils.rebuildUri(urlPath).buildUpon();
			for (int i = 0; i < params.length; i++) {
				if (i % 2 == 0) {
					newUri.appendQueryParameter(params[i], params[i + 1]);
				}
			}
			// Here toLocalPath is applied after the query is built, while the GET branch applies
			// it before.
			HttpPut put = new HttpPut(toLocalPath(newUri.build().toString()));
			request = put;
			put.setHeader("Content-Type", octetType.toString());
			put.setEntity(listener);
		} else if (method.equals("GET")) {
			// The URL is encoded before the parameters are appended, which Uri encodes itself.
			Uri.Builder newUri = UriUtils.rebuildUri(toLocalPath(urlPath)).buildUpon();
			for (int i = 0; i < params.length; i++) {
				if (i % 2 == 0) {
					newUri.appendQueryParameter(params[i], params[i + 1]);
				}
			}
			request = new HttpGet(newUri.build().toString());
		} else {
			// Any other method is sent as POST, with the pairs as a URL-encoded form in
			// charsetName; a pair whose value is null is left out of the form.
			HttpPost p = new HttpPost(toLocalPath(urlPath));
			p.setHeader("Content-Type", formType.toString());
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			for (int i = 0; i < params.length; i = i + 2) {
				if (params[i + 1] != null) {
					nvps.add(new BasicNameValuePair(params[i], params[i + 1]));
				}
			}
			try {
				p.setEntity(new UrlEncodedFormEntity(nvps, this.charsetName));
			} catch (UnsupportedEncodingException e) {
				throw new Exception(e);
			}
			request = p;
		}
		// Only a GET with end of 0 or more accepts any content type, and everything else asks for
		// JSON. For example, start 0 and end 500 on a GET give Accept any and "bytes=0-500".
		request.setHeader("Accept", method.equals("GET") && end >= 0 ? anyType.toString() : jsonType.toString());
		// No Range header is sent when start is 0 and end is 0 or below. start 100 and end 199 give
		// "bytes=100-199". An end of 0 or below gives the open "bytes=100-".
		if (start > 0 || end > 0) {
			request.setHeader("Range", "bytes=" + start + "-" + (end > 0 ? end : ""));
		}
		return executeSimple(request);
	}

	@Override
	@SneakyThrows
	public HttpResponse readRange(final String srcPath, final long start, final long end) {
		final String[] params = new String[] {};
		HttpResponse response;
		// The response is returned unread so the caller consumes its stream; with start 0 and end
		// -1 no Range header is sent.
		response = requestRange("GET", String.format("https://api-content.meocloud.pt/1/Files/meocloud%s?access_token=%s", srcPath, auth.getKey()),
				params, start, end);
		if (response.checkFailure()) {
			throw response.logAndGetException();
		}
		return response;
	}

	@Override
	@SneakyThrows
	public OAuthToken resolveAuth(String responseUrl, String securityToken) {
		// Takes the authorization code from the redirect URL that requiresAuth accepted and posts
		// it as a hand-built form body, together with the app key and secret from defaultAuth.
		Uri reponseUri = UriUtils.rebuildUri(responseUrl);
		final String fields = "client_id=%s&client_secret=%s&grant_type=%s&%s";
		final byte[] params = String.format(fields, super.defaultAuth.getKey(), super.defaultAuth.getSecret(), "authorization_code",
				"code=" + reponseUri.getQueryParameter("code") + "&redirect_uri=" + "https://app.example/callback/").getBytes();
		HttpPost p = new HttpPost("https://meocloud.pt/oauth2/token");
		p.setHeader("Content-Type", formType.toString());
		p.setHeader("Accept", jsonType.toString());
		p.setEntity(new ByteArrayEntity(params));
		HttpResponse response;
		response = executeSimple(p);
		if (response.checkFailure()) {
			throw response.logAndGetException();
		}
		JSONObject json = response.getJsonObject();
		// getString and getInt throw if any of the four token fields is missing, so a partial
		// reply fails here and auth keeps its old value; on success auth is replaced and returned.
		auth = new OAuthToken(json.getString("access_token"), json.getString("refresh_token"), json.getString("token_type"), json.getInt("expires_in"));
		return auth;
	}

	@Override
	@SneakyThrows
	public FileInfoBase doPutFile(String folder, String fileName, long length, InputStream in, ProgressListener listener) {
		final String fields = "overwrite";
		// overwrite=true goes on the PUT query string. The stream is wrapped, with its given
		// length, in a ProgressEntity tied to listener, and the JSON reply becomes the returned
		// MeoFile.
		final String[] params = new String[] { fields, "true" };
		HttpResponse response;
		response = requestWithListener("PUT", String.format(
				"https://api-content.meocloud.pt/1/Files/meocloud%s?access_token=%s", FileUtils.joinPath(folder, fileName), auth.getKey()), params,
				new ProgressEntity(new InputStreamEntity(in, length), listener), 0, -1);
		if (response.checkFailure()) {
			throw response.logAndGetException();
		}
		return new MeoFile(response.getJsonObject());
	}

	@Override
	@SneakyThrows
	public FileInfoBase getEntry(String srcFolder, String fileName, boolean overwrite) {
		// This posts a Fileops Copy: srcFolder is copied to fileName joined with the last name of
		// srcFolder, so fileName acts as the destination folder.
		final String[] params = new String[] { "root", "meocloud", "from_path", srcFolder, "to_path",
				FileUtils.joinPath(fileName, FileUtils.getName(srcFolder)) };
		HttpResponse response;
		response = request("POST", String.format("https://publicapi.meocloud.pt/1/Fileops/Copy?access_token=%s", auth.getKey()), params);
		if (response.checkFailure()) {
			throw response.logAndGetException();
		}
		return new MeoFile(response.getJsonObject());
	}

	@Override
	@SneakyThrows
	public String buildUrl(String fullPath, boolean readOnly, boolean shorten) {
		final String fields = "cancel";
		// cancel is sent as the opposite of readOnly, so readOnly true sends "false". The link
		// comes from the reply's url field, or an empty string when that field is absent.
		final String[] params = new String[] { fields, String.valueOf(!readOnly) };
		HttpResponse response;
		response = request("POST", String.format("https://publicapi.meocloud.pt/1/Shares/meocloud%s?access_token=%s", fullPath, auth.getKey()), params);
		if (response.checkFailure()) {
			throw response.logAndGetException();
		}
		JSONObject json = response.getJsonObject();
		return json.optString("url");
	}

	@Override
	@SneakyThrows
	public void copyEntry(String accountId, String token, String secret) {
		// An empty token or secret throws AuthException even when a token is already held.
		// Otherwise the pair becomes auth only if none is held, so an existing token is not
		// replaced here.
		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {
			throw new AuthException();
		}
		if (!hasAuth()) {
			auth = new OAuthToken(token, secret);
		}
	}

	@Override
	@SneakyThrows
	public void setReadOnly(String fullPath, boolean propertyValue) {
		final String path = "path";
		// Posts a Fileops Delete for fullPath in the meocloud root; the reply body is not read, so
		// the response is closed here.
		final String[] params = new String[] { "root", "meocloud", path, fullPath };
		HttpResponse response;
		response = request("POST", String.format("https://publicapi.meocloud.pt/1/Fileops/Delete?access_token=%s", auth.getKey()), params);
		if (response.checkFailure()) {
			throw response.logAndGetException();
		}
		response.close();
	}

	@Override
	public boolean requiresAuth(String url) {
		// True only for a non-empty URL that starts with the redirect prefix and carries code=,
		// which is the parameter resolveAuth reads.
		return !TextUtils.isEmpty(url) && url.startsWith("https://app.example/callback/") && url.contains("code=");
	}

	@Override
	@SneakyThrows
	public final FileInfoBase makeDirectory(String folder, String fileName) {
		final String path = "path";
		// Creates folder joined with fileName through Fileops CreateFolder, and returns the entry
		// parsed from the reply.
		final String[] params = new String[] { "root", "meocloud", path, FileUtils.joinPath(folder, fileName) };
		HttpResponse response;
		response = request("POST", String.format("https://publicapi.meocloud.pt/1/Fileops/CreateFolder?access_token=%s", auth.getKey()), params);
		if (response.checkFailure()) {
			throw response.logAndGetException();
		}
		return new MeoFile(response.getJsonObject());
	}

	@Override
	@SneakyThrows
	public FileInfoBase createFolder(String srcFolder, String fileName, boolean overwrite) {
		// This posts a Fileops Move: srcFolder moves to fileName joined with its own last name, so
		// fileName is the target parent folder.
		final String[] params = new String[] { "root", "meocloud", "from_path", srcFolder, "to_path",
				FileUtils.joinPath(fileName, FileUtils.getName(srcFolder)) };
		HttpResponse response;
		response = request("POST", String.format("https://publicapi.meocloud.pt/1/Fileops/Move?access_token=%s", auth.getKey()), params);
		if (response.checkFailure()) {
			throw response.logAndGetException();
		}
		return new MeoFile(response.getJsonObject());
	}

	@Override
	public void onDisconnect() {
	}

	@Override
	public String getBaseUrl() {
		return "Meo";
	}

	@Override
	@SneakyThrows
	public List<? extends FileInfoBase> listFolder(String fullPath) {
		final String fields = "include_deleted";
		// list=true asks for the children and include_deleted=false leaves removed ones out; a
		// reply without a contents array gives an empty list.
		final String[] params = new String[] { "list", "true", fields, "false" };
		HttpResponse response;
		response = request("GET", String.format("https://publicapi.meocloud.pt/1/Metadata/meocloud%s?access_token=%s", fullPath, auth.getKey()), params);
		if (response.checkFailure()) {
			throw response.logAndGetException();
		}
		JSONObject json = response.getJsonObject();
		JSONArray array = json.optJSONArray("contents");
		List<MeoFile> files;
		if (array == null) {
			files = new ArrayList<MeoFile>();
		} else {
			files = new ArrayList<MeoFile>(array.length());
			for (int i = 0, n = array.length(); i < n; i++) {
				files.add(new MeoFile(array.optJSONObject(i)));
			}
		}
		return files;
	}

	@Override
	public InputStream openFile(String fullPath) {
		// Fetches a JPEG thumbnail of size m with crop true. Any failure, including a failure
		// response whose exception is thrown and then caught below, returns null.
		final String[] params = new String[] { "size", "m", "crop", "true", "format", "jpeg" };
		InputStream fin = null;
		try {
			HttpResponse response;
			response = request("GET", String.format("https://api-content.meocloud.pt/1/Thumbnails/meocloud%s?access_token=%s", fullPath, auth.getKey()),
					params);
			if (response.checkFailure()) {
				throw response.logAndGetException();
			}
			fin = response.getStream();
		} catch (Exception ignored) {
		}
		return fin;
	}

	@Override
	@SneakyThrows
	public FileInfoBase moveEntry(String fromPath, String toFileName, boolean overwrite) {
		final String[] params = new String[] { "root", "meocloud", "from_path", fromPath, "to_path",
				FileUtils.joinPath(FileUtils.getParent(fromPath), toFileName) };
		HttpResponse response;
		response = request("POST", String.format("https://publicapi.meocloud.pt/1/Fileops/Move?access_token=%s", auth.getKey()), params);
		if (response.checkFailure()) {
			throw response.logAndGetException();
		}
		return new MeoFile(response.getJsonObject());
	}

	@Override
	public String getAccountId() {
		return null;
	}

	@Override
	@SneakyThrows
	public List<? extends FileInfoBase> searchEntries(String path, String query) {
		// The GET branch appends these pairs after file_limit=10000, which is already in the URL.
		// The reply is a top-level JSON array, and a null array gives an empty list.
		final String[] params = new String[] { "query", query, "include_deleted", "false" };
		HttpResponse response;
		response = request("GET", String.format(
				"https://publicapi.meocloud.pt/1/Search/meocloud%s?file_limit=10000&access_token=%s", path, auth.getKey()),
				params);
		if (response.checkFailure()) {
			throw response.logAndGetException();
		}
		JSONArray array = response.getJsonArray();
		List<MeoFile> files;
		if (array == null) {
			files = new ArrayList<MeoFile>();
		} else {
			files = new ArrayList<MeoFile>(array.length());
			for (int i = 0, n = array.length(); i < n; i++) {
				files.add(new MeoFile(array.optJSONObject(i)));
			}
		}
		return files;
	}

	@Override
	public String getVersion() {
		// Builds the browser authorize URL from the app key. Its redirect_uri is the callback
		// passed through toLocalPath, while resolveAuth sends the callback unchanged.
		return String.format("https://meocloud.pt/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=%s", super.defaultAuth.getKey(),
				toLocalPath("https://app.example/callback/"));
	}

	@Override
	@SneakyThrows
	public TokenSource getTokenSource() {
		HttpResponse response;
		// A failed request throws before accountInfo is assigned, so the next call retries. Once
		// an AccountInfo is built, it is reused even if auth later changes.
		if (accountInfo == null) {
			response = request("GET", String.format("https://publicapi.meocloud.pt/1/Account/Info?access_token=%s", auth.getKey()), new String[] {});
			if (response.checkFailure()) {
				throw response.logAndGetException();
			}
			accountInfo = new AccountInfo(response.getJsonObject());
		}
		return accountInfo;
	}

}
