/*
 * Works a remote file REST API over Apache HttpClient, signing every request with one signpost
 * OAuthConsumer held in oauthClient. Browser sign-in needs two calls in order: getVersion creates
 * the consumer, gets a request token and returns the authorize page address, then resolveAuth
 * trades the callback's verifier for an access token kept in auth. copyEntry instead restores a
 * saved key and secret. Most file calls add the version header, sign, run executeSimple, throw the
 * response's exception on failure and parse the reply into CopyFile items.
 */
package com.android.copy;

import android.net.Uri;
import android.text.TextUtils;

import com.android.cloud.AuthException;
import com.android.cloud.CloudClient;
import com.android.cloud.ClientFactory;
import com.android.cloud.HttpResponse;
import com.android.cloud.OAuthToken;
import com.android.cloud.ProgressEntity;
import com.android.cloud.ProgressListener;
import com.android.cloud.TokenSource;
import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.http.HttpParameters;
import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.options.FileUtils;
import com.android.util.UriUtils;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONObject;
import lombok.SneakyThrows;

public class CopyProvider extends CloudClient {

    /**
     * Null until getVersion or copyEntry creates it; every request method dereferences it to sign,
     * so those calls need one of the two first.
     */
    private OAuthConsumer oauthClient;
    /**
     * Set by getTokenSource after the first successful user request and reused afterwards.
     */
    private TokenSource account;

    public CopyProvider(String key, String secret, Charset charset, boolean unix) {
        super(charset, unix);
        // Seeds the entries map with a root entry parsed from an empty object, so its name and
        // type are "" and its size and time 0.
        entries.put("/", new CopyFile(new JSONObject(), true));

        // defaultAuth holds the application's consumer pair; the user's token pair goes into auth
        // later.
        defaultAuth = new OAuthToken(key, secret);
    }

    /**
     * Used by both OAuth steps: sends a signed GET, decodes the form-encoded reply and sets
     * oauth_token and oauth_token_secret on the consumer, so the second call replaces the request
     * token with the access token.
     */
    private void fetchOAuthToken(String url, HttpParameters params) throws Exception {
        HttpGet get = new HttpGet(url);
        get.setHeader("X-Api-Version", "1");
        get.setHeader("Accept", jsonType.toString());
        // The callback and the verifier are signed into this token request only.
        oauthClient.setAdditionalParameters(params);
        oauthClient.sign(get);
        oauthClient.setAdditionalParameters(null);
        HttpResponse res = executeSimple(get);
        if (res.checkFailure()) {
            throw res.logAndGetException();
        }
        // decodeForm splits a body such as oauth_token=a&oauth_token_secret=b into parameters;
        // getFirst gives null for an absent key.
        HttpParameters p = OAuth.decodeForm(res.getStream());
        oauthClient.setTokenWithSecret(p.getFirst("oauth_token"), p.getFirst("oauth_token_secret"));
    }

    @Override
    @SneakyThrows
    public HttpResponse readRange(String remote, long offset, long end) {
        HttpGet get = new HttpGet("https://api.copy.com/rest/files" + toLocalPath(remote));
        // With offset 100 and end 199 the header is bytes=100-199; with offset 100 and end 0 it is
        // bytes=100-.
        if (offset > 0 || end > 0) {
            // The end of the Range header is the last byte, as CloudClient.readRange takes it. Zero
            // or less leaves the range open-ended. Offset zero with neither sends no Range header.
            get.setHeader("Range", "bytes=" + offset + "-" + (end > 0 ? end : ""));
        }
        get.setHeader("X-Api-Version", "1");
        get.setHeader("Accept", anyType.toString());
        oauthClient.sign(get);
        HttpResponse res = executeSimple(get);
        if (res.checkFailure()) {
            throw res.logAndGetException();
        }
        // Returned unclosed so the caller can read the body.
        return res;
    }

    @Override
    @SneakyThrows
    public OAuthToken resolveAuth(String authResult, String type) {
        Uri uri = UriUtils.rebuildUri(authResult);
        HttpParameters oaparams = new HttpParameters();
        // The value is trimmed, and the true flag has signpost percent-encode it.
        oaparams.put("oauth_verifier", uri.getQueryParameter("oauth_verifier").trim(), true);
        fetchOAuthToken("https://api.copy.com/oauth/access", oaparams);
        if (TextUtils.isEmpty(oauthClient.getToken())) {
            throw new Exception();
        } else {
            auth = new OAuthToken(oauthClient.getToken(), oauthClient.getTokenSecret());
            return auth;
        }
    }

