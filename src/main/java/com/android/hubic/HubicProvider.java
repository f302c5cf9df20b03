/*
 * Connects the file manager to hubiC object storage through two APIs. Account calls (token
 * exchange, links, usage) send the OAuth token held in auth. File calls go to the container named
 * default at the storage endpoint and carry the X-Auth-Token header. refreshCredentials fills
 * accessToken and endpoint, and every storage call except openFile runs it first. Folders are
 * marker objects, and rename, move and delete are built from prefix listings, server-side copies
 * and per-object deletes.
 */
package com.android.hubic;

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
import com.android.mixplorer.options.BitmapUtils;
import com.android.mixplorer.options.FileUtils;
import com.android.util.UriUtils;

import lombok.SneakyThrows;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OVH Hubic Provider
 * 
 */
public class HubicProvider extends CloudClient {

    /**
     * The storage token and base URL from the credentials call. Both stay null until
     * refreshCredentials succeeds, and endpoint starts every storage URL.
     */
    private String accessToken, endpoint;
    /**
     * Usage info that getTokenSource fetches once and then keeps for the life of this provider.
     */
    private TokenSource accountInfo;

    public HubicProvider(String key, String secret, Charset charset, boolean verify) {
        super(charset, verify);
        // The root path gets an empty default entry. defaultAuth holds the app's client key and
        // secret, which every token request sends as client_id and client_secret.
        entries.put("/", new HubicFile());
        defaultAuth = new OAuthToken(key, secret);
    }

    @SneakyThrows
    private synchronized void refreshCredentials() {
        // Runs only while no auth is held or the storage token is still empty, so after one
        // success later calls return without any request.
        if (!hasAuth() || TextUtils.isEmpty(accessToken)) {
            // The secret of auth holds the refresh token, as set in resolveAuth and copyEntry. The
            // scope list is the same one that getVersion requests.
            byte[] body = String
                    .format("grant_type=refresh_token&refresh_token=%s&client_id=%s&client_secret=%s&scope=%s",
                            auth.getSecret(), defaultAuth.getKey(), defaultAuth.getSecret(),
                            "usage.r,account.r,getAllLinks.r,credentials.r,links.drw")
                    .getBytes();
            HttpPost req = new HttpPost("https://api.hubic.com/oauth/token");
            req.setHeader("Content-Type", formType.toString());
            req.setHeader("Accept", jsonType.toString());
            req.setEntity(new ByteArrayEntity(body));
            final HttpResponse resp = executeRequest(req, AuthType.BASIC);
            if (resp.checkFailure()) {
                throw new AuthException();
            }
            JSONObject json = resp.getJsonObject();
            // The new access token replaces the old one and the refresh token is kept. expires_in
            // is passed on as given.
            auth = new OAuthToken(json.getString("access_token"), auth.getSecret(), json.getInt("expires_in"));
            // The fresh bearer token is traded here for the storage token and endpoint, so this
            // call must come after auth is replaced.
            HttpGet r = new HttpGet("https://api.hubic.com/1.0/account/credentials");
            r.setHeader("Accept", jsonType.toString());
            final HttpResponse resp2 = executeRequest(r, AuthType.BEARER);
            if (resp2.checkFailure()) {
                throw resp2.logAndGetException();
            }
            json = resp2.getJsonObject();
            // optString gives an empty string for a missing key, and an empty token makes the next
            // call repeat the whole exchange.
            accessToken = json.optString("token");
            endpoint = json.optString("endpoint");
        }
    }

    // skips hubiC's own thumbnail and system entries
    private boolean loadChildren(String name) {
        // Null and empty names also give false, so makeDirectory skips them and listFolder drops
        // such entries.
        return !TextUtils.isEmpty(name) && !name.startsWith(".thumbnails.hubic") && !name.startsWith(".ovh");
    }

    @SneakyThrows
    @Override
    public FileInfoBase doPutFile(String path, String filename, long fileSize, InputStream data, ProgressListener pl) {
        // The stream is sent with fileSize as its length, and ProgressEntity reports to pl as it
        // is read. On success the response is closed and no entry is built.
        refreshCredentials();
        final InputStreamEntity input = new InputStreamEntity(data, fileSize);
        // The joined path follows /default. For path /a and filename b.txt, the URL is endpoint
        // plus /default/a/b.txt once joined and passed through toLocalPath.
        HttpPut req = new HttpPut(endpoint + String.format("/default%s", toLocalPath(FileUtils.joinPath(path, filename))));
        req.setHeader("Content-Type", octetType.toString());
        req.setHeader("X-Auth-Token", accessToken);
        req.setEntity(new ProgressEntity(input, pl));
        final HttpResponse response = executeSimple(req);
        if (response.checkFailure()) {
            throw response.logAndGetException();
        } else {
            response.close();
        }
        return null;
    }

