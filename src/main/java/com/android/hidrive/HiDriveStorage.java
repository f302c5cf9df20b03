/*
 * Connects the file manager to the HiDrive web API over HTTP and maps file operations onto its
 * REST endpoints. Each operation first calls refreshToken so that auth holds a usable access
 * token, builds a request through executeRequest or a direct HttpGet/HttpPost, and throws the
 * response's exception on failure. Successful JSON replies become HiDriveFile entries or lists of
 * them. OAuth setup runs through getVersion (authorize address), requiresAuth (detects the
 * callback) and resolveAuth (exchanges the code), and account details are fetched once and cached.
 */
package com.android.hidrive;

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

public class HiDriveStorage extends CloudClient {

    /**
     * Lazily filled by getTokenSource and reused for the lifetime of this client.
     */
    private TokenSource accountInfo;

    /**
     * defaultAuth keeps the client id and secret, which every token request sends. The root "/" is
     * seeded with an empty HiDriveFile entry.
     */
    public HiDriveStorage(String id, String secret, Charset encoding, boolean disableChunking) {
        super(encoding, disableChunking);
        entries.put("/", new HiDriveFile());
        defaultAuth = new OAuthToken(id, secret);
    }

    /**
     * Plain request: no body entity, start 0 and end -1, so neither a Range header nor the "any
     * type" Accept header is sent.
     */
    private HttpResponse request(String method, String url, String[] params) {
        return executeRequest(method, url, params, null, 0, -1);
    }

    /**
     * Same as request, but start and end are passed through so a Range header and the GET Accept
     * switch can apply.
     */
    private HttpResponse requestRange(String method, String url, String[] params, long start, long end) {
        return executeRequest(method, url, params, null, start, end);
    }

    // params holds alternating names and values
    @SneakyThrows
    private HttpResponse executeRequest(String method, String url, String[] params, ProgressEntity pe, long start, long end) {
        HttpRequestBase req;
        if (method.equals("PUT")) {
            Uri.Builder uri = UriUtils.rebuildUri(url).buildUpon();
            // params must have an even length; an odd length makes params[i + 1] read past the end
            // and throw. For example {"overwrite", "true"} appends overwrite=true to the query.
            for (int i = 0; i < params.length; i++) {
                if (i % 2 == 0) {
                    uri.appendQueryParameter(params[i], params[i + 1]);
                }
            }
            // The body comes from pe, so the caller supplies the upload stream and progress
            // reporting.
            HttpPut put = new HttpPut(toLocalPath(uri.build().toString()));
            put.setHeader("Content-Type", octetType.toString());
            put.setEntity(pe);
            req = put;
        } else if (method.equals("GET")) {
            // The URL is encoded before the parameters are appended, which Uri encodes itself.
            Uri.Builder uri = UriUtils.rebuildUri(toLocalPath(url)).buildUpon();
            for (int i = 0; i < params.length; i++) {
                if (i % 2 == 0) {
                    uri.appendQueryParameter(params[i], params[i + 1]);
                }
            }
            req = new HttpGet(uri.build().toString());
        } else {
            HttpPost post = new HttpPost(toLocalPath(url));
            post.setHeader("Content-Type", formType.toString());
            // Unlike PUT and GET, POST sends the pairs as a form body and skips any pair whose
            // value is null.
            List nvps = new ArrayList();
            for (int i = 0; i < params.length; i = i + 2) {
                if (params[i + 1] != null) {
                    nvps.add(new org.apache.http.message.BasicNameValuePair(params[i], params[i + 1]));
                }
            }
            try {
                post.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(nvps, charsetName));
            } catch (UnsupportedEncodingException e) {
                // SneakyThrows lets this checked exception leave a method that declares none.
                throw new Exception(e);
            }
            req = post;
        }

        // Only a GET with end >= 0 accepts any content type, which lets readRange fetch raw file
        // bytes; every other request asks for JSON.
        req.setHeader("Accept", ((method.equals("GET") && end >= 0) ? anyType.toString() : jsonType.toString()));

        // A Range header is only sent for start > 0 or end > 0. A read from 0 gets the whole body when
        // no end is set.
        if (start > 0 || end > 0) {
            // For example start 100 and end -1 give "bytes=100-", while start 0 and end 499 give
            // "bytes=0-499".
            req.setHeader("Range", "bytes=" + start + "-" + (end > 0 ? end : ""));
        }