    @Override
    @SneakyThrows
    public FileInfoBase doPutFile(String path, String filename, long size, InputStream in, ProgressListener pl) {
        // For the root the path adds nothing, so the POST goes to the files base itself;
        // overwrite=true replaces an item of the same name.
        HttpPost post = new HttpPost("https://api.copy.com/rest/files" + ("/".equals(path) ? "" : toLocalPath(path)) + "?overwrite=true");
        post.setHeader("X-Api-Version", "1");

        // BROWSER_COMPATIBLE mode writes the part headers in charset, so a non-ASCII filename is
        // sent in that charset.
        org.apache.http.HttpEntity reqe = org.apache.http.entity.mime.MultipartEntityBuilder.create()
                .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                .setCharset(charset)
                .addPart("file", new UploadBody(this, in, filename, size)).build();

        ProgressEntity pe = new ProgressEntity(reqe, pl);

        post.setEntity(pe);

        oauthClient.sign(post);
        HttpResponse resObj = executeSimple(post);
        if (resObj.checkFailure()) {
            throw resObj.logAndGetException();
        }
        // The reply lists the stored item as the first element of objects, parsed in the path
        // form.
        return new CopyFile(resObj.getJsonObject().optJSONArray("objects").optJSONObject(0), true);
    }

    @Override
    @SneakyThrows
    public FileInfoBase getEntry(String entry, String newPath, boolean exists) {
        throw new Exception();
    }

    @Override
    @SneakyThrows
    public String buildUrl(String remote, boolean post, boolean dl) {
        // The body is built by hand: post prints as true or false for the public flag, name is the
        // encoded path and paths holds the raw path, both escaped by JSONObject.quote. getBytes
        // uses the platform default charset.
        byte[] postData = String.format("{\"public\":%s,\"name\":%s,\"paths\":[%s]}", post,
                JSONObject.quote(FileUtils.encode(remote)), JSONObject.quote(remote)).getBytes();
        HttpPost reqLink = new HttpPost("https://api.copy.com/rest/links");
        reqLink.setHeader("X-Api-Version", "1");
        reqLink.setHeader("Accept", jsonType.toString());
        reqLink.setHeader("Content-Type", jsonType.toString());
        reqLink.setEntity(new org.apache.http.entity.ByteArrayEntity(postData));
        oauthClient.sign(reqLink);
        HttpResponse httpResponse = executeSimple(reqLink);
        if (httpResponse.checkFailure()) {
            throw httpResponse.logAndGetException();
        }
        // optString gives "" when the reply has no url.
        return httpResponse.getJsonObject().optString("url");
    }