    @SneakyThrows
    @Override
    public final FileInfoBase makeDirectory(String path, String name) {
        refreshCredentials();
        // A folder is an empty object with the application/directory type, which HubicFile reads
        // back as a folder. Names that fail loadChildren create nothing and raise no error.
        if (loadChildren(name)) {
            HttpPut req = new HttpPut(endpoint + String.format("/default%s", toLocalPath(FileUtils.joinPath(path, name))));
            req.setHeader("X-Auth-Token", accessToken);
            req.setHeader("Content-Type", "application/directory");
            final HttpResponse response = executeSimple(req);
            if (response.checkFailure()) {
                throw response.logAndGetException();
            } else {
                response.close();
            }
        }
        return null;
    }

    @SneakyThrows
    @Override
    public List listFolder(String path) {
        refreshCredentials();
        // substring(1) drops the leading slash, so /docs is listed with path=docs and the root
        // with an empty path. The path query asks for the direct children only.
        HttpGet req = new HttpGet(endpoint + String.format("/default?path=%s&format=json", toLocalPath(path.substring(1))));
        req.setHeader("Accept", jsonType.toString());
        req.setHeader("X-Auth-Token", accessToken);
        final HttpResponse response = executeSimple(req);
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        final JSONArray list = response.getJsonArray();
        final List result;
        // A null array gives an empty list rather than an error.
        if (list == null) {
            result = new ArrayList();
        } else {
            final int len = list.length();
            result = new ArrayList(len);
            for (int i = 0; i < len; i++) {
                final HubicFile fi = new HubicFile(list.optJSONObject(i));
                // Hidden service entries are left out here, while searchEntries keeps them.
                if (loadChildren(fi.getFileName())) {
                    result.add(fi);
                }
            }
        }
        return result;
    }

    @SneakyThrows
    @Override
    public void setReadOnly(String path, boolean ro) {
        refreshCredentials();
        // Despite its name, this deletes the item: ro tells a folder, whose objects go first.
        List<String> names = objectsUnder(path, ro);
        // The list runs from the marker to its deepest names, so walking it backwards deletes
        // children before parents. For /a holding a/b and a/b/c, deletes go /a/b/c, /a/b, then /a.
        // A failure throws and leaves the rest in place.
        for (int i = names.size() - 1; i >= 0; i--) {
            HttpDelete req = new HttpDelete(endpoint + String.format("/default%s", toLocalPath(names.get(i))));
            req.setHeader("X-Auth-Token", accessToken);
            final HttpResponse response = executeSimple(req);
            if (response.checkFailure()) {
                throw response.logAndGetException();
            } else {
                response.close();
            }
        }
    }

    /** The object at path, then when dir the objects below it in name order (parents first). */
    @SneakyThrows
    private List<String> objectsUnder(String path, boolean dir) {
        // The path itself comes first, so the marker is copied or deleted even when nothing lies
        // below it. Callers must have run refreshCredentials, because endpoint and accessToken are
        // used as they stand.
        List<String> names = new ArrayList<String>();
        names.add(path);
        if (dir) {
            // The prefix is the name without its leading slash plus a trailing slash. So /a lists
            // a/b but not a sibling such as ab, and the returned names get their slash back below.
            HttpGet req = new HttpGet(endpoint + String.format("/default?format=json&prefix=%s", toLocalPath(path.substring(1) + "/")));
            req.setHeader("Accept", jsonType.toString());
            req.setHeader("X-Auth-Token", accessToken);
            final HttpResponse response = executeSimple(req);
            if (response.checkFailure()) {
                throw response.logAndGetException();
            }
            final JSONArray list = response.getJsonArray();
            // Checking list for null in the condition lets a missing array add nothing.
            for (int i = 0; list != null && i < list.length(); i++) {
                names.add("/" + list.getJSONObject(i).getString("name"));
            }
        }
        return names;
    }

