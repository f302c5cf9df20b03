/*
 * Connects the app's cloud-client interface to the Baidu PCS REST API, and each file path it sends
 * sits under /apps/MiFileExplorer. Sign-in runs in three steps: getVersion builds the login URL,
 * requiresAuth spots the callback URL carrying a code, and resolveAuth trades that code for access
 * and refresh tokens kept in auth. Most request methods first call refreshToken, which renews auth
 * through the refresh-token grant when hasAuth reports false. They then pass the access token as a
 * query parameter and throw the response's exception on failure. Those methods rethrow whatever
 * they catch, checked or not, through rethrow, except openFile, which returns null instead.
 */
package com.android.baidu;

import android.text.TextUtils;

import com.android.cloud.AuthException;
import com.android.cloud.CloudClient;
import com.android.cloud.HttpResponse;
import com.android.cloud.OAuthToken;
import com.android.cloud.ProgressEntity;
import com.android.cloud.ProgressInputStream;
import com.android.cloud.ProgressListener;
import com.android.cloud.TokenSource;
import com.android.util.UriUtils;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.RemoteEntry;
import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.options.FileUtils;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduStorage extends CloudClient {
    /**
     * Filled by the first successful getTokenSource call; it is private and never reset here, so
     * later calls reuse that first result.
     */
    private TokenSource cachedQuota;

    public BaiduStorage(String key, String secret, Charset charset, boolean trustAllCert) {
        super(charset, trustAllCert);
        // The root "/" is seeded with an item whose id is "0", so it exists before any listing.
        this.entries.put("/", new BaiduFileItem());
        // defaultAuth keeps the app's client id and secret, sent as client credentials by
        // getVersion, resolveAuth and refreshToken, while auth holds the user's tokens.
        this.defaultAuth = new OAuthToken(key, secret);
    }

    @Override
    public FileInfoBase createFolder(String cloudPath, String targetDir, boolean move) {
        try {
            // Runs first so that auth.getKey() below is a current access token.
            refreshToken();
            // Sends a PCS move that puts the entry, under its own name, into targetDir; the method
            // returns null or throws.
            HttpPost req = new HttpPost("https://pcs.baidu.com/rest/2.0/pcs/file" + String.format("?method=move&access_token=%s&from=/apps/MiFileExplorer%s&to=/apps/MiFileExplorer%s", new Object[]{this.auth.getKey(), toLocalPath(cloudPath), toLocalPath(FileUtils.joinPath(targetDir, FileUtils.getName(cloudPath)))}));
            HttpResponse resp = executeSimple(req);
            // A failed status becomes the response's own exception, which the catch passes through
            // rethrow.
            if (resp.checkFailure()) {
                throw resp.logAndGetException();
            }
            // The body is not read, so the response is closed here.
            resp.close();
            return null;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public FileInfoBase getEntry(String cloudPath, String targetDir, boolean move) {
        try {
            refreshToken();
            // Same request as createFolder but with method=copy, so the source stays in place; it
            // also asks for a JSON reply.
            HttpPost req = new HttpPost("https://pcs.baidu.com/rest/2.0/pcs/file" + String.format("?method=copy&access_token=%s&from=/apps/MiFileExplorer%s&to=/apps/MiFileExplorer%s", new Object[]{this.auth.getKey(), toLocalPath(cloudPath), toLocalPath(FileUtils.joinPath(targetDir, FileUtils.getName(cloudPath)))}));
            req.setHeader("Accept", this.jsonType.toString());
            HttpResponse resp = executeSimple(req);
            if (resp.checkFailure()) {
                throw resp.logAndGetException();
            }
            resp.close();
            return null;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public void copyEntry(String cloudPath, String code, String redirectUri) {
        try {
            // Both values are needed to build the token below; if either is empty the call fails
            // at once with AuthException.
            if (TextUtils.isEmpty(code) || TextUtils.isEmpty(redirectUri)) {
                throw new AuthException();
            }
            if (!hasAuth()) {
                // code becomes the token's key and redirectUri its secret, which refreshToken then
                // sends as the refresh token; the expiry given is -1.
                this.auth = new OAuthToken(code, redirectUri, -1L);
                refreshToken();
                // Store the refreshed tokens in the matching bookmark
                RemoteEntry entry = AppImpl.settings.getEntry(FileUtils.getRootPath(cloudPath), MenuType.BOOKMARK);
                // The bookmark is looked up by the root of cloudPath, and it receives the key and
                // secret only after refreshToken has run.
                entry.setCredentials(this.auth.getKey(), this.auth.getSecret());
                AppImpl.settings.updateEntry(entry);
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public void setReadOnly(String cloudPath, boolean readOnly) {
        try {
            refreshToken();
            // Sends a PCS delete for cloudPath under the app prefix.
            HttpPost req = new HttpPost("https://pcs.baidu.com/rest/2.0/pcs/file" + String.format("?method=delete&access_token=%s&path=/apps/MiFileExplorer%s", new Object[]{this.auth.getKey(), toLocalPath(cloudPath)}));
            req.setHeader("Accept", this.jsonType.toString());
            HttpResponse resp = executeSimple(req);
            if (resp.checkFailure()) {
                throw resp.logAndGetException();
            }
            resp.close();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public boolean requiresAuth(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith("callback://oauth") && url.contains("code=");
    }

    @Override
    public final FileInfoBase makeDirectory(String cloudPath, String displayName) {
        try {
            refreshToken();
            // The new folder path is displayName joined onto cloudPath.
            HttpPost req = new HttpPost("https://pcs.baidu.com/rest/2.0/pcs/file" + String.format("?method=mkdir&access_token=%s&path=/apps/MiFileExplorer%s", new Object[]{this.auth.getKey(), toLocalPath(FileUtils.joinPath(cloudPath, displayName))}));
            req.setHeader("Accept", this.jsonType.toString());
            HttpResponse resp = executeSimple(req);
            if (resp.checkFailure()) {
                throw resp.logAndGetException();
            }
            // The reply is parsed as a file item and then marked as a directory, whatever its
            // isdir field held.
            BaiduFileItem ret = new BaiduFileItem(resp.getJsonObject());
            ret.isDirectory = true;
            return ret;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public FileInfoBase moveEntry(String oldPath, String newPath, boolean dryrun) {
        try {
            refreshToken();
            // newPath is joined onto the parent of oldPath, so the entry stays in its folder and
            // only its name changes.
            HttpPost req = new HttpPost("https://pcs.baidu.com/rest/2.0/pcs/file" + String.format("?method=move&access_token=%s&from=/apps/MiFileExplorer%s&to=/apps/MiFileExplorer%s", new Object[]{this.auth.getKey(), toLocalPath(oldPath), toLocalPath(FileUtils.joinPath(FileUtils.getParent(oldPath), newPath))}));
            HttpResponse resp = executeSimple(req);
            if (resp.checkFailure()) {
                throw resp.logAndGetException();
            }
            resp.close();
            return null;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public String getBaseUrl() {
        return "Baidu";
    }

    @Override
    public String getVersion() {
        return String.format("https://openapi.baidu.com/oauth/2.0/authorize?client_id=%s&response_type=code&display=mobile&force_login=1&scope=%s&redirect_uri=%s", new Object[]{this.defaultAuth.getKey(), "basic netdisk", toLocalPath("callback://oauth")});
    }

    @Override
    public List listFolder(String cloudPath) {
        try {
            refreshToken();
            // Here toLocalPath is applied to the whole query string, not to the path alone.
            HttpGet req = new HttpGet("https://pcs.baidu.com/rest/2.0/pcs/file" + toLocalPath(String.format("?method=list&access_token=%s&path=/apps/MiFileExplorer%s", new Object[]{this.auth.getKey(), cloudPath})));
            req.setHeader("Accept", this.jsonType.toString());
            HttpResponse resp = executeSimple(req);
            if (resp.checkFailure()) {
                throw resp.logAndGetException();
            }
            // A reply without a list array gives an empty list, not an error.
            JSONArray entries = resp.getJsonObject().optJSONArray("list");
            if (entries == null) {
                return new ArrayList();
            }
            int size = entries.length();
            List ret = new ArrayList(size);
            for (int i = 0; i < size; i++) {
                // Each list element becomes one BaiduFileItem, kept in server order.
                ret.add(new BaiduFileItem(entries.optJSONObject(i)));
            }
            return ret;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public void onDisconnect() {
    }

    @Override
    public OAuthToken resolveAuth(String token, String code) {
        try {
            byte[] authData = String.format("grant_type=authorization_code&client_id=%s&client_secret=%s&code=%s&redirect_uri=%s", new Object[]{this.defaultAuth.getKey(), this.defaultAuth.getSecret(), UriUtils.rebuildUri(token).getQueryParameter("code"), "callback://oauth"}).getBytes();
            HttpPost req = new HttpPost("https://openapi.baidu.com/oauth/2.0/token");
            req.setHeader("Content-Type", this.formType.toString());
            req.setHeader("Accept", this.jsonType.toString());
            req.setEntity(new ByteArrayEntity(authData));
            HttpResponse resp = executeSimple(req);
            if (resp.checkFailure()) {
                throw resp.logAndGetException();
            }
            JSONObject respJson = resp.getJsonObject();
            // getString and getInt throw JSONException when a field is missing. On success, the
            // new token replaces auth and is returned.
            this.auth = new OAuthToken(respJson.getString("access_token"), respJson.getString("refresh_token"), respJson.getInt("expires_in"));
            return this.auth;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public String getAccountId() {
        return null;
    }

    @Override
    public TokenSource getTokenSource() {
        try {
            // A failed fetch leaves cachedQuota null, so the next call tries again.
            if (this.cachedQuota == null) {
                refreshToken();
                // The quota request takes only the access token, with no path.
                HttpGet req = new HttpGet("https://pcs.baidu.com/rest/2.0/pcs/quota" + String.format("?method=info&access_token=%s", new Object[]{this.auth.getKey()}));
                req.setHeader("Accept", this.jsonType.toString());
                HttpResponse resp = executeSimple(req);
                if (resp.checkFailure()) {
                    throw resp.logAndGetException();
                }
                this.cachedQuota = new BaiduQuotaInfo(resp.getJsonObject());
            }
            return this.cachedQuota;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Renews auth only when hasAuth reports false, sending auth's secret as the refresh token and
     * defaultAuth as client credentials. synchronized makes concurrent calls on one client run one
     * after another.
     */
    private synchronized void refreshToken() throws AuthException, IOException, InvalidKeyException, JSONException {
        if (!hasAuth()) {
            byte[] authData = String.format("grant_type=refresh_token&refresh_token=%s&client_id=%s&client_secret=%s&scope=%s", new Object[]{this.auth.getSecret(), this.defaultAuth.getKey(), this.defaultAuth.getSecret(), "basic netdisk"}).getBytes();
            HttpPost req = new HttpPost("https://openapi.baidu.com/oauth/2.0/token");
            req.setHeader("Content-Type", this.formType.toString());
            req.setHeader("Accept", this.jsonType.toString());
            req.setEntity(new ByteArrayEntity(authData));
            HttpResponse resp = executeSimple(req);
            if (resp.checkFailure()) {
                // A failed refresh throws a plain AuthException, not the response's own exception
                // as the other calls do.
                throw new AuthException();
            }
            JSONObject respJson = resp.getJsonObject();
            // The reply's new refresh token is stored too, so the next renewal sends it.
            this.auth = new OAuthToken(respJson.getString("access_token"), respJson.getString("refresh_token"), respJson.getInt("expires_in"));
        }
    }

    public String toLocalPath(String cloudPath, boolean checkForChanges, boolean forceEncode) {
        try {
            throw new Exception();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public InputStream openFile(String cloudPath) {
        ProgressInputStream inputStream = null;
        try {
            // Asks PCS for a 120 by 120 thumbnail at quality 100, not the file content;
            // refreshToken is not called first, so auth is used as it stands.
            HttpResponse resp = executeSimple(new HttpGet("https://pcs.baidu.com/rest/2.0/pcs/thumbnail" + String.format("?method=generate&access_token=%s&path=/apps/MiFileExplorer%s&quality=%s&width=%s&height=%s", new Object[]{this.auth.getKey(), toLocalPath(cloudPath), Integer.valueOf(100), Integer.valueOf(120), Integer.valueOf(120)})));
            if (resp.checkFailure()) {
                throw resp.logAndGetException();
            }
            inputStream = resp.getStream();
            return inputStream;
        } catch (Exception e) {
            return inputStream;
        }
    }

    @Override
    public HttpResponse readRange(String cloudPath, long start, long end) {
        try {
            refreshToken();
            HttpGet req = new HttpGet("https://pcs.baidu.com/rest/2.0/pcs/file" + String.format("?method=download&access_token=%s&path=/apps/MiFileExplorer%s", new Object[]{this.auth.getKey(), toLocalPath(cloudPath)}));
            // A Range header is added only when start > 0 or end > 0. start 500 with end 0 gives
            // "bytes=500-", and with end 999 gives "bytes=500-999". start 0 downloads the
            // whole file only if end is not set.
            if (start > 0 || end > 0) {
                String str = "Range";
                StringBuilder append = new StringBuilder().append("bytes=").append(start).append("-");
                Object valueOf = end > 0 ? (Object) Long.valueOf(end) : "";
                req.setHeader(str, append.append(valueOf).toString());
            }
            // Any content type is accepted, since the body is raw file bytes.
            req.setHeader("Accept", this.anyType.toString());
            HttpResponse resp = executeSimple(req);
            if (resp.checkFailure()) {
                throw resp.logAndGetException();
            }
            // The response is returned open, so the caller reads its stream and owns closing it.
            return resp;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public FileInfoBase doPutFile(String cloudPath, String displayName, long fileSize, InputStream fileStream, ProgressListener listener) {
        try {
            refreshToken();
            // ondup=overwrite makes the upload replace a file of the same name; the target is
            // displayName inside cloudPath.
            HttpPost req = new HttpPost("https://pcs.baidu.com/rest/2.0/pcs/file" + String.format("?method=upload&access_token=%s&path=/apps/MiFileExplorer%s&ondup=overwrite", new Object[]{this.auth.getKey(), toLocalPath(FileUtils.joinPath(cloudPath, displayName))}));
            // The stream goes into one multipart part named file, and UploadEntity reports
            // fileSize as its length.
            HttpEntity entity = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setCharset(this.charset).addPart("file", new UploadEntity(fileStream, displayName, fileSize)).build();
            // The built multipart body is wrapped together with listener before it becomes the
            // request entity.
            ProgressEntity progressEntity = new ProgressEntity(entity, listener);
            req.setEntity(progressEntity);
            HttpResponse resp = executeSimple(req);
            if (resp.checkFailure()) {
                throw resp.logAndGetException();
            }
            // The upload reply describes the stored file and becomes the returned item.
            return new BaiduFileItem(resp.getJsonObject());
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public List searchEntries(String cloudPath, String query) {
        try {
            refreshToken();
            // The search term goes through encodeUrl and is appended after toLocalPath has run on
            // the rest of the query; re=1 is sent with it.
            HttpGet req = new HttpGet("https://pcs.baidu.com/rest/2.0/pcs/file" + toLocalPath(String.format("?method=search&access_token=%s&path=/apps/MiFileExplorer%s", new Object[]{this.auth.getKey(), cloudPath})) + String.format("&wd=%s&re=1", encodeUrl(query)));
            req.setHeader("Accept", this.jsonType.toString());
            HttpResponse resp = executeSimple(req);
            if (resp.checkFailure()) {
                throw resp.logAndGetException();
            }
            JSONObject respJson = resp.getJsonObject();
            List ret = new ArrayList();
            JSONArray entries = respJson.optJSONArray("list");
            // A missing list leaves the result empty, and any element that is not a JSONObject
            // makes the cast throw, which rethrow passes on.
            if (entries != null) {
                int size = entries.length();
                ret = new ArrayList(size);
                for (int i = 0; i < size; i++) {
                    ret.add(new BaiduFileItem((JSONObject) entries.get(i)));
                }
            }
            return ret;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable propagates unchanged; the RuntimeException
        // return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