    @Override
    @SneakyThrows
    public void copyEntry(String token, String key, String secret) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(secret)) {
            throw new AuthException();
        } else if (!hasAuth()) {
            auth = new OAuthToken(key, secret);
            // Same split as resolveAuth leaves: consumer keys from defaultAuth, token keys from
            // auth.
            oauthClient = new CommonsHttpOAuthConsumer(defaultAuth.getKey(), defaultAuth.getSecret());
            oauthClient.setTokenWithSecret(auth.getKey(), auth.getSecret());
        }
    }

    @Override
    @SneakyThrows
    public void setReadOnly(String entry, boolean lock) {
        // Sends a signed DELETE for entry.
        org.apache.http.client.methods.HttpDelete del = new org.apache.http.client.methods.HttpDelete("https://api.copy.com/rest/files" + toLocalPath(entry));
        del.setHeader("X-Api-Version", "1");
        oauthClient.sign(del);
        HttpResponse resObj = executeSimple(del);
        if (resObj.checkFailure()) {
            throw resObj.logAndGetException();
        }
        // Nothing is read from the reply, so it is closed at once.
        resObj.close();
    }

    @Override
    public void onDisconnect() {
    }

    @Override
    public boolean requiresAuth(String url) {
        // True only for a non-empty address holding oauth_verifier, the value resolveAuth reads.
        return !TextUtils.isEmpty(url) && url.contains("oauth_verifier");
    }

    @Override
    @SneakyThrows
    public FileInfoBase makeDirectory(String path, String newDir) {
        // A POST on the joined path asks the server to create a folder there; the reply object is
        // parsed in the path form.
        HttpPost req = new HttpPost("https://api.copy.com/rest/files" + toLocalPath(FileUtils.joinPath(path, newDir)));
        req.setHeader("X-Api-Version", "1");
        req.setHeader("Accept", jsonType.toString());
        oauthClient.sign(req);
        HttpResponse resObj = executeSimple(req);
        if (resObj.checkFailure()) {
            throw resObj.logAndGetException();
        }
        return new CopyFile(resObj.getJsonObject(), true);
    }

    @Override
    @SneakyThrows
    public FileInfoBase createFolder(String path, String name, boolean group) {
        // Delegates to findFile, so path is moved under the folder name and the moved entry is
        // returned.
        return findFile(path, name, group);
    }

    @Override
    public String getBaseUrl() {
        return "Copy";
    }

    @Override
    @SneakyThrows
    public List listFolder(String entry) {
        // Reads one level through the meta endpoint: the reply is the folder itself in the named
        // form, and its parsed children are returned.
        HttpGet list = new HttpGet("https://api.copy.com/rest/meta/copy" + toLocalPath(entry));
        list.setHeader("X-Api-Version", "1");
        list.setHeader("Accept", jsonType.toString());
        oauthClient.sign(list);
        HttpResponse resObj = executeSimple(list);
        if (resObj.checkFailure()) {
            throw resObj.logAndGetException();
        }
        // A folder with no children array gives the empty list CopyFile starts with.
        return new CopyFile(resObj.getJsonObject(), false).children;
    }

    @Override
    @SneakyThrows
    public FileInfoBase moveEntry(String oldName, String newName, boolean flag) {
        // The query is added before toLocalPath, so it passes through the same conversion; oldName
        // "/a/x.txt" with newName "y.txt" gives "/a/x.txt?name=y.txt".
        org.apache.http.client.methods.HttpPut get = new org.apache.http.client.methods.HttpPut("https://api.copy.com/rest/files" + toLocalPath(oldName + "?name=" + newName));
        get.setHeader("X-Api-Version", "1");
        get.setHeader("Accept", jsonType.toString());
        oauthClient.sign(get);
        HttpResponse response = executeSimple(get);
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        return new CopyFile(response.getJsonObject("object"), true);
    }

    @Override
    public InputStream openFile(String path) {
        try {
            // Asks for the thumbnail of path at size 128 and returns its stream; any exception,
            // from signing or HTTP, ends in null.
            HttpGet get = new HttpGet("https://api.copy.com/rest/thumbs" + toLocalPath(path + "?size=128"));
            get.setHeader("X-Api-Version", "1");
            get.setHeader("Accept", anyType.toString());
            oauthClient.sign(get);
            HttpResponse response = executeSimple(get);
            if (response.checkFailure()) {
                throw response.logAndGetException();
            }
            return response.getStream();
        } catch (Exception e) {
            // a missing thumbnail is not an error
        }
        return null;
    }

    @Override
    public String getAccountId() {
        return null;
    }

    @Override
    public List searchEntries(String keywords, String parentPath) {
        // The API has no search: the folder's (keywords: its path) items, which the caller filters.
        return listFolder(keywords);
    }

    /**
     * Sends a signed PUT that moves path under name and returns the reply's object field parsed in
     * the path form.
     */
    public CopyFile findFile(String path, String name, boolean mustExist) throws Exception {
        // The path query value is the item's new path, name being its new folder; the URL is
        // encoded once, with it.
        String value = FileUtils.joinPath(name, FileUtils.getName(path));
        String queryParams = "?path=" + value;
        org.apache.http.client.methods.HttpPut get = new org.apache.http.client.methods.HttpPut("https://api.copy.com/rest/files" + toLocalPath(path + queryParams));
        get.setHeader("X-Api-Version", "1");
        get.setHeader("Accept", jsonType.toString());
        oauthClient.sign(get);
        HttpResponse response = executeSimple(get);
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        return new CopyFile(response.getJsonObject("object"), true);
    }

    @Override
    @SneakyThrows
    public String getVersion() {
        // A fresh consumer from the application pair drops any earlier token before the request
        // token is fetched.
        oauthClient = new CommonsHttpOAuthConsumer(defaultAuth.getKey(), defaultAuth.getSecret());
        HttpParameters oaparams = new HttpParameters();
        oaparams.put("oauth_callback", "https://oauth-callback.example/callback/", true);
        // Asks for read on profile and inbox and read and write on links and filesystem; the JSON
        // is URL-encoded into the query.
        String scope = "{\"profile\":{\"read\":true},\"inbox\":{\"read\":true},\"links\":{\"read\":true,\"write\":true},\"filesystem\":{\"read\":true,\"write\":true}}";
        fetchOAuthToken(String.format("https://api.copy.com/oauth/request?scope=%s", ClientFactory.urlEncode(scope)), oaparams);
        // The returned address carries the request token for the browser's authorize step.
        return OAuth.addQueryParameters("https://www.copy.com/applications/authorize", "oauth_token", oauthClient.getToken());
    }

    @Override
    @SneakyThrows
    public TokenSource getTokenSource() {
        // A failed request throws and leaves account null, so the next call tries again.
        if (account == null) {
            HttpGet get = new HttpGet("https://api.copy.com/rest/user");
            get.setHeader("X-Api-Version", "1");
            get.setHeader("Accept", jsonType.toString());
            oauthClient.sign(get);
            HttpResponse response = executeSimple(get);
            if (!response.checkFailure()) {
                account = new CopyAccount(response.getJsonObject());
            } else {
                throw response.logAndGetException();
            }
        }
        return account;
    }
}
