/*
 * Implements the cloud client for Box over its REST API with OAuth2. getVersion builds the
 * authorization URL, requiresAuth recognizes the returned link, resolveAuth trades its code for
 * tokens, and copyEntry restores a session from stored bookmark credentials. The item operations
 * other than openFile first call refreshAccessToken. Those given a token take the item id from the
 * part before its first colon. Each sends one request with the auth style chosen by getAuthType,
 * and most throw the exception the failed response logs. The shared state is the inherited auth
 * token, the root entry registered at construction and the lazily fetched user.
 */
package com.android.box;

import android.text.TextUtils;

import com.android.cloud.AuthException;
import com.android.cloud.AuthType;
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

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Box cloud storage client using the Box 2.0 REST API.
 */
public class BoxProvider extends CloudClient {
    /**
     * Holds the user profile fetched from the users/me endpoint on the first getTokenSource call
     * and reused afterwards. It stays null until a fetch succeeds, so a failed fetch is retried on
     * the next call.
     */
    private TokenSource cachedUser;

    /**
     * Registers the root path "/" as a BoxEntry with id "0", the same id makeDirectory falls back
     * to. client and token become the client id and client secret sent with every token request.
     */
    public BoxProvider(String client, String token, Charset charset, boolean ssl) {
        super(charset, ssl);
        entries.put("/", new BoxEntry());
        defaultAuth = new OAuthToken(client, token);
    }

    // Exchanges the refresh token for a new access token unless authorization is already present.
    private synchronized void refreshAccessToken() throws AuthException, IOException, InvalidKeyException, JSONException {
        if (hasAuth()) {
            return;
        }

        // The refresh token sent is whatever auth.getSecret() holds, so auth must already be set,
        // as copyEntry does, before this runs; the client id and secret come from defaultAuth.
        String postBody = String.format("grant_type=refresh_token&refresh_token=%s&client_id=%s&client_secret=%s", auth.getSecret(), defaultAuth.getKey(), defaultAuth.getSecret());
        HttpPost request = new HttpPost("https://www.box.com/api/oauth2/token");
        request.setHeader("Content-Type", formType.toString());
        request.setHeader("Accept", jsonType.toString());
        HttpEntity httpEntity = new ByteArrayEntity(postBody.getBytes());
        request.setEntity(httpEntity);

        // A failed response becomes an AuthException with no detail, unlike the other requests,
        // which throw the exception the response logs.
        HttpResponse res = executeSimple(request);
        if (res.checkFailure()) {
            throw new AuthException();
        }

        JSONObject js = res.getJsonObject();
        // The new token replaces auth entirely, so the refresh token returned here is the one sent
        // on the next refresh.
        auth = new OAuthToken(js.getString("access_token"), js.getString("refresh_token"), js.getString("token_type"), js.getInt("expires_in"));
    }

    /**
     * Matches auth.getExtra() case-insensitively: "Bearer" gives BEARER, "basic" gives BASIC, and
     * anything else, including null, gives NONE; every request's auth style follows this value.
     */
    private AuthType getAuthType() {
        return "bearer".equalsIgnoreCase(auth.getExtra()) ? AuthType.BEARER : "basic".equalsIgnoreCase(auth.getExtra()) ? AuthType.BASIC : AuthType.NONE;
    }

    /**
     * True only for a non-empty link that starts with the registered redirect URI and carries both
     * the state=authenticated marker that getVersion sends and a code parameter; any other link,
     * including null, gives false.
     */
    @Override
    public boolean requiresAuth(String errorLink) {
        return !TextUtils.isEmpty(errorLink) && errorLink.startsWith("https://oauth-redirect.example/callback/") && errorLink.contains("state=authenticated") && errorLink.contains("code=");
    }

    @Override
    public void onDisconnect() {
    }

    @SneakyThrows
    @Override
    public OAuthToken resolveAuth(String callback, String callback1) {

        String token = UriUtils.rebuildUri(callback).getQueryParameter("code");
        String postBody = String.format("grant_type=authorization_code&code=%s&client_id=%s&client_secret=%s&redirect_uri=%s", token, defaultAuth.getKey(), defaultAuth.getSecret(), "https://oauth-redirect.example/callback/");

        HttpPost request = new HttpPost("https://www.box.com/api/oauth2/token");
        request.setHeader("Content-Type", formType.toString());
        request.setHeader("Accept", jsonType.toString());

        HttpEntity httpEntity = new ByteArrayEntity(postBody.getBytes());

        request.setEntity(httpEntity);
        HttpResponse res = executeSimple(request);

        if (res.checkFailure()) {
            throw res.logAndGetException();
        }

        JSONObject js = res.getJsonObject();
        auth = new OAuthToken(js.getString("access_token"), js.getString("refresh_token"), js.getString("token_type"), js.getInt("expires_in"));
        return auth;
    }

