/*
 * Talks to the cloud storage REST API over OAuth 1.0a, signing each request URL with HMAC-SHA1 in
 * its query string through one shared consumer. Authorization runs in order: getVersion creates
 * the consumer and fetches a request token, returning the browser authorization URL; requiresAuth
 * spots the callback carrying oauth_verifier; resolveAuth trades that verifier for an access token
 * kept in auth. copyEntry instead restores a saved key and secret into a fresh consumer. Every
 * file operation goes through createRequest, so the consumer must exist first; most operations
 * turn a failed response into its exception and rethrow it unwrapped.
 */
package com.android.kuaipan;

import android.net.Uri;
import android.text.TextUtils;

import com.android.cloud.AuthException;
import com.android.cloud.CloudClient;
import com.android.cloud.HttpResponse;
import com.android.cloud.OAuthToken;
import com.android.cloud.ProgressEntity;
import com.android.cloud.ProgressListener;
import com.android.cloud.TokenSource;
import oauth.signpost.OAuth;
import oauth.signpost.basic.UrlStringRequestAdapter;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.http.HttpRequest;
import oauth.signpost.signature.HmacSha1MessageSigner;
import oauth.signpost.signature.QueryStringSigningStrategy;
import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.options.FileUtils;
import com.android.util.UriUtils;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class KuaipanProvider extends CloudClient {
    /**
     * Null until getVersion or copyEntry creates it; it holds the app key and secret plus the
     * current token, and createRequest dereferences it.
     */
    private CommonsHttpOAuthConsumer oauthClient;
    /**
     * Account details fetched once by getTokenSource and reused from then on.
     */
    private TokenSource accountInfo;

    /**
     * The root path is seeded into the entry cache, and the app key and secret become defaultAuth,
     * the consumer credentials used whenever a consumer is built.
     */
    public KuaipanProvider(String appKey, String appSecret, Charset charset, boolean fullAccess) {
        super(charset, fullAccess);
        entries.put("/", new KuaipanFile());
        defaultAuth = new OAuthToken(appKey, appSecret);
    }

    /**
     * Used for both the request-token and the access-token steps; params are attached only while
     * this one URL is signed.
     */
    private void requestOAuthToken(String url, HttpParameters params) {
        try {
            if (params != null) {
                oauthClient.setAdditionalParameters(params);
            }
            // request token
            HttpGet request = new HttpGet(createRequest(url, "GET"));
            // The callback and the verifier belong to this token request only.
            oauthClient.setAdditionalParameters(null);
            request.setHeader("Accept", jsonType.toString());
            HttpResponse response = executeSimple(request);
            if (response.checkFailure()) {
                throw response.logAndGetException();
            }
            // store the returned token
            HttpParameters res = OAuth.decodeForm(response.getStream());
            // Overwrites the consumer's token, so the request token from getVersion signs the
            // access-token call and is then replaced by the access token.
            oauthClient.setTokenWithSecret(res.getFirst("oauth_token"), res.getFirst("oauth_token_secret"));
        } catch (Throwable e) {
            // Rethrows without wrapping, so callers see the original exception type.
            throw rethrow(e);
        }
    }

    /**
     * Signs url for the given HTTP method and returns it with the oauth_* parameters and the
     * signature added to its query string.
     */
    private String createRequest(String url, final String method) throws Exception {
        // getMethod is overridden so the signature base string uses the caller's method, GET or
        // POST, rather than the adapter's own.
        HttpRequest request = new UrlStringRequestAdapter(url) {
            @Override
            public String getMethod() {
                return method;
            }
        };
        // Puts the oauth parameters and signature into the URL instead of an Authorization header,
        // which is why callers build plain HttpGet or HttpPost from the returned string.
        oauthClient.setSigningStrategy(new QueryStringSigningStrategy());
        // Signs with the consumer's current token and any additional parameters set just before.
        oauthClient.sign(request);
        return request.getRequestUrl();
    }

    // with range
    @Override
    public HttpResponse readRange(String path, long off, long end) {
        try {
            HttpGet request = new HttpGet(createRequest(String
                    .format("https://api-content.dfs.kuaipan.cn/1/fileops/download_file?root=app_folder&path=%s", toLocalPath(path)),
                    "GET"));
            // The Range header is sent only for a positive offset or end, so offset 0 downloads the
            // whole file only when no end is set. off=100, end=0 gives "bytes=100-"; off=100,
            // end=500 gives "bytes=100-500", with end as the last byte.
            if (off > 0 || end > 0) {
                request.setHeader("Range", "bytes=" + off + "-" + (end > 0 ? end : ""));
            }
            HttpResponse response = executeSimple(request);
            if (response.checkFailure()) {
                throw response.logAndGetException();
            }
            // Returned open; the caller reads the body and closes it.
            return response;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public OAuthToken resolveAuth(String url, String nothing) {
        try {
            Uri uri = UriUtils.rebuildUri(url);
            HttpParameters params = new HttpParameters();
            // Android's getQueryParameter returns null when the callback URL lacks oauth_verifier,
            // and trim then throws, which is rethrown.
            params.put("oauth_verifier", uri.getQueryParameter("oauth_verifier").trim(),
                    true);
            requestOAuthToken("https://openapi.kuaipan.cn/open/accessToken", params);
            // An empty token after the exchange becomes a failure, so auth is never set to an
            // empty token.
            if (TextUtils.isEmpty(oauthClient.getToken())) {
                throw new Exception();
            }
            auth = new OAuthToken(oauthClient.getToken(), oauthClient.getTokenSecret());
            return auth;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // starts the OAuth flow and returns the authorization url
    @Override
    public String getVersion() {
        // Replaces any earlier consumer, dropping a token set by copyEntry or by an earlier flow.
        oauthClient = new CommonsHttpOAuthConsumer(defaultAuth.getKey(), defaultAuth.getSecret());
        oauthClient.setMessageSigner(new HmacSha1MessageSigner());
        HttpParameters params = new HttpParameters();
        // The service redirects to this callback with oauth_verifier, which requiresAuth detects
        // and resolveAuth consumes.
        params.put("oauth_callback", "https://app-callback.example/callback/",
                true);
        requestOAuthToken("https://openapi.kuaipan.cn/open/requestToken", params);
        // The request token just stored goes into the authorization URL as oauth_token, for the
        // user to open in a browser.
        String url = OAuth.addQueryParameters(
                "https://www.kuaipan.cn/api.php?ac=open&op=authorise", "oauth_token",
                oauthClient.getToken());
        return url;
    }

    /**
     * Uploads in two signed steps: upload_locate returns the upload host, then the file is posted
     * there as multipart, overwriting any existing file.
     */
    @Override
    public FileInfoBase doPutFile(String dir, String name, long length, InputStream source,
            ProgressListener listener) {
        try {
            // get the upload url
            HttpGet request = new HttpGet(createRequest(String
                    .format("https://api-content.dfs.kuaipan.cn/1/fileops/upload_locate"), "GET"));
            request.setHeader("Accept", jsonType.toString());
            HttpResponse response = executeSimple(request);
            if (response.checkFailure()) {
                throw response.logAndGetException();
            }
            // upload a new file to the service
            String url = response.getJsonObject().getString("url");
            // The located url is placed directly before "1/fileops", so it must end with a slash.
            HttpPost upload = new HttpPost(createRequest(String
                    .format("%s1/fileops/upload_file?root=app_folder&path=%s&overwrite=true", url,
                            toLocalPath(FileUtils.joinPath(dir, name))), "POST"));
            // Browser-compatible multipart with one "file" part; UploadStream supplies the length
            // so the body is not sent with unknown length.
            org.apache.http.HttpEntity entity = org.apache.http.entity.mime.MultipartEntityBuilder.create().setMode(org.apache.http.entity.mime.HttpMultipartMode.BROWSER_COMPATIBLE)
                    .setCharset(charset).addPart("file", new UploadStream(this, source, name, length)).build();
            // Wraps the entity so the listener sees progress as the body is written.
            upload.setEntity(new ProgressEntity(entity, listener));
            response = executeSimple(upload);
            if (response.checkFailure()) {
                throw response.logAndGetException();
            }
            response.close();
            // No entry metadata is parsed from the reply; null is returned.
            return null;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // copies the entry into the given folder
    @Override
    public FileInfoBase getEntry(String path, String rev, boolean copy) {
        try {
            // The destination keeps the source name inside the folder given as rev: for path
            // /a/b.txt and rev /docs it is b.txt under /docs.
            String dest = FileUtils.joinPath(rev, FileUtils.getName(path));
            HttpGet request = new HttpGet(createRequest(
                    String.format(
                            "https://openapi.kuaipan.cn/1/fileops/copy?root=app_folder&from_path=%s&to_path=%s",
                            toLocalPath(path), toLocalPath(dest)), "GET"));
            request.setHeader("Accept", jsonType.toString());
            HttpResponse response = executeSimple(request);
            if (response.checkFailure()) {
                throw response.logAndGetException();
            }
            response.close();
        } catch (Throwable e) {
            throw rethrow(e);
        }
        return null;
    }

    @Override
    public String buildUrl(String path, boolean cache, boolean original) {
        try {
            // The local path is appended right after app_folder with no separator, so it must
            // start with a slash.
            HttpGet request = new HttpGet(createRequest(
                    String.format("https://openapi.kuaipan.cn/1/shares/app_folder%s",
                            toLocalPath(path)), "GET"));
            request.setHeader("Accept", jsonType.toString());
            HttpResponse response = executeSimple(request);
            if (response.checkFailure()) {
                throw response.logAndGetException();
            }
            // share link of the file
            return response.getJsonObject().optString("url");
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public void copyEntry(String path, String key, String secret) {
        try {
            // Both parts are required; an empty key or secret fails with AuthException before
            // anything changes.
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(secret)) {
                throw new AuthException();
            }
            // When auth is already present nothing is replaced, even if the given key differs.
            if (!hasAuth()) {
                auth = new OAuthToken(key, secret);
                oauthClient = new CommonsHttpOAuthConsumer(defaultAuth.getKey(), defaultAuth.getSecret());
                oauthClient.setMessageSigner(new HmacSha1MessageSigner());
                // The saved token goes straight onto the consumer, skipping the request and
                // verifier steps.
                oauthClient.setTokenWithSecret(auth.getKey(), auth.getSecret());
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // deletes the entry
    @Override
    public void setReadOnly(String path, boolean readOnly) {
        try {
            HttpGet request = new HttpGet(createRequest(
                    String.format(
                            "https://openapi.kuaipan.cn/1/fileops/delete?root=app_folder&path=%s",
                            toLocalPath(path)), "GET"));
            // No Accept header here; the reply body is only closed, never parsed.
            HttpResponse response = executeSimple(request);
            if (response.checkFailure()) {
                throw response.logAndGetException();
            }
            response.close();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // callback url carrying the verifier
    @Override
    public boolean requiresAuth(String url) {
        return !TextUtils.isEmpty(url) && url.contains("oauth_verifier");
    }

    @Override
    public final FileInfoBase makeDirectory(String path, String name) {
        try {
            // Creates the folder named name inside path, then returns null rather than a parsed
            // entry.
            HttpGet request = new HttpGet(createRequest(
                    String.format(
                            "https://openapi.kuaipan.cn/1/fileops/create_folder?root=app_folder&path=%s",
                            toLocalPath(FileUtils.joinPath(path, name))), "GET"));
            request.setHeader("Accept", jsonType.toString());
            HttpResponse response = executeSimple(request);
            if (response.checkFailure()) {
                throw response.logAndGetException();
            }
            response.close();
            return null;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // moves the entry into the given folder
    @Override
    public FileInfoBase createFolder(String path, String rev, boolean copy) {
        try {
            // Same destination rule as the copy above: the source name placed inside the rev
            // folder, but the entry is moved.
            String dest = FileUtils.joinPath(rev, FileUtils.getName(path));
            HttpGet request = new HttpGet(createRequest(
                    String.format(
                            "https://openapi.kuaipan.cn/1/fileops/move?root=app_folder&from_path=%s&to_path=%s",
                            toLocalPath(path), toLocalPath(dest)), "GET"));
            HttpResponse response = executeSimple(request);
            if (response.checkFailure()) {
                throw response.logAndGetException();
            }
            response.close();
        } catch (Throwable e) {
            throw rethrow(e);
        }
        return null;
    }

    @Override
    public String getBaseUrl() {
        // Fixed label, not a URL.
        return "Kuaipan";
    }

    @Override
    public List listFolder(String path) {
        try {
            HttpGet request = new HttpGet(createRequest(
                    String.format("https://openapi.kuaipan.cn/1/metadata/app_folder%s",
                            toLocalPath(path)), "GET"));
            request.setHeader("Accept", jsonType.toString());
            HttpResponse response = executeSimple(request);
            if (response.checkFailure()) {
                throw response.logAndGetException();
            }
            // A reply without a files array yields an empty list rather than null.
            JSONArray jsonArray = response.getJsonObject().optJSONArray("files");
            List products;
            if (jsonArray == null) {
                products = new ArrayList();
            } else {
                int size = jsonArray.length();
                // Presized to the array length, one entry per element in reply order.
                products = new ArrayList(size);
                for (int i = 0; i < size; ++i) {
                    products.add(new KuaipanFile(jsonArray.optJSONObject(i)));
                }
            }
            return products;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // renames the entry in place
    @Override
    public FileInfoBase moveEntry(String path, String name, boolean canWrite) {
        try {
            // Only the last name changes: /a/b.txt with name c.txt becomes /a/c.txt in the same
            // parent.
            String dest = FileUtils.joinPath(FileUtils.parentPath(path), name);
            HttpGet request = new HttpGet(createRequest(
                    String.format(
                            "https://openapi.kuaipan.cn/1/fileops/move?root=app_folder&from_path=%s&to_path=%s",
                            toLocalPath(path), toLocalPath(dest)), "GET"));
            HttpResponse response = executeSimple(request);
            if (response.checkFailure()) {
                throw response.logAndGetException();
            }
            response.close();
        } catch (Throwable e) {
            throw rethrow(e);
        }
        return null;
    }

    // thumbnail of the file, or null on failure
    @Override
    public InputStream openFile(String path) {
        try {
            HttpGet request = new HttpGet(createRequest(
                    String.format(
                            "https://conv.kuaipan.cn/1/fileops/thumbnail?root=app_folder&path=%s&width=%s&height=%s",
                            toLocalPath(path), 120, 120), "GET"));
            HttpResponse response = executeSimple(request);
            if (response.checkFailure()) {
                throw response.logAndGetException();
            }
            // The stream is returned open for the caller to read and close.
            return response.getStream();
        } catch (Exception e) {
            // Any Exception, including a failed response, gives null; Errors still propagate.
            return null;
        }
    }

    @Override
    public String getAccountId() {
        // No account id is available; always null.
        return null;
    }

    @Override
    public List searchEntries(String path, String terms) {
        try {
            // Terms are URL-encoded into query; list=false and file_limit=10000 are sent with the
            // search, and results are parsed just like a folder listing.
            HttpGet request = new HttpGet(createRequest(String
                    .format("https://openapi.kuaipan.cn/1/metadata/app_folder%s?query=%s&list=false&file_limit=10000",
                            toLocalPath(path), encodeUrl(terms)), "GET"));
            request.setHeader("Accept", jsonType.toString());
            HttpResponse response = executeSimple(request);
            if (response.checkFailure()) {
                throw response.logAndGetException();
            }
            JSONArray jsonArray = response.getJsonObject().optJSONArray("files");
            List products;
            if (jsonArray == null) {
                products = new ArrayList();
            } else {
                int size = jsonArray.length();
                products = new ArrayList(size);
                for (int i = 0; i < size; ++i) {
                    products.add(new KuaipanFile(jsonArray.optJSONObject(i)));
                }
            }
            return products;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public TokenSource getTokenSource() {
        try {
            // Fetched only on first use; later calls return the same object, so quota figures are
            // not refreshed.
            if (accountInfo == null) {
                HttpGet request = new HttpGet(createRequest(
                        "https://openapi.kuaipan.cn/1/account_info", "GET"));
                request.setHeader("Accept", jsonType.toString());
                HttpResponse response = executeSimple(request);
                if (response.checkFailure()) {
                    throw response.logAndGetException();
                }
                accountInfo = new KuaipanAccount(response.getJsonObject());
            }
            return accountInfo;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Nothing is released; the consumer, auth and cached account info remain.
     */
    @Override
    public void onDisconnect() {
    }

    // rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the erased type parameter is unchecked, so checked throwables pass out
        // undeclared; the RuntimeException return type only lets callers write "throw rethrow(e)",
        // and the method never returns normally.
        throw (T) thrown;
    }
}