    /**
     * The storage has no rename or move: each object (a folder's marker and all below it) is copied
     * server-side to the same name under target, then, when move, the originals are deleted.
     */
    @SneakyThrows
    private void copyObjects(String path, String target, boolean dir, boolean move) {
        refreshCredentials();
        // Each name keeps its part after path. Copying /a to /x/a turns /a/b into /x/a/b, since
        // cutting /a's length off /a/b leaves /b.
        for (String name : objectsUnder(path, dir)) {
            HttpPut req = new HttpPut(endpoint + String.format("/default%s", toLocalPath(target + name.substring(path.length()))));
            req.setHeader("X-Auth-Token", accessToken);
            // X-Copy-From names the source as container plus object path. The PUT has no body and
            // the server makes the copy.
            req.setHeader("X-Copy-From", "default" + toLocalPath(name));
            final HttpResponse response = executeSimple(req);
            if (response.checkFailure()) {
                throw response.logAndGetException();
            } else {
                response.close();
            }
        }
        // Originals are deleted only after every copy succeeded, because a failed copy throws
        // before setReadOnly runs.
        if (move) {
            setReadOnly(path, dir);
        }
    }

    @Override
    public InputStream openFile(String path) {
        // Any failure, including a failed response, is caught and gives a null stream instead of
        // an exception.
        InputStream in = null;
        try {
            // The crop flag and the same thumbSize for width and height go in the query.
            // refreshCredentials is not run here, so this relies on an earlier call having set
            // endpoint and accessToken.
            final HttpGet req = new HttpGet(endpoint + String.format("/default%s?crop=yes&size=%sx%s", toLocalPath(path),
                    BitmapUtils.thumbSize, BitmapUtils.thumbSize));
            req.setHeader("X-Auth-Token", accessToken);
            final HttpResponse response = executeSimple(req);
            if (response.checkFailure()) {
                throw response.logAndGetException();
            }
            in = response.getStream();
        } catch (Exception e) {
        }
        return in;
    }

    /**
     * The target is newName joined to the parent folder of path. Every object under path lands at
     * the same relative place under the new name, and the originals are then deleted.
     */
    @Override
    public FileInfoBase moveEntry(String path, String newName, boolean dir) {
        // A rename: the item goes to newName in its own folder.
        copyObjects(path, FileUtils.joinPath(FileUtils.parentPath(path) + "/", newName), dir, true);
        return null;
    }

    @Override
    public FileInfoBase getEntry(String path, String newPath, boolean dir) {
        // A copy into the folder newPath under the same last name. move is false, so the original
        // stays.
        copyObjects(path, FileUtils.joinPath(newPath, FileUtils.getName(path)), dir, false);
        return null;
    }

    @SneakyThrows
    @Override
    public List searchEntries(String path, String query) {
        refreshCredentials();
        // The query is a prefix of full object names from the container root. It matches only
        // names that start with it, and path is not used.
        HttpGet req = new HttpGet(endpoint + String.format("/default?format=json&prefix=%s", encodeUrl(query)));
        req.setHeader("Accept", jsonType.toString());
        req.setHeader("X-Auth-Token", accessToken);
        final HttpResponse response = executeSimple(req);
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        final JSONArray list = response.getJsonArray();
        final List result;
        if (list == null) {
            result = new ArrayList();
        } else {
            final int len = list.length();
            result = new ArrayList(len);
            for (int i = 0; i < len; i++) {
                // Hidden service entries are not filtered here, and each name is cut to its last
                // segment by HubicFile.
                final HubicFile fi = new HubicFile((JSONObject) list.get(i));
                result.add(fi);
            }
        }
        return result;
    }

    @Override
    public String getVersion() {
        // The authorization URL sends the app's client id and the same scope that
        // refreshCredentials asks for, and the callback address passes through toLocalPath.
        return String.format("https://api.hubic.com/oauth/auth?client_id=%s&response_type=code&scope=%s&redirect_uri=%s",
                defaultAuth.getKey(), "usage.r,account.r,getAllLinks.r,credentials.r,links.drw",
                toLocalPath("https://callback.example/oauth/"));
    }

    @SneakyThrows
    @Override
    public String buildUrl(String path, boolean secure, boolean dir) {
        refreshCredentials();
        // The request asks for a read-only link to the object in the default container, with ttl
        // 30 and a type of dir or file taken from dir.
        byte[] body = String
                .format("{\"comment\":\"%s\",\"container\":\"%s\",\"mode\":\"ro\",\"ttl\":\"30\",\"type\":\"%s\",\"uri\":\"%s\"}",
                        "MiXplorer", "default", dir ? "dir" : "file", path)
                .getBytes(charsetName);
        HttpPost req = new HttpPost("https://api.hubic.com/1.0/account/links");
        req.setHeader("Content-Type", jsonType.toString());
        req.setHeader("Accept", jsonType.toString());
        req.setEntity(new ByteArrayEntity(body));
        // This account call uses the bearer token in auth, not the storage token. The link comes
        // back as indirectUrl, which is empty if absent.
        final HttpResponse response = executeRequest(req, AuthType.BEARER);
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        final JSONObject obj = response.getJsonObject();
        return obj.optString("indirectUrl");
    }