        return executeSimple(req);
    }

    /**
     * Synchronized so concurrent callers run the hasAuth check and the token exchange one at a
     * time. It does nothing while hasAuth reports a usable token.
     */
    private synchronized void refreshToken() throws AuthException, IOException, InvalidKeyException, JSONException {
        if (!hasAuth()) {
            // The current token's secret is sent as the refresh token, together with the client id
            // and secret from defaultAuth.
            String params = String.format("grant_type=refresh_token&refresh_token=%s&client_id=%s&client_secret=%s",

                    auth.getSecret(), defaultAuth.getKey(), defaultAuth.getSecret());

            byte[] bytes = params.getBytes();

            HttpPost post = new HttpPost("https://www.hidrive.strato.com/oauth2/token");
            post.setHeader("Content-Type", formType.toString());
            post.setHeader("Accept", jsonType.toString());
            post.setEntity(new ByteArrayEntity(bytes));

            HttpResponse response = executeSimple(post);

            // Any failed refresh is reported as AuthException, not as the response's own
            // exception.
            if (response.checkFailure()) throw new AuthException();

            JSONObject jAuth = response.getJsonObject();
            // The whole token is replaced, including the new refresh token, so the next refresh
            // uses the latest one.
            auth = new OAuthToken(jAuth.getString("access_token"), jAuth.getString("refresh_token"), jAuth.getString("token_type"), jAuth.getInt("expires_in"));
        }
    }

    /**
     * Chooses the header scheme from the token_type kept as the token's extra value, compared
     * without case; "Bearer" gives BEARER, "basic" gives BASIC and anything else gives NONE.
     */
    private AuthType authScheme() {
        return "bearer".equalsIgnoreCase(auth.getExtra()) ? AuthType.BEARER : "basic".equalsIgnoreCase(auth.getExtra()) ? AuthType.BASIC : AuthType.NONE;
    }

    @Override
    @SneakyThrows
    public HttpResponse readRange(String file, long start, long end) {
        refreshToken();
        String[] params = {};
        // The access token goes in the query string; file is appended directly after the root
        // path.
        HttpResponse response = requestRange("GET", String.format("https://api.hidrive.strato.com/2.1/dir/root%s?access_token=%s", file, auth.getKey()), params, start, end);
        if (response.checkFailure()) throw response.logAndGetException();

        return response;
    }

    @Override
    @SneakyThrows
    public OAuthToken resolveAuth(String url, String pass) {
        // Exchanges the "code" query parameter of the callback URL for tokens, using the same
        // redirect address that getVersion sends to the authorize page.
        String params = String.format("client_id=%s&client_secret=%s&grant_type=%s&%s",

                defaultAuth.getKey(),

                defaultAuth.getSecret(),

                "authorization_code",

                "code=" + UriUtils.rebuildUri(url).getQueryParameter("code") + "&redirect_uri=" + "https://oauth-callback.example/callback/");

        byte[] bytes = params.getBytes();

        HttpPost post = new HttpPost("https://www.hidrive.strato.com/oauth2/token");
        post.setHeader("Content-Type", formType.toString());
        post.setHeader("Accept", jsonType.toString());
        post.setEntity(new ByteArrayEntity(bytes));

        HttpResponse response = executeSimple(post);

        if (response.checkFailure()) throw response.logAndGetException();

        JSONObject jAuth = response.getJsonObject();
        // The new token is both stored on this client and returned to the caller.
        auth = new OAuthToken(jAuth.getString("access_token"), jAuth.getString("refresh_token"), jAuth.getString("token_type"), jAuth.getInt("expires_in"));
        return auth;

    }

    @Override
    @SneakyThrows
    public FileInfoBase doPutFile(String intoPath, String filename, long size, InputStream source, ProgressListener pl) {
        refreshToken();
        String[] params = {"overwrite", "true"};
        // Uploads to intoPath/filename with overwrite=true, streaming size bytes from source
        // through a ProgressEntity so pl sees progress.
        HttpResponse response = executeRequest("PUT", String.format("https://api.hidrive.strato.com/2.1/dir/root%s?access_token=%s", FileUtils.joinPath(intoPath, filename), auth.getKey()), params, new ProgressEntity(new InputStreamEntity(source, size), pl), 0, -1);

        if (response.checkFailure()) throw response.logAndGetException();

        return new HiDriveFile(response.getJsonObject());
    }

    @Override
    @SneakyThrows
    public FileInfoBase getEntry(String from, String to, boolean copy) {
        refreshToken();
        // Copies from to the folder to, keeping the source's name, for example from "/a/b.txt" and
        // to "/c" give to_path "/c/b.txt".
        String[] params = {"root", "root", "from_path", from, "to_path", FileUtils.joinPath(to, FileUtils.getName(from))};

        HttpResponse response = request("POST", String.format("https://api.hidrive.strato.com/2.1/Fileops/Copy?access_token=%s", auth.getKey()), params);

        if (response.checkFailure()) throw response.logAndGetException();

        return new HiDriveFile(response.getJsonObject());
    }

    @Override
    @SneakyThrows
    public String buildUrl(String path, boolean show, boolean file) {
        refreshToken();
        // Posts to the share endpoint for path with cancel set to the inverse of show, and returns
        // the "url" field of the reply, or an empty string if it is absent.
        String[] params = {"cancel", String.valueOf(!show)};

        HttpResponse response = request("POST", String.format("https://api.hidrive.strato.com/2.1/Shares/root%s?access_token=%s", path, auth.getKey()), params);

        if (response.checkFailure()) throw response.logAndGetException();

        return response.getJsonObject().optString("url");
    }

    @Override
    @SneakyThrows
    public void copyEntry(String url, String id, String secret) {
        // Empty id or secret is rejected before any state changes.
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(secret)) throw new AuthException();

        if (!hasAuth()) {

            // Builds a token from the given id and secret and runs refreshToken on it.
            auth = new OAuthToken(id, secret, -1);

            refreshToken();

            // The resulting key and secret are written back to the bookmark for the URL's root
            // path, so refreshToken must run first.
            RemoteEntry e = AppImpl.settings.getEntry(FileUtils.getRootPath(url), MenuType.BOOKMARK);

            e.setCredentials(auth.getKey(), auth.getSecret());
            AppImpl.settings.updateEntry(e);
        }
    }

    @Override
    @SneakyThrows
    public void setReadOnly(String from, boolean enforce) {
        refreshToken();
        // Sends a Delete file operation for the given path; the response body is not read, only
        // closed.
        String[] params = {"root", "root", "path", from};

        HttpResponse response = request("POST", String.format("https://api.hidrive.strato.com/2.1/Fileops/Delete?access_token=%s", auth.getKey()), params);

        if (response.checkFailure()) throw response.logAndGetException();

        response.close();
    }

    @Override
    public boolean requiresAuth(String url) {
        // True only for a non-empty URL that starts with the OAuth callback address and carries a
        // "code=" parameter, the case resolveAuth handles.
        return !TextUtils.isEmpty(url) && url.startsWith("https://oauth-callback.example/callback/") && url.contains("code=");
    }

    @Override
    @SneakyThrows
    public final FileInfoBase makeDirectory(String destPath, String subName) {
        refreshToken();
        // Creates the folder subName inside destPath and returns the entry built from the reply.
        String[] params = {"root", "root", "path", FileUtils.joinPath(destPath, subName)};
        HttpResponse response = request("POST", String.format("https://api.hidrive.strato.com/2.1/Fileops/CreateFolder?access_token=%s", auth.getKey()), params);

        if (response.checkFailure()) throw response.logAndGetException();

        return new HiDriveFile(response.getJsonObject());
    }

    @Override
    @SneakyThrows
    public FileInfoBase createFolder(String from, String destPath, boolean enforce) {
        refreshToken();
        // Moves from into destPath under its current name, using the same path rule as the copy
        // above.
        String[] params = {"root", "root", "from_path", from, "to_path", FileUtils.joinPath(destPath, FileUtils.getName(from))};
        HttpResponse response = request("POST", String.format("https://api.hidrive.strato.com/2.1/Fileops/Move?access_token=%s", auth.getKey()), params);

        if (response.checkFailure()) throw response.logAndGetException();

        return new HiDriveFile(response.getJsonObject());
    }

    @Override
    public String getBaseUrl() {
        return "HiDrive";
    }

    @Override
    @SneakyThrows
    public List listFolder(String id) {
        refreshToken();

        // Unlike the other calls, the access token is not put in the URL; authentication goes
        // through the scheme passed to executeRequest below.
        HttpGet get = new HttpGet(String.format("https://api.hidrive.strato.com/2.1/dir?path=root%s", toLocalPath(id)));
        get.setHeader("Accept", jsonType.toString());

        HttpResponse response = executeRequest(get, authScheme());

        if (response.checkFailure()) throw response.logAndGetException();

        JSONArray items = response.getJsonObject().optJSONArray("contents");

        // A reply with no "contents" array yields an empty list rather than an error.
        if (items == null) return new ArrayList();

        int length = items.length();
        List<FileInfoBase> entries = new ArrayList<>(length);

        for (int i = 0; i < length; i++) {
            entries.add(new HiDriveFile(items.optJSONObject(i)));
        }

        return entries;
    }

    @Override
    @SneakyThrows
    public FileInfoBase moveEntry(String fromFile, String newName, boolean fileExists) {
        refreshToken();
        // Renames in place: the target keeps the parent folder of fromFile and takes newName, for
        // example "/a/old.txt" with "new.txt" gives "/a/new.txt".
        String[] params = {"root", "root", "from_path", fromFile, "to_path", FileUtils.joinPath(FileUtils.getParent(fromFile), newName)};

        HttpResponse response = request("POST", String.format("https://api.hidrive.strato.com/2.1/Fileops/Move?access_token=%s", auth.getKey()), params);

        if (response.checkFailure()) throw response.logAndGetException();

        return new HiDriveFile(response.getJsonObject());
    }

    @Override
    public InputStream openFile(String url) {
        try {
            // Requests a medium-size, cropped JPEG thumbnail of the file at url.
            String[] params = {"size", "m", "crop", "true", "format", "jpeg"};

            HttpResponse response = request("GET", String.format("https://api.hidrive.strato.com/2.1/Thumbnails/root%s?access_token=%s", url, auth.getKey()), params);

            if (response.checkFailure()) throw response.logAndGetException();

            // Any failure, including a failed response, is caught below and turns into a null
            // stream.
            return response.getStream();
        } catch (Exception e) {
        }

        return null;
    }

    @Override
    public String getAccountId() {
        return null;
    }

    @Override
    @SneakyThrows
    public List searchEntries(String from, String keyword) {
        refreshToken();

        // Deleted items are excluded, and the URL caps results at 10000 files.
        String[] params = {"query", keyword, "include_deleted", "false"};

        HttpResponse response = request("GET", String.format("https://api.hidrive.strato.com/2.1/Search/root%s?file_limit=10000&access_token=%s", from, auth.getKey()), params);

        if (response.checkFailure()) throw response.logAndGetException();

        // Unlike listFolder, the search reply is a top-level JSON array; if it is missing, the
        // result is an empty list.
        JSONArray items = response.getJsonArray();

        if (items == null) return new ArrayList();

        int length = items.length();
        List<FileInfoBase> entries = new ArrayList<>(length);

        for (int i = 0; i < length; i++) {
            entries.add(new HiDriveFile(items.optJSONObject(i)));
        }

        return entries;
    }

    @Override
    public String getVersion() {
        String scope = "admin,rw";
        // Builds the authorize page address with the client id, the encoded callback address and
        // scope "admin,rw"; its code later reaches resolveAuth.
        return String.format("https://www.hidrive.strato.com/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=%s&scope=%s", defaultAuth.getKey(), toLocalPath("https://oauth-callback.example/callback/"), scope);
    }

    @Override
    @SneakyThrows
    public TokenSource getTokenSource() {

        // Account info is fetched only on the first call; later calls return the cached object
        // without refreshing the token.
        if (accountInfo == null) {
            refreshToken();
            HttpGet get = new HttpGet(String.format("https://api.hidrive.strato.com/2.1/Account/Info?access_token=%s", auth.getKey()));
            get.setHeader("Accept", jsonType.toString());

            HttpResponse response = executeRequest(get, authScheme());

            if (response.checkFailure()) throw response.logAndGetException();
            // Quota and user name are read by AccountInfo from the JSON reply.
            accountInfo = new AccountInfo(response.getJsonObject());
        }

        return accountInfo;
    }

    @Override
    public void onDisconnect() {
    }

}