    /**
     * Restores a session from stored credentials, and both must be non-empty or AuthException is
     * thrown. Only when no authorization is present is auth seeded from them and refreshed. The
     * bookmark for the token's root path is then rewritten with the new key and secret, so the
     * next session starts from the rotated refresh token.
     */
    @SneakyThrows
    @Override
    public void copyEntry(String token, String authKey, String authSecret) {
        if (TextUtils.isEmpty(authKey) || TextUtils.isEmpty(authSecret)) {
            throw new AuthException();
        }
        if (!hasAuth()) {
            auth = new OAuthToken(authKey, authSecret, -1L);
            refreshAccessToken();
            RemoteEntry ret = AppImpl.settings.getEntry(FileUtils.getRootPath(token), MenuType.BOOKMARK);
            ret.setCredentials(auth.getKey(), auth.getSecret());
            // persist the refreshed tokens in the bookmark
            AppImpl.settings.updateEntry(ret);
        }
    }

    /**
     * Fetches a JPEG thumbnail at least 128 pixels wide and high and returns its stream. The token
     * is used whole rather than split at a colon, no token refresh happens first, and any failure
     * yields null.
     */
    @Override
    public InputStream openFile(String token) {
        try {
            HttpGet request = new HttpGet(String.format("https://api.box.com/2.0/files/%s/thumbnail.%s?min_width=128&min_height=128", token, "jpg"));
            HttpResponse res = executeRequest(request, getAuthType());

            if (res.checkFailure()) {
                throw res.logAndGetException();
            }
            ProgressInputStream iS = res.getStream();
            return iS;
        } catch (Exception e) {
            // no thumbnail available
        }
        return null;
    }

    /**
     * Uploads a multipart form holding the parent folder id and the file part. BoxUploadStream
     * gives the part its known size, and ProgressEntity reports the bytes sent to listener. The
     * created file is read from the first element of the response's entries array.
     */
    @SneakyThrows
    @Override
    public FileInfoBase doPutFile(String token, String name, long size, InputStream stream, ProgressListener listener) {
        refreshAccessToken();

        // Tokens have the form id:etag, as built by BoxEntry.getSortKey. Splitting with limit 2
        // keeps the id before the first colon, so "12345:7" gives "12345", and a token without a
        // colon is used whole.
        String[] info = token.split(":", 2);
        String parentId = info[0];

        HttpPost request = new HttpPost("https://upload.box.com/api/2.0/files/content");

        HttpEntity entity = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                .setCharset(charset)
                .addPart("parent_id", new StringBody(parentId, textType))
                .addPart("filename", new BoxUploadStream(this, stream, name, size)).build();
        request.setEntity(new ProgressEntity(entity, listener));

        HttpResponse res = executeRequest(request, getAuthType());

        if (res.checkFailure()) {
            throw res.logAndGetException();
        }

        JSONObject js = res.getJsonObject();
        BoxEntry fileEntry = new BoxEntry(js.optJSONArray("entries").getJSONObject(0));
        return fileEntry;
    }

    /**
     * Sends a PUT that gives the folder (cloudFile true) or file named by folderId a new parent,
     * whose id is the part of pureName before its first colon. If-Match * applies the change
     * whatever the item's current etag, and the updated entry is built from the response.
     */
    @SneakyThrows
    @Override
    public FileInfoBase createFolder(String folderId, String pureName, boolean cloudFile) {
        refreshAccessToken();

        String[] info = folderId.split(":", 2);
        String parentId = info[0];

        byte[] bytes = String.format("{\"parent\": {\"id\" : %s}}", pureName.split(":", 2)[0]).getBytes();

        HttpPut request = new HttpPut(String.format(cloudFile ? "https://api.box.com/2.0/folders/%s" : "https://api.box.com/2.0/files/%s", parentId));
        request.setHeader("Content-Type", jsonType.toString());
        request.setHeader("Accept", jsonType.toString());
        request.setHeader("If-Match", "*");
        HttpEntity httpEntity = new ByteArrayEntity(bytes);
        request.setEntity(httpEntity);
        HttpResponse response = executeRequest(request, getAuthType());
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }

        BoxEntry fileEntry = new BoxEntry(response.getJsonObject());
        return fileEntry;
    }

    /**
     * Runs a single search for the URL-encoded filter at offset 0 with limit 10000, so only that
     * first page of matches comes back. A response without entries gives an empty list.
     */
    @SneakyThrows
    @Override
    public List searchEntries(String token, String filter) {
        refreshAccessToken();

        String query = encodeUrl(filter);
        HttpGet request = new HttpGet(String.format("https://api.box.com/2.0/search?query=%s&limit=10000&offset=0", query));
        request.setHeader("Accept", jsonType.toString());
        HttpResponse res = executeRequest(request, getAuthType());

        if (res.checkFailure()) {
            throw res.logAndGetException();
        }

        JSONObject js = res.getJsonObject();
        List results = new ArrayList();
        JSONArray jsonResults = js.optJSONArray("entries");

        if (jsonResults != null) {
            int size = jsonResults.length();
            results = new ArrayList(size);
            for (int i = 0; i < size; i++) {
                BoxEntry entryObject = new BoxEntry((JSONObject) jsonResults.get(i));
                results.add(entryObject);
            }
        }

        return results;
    }

    @Override
    public String getAccountId() {
        return null;
    }

    /**
     * Lists one page of up to 20000 items of the folder whose id leads the token, asking only for
     * name, modified_at, size and shared_link. BoxEntry reads every key with opt getters, so keys
     * the response lacks become empty strings or 0.
     */
    @SneakyThrows
    @Override
    public List listFolder(String token) {
        refreshAccessToken();

        String[] info = token.split(":", 2);
        String parentId = info[0];

        HttpGet request = new HttpGet(String.format("https://api.box.com/2.0/folders/%s/items?limit=20000&offset=0&fields=name,modified_at,size,shared_link", parentId));
        request.setHeader("Accept", jsonType.toString());
        HttpResponse res = executeRequest(request, getAuthType());

        if (res.checkFailure()) {
            throw res.logAndGetException();
        }

        JSONObject js = res.getJsonObject();
        JSONArray jsonResults = js.optJSONArray("entries");
        List results;

        // A response without an entries array yields an empty list, never null.
        if (jsonResults == null) {
            results = new ArrayList();
        } else {
            int size = jsonResults.length();
            results = new ArrayList(size);
            for (int i = 0; i < size; i++) {
                BoxEntry entryObject = new BoxEntry(jsonResults.optJSONObject(i));
                results.add(entryObject);
            }
        }

        return results;
    }

    /**
     * Requests the content of the item whose id leads the token and returns the still-open
     * response, so the caller reads the body and owns closing it. end is placed as the inclusive
     * last byte: offset 0 with end 99 sends bytes=0-99, which is 100 bytes, while offset 0 with
     * end 0 sends no Range and fetches the whole file.
     */
    @SneakyThrows
    @Override
    public HttpResponse readRange(String token, long offset, long end) {
        refreshAccessToken();

        String[] info = token.split(":", 2);
        String id = info[0];
        HttpGet request = new HttpGet(String.format("https://api.box.com/2.0/files/%s/content", id));

        // A Range header is sent only for a positive offset or end; an end of 0 or less leaves the
        // range open-ended, for example bytes=100-.
        if (offset > 0 || end > 0) {
            request.setHeader("Range", "bytes=" + offset + "-" + (end > 0 ? end : ""));
        }
        request.setHeader("Accept", anyType.toString());

        HttpResponse response = executeRequest(request, getAuthType());
        if (response.checkFailure()) {
            throw response.logAndGetException();
        } else {
            return response;
        }
    }

    /**
     * Renames the folder (cloudFile true) or file to toName, with the name JSON-quoted and encoded
     * in charsetName. If-Match * skips the etag check. The response is closed and null is
     * returned, so callers get no updated entry.
     */
    @SneakyThrows
    @Override
    public FileInfoBase moveEntry(String fileId, String toName, boolean cloudFile) {
        refreshAccessToken();

        String[] info = fileId.split(":", 2);
        String id = info[0];

        byte[] bytes = String.format("{\"name\": %s}", JSONObject.quote(toName)).getBytes(charsetName);

        HttpPut request = new HttpPut(String.format(cloudFile ? "https://api.box.com/2.0/folders/%s" : "https://api.box.com/2.0/files/%s", id));
        request.setHeader("Content-Type", jsonType.toString());
        request.setHeader("Accept", jsonType.toString());
        request.setHeader("If-Match", "*");
        HttpEntity httpEntity = new ByteArrayEntity(bytes);
        request.setEntity(httpEntity);
        HttpResponse response = executeRequest(request, getAuthType());
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }

        response.close();
        return null;
    }

    /**
     * Copies the item whose id leads entryId into the folder whose id leads parUrl, and returns
     * the new copy built from the response.
     */
    @SneakyThrows
    @Override
    public FileInfoBase getEntry(String entryId, String parUrl, boolean cloudFile) {
        refreshAccessToken();

        String[] info = entryId.split(":", 2);
        String id = info[0];

        byte[] bytes = String.format("{\"parent\": {\"id\" : %s}}", parUrl.split(":", 2)[0]).getBytes();

        HttpPost request = new HttpPost(String.format(cloudFile ? "https://api.box.com/2.0/folders/%s/copy" : "https://api.box.com/2.0/files/%s/copy", id));
        request.setHeader("Content-Type", jsonType.toString());
        request.setHeader("Accept", jsonType.toString());
        HttpEntity httpEntity = new ByteArrayEntity(bytes);
        request.setEntity(httpEntity);

        HttpResponse response = executeRequest(request, getAuthType());
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }

        return new BoxEntry(response.getJsonObject());
    }

    /**
     * Creates folderName under the folder whose id leads the token. An empty id falls back to 0,
     * the root id; for example ":abc" splits into "" and "abc", giving parent "0".
     */
    @SneakyThrows
    @Override
    public final FileInfoBase makeDirectory(String token, String folderName) {
        refreshAccessToken();

        // {"name":"New Folder", "parent": {"id": "0"}}
        String[] info = token.split(":", 2);
        String parentId = info[0];
        byte[] bytes = String.format("{\"name\":%s, \"parent\": {\"id\": \"%s\"}}", JSONObject.quote(folderName), TextUtils.isEmpty(parentId) ? 0 : parentId).getBytes(charsetName);

        HttpPost request = new HttpPost("https://api.box.com/2.0/folders");
        request.setHeader("Content-Type", jsonType.toString());
        request.setHeader("Accept", jsonType.toString());
        HttpEntity httpEntity = new ByteArrayEntity(bytes);
        request.setEntity(httpEntity);

        HttpResponse response = executeRequest(request, getAuthType());
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }

        BoxEntry entryObject = new BoxEntry(response.getJsonObject());
        return entryObject;
    }

    /**
     * Deletes the item rather than changing its permissions. Folders (cloudFile true) are deleted
     * with recursive=true, so their contents go too, and If-Match * lets the delete proceed
     * whatever the current etag.
     */
    @SneakyThrows
    @Override
    public void setReadOnly(String token, boolean cloudFile) {
       refreshAccessToken();

        String[] info = token.split(":", 2);
        String id = info[0];
        HttpDelete request = new HttpDelete(String.format(cloudFile ? "https://api.box.com/2.0/folders/%s?recursive=true" : "https://api.box.com/2.0/files/%s", id));
        request.setHeader("If-Match", "*");

        HttpResponse response = executeRequest(request, getAuthType());
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        response.close();
    }

    /**
     * Sets a shared link on the folder (cloudFile true) or file with access "open" or "company",
     * then returns the link's download_url.
     */
    @SneakyThrows
    @Override
    public String buildUrl(String id, boolean open, boolean cloudFile) {
        refreshAccessToken();

        String[] info = id.split(":", 2);
        String itemId = info[0];

        byte[] bytes = String.format("{\"shared_link\": {\"access\": \"%s\"}}", open ? "open" : "company").getBytes(charsetName);

        HttpPut request = new HttpPut(String.format(cloudFile ? "https://api.box.com/2.0/folders/%s" : "https://api.box.com/2.0/files/%s", itemId));
        request.setHeader("Content-Type", jsonType.toString());
        request.setHeader("Accept", jsonType.toString());
        HttpEntity httpEntity = new ByteArrayEntity(bytes);
        request.setEntity(httpEntity);

        HttpResponse response = executeRequest(request, getAuthType());
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }

        BoxEntry entryObject = new BoxEntry(response.getJsonObject());
        // BoxEntry keeps shared_link as the JSON text returned by optString, so it is parsed again
        // here. A response with no shared_link gives an empty string, which makes this constructor
        // throw JSONException, and a link without download_url returns an empty string.
        JSONObject js = new JSONObject(entryObject.getSharedLink());
        String downloadLink = js.optString("download_url");
        return downloadLink;
    }

    @Override
    public String getBaseUrl() {
        return "Box";
    }

    /**
     * Builds the authorization URL the user opens; its state=authenticated marker is what
     * requiresAuth later looks for on the returned link, and the client id comes from defaultAuth.
     */
    @Override
    public String getVersion() {
        return String.format("https://www.box.com/api/oauth2/authorize?response_type=code&client_id=%s&state=authenticated&redirect_uri=%s", defaultAuth.getKey(), toLocalPath("https://oauth-redirect.example/callback/"));
    }

    /**
     * Refreshes the access token and sends a request only while cachedUser is null; later calls
     * return the cached profile directly.
     */
    @SneakyThrows
    @Override
    public TokenSource getTokenSource() {
        if (cachedUser == null) {
            refreshAccessToken();
            HttpGet request = new HttpGet("https://api.box.com/2.0/users/me");
            request.setHeader("Accept", jsonType.toString());

            HttpResponse response = executeRequest(request, getAuthType());
            if (response.checkFailure()) {
                throw response.logAndGetException();
            }
            cachedUser = new BoxUser(response.getJsonObject());
        }
        return cachedUser;
    }
}