    @SneakyThrows
    @Override
    public void copyEntry(String path, String token, String refreshToken) {
        // Both tokens must be non-empty, even when auth is already held.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(refreshToken)) {
            throw new AuthException();
        }
        // Only the first call, made while no auth is held, sets up the session. The given pair
        // becomes auth with -1 as expiry, and refreshCredentials uses the refresh token at once.
        // The renewed pair is then saved into the bookmark for the root of path.
        if (!hasAuth()) {
            auth = new OAuthToken(token, refreshToken, -1L);
            refreshCredentials();
            RemoteEntry bookmark = AppImpl.settings.getEntry(FileUtils.getRootPath(path), MenuType.BOOKMARK);
            bookmark.setCredentials(auth.getKey(), auth.getSecret());
            AppImpl.settings.updateEntry(bookmark);
        }
    }

    @Override
    public String getAccountId() {
        return null;
    }

    @SneakyThrows
    @Override
    public HttpResponse readRange(String path, long offset, long end) {
        refreshCredentials();
        HttpGet req = new HttpGet(endpoint + String.format("/default%s", toLocalPath(path)));
        // For example, offset 100 with end 199 sends bytes=100-199, which is 200 bytes, and offset
        // 100 with end 0 sends bytes=100-.
        if (offset > 0 || end > 0) {
            // Only offset > 0 or end > 0 sends a Range header. The end is the HTTP last-byte
            // position; an end of 0 or less leaves the range open-ended.
            req.setHeader("Range", "bytes=" + offset + "-" + (end > 0 ? end : ""));
        }
        req.setHeader("Accept", anyType.toString());
        req.setHeader("X-Auth-Token", accessToken);
        final HttpResponse response = executeSimple(req);
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        // The response stays open so the caller can read its body.
        return response;
    }

    @SneakyThrows
    @Override
    public OAuthToken resolveAuth(String code, String regURL) {
        // code is a whole redirect URI, and only its code query parameter is sent. The
        // redirect_uri must match the callback used when authorizing.
        final byte[] body = String.format(
                "grant_type=authorization_code&client_id=%s&client_secret=%s&code=%s&redirect_uri=%s",
                defaultAuth.getKey(), defaultAuth.getSecret(), UriUtils.rebuildUri(code).getQueryParameter("code"),
                "https://callback.example/oauth/").getBytes();
        HttpPost req = new HttpPost("https://api.hubic.com/oauth/token");
        req.setHeader("Content-Type", formType.toString());
        req.setHeader("Accept", jsonType.toString());
        req.setEntity(new ByteArrayEntity(body));
        // No auth type is added here, because the client id and secret travel in the form body.
        final HttpResponse response = executeSimple(req);
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        JSONObject json = response.getJsonObject();
        // The returned pair replaces auth, and its secret is the refresh token that
        // refreshCredentials sends later.
        auth = new OAuthToken(json.getString("access_token"), json.getString("refresh_token"), json.getInt("expires_in"));
        return auth;
    }

    @Override
    public boolean requiresAuth(String path) {
        // True only for a non-empty path that contains ?code=, the redirect form whose code
        // resolveAuth reads.
        return !TextUtils.isEmpty(path) && path.contains("?code=");
    }

    @SneakyThrows
    @Override
    public TokenSource getTokenSource() {
        // Fetched once: later calls return the cached object, so the usage figures stay as first
        // read.
        if (accountInfo == null) {
            refreshCredentials();
            HttpGet req = new HttpGet("https://api.hubic.com/1.0/account/usage");
            req.setHeader("Accept", jsonType.toString());
            final HttpResponse response = executeRequest(req, AuthType.BEARER);
            if (response.checkFailure()) {
                throw response.logAndGetException();
            }
            final JSONObject obj = response.getJsonObject();
            accountInfo = new HubicAccount(obj);
        }
        return accountInfo;
    }

    @Override
    public void onDisconnect() {
    }

    /**
     * dest is the item and path the target folder. With dest /a/f and path /b, the objects go
     * under /b/f and the originals are then removed by setReadOnly.
     */
    @Override
    public FileInfoBase createFolder(String dest, String path, boolean dir) {
        // A move: dest is copied into the folder path, then deleted.
        copyObjects(dest, FileUtils.joinPath(path, FileUtils.getName(dest)), dir, true);
        return null;
    }

    @Override
    public String getBaseUrl() {
        return "Hubic";
    }

}
