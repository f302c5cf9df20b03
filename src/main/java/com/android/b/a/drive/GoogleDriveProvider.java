/*
 * Implements a Drive v2 REST client on Apache HttpClient: each operation builds a JSON or form
 * request, sends it, checks the reply, and turns JSON results into DriveFile or DriveAccountInfo
 * objects. Every method that sends a request with getAuthType first calls refreshAccessToken. That
 * call replaces the shared auth token through the refresh grant when the token is no longer valid,
 * so auth must already hold a token, as resolveAuth and copyEntry set it. accountInfo caches
 * account details after the first fetch. Failures are rethrown unchecked through rethrow, except
 * in openFile, which returns null.
 */
package com.android.b.a.drive;

import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.android.cloud.AuthException;
import com.android.cloud.AuthType;
import com.android.cloud.CloudClient;
import com.android.cloud.HttpResponse;
import com.android.cloud.OAuthToken;
import com.android.cloud.ProgressEntity;
import com.android.cloud.ProgressListener;
import com.android.cloud.TokenSource;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.RemoteEntry;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.options.FileUtils;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDriveProvider extends CloudClient {
	/**
	 * OAuth client id, sent with both token grants and placed in the consent URL built by
	 * getVersion.
	 */
	private String clientId;
	/**
	 * Filled by the first successful getTokenSource call and returned afterwards; nothing here
	 * resets it.
	 */
	private TokenSource accountInfo;

	public GoogleDriveProvider(String id, Charset charset, boolean internal) {
		super(charset, internal);
		// The root path maps to a folder DriveFile with an empty id, so it reads as a directory.
		entries.put("/", new DriveFile());
		clientId = id;
	}

	/**
	 * Synchronized, so threads that find the token invalid at the same moment refresh one after
	 * another, and a thread that waited rechecks isValid on the replaced token. The refresh reply
	 * is read only for access_token, token_type and expires_in, so the new token keeps the old
	 * secret as its refresh token.
	 */
	private synchronized void refreshAccessToken() throws AuthException,
			IOException, InvalidKeyException, JSONException {
		if (!auth.isValid()) {
			byte[] body = ("grant_type=refresh_token&client_id=" + clientId
					+ "&refresh_token=" + auth.getSecret()).getBytes();
			HttpPost post = new HttpPost("https://accounts.google.com/o/oauth2/token");
			post.setHeader("Content-Type", formType.toString());
			post.setHeader("Accept", jsonType.toString());
			post.setEntity(new org.apache.http.entity.ByteArrayEntity(body));
			HttpResponse response = executeSimple(post);
			// A failed refresh throws a plain AuthException rather than the response's own
			// exception.
			if (response.checkFailure()) {
				throw new AuthException();
			}
			JSONObject json = response.getJsonObject();
			auth = new OAuthToken(json.getString("access_token"),
					auth.getSecret(), json.getString("token_type"),
					json.getLong("expires_in"));
		}
	}

	/**
	 * Compares the token's extra value case-insensitively, so "Bearer" gives BEARER; null or any
	 * other value gives NONE.
	 */
	private AuthType getAuthType() {
		return "bearer".equalsIgnoreCase(auth.getExtra()) ? AuthType.BEARER : "basic"
				.equalsIgnoreCase(auth.getExtra()) ? AuthType.BASIC : AuthType.NONE;
	}

	/**
	 * Makes two requests: the first fetches metadata for the file whose id is path, and the second
	 * downloads from that file's download URL, which may be the .docx export link. The response is
	 * returned open, so the caller must read and close it.
	 */
	@SuppressWarnings("resource")
	@Override
	public HttpResponse readRange(String path, long start, long end) {
		try {
			refreshAccessToken();
			HttpGet get = new HttpGet(
					String.format(
							"https://www.googleapis.com/drive/v2/files/%s",
							path));
			get.setHeader("Accept", jsonType.toString());
			HttpResponse response = executeRequest(get, getAuthType());
			if (response.checkFailure()) {
				throw response.logAndGetException();
			}
			DriveFile result = new DriveFile(response.getJsonObject());
			get = new HttpGet(toLocalPath(result.getDownloadUrl()));
			// A range is requested only for a nonzero start or a positive end; end 0 or below leaves it open-ended,
			// for example "bytes=500-".
			if (start > 0 || end > 0) {
				get.setHeader("Range", "bytes=" + start + "-" + (end > 0 ? end : ""));
			}
			get.setHeader("Accept", anyType.toString());
			response = executeRequest(get, getAuthType());
			if (response.checkFailure()) {
				throw response.logAndGetException();
			}
			return response;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	public OAuthToken resolveAuth(String url, String page) {
		try {
			String token = null;
			CookieSyncManager.getInstance().sync();
			String cookie = CookieManager.getInstance().getCookie(url);
			// Without a cookie for url the method ends with an exception through rethrow.
			if (cookie == null)
				throw new Exception();
			// A page containing "Success code" supplies the code as everything after its first
			// '=', so "Success code=XYZ" gives "XYZ". Otherwise the oauth_token cookie value is
			// used, and the last match wins if there are several.
			if (page != null && page.contains("Success code")) {
				token = page.substring(page.indexOf('=') + 1);
			} else {
				String[] parts = cookie.split(";");
				for (String part : parts) {
					String[] keyValue = part.split("=", 2);
					if (keyValue[0].equalsIgnoreCase("oauth_token")) {
						token = keyValue[1];
					}
				}
			}
			if (TextUtils.isEmpty(token))
				throw new Exception();
			// The code is exchanged through the authorization_code grant; the reply must carry
			// refresh_token, and the new token replaces auth and is returned.
			byte[] body = String
					.format("grant_type=authorization_code&redirect_uri=urn:ietf:wg:oauth:2.0:oob&client_id=%s&code=%s",
							clientId, token).getBytes();
			HttpPost post = new HttpPost("https://accounts.google.com/o/oauth2/token");
			post.setHeader("Content-Type", formType.toString());
			post.setHeader("Accept", jsonType.toString());
			post.setEntity(new org.apache.http.entity.ByteArrayEntity(body));
			HttpResponse response = executeSimple(post);
			if (response.checkFailure()) {
				throw response.logAndGetException();
			}
			JSONObject json = response.getJsonObject();
			auth = new OAuthToken(json.getString("access_token"),
					json.getString("refresh_token"),
					json.getString("token_type"), json.getLong("expires_in"));
			return auth;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Uploads in two phases: a POST of the title and parent id opens a resumable session whose URL
	 * comes back in the Location header, then PUT requests send the stream there. An empty url
	 * puts the file under "root", and a successful PUT returns the created file's metadata.
	 */
	@Override
	public FileInfoBase doPutFile(String url, String file, long length,
			InputStream src, ProgressListener listener) {
		try {
			refreshAccessToken();
			byte[] body = String.format(
					"{\"title\":%s,\"parents\":[{\"id\":\"%s\"}]}", JSONObject.quote(file),
					url.equals("") ? "root" : url).getBytes(charsetName);
			HttpPost post = new HttpPost(String.format(
					"https://www.googleapis.com/upload/drive/v2/files?uploadType=resumable"));
			post.setHeader("Content-Type", jsonType.toString());
			post.setHeader("Accept", jsonType.toString());
			post.setEntity(new ProgressEntity(new org.apache.http.entity.ByteArrayEntity(body),
					listener));
			HttpResponse response = executeRequest(post, getAuthType());
			if (response.checkFailure()) {
				throw response.logAndGetException();
			}
			response.close();
			url = response.getHeader("Location");
			// end is the last byte index, so a 1000-byte upload sends "bytes 0-999/1000"; a
			// zero-length upload sends no Content-Range.
			long start = 0, end = length - 1;
			boolean complete = false;
			// On 503 the server is asked how much it received and the upload resumes from there
			do {
				HttpPut put = new HttpPut(url);
				put.setHeader("X-Upload-Content-Type", octetType.toString());
				put.setHeader("X-Upload-Content-Length", String.valueOf(length));
				if (length > 0) {
					put.setHeader("Content-Range", "bytes " + start + "-" + end
							+ "/" + length);
				}
				put.setEntity(new ProgressEntity(new InputStreamEntity(src, length),
						listener));
				response = executeRequest(put, getAuthType());
				if (!response.checkFailure()) {
					return new DriveFile(response.getJsonObject());
				} else if (response.getResponseCode() == 503) {
					put = new HttpPut(url);
					put.setHeader("Content-Range", "bytes */" + String.valueOf(length));
					response = executeRequest(put, getAuthType());
					if (response.checkFailure()) {
						throw response.logAndGetException();
					}
					// The status reply's Range header, such as "bytes=0-499", names the last byte
					// stored, so the next PUT starts at 500; once start is no longer below end the
					// loop stops.
					start = Long.parseLong(
							response.getHeader("Range").split("-")[1]) + 1;
					if (!(start < end))
						complete = true;
				} else {
					throw response.logAndGetException();
				}
			} while (!complete);
			throw response.logAndGetException();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Copies the file whose id is path into the folder whose id is to, or into "root" when to is
	 * empty, and returns the new copy's metadata, leaving the original in place.
	 */
	@Override
	public FileInfoBase getEntry(String path, String to, boolean move) {
		try {
			refreshAccessToken();
			byte[] body = String.format("{\"parents\":[{\"id\":\"%s\"}]}", to
					.equals("") ? "root" : to).getBytes();
			HttpPost post = new HttpPost(String.format(
					"https://www.googleapis.com/drive/v2/files/%s/copy?scope=%s", path,
					toLocalPath("https://www.googleapis.com/auth/drive.file")));
			post.setHeader("Content-Type", jsonType.toString());
			post.setHeader("Accept", jsonType.toString());
			post.setEntity(new org.apache.http.entity.ByteArrayEntity(body));
			HttpResponse response = executeRequest(post, getAuthType());
			if (response.checkFailure()) {
				throw response.logAndGetException();
			}
			return new DriveFile(response.getJsonObject());
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Adds a permission to file, then returns a docs.google.com uc download link built from the
	 * same id. With users true, anyone with the link may read; with users false, the role is owner
	 * for a user with an empty value. A true reset fails before any request is sent.
	 */
	@Override
	public String buildUrl(String file, boolean users, boolean reset) {
		try {
			if (reset)
				throw new Exception("Directory not supported!");
			refreshAccessToken();
			byte[] body = String
					.format("{\"role\":\"%s\",\"type\":\"%s\",\"value\":\"\",\"withLink\":true}",
							users ? "reader" : "owner",
							users ? "anyone" : "user").getBytes(charsetName);
			HttpPost post = new HttpPost(String.format(
					"https://www.googleapis.com/drive/v2/files/%s/permissions?scope=%s",
					file, toLocalPath("https://www.googleapis.com/auth/drive"
							+ "+https://www.googleapis.com/auth/drive.file")));
			post.setHeader("Content-Type", jsonType.toString());
			post.setHeader("Accept", jsonType.toString());
			post.setEntity(new org.apache.http.entity.ByteArrayEntity(body));
			HttpResponse response = executeRequest(post, getAuthType());
			if (response.checkFailure()) {
				throw response.logAndGetException();
			}
			response.close();
			return String.format(
					"https://docs.google.com/uc?id=%s&export=download", file);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Acts only when no token is held yet: token and secret must both be non-empty, the token
	 * starts with expiry -1, refreshAccessToken runs, and the resulting key and secret are saved
	 * to the bookmark entry for the root path of name.
	 */
	@Override
	public void copyEntry(String name, String token, String secret) {
		try {
			if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret))
				throw new AuthException();
			if (!hasAuth()) {
				auth = new OAuthToken(token, secret, -1);
				refreshAccessToken();
				RemoteEntry entry = AppImpl.settings.getEntry(
						FileUtils.getRootPath(name), MenuType.BOOKMARK);
				entry.setCredentials(auth.getKey(), auth.getSecret());
				AppImpl.settings.updateEntry(entry);
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Deletes the file whose id is name; If-Match "*" matches any current version, so no known
	 * ETag is needed.
	 */
	@Override
	public void setReadOnly(String name, boolean readOnly) {
		try {
			refreshAccessToken();
			org.apache.http.client.methods.HttpDelete delete = new org.apache.http.client.methods.HttpDelete(
					String.format(
							"https://www.googleapis.com/drive/v2/files/%s",
							name));
			delete.setHeader("If-Match", "*");
			HttpResponse response = executeRequest(delete, getAuthType());
			if (response.checkFailure()) {
				throw response.logAndGetException();
			}
			response.close();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * True only for a non-empty url containing both "xsrfsign=" and "as="; null or "" gives false.
	 */
	@Override
	public boolean requiresAuth(String url) {
		return !TextUtils.isEmpty(url) && url.contains("xsrfsign=")
				&& url.contains("as=");
	}

	/**
	 * Creates a folder by posting metadata only; JSONObject.quote escapes quotes in name, and an
	 * empty url places the folder under "root".
	 */
	@Override
	public final FileInfoBase makeDirectory(String url, String name) {
		try {
			refreshAccessToken();
			String type = "application/vnd.google-apps.folder";
			byte[] body = String
					.format("{\"title\":%s,\"mimeType\":\"%s\"%s}",
							JSONObject.quote(name),
							type,
							",\"parents\":[{\"id\":\""
									+ (url.equals("") ? "root" : url)
									+ "\"}]")
					.getBytes(charsetName);
			HttpPost post = new HttpPost(
					"https://www.googleapis.com/drive/v2/files");
			post.setHeader("Content-Type", jsonType.toString());
			post.setHeader("Accept", jsonType.toString());
			post.setEntity(new org.apache.http.entity.ByteArrayEntity(body));
			HttpResponse response = executeRequest(post, getAuthType());
			if (response.checkFailure()) {
				throw response.logAndGetException();
			}
			return new DriveFile(response.getJsonObject());
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Relocates the file whose id is path into parent, with "" meaning "root"; the returned entry
	 * describes the copy made by the first request, not the original.
	 */
	@Override
	public FileInfoBase createFolder(String path, String parent, boolean force) {
		try {
			refreshAccessToken();
			byte[] body = String.format("{\"parents\":[{\"id\":\"%s\"}]}",
					parent.equals("") ? "root" : parent).getBytes();
			HttpPost post = new HttpPost(String.format(
					"https://www.googleapis.com/drive/v2/files/%s/copy?scope=%s", path,
					toLocalPath("https://www.googleapis.com/auth/drive.file")));
			post.setHeader("Content-Type", jsonType.toString());
			post.setEntity(new org.apache.http.entity.ByteArrayEntity(body));
			HttpResponse response = executeRequest(post, getAuthType());
			if (response.checkFailure()) {
				throw response.logAndGetException();
			}
			// The copy is kept, the original is deleted
			org.apache.http.client.methods.HttpDelete delete = new org.apache.http.client.methods.HttpDelete(String.format(
					"https://www.googleapis.com/drive/v2/files/%s", path));
			delete.setHeader("If-Match", "*");
			// If the delete fails, the copy already exists and the original remains, and the
			// method throws.
			HttpResponse deleteResponse = executeRequest(delete, getAuthType());
			if (deleteResponse.checkFailure()) {
				throw deleteResponse.logAndGetException();
			}
			return new DriveFile(response.getJsonObject());
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	public String getBaseUrl() {
		return "Google Drive";
	}

	/**
	 * Lists the non-trashed children of the folder whose id is path, with "" meaning "root",
	 * asking for up to 10000 items in one request.
	 */
	@Override
	public List listFolder(String path) {
		try {
			List result;
			refreshAccessToken();
			path = path.equals("") ? "root" : path;
			HttpGet get = new HttpGet(toLocalPath(String.format(
					"https://www.googleapis.com/drive/v2/files"
							+ "?q='%s' in parents&trashed=false"
							+ "&maxResults=10000&scops=%s", path,
							"https://www.googleapis.com/auth/drive.metadata.readonly")));
			get.setHeader("Accept", jsonType.toString());
			HttpResponse response = executeRequest(get, getAuthType());
			if (response.checkFailure()) {
				throw response.logAndGetException();
			}
			JSONArray array = response.getJsonObject().optJSONArray("items");
			result = new ArrayList(array.length());
			Thread thread = Thread.currentThread();
			// An interrupt stops the loop and returns the entries built so far; isInterrupted
			// leaves the interrupt flag set for the caller.
			for (int i = 0, len = array.length(); i < len; i++) {
				if (!thread.isInterrupted()) {
					result.add(new DriveFile(array.getJSONObject(i)));
				} else break;
			}
			return result;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Renames the file whose id is path by patching only its title; it returns null, so callers
	 * get no updated entry.
	 */
	@Override
	public FileInfoBase moveEntry(String path, String name, boolean copy) {
		try {
			refreshAccessToken();
			byte[] body = String.format("{\"title\":%s}", JSONObject.quote(name)).getBytes(
					charsetName);
			HttpPatch patch = new HttpPatch(String.format(
					"https://www.googleapis.com/drive/v2/files/%s?scope=%s", path,
					toLocalPath("https://www.googleapis.com/auth/drive.file")));
			patch.setHeader("Content-Type", jsonType.toString());
			patch.setEntity(new org.apache.http.entity.ByteArrayEntity(body));
			HttpResponse response = executeRequest(patch, getAuthType());
			if (response.checkFailure()) {
				throw response.logAndGetException();
			}
			response.close();
			return null;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Hands the open stream to the caller, who must close it. Any Exception yields null instead of
	 * being rethrown, while Errors still propagate.
	 */
	@Override
	public InputStream openFile(String path) {
		try {
			refreshAccessToken();
			HttpResponse response = executeRequest(
					new HttpGet(toLocalPath(path)), getAuthType());
			if (response.checkFailure()) {
				throw response.logAndGetException();
			}
			return response.getStream();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String getAccountId() {
		return null;
	}

	/**
	 * Fetches up to 10000 non-trashed files from the whole drive and keeps those whose displayed
	 * name contains search, case-sensitively. Because getFileName adds export extensions,
	 * searching "docx" also matches a Google document titled "Notes".
	 */
	@Override
	public List searchEntries(String path, String search) {
		try {
			refreshAccessToken();
			HttpGet get = new HttpGet(String.format(
					"https://www.googleapis.com/drive/v2/files?trashed=false"
							+ "&maxResults=10000&scops=%s",
							toLocalPath("https://www.googleapis.com/auth/drive.metadata.readonly")));
			get.setHeader("Accept", jsonType.toString());
			HttpResponse response = executeRequest(get, getAuthType());
			if (response.checkFailure()) {
				throw response.logAndGetException();
			}
			JSONArray array = response.getJsonObject().optJSONArray("items");
			List list = new ArrayList(array.length());
			for (int i = 0, len = array.length(); i < len; i++) {
				DriveFile entry = new DriveFile(array.getJSONObject(i));
				if (entry.getFileName().contains(search)) {
					list.add(entry);
				}
			}
			return list;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Builds the consent URL: the oob redirect shows the user the authorization code that
	 * resolveAuth later exchanges, and the scopes are joined with '+' and passed through
	 * toLocalPath.
	 */
	@Override
	public String getVersion() {
		return String
				.format("https://accounts.google.com/o/oauth2/auth"
						+ "?redirect_uri=urn:ietf:wg:oauth:2.0:oob&response_type=code"
						+ "&scope=%s&client_id=%s",
						toLocalPath("https://docs.google.com/feeds"
								+ "+https://spreadsheets.google.com/feeds"
								+ "+https://www.googleapis.com/auth/userinfo.profile"
								+ "+https://www.googleapis.com/auth/userinfo.email"
								+ "+https://docs.googleusercontent.com"), clientId);
	}

	/**
	 * Fetches the about resource once and caches it; later calls return the cached object without
	 * refreshing the token or contacting the server.
	 */
	@Override
	public TokenSource getTokenSource() {
		try {
			if (accountInfo == null) {
				refreshAccessToken();
				HttpGet get = new HttpGet(
						String.format(
								"https://www.googleapis.com/drive/v2/about"
										+ "?scope=%s",
								toLocalPath("https://www.googleapis.com/auth/drive.metadata.readonly")));
				get.setHeader("Accept", jsonType.toString());
				HttpResponse response = executeRequest(get,
						getAuthType());
				if (response.checkFailure()) {
					throw response.logAndGetException();
				}
				accountInfo = new DriveAccountInfo(response.getJsonObject());
			}
			return accountInfo;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	public void onDisconnect() {
	}

	// Throws any throwable, checked or not, without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so no ClassCastException occurs and checked throwables
		// pass through undeclared. The method never returns; callers write throw rethrow(e) so the
		// compiler sees each path end.
		throw (T) thrown;
	}
}
