/*
 * Talks to the v5.0 REST endpoints to list, read, upload, copy, rename, move, delete and search
 * drive items, and runs the OAuth authorization-code and refresh-token exchanges. Most network
 * operations first call refreshAccessToken so the shared auth token is current. Where a folder key
 * may be empty, they then call loadChildren to swap it for the cached root id, build an Apache
 * HTTP request and send it through executeRequest with the scheme from getAuthType. A failed
 * response check makes the method throw the exception from logAndGetException, except in openFile,
 * which returns null instead. JSON replies become OneDriveFile entries.
 */
package com.android.cloud.onedrive;

import android.net.Uri;
import android.text.TextUtils;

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
import com.android.util.UriUtils;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneDriveClient extends CloudClient {
    /**
     * Quota cached by getTokenSource after the first successful fetch; it is never cleared here,
     * so later calls reuse it.
     */
    private TokenSource quotaInfo;
    /**
     * Id of the drive root, filled lazily by loadChildren and reused for every later empty key.
     */
    private String rootId;

    /**
     * Registers an empty entry under "/" and keeps the given token as defaultAuth's key with an
     * empty secret; that key later goes out as client_id in the authorize URL and in both token
     * requests.
     */
    public OneDriveClient(String token, Charset charset, boolean verbose) {
        super(charset, verbose);
        entries.put("/", new OneDriveFile());
        defaultAuth = new OAuthToken(token, "");
    }

    /**
     * Picks the header scheme from auth's extra value, case-insensitively: "bearer" gives BEARER,
     * "basic" gives BASIC, and anything else gives NONE.
     */
    private AuthType getAuthType() {
        return "bearer".equalsIgnoreCase(auth.getExtra()) ? AuthType.BEARER : "basic".equalsIgnoreCase(auth.getExtra()) ? AuthType.BASIC : AuthType.NONE;
    }

    /**
     * Lists a folder's children by sending a GET on its files collection and turning each element
     * of the reply's "data" array into a OneDriveFile.
     */
    @Override
    @SneakyThrows
    public List<FileInfoBase> listFolder(String folderKey) {
        // The token is refreshed before loadChildren, because loadChildren may itself send an
        // authenticated request for the root.
        refreshAccessToken();
        folderKey = loadChildren(folderKey);
        // The root alias, like any other id, lists its files.
        org.apache.http.client.methods.HttpGet request = new org.apache.http.client.methods.HttpGet("https://apis.live.net/v5.0/" + toLocalPath("me/skydrive".equals(folderKey) ? "me/skydrive/files" : folderKey + "/files"));
        request.setHeader("Accept", jsonType.toString());
        HttpResponse response = executeRequest(request, getAuthType());
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        JSONObject json = response.getJsonObject();
        List<FileInfoBase> list = new ArrayList();
        JSONArray array = json.optJSONArray("data");
        int length = array.length();
        for (int j = 0; j < length; j += 1) {
            list.add(new OneDriveFile(array.optJSONObject(j)));
        }
        return list;
    }

    /**
     * Sends a plain GET for the converted key without refreshing the token. Any exception,
     * including a failed response, is swallowed and null is returned, so callers must check for
     * null.
     */
    @Override
    public InputStream openFile(String key) {
        InputStream stream = null;
        try {
            HttpResponse response = executeRequest(new org.apache.http.client.methods.HttpGet(toLocalPath(key)), getAuthType());
            if (response.checkFailure()) {
                throw response.logAndGetException();
            }
            stream = response.getStream();
        } catch (Exception e) {
        }
        return stream;
    }

    /**
     * Returns the response for a byte range of the item's content without closing it, so the
     * caller reads the body from it and closes it.
     */
    @Override
    @SneakyThrows
    public HttpResponse readRange(String key, long start, long end) {
        refreshAccessToken();
        org.apache.http.client.methods.HttpGet request = new org.apache.http.client.methods.HttpGet(String.format("https://apis.live.net/v5.0/%s/content", toLocalPath(key)));
        request.setHeader("Accept", anyType.toString());
        // A range header is sent only for a non-zero start or a positive end; a non-positive end leaves the range
        // open-ended.
        if (start > 0 || end > 0) {
            // For example, start 100 and end 0 send "bytes=100-", start 0 and end 499 send
            // "bytes=0-499", and start 0 and end 0 send no header at all.
            request.setHeader("Range", "bytes=" + start + "-" + (end > 0 ? String.valueOf(end) : ""));
        }
        HttpResponse response = executeRequest(request, getAuthType());
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        return response;
    }

    /**
     * Uploads the stream as a file named name under the parent, which is the root when the key is
     * empty. The query flag overwrites a same-named file, and the body is wrapped in a
     * ProgressEntity with the listener.
     */
    @Override
    @SneakyThrows
    public FileInfoBase doPutFile(String parentKey, String name, long size, InputStream rawData, ProgressListener listener) {
        refreshAccessToken();
        parentKey = loadChildren(parentKey);
        org.apache.http.client.methods.HttpPut request = new org.apache.http.client.methods.HttpPut(String.format("https://apis.live.net/v5.0/%s/files/%s?overwrite=true", toLocalPath(parentKey), toLocalPath(name)));
        request.setHeader("Accept", jsonType.toString());
        request.setEntity(new ProgressEntity(new org.apache.http.entity.InputStreamEntity(rawData, size), listener));
        HttpResponse response = executeRequest(request, getAuthType());
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        OneDriveFile file = new OneDriveFile(response.getJsonObject());
        // The returned entry reports the caller's size and the device's current time, replacing
        // the values parsed from the reply.
        file.setSize(size);
        file.setUpdatedTime(System.currentTimeMillis());
        return file;
    }

    /**
     * Sends a COPY request for the item at oldPath with the destination id in a JSON body and
     * returns the item parsed from the reply. An empty newPath resolves to the root, and the copy
     * flag is not read.
     */
    @Override
    @SneakyThrows
    public FileInfoBase getEntry(String oldPath, String newPath, boolean copy) {
        refreshAccessToken();
        byte[] data = String.format("{\"destination\":\"%s\"}", loadChildren(newPath)).getBytes(charsetName);
        CopyRequest request = new CopyRequest("https://apis.live.net/v5.0/" + toLocalPath(oldPath));
        request.setHeader("Content-Type", jsonType.toString());
        request.setHeader("Accept", jsonType.toString());
        request.setEntity(new org.apache.http.entity.ByteArrayEntity(data));
        HttpResponse response = executeRequest(request, getAuthType());
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        return new OneDriveFile(response.getJsonObject());
    }

    /**
     * Sends a PUT on the item at oldPath whose JSON "name" is newPath, escaped with
     * JSONObject.quote. The move flag is not read; the response is closed and null is returned.
     */
    @Override
    @SneakyThrows
    public FileInfoBase moveEntry(String oldPath, String newPath, boolean move) {
        refreshAccessToken();
        byte[] data = String.format("{\"name\":%s}", JSONObject.quote(newPath)).getBytes(charsetName);
        org.apache.http.client.methods.HttpPut request = new org.apache.http.client.methods.HttpPut("https://apis.live.net/v5.0/" + toLocalPath(oldPath));
        request.setHeader("Content-Type", jsonType.toString());
        request.setHeader("Accept", jsonType.toString());
        request.setEntity(new org.apache.http.entity.ByteArrayEntity(data));
        HttpResponse httpResponse = executeRequest(request, getAuthType());
        if (httpResponse.checkFailure()) {
            throw httpResponse.logAndGetException();
        }
        httpResponse.close();
        return null;
    }

    /**
     * POSTs a JSON body holding the quoted dirName to the parent and returns the entry parsed from
     * the reply; an empty dirKey targets the root.
     */
    @Override
    @SneakyThrows
    public final FileInfoBase makeDirectory(String dirKey, String dirName) {
        refreshAccessToken();
        dirKey = loadChildren(dirKey);
        byte[] data = String.format("{\"name\":%s}", JSONObject.quote(dirName)).getBytes(charsetName);
        org.apache.http.client.methods.HttpPost request = new org.apache.http.client.methods.HttpPost("https://apis.live.net/v5.0/" + toLocalPath(dirKey));
        request.setHeader("Content-Type", jsonType.toString());
        request.setHeader("Accept", jsonType.toString());
        request.setEntity(new org.apache.http.entity.ByteArrayEntity(data));
        HttpResponse response = executeRequest(request, getAuthType());
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        return new OneDriveFile(response.getJsonObject());
    }

    /**
     * Searches under searchKey, which is the root when empty, and returns one OneDriveFile per
     * element of the reply's "data" array.
     */
    @Override
    @SneakyThrows
    public List<FileInfoBase> searchEntries(String searchKey, String query) {
        refreshAccessToken();
        searchKey = loadChildren(searchKey);
        // The key passes through the path conversion and the query is encoded as a query value
        // before being added to the URL.
        org.apache.http.client.methods.HttpGet request = new org.apache.http.client.methods.HttpGet(String.format("https://apis.live.net/v5.0/%s/search?q=%s", toLocalPath(searchKey), encodeUrl(query)));
        request.setHeader("Content-Type", formType.toString());
        request.setHeader("Accept", jsonType.toString());
        HttpResponse response = executeRequest(request, getAuthType());
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        JSONObject json = response.getJsonObject();
        List<FileInfoBase> list = new ArrayList();
        JSONArray array = json.optJSONArray("data");
        // A reply without a "data" array yields an empty list rather than an error; otherwise the
        // list is presized to the array length.
        if (array != null) {
            int length = array.length();
            list = new ArrayList(length);
            for (int j = 0; j < length; j += 1) {
                list.add(new OneDriveFile(array.optJSONObject(j)));
            }
        }
        return list;
    }

    /**
     * Sends a MOVE request for the item at folderKey with the resolved destination id in the body
     * and returns the item parsed from the reply. An empty newPath targets the root, and the copy
     * flag is not read.
     */
    @Override
    @SneakyThrows
    public FileInfoBase createFolder(String folderKey, String newPath, boolean copy) {
        refreshAccessToken();
        byte[] data = String.format("{\"destination\":\"%s\"}", loadChildren(newPath)).getBytes(charsetName);
        MoveRequest request = new MoveRequest("https://apis.live.net/v5.0/" + toLocalPath(folderKey));
        request.setHeader("Content-Type", jsonType.toString());
        request.setHeader("Accept", jsonType.toString());
        request.setEntity(new org.apache.http.entity.ByteArrayEntity(data));
        HttpResponse response = executeRequest(request, getAuthType());
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        return new OneDriveFile(response.getJsonObject());
    }

    /**
     * Requests the item's shared read link and returns its "link" value, or an empty string when
     * the reply has none; the cached and longLived flags are not read.
     */
    @Override
    @SneakyThrows
    public String buildUrl(String key, boolean cached, boolean longLived) {
        refreshAccessToken();
        HttpResponse response = executeRequest(new org.apache.http.client.methods.HttpGet(String.format("https://apis.live.net/v5.0/%s/shared_read_link", toLocalPath(key))), getAuthType());
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        return response.getJsonObject().optString("link");
    }

    /**
     * Fetches the drive quota once and caches it, so only the first call refreshes the token and
     * touches the network. If that call throws, the cache stays null and the next call tries
     * again.
     */
    @Override
    @SneakyThrows
    public TokenSource getTokenSource() {
        if (quotaInfo == null) {
            refreshAccessToken();
            org.apache.http.client.methods.HttpGet request = new org.apache.http.client.methods.HttpGet("https://apis.live.net/v5.0/me/skydrive/quota");
            request.setHeader("Accept", jsonType.toString());
            HttpResponse response = executeRequest(request, getAuthType());
            if (response.checkFailure()) {
                throw response.logAndGetException();
            }
            quotaInfo = new DriveQuota(response.getJsonObject());
        }
        return quotaInfo;
    }

    /**
     * Builds the browser sign-in URL from these parts: the client id from defaultAuth, the scopes
     * joined by spaces, an authorization-code response type, a fixed US locale, and the redirect
     * URI that resolveAuth later checks.
     */
    @Override
    public String getVersion() {
        Uri uri = OneDriveConstants.authorizeUri.buildUpon()
                .appendQueryParameter("client_id", defaultAuth.getKey())
                .appendQueryParameter("scope", TextUtils.join(" ", OneDriveConstants.scopes))
                .appendQueryParameter("display", "host")
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("locale", Locale.US.toString())
                .appendQueryParameter("theme", "android")
                .appendQueryParameter("redirect_uri", OneDriveConstants.redirectUri.toString())
                .build();
        assert uri != null;
        return uri.toString();
    }

    /**
     * True for a non-empty URL containing "code=", the parameter that resolveAuth extracts.
     */
    @Override
    public boolean requiresAuth(String url) {
        return !TextUtils.isEmpty(url) && url.contains("code=");
    }

    /**
     * Exchanges the authorization code from the redirect URL for tokens, stores them as the
     * current auth and returns them.
     */
    @Override
    @SneakyThrows
    public OAuthToken resolveAuth(String canBack, String reqKey) {
        Uri uri = UriUtils.rebuildUri(canBack);
        // Any URL that does not start with the redirect URI is rejected before its code is read or
        // sent.
        if (!canBack.startsWith(OneDriveConstants.redirectUri.toString())) {
            throw new Exception("Not End Uri!");
        }
        String code = uri.getQueryParameter("code");
        byte[] httpContent = String.format("client_id=%s&code=%s&redirect_uri=%s&grant_type=authorization_code", defaultAuth.getKey(), code, OneDriveConstants.redirectUri.toString()).getBytes(charsetName);
        org.apache.http.client.methods.HttpPost request = new org.apache.http.client.methods.HttpPost(OneDriveConstants.tokenUri.toString());
        request.setHeader("Content-Type", formType.toString());
        request.setHeader("Accept", jsonType.toString());
        request.setEntity(new org.apache.http.entity.ByteArrayEntity(httpContent));
        HttpResponse response = executeSimple(request);
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        JSONObject json = response.getJsonObject();
        // A reply that passes the status check can still carry an "error" field; its
        // "error_description" becomes the exception message.
        if (json.has("error")) {
            throw new Exception(json.getString("error_description"));
        }
        // All four token fields are required, because getString and getInt throw when a key is
        // missing.
        auth = new OAuthToken(json.getString("access_token"), json.getString("refresh_token"), json.getString("token_type"), json.getInt("expires_in"));
        return auth;
    }

    // Requests a new access token with the stored refresh token when the current one is not valid.
    @SneakyThrows
    private void refreshAccessToken() {
        // A refresh is attempted only when hasAuth() is false. It sends auth's secret as the
        // refresh token, so auth must already hold one, and the reply replaces auth entirely,
        // including its refresh token.
        if (!hasAuth()) {
            byte[] httpContent = String.format("client_id=%s&refresh_token=%s&scope=%s&grant_type=refresh_token", defaultAuth.getKey(), auth.getSecret(), TextUtils.join(" ", OneDriveConstants.scopes)).getBytes(charsetName);
            org.apache.http.client.methods.HttpPost request = new org.apache.http.client.methods.HttpPost(OneDriveConstants.tokenUri.toString());
            request.setHeader("Content-Type", formType.toString());
            request.setHeader("Accept", jsonType.toString());
            request.setEntity(new org.apache.http.entity.ByteArrayEntity(httpContent));
            HttpResponse response = executeSimple(request);
            if (response.checkFailure()) {
                throw response.logAndGetException();
            }
            JSONObject json = response.getJsonObject();
            auth = new OAuthToken(json.getString("access_token"), json.getString("refresh_token"), json.getString("token_type"), json.getInt("expires_in"));
        }
    }

    /**
     * Seeds auth from a stored token pair and writes the refreshed credentials back to the
     * bookmark. Both tokens must be non-empty or AuthException is thrown, and when auth is already
     * valid nothing changes.
     */
    @Override
    @SneakyThrows
    public void copyEntry(String bookmarkId, String accessToken, String refreshToken) {
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken)) {
            throw new AuthException();
        } else if (!hasAuth()) {
            auth = new OAuthToken(accessToken, refreshToken, -1L);
            // The refresh runs before the bookmark update, so the key and secret saved are
            // whatever auth holds after refreshing, not the values passed in.
            refreshAccessToken();
            RemoteEntry entry = AppImpl.settings.getEntry(FileUtils.getRootPath(bookmarkId), MenuType.BOOKMARK);
            entry.setCredentials(auth.getKey(), auth.getSecret());
            AppImpl.settings.updateEntry(entry);
        }
    }

    /**
     * Sends a DELETE for the item at key and closes the response; the readOnly flag is not read.
     */
    @Override
    @SneakyThrows
    public void setReadOnly(String key, boolean readOnly) {
        refreshAccessToken();
        org.apache.http.client.methods.HttpDelete request = new org.apache.http.client.methods.HttpDelete("https://apis.live.net/v5.0/" + toLocalPath(key));
        HttpResponse response = executeRequest(request, getAuthType());
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        response.close();
    }

    // An empty key stands for the drive's root folder, whose id is fetched once and cached.
    @SneakyThrows
    private String loadChildren(String keyId) {
        // Only an empty key is resolved; any non-empty key, such as "me/skydrive", passes through
        // unchanged.
        if (TextUtils.isEmpty(keyId)) {
            if (TextUtils.isEmpty(rootId)) {
                org.apache.http.client.methods.HttpGet request = new org.apache.http.client.methods.HttpGet("https://apis.live.net/v5.0/me/skydrive");
                request.setHeader("Accept", jsonType.toString());
                HttpResponse response = executeRequest(request, getAuthType());
                if (response.checkFailure()) {
                    throw response.logAndGetException();
                }
                // The root id is the reply's "id", read back through OneDriveFile's sort key. No
                // token refresh happens here, so callers refresh first.
                rootId = new OneDriveFile(response.getJsonObject()).getSortKey();
            }
            keyId = rootId;
        }
        return keyId;
    }

    /**
     * Fixed label for this client; it reports no account id and does nothing on disconnect.
     */
    @Override
    public String getBaseUrl() {
        return "OneDrive";
    }

    @Override
    public String getAccountId() {
        return null;
    }

    @Override
    public void onDisconnect() {
    }
}
