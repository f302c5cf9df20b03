/*
 * Connects the file manager's cloud client to the service's REST API, signing each request with
 * OAuth 1 through one signpost consumer held in a field. Sign-in runs in order: getVersion builds
 * a fresh consumer, gets a request token and returns the authorize link. resolveAuth then trades
 * the callback's verifier for an access token, reads the user record, and returns a key joining
 * that token and the root folder ID. copyEntry later rebuilds the consumer from such a key. The
 * other methods each send signed requests, throw on a failed response and wrap the JSON as
 * FourSyncEntry objects.
 */
package com.android.cloud.foursync;

import android.text.TextUtils;

import com.android.cloud.AuthException;
import com.android.cloud.CloudClient;
import com.android.cloud.HttpResponse;
import com.android.cloud.OAuthToken;
import com.android.cloud.ProgressEntity;
import com.android.cloud.ProgressListener;
import com.android.cloud.TokenSource;
import oauth.signpost.OAuth;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.http.HttpParameters;
import com.android.mixplorer.FileInfoBase;
import com.android.util.UriUtils;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicNameValuePair;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class FourSyncStorage extends CloudClient {
    /**
     * Root folder ID, used wherever a folder argument is empty; it stays empty until resolveAuth
     * or copyEntry sets it.
     */
    private String currentFolderId = "";
    /**
     * The one OAuth consumer; it is null until getVersion or copyEntry creates it, so every
     * signing method needs one of them to have run first. requestToken also stores each new token
     * pair in it.
     */
    private CommonsHttpOAuthConsumer signer;
    /**
     * User record, fetched once by getTokenSource and then reused.
     */
    private TokenSource user;

    private interface Const {
        /**
         * Callback address sent with the request token; requiresAuth looks for it in redirects.
         */
        static final String APP_DOMAIN = "https://oauth-callback.example/callback/";

        static final String API_URL = "https://api.4sync.com/";
        static final String API_ACCESS_VERSION = "v0";
        static final String API_URL_VERSION = API_URL + API_ACCESS_VERSION;

        static final String REQUEST_TOKEN_URL = API_URL_VERSION + "/oauth/initiate";

        static final String AUTHORIZE_APP_URL = API_URL_VERSION + "/oauth/authorize";
        static final String ACCESS_TOKEN_URL = API_URL_VERSION + "/oauth/token";
        static final String USER_URL = API_URL_VERSION + "/user";

        static final String FILES_URL = API_URL_VERSION + "/files";

        static final String FOLDERS_URL = API_URL_VERSION + "/folders";
        /**
         * %s takes a folder ID; children lists its subfolders and files lists its files.
         */
        static final String FOLDER_CHILDREN_URL = FOLDERS_URL + "/%s/children";
        static final String FOLDER_CHILD_LIST_URL = FOLDERS_URL + "/%s/files";

        /**
         * Search uses another host and path, and carries the consumer key as a query parameter
         * besides the signature.
         */
        static final String SEARCH_URL = "https://www.4sync.com/v1/files.json?oauth_consumer_key=%s&query=%s";
    }

    /**
     * Seeds the entries map with a root entry and keeps the app's consumer key and secret as
     * defaultAuth; no consumer is built here.
     */
    public FourSyncStorage(String key, String secret, Charset charset, boolean didCreate) {
        super(charset, didCreate);
        entries.put("/", new FourSyncEntry());

        // Set default credential
        defaultAuth = new OAuthToken(key, secret);
    }

    /**
     * Sends a signed GET to a token endpoint and stores the reply's oauth_token and
     * oauth_token_secret in the consumer, replacing any pair it held. getVersion uses it for the
     * request token, and resolveAuth for the access token, which is signed with the request token
     * the first call left behind.
     */
    @SneakyThrows
    private void requestToken(String url, HttpParameters params) {
        String token = null;
        String secret = null;

        HttpGet request = new HttpGet(url);
        request.setHeader("Accept", jsonType.toString());
        // Extra OAuth parameters (the callback, the verifier) are signed into this token request
        // only, not into the later ones.
        signer.setAdditionalParameters(params);
        signer.sign(request);
        signer.setAdditionalParameters(null);

        HttpResponse response = executeSimple(request);
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }

        // Token endpoints answer in form encoding, not JSON.
        HttpParameters credential = OAuth.decodeForm(response.getStream());

        // Parse credential
        token = credential.getFirst("oauth_token");
        secret = credential.getFirst("oauth_token_secret");

        signer.setTokenWithSecret(token, secret);
    }

    /**
     * Lists one kind of child: subfolders from the folders array when isFolder is true, otherwise
     * files from the files array, each wrapped with that flag. A missing array gives an empty
     * list, and an empty id means the root folder.
     */
    @SneakyThrows
    private List fetchChildren(String id, boolean isFolder) {
        if (TextUtils.isEmpty(id)) {
            id = currentFolderId;
        }

        String url = String.format((isFolder) ? Const.FOLDER_CHILDREN_URL : Const.FOLDER_CHILD_LIST_URL, id);
        HttpGet request = new HttpGet(url);
        request.setHeader("Accept", jsonType.toString());
        signer.sign(request);
        HttpResponse response = executeSimple(request);
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        JSONObject json = response.getJsonObject();

        JSONArray listArray = json.optJSONArray((isFolder) ? "folders" : "files");
        List list;
        if (listArray == null) {
            list = new ArrayList();
        } else {
            // Prepare list for results
            int length = listArray.length();
            list = new ArrayList(length);
            for (int i = 0; i < length; ++i) {
                json = listArray.optJSONObject(i);
                list.add(new FourSyncEntry(json, isFolder));
            }
        }
        return list;
    }

    /**
     * Takes two requests. The first reads the file's record, with path used as its ID, for the
     * download link. The second is a signed GET of that link. The open response is returned for
     * the caller to read and close.
     */
    @Override
    @SneakyThrows
    public HttpResponse readRange(String path, long startRange, long endRange) {
        String url = Const.FILES_URL + "/" + path;

        HttpGet request = new HttpGet(url);
        request.setHeader("Accept", jsonType.toString());
        signer.sign(request);

        HttpResponse response = executeSimple(request);
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        FourSyncEntry entry = new FourSyncEntry(response.getJsonObject(), false);
        url = entry.getDownloadUrl();

        // Fetch file
        request = new HttpGet(url);
        // A range header is only sent for a nonzero start or a positive end; an end of zero or less leaves the range
        // open, so 100 and 0 give "bytes=100-".
        if (startRange > 0 || endRange > 0) {
            String range = "bytes=" + startRange + "-" + (endRange > 0 ? endRange : "");
            request.setHeader("Range", range);
        }
        request.setHeader("Accept", anyType.toString());
        signer.sign(request);

        response = executeSimple(request);
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }

        return response;
    }

    /**
     * Finishes sign-in after getVersion: authId is the callback URL, and the consumer must still
     * hold the request token. It throws if no access token comes back or if the user record has no
     * root folder ID.
     */
    @Override
    @SneakyThrows
    public OAuthToken resolveAuth(String authId, String authPass) {
        String token;
        String tokenSecret;

        // The callback URL carries the verifier that the access token request must sign.
        HttpParameters params = new HttpParameters();
        params.put(verifierName, UriUtils.rebuildUri(authId).getQueryParameter(verifierName), true);
        requestToken(Const.ACCESS_TOKEN_URL, params);
        token = signer.getToken();
        tokenSecret = signer.getTokenSecret();

        if (TextUtils.isEmpty(token)) {
            throw new Exception();
        }

        // Set the credentials
        auth = new OAuthToken(token, tokenSecret);

        // The user info holds the root folder ID
        currentFolderId = ((FourSyncUser) getTokenSource()).getRootFolderId();

        if (TextUtils.isEmpty(currentFolderId)) {
            throw new Exception();
        }

        // The stored key joins the access token and the root folder ID with "#"
        auth = new OAuthToken(token + "#" + currentFolderId, tokenSecret, -1L);

        return auth;
    }

    /**
     * Uploads by a multipart POST holding the target folder ID and the file stream. The stream
     * part is sized by the caller's length, and the body is wrapped with the progress listener. An
     * empty folder means the root, and the reply is closed unread.
     */
    @Override
    @SneakyThrows
    public FileInfoBase doPutFile(String folder, String name, long length, InputStream inputStream, ProgressListener progressListener) {
        if (TextUtils.isEmpty(folder)) {
            folder = currentFolderId;
        }

        HttpPost request = new HttpPost(Const.FILES_URL);

        org.apache.http.entity.mime.MultipartEntityBuilder foo = org.apache.http.entity.mime.MultipartEntityBuilder.create().setMode(org.apache.http.entity.mime.HttpMultipartMode.BROWSER_COMPATIBLE).setCharset(charset);
        foo.addPart("folderId", new org.apache.http.entity.mime.content.StringBody(folder, ContentType.TEXT_XML));
        foo.addPart("file", new StreamUploadPart(this, inputStream, name, length));

        org.apache.http.HttpEntity entity = foo.build();
        request.setEntity(new ProgressEntity(entity, progressListener));

        // Execute
        signer.sign(request);
        HttpResponse response = executeSimple(request);
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        response.close();
        return null;
    }

    @Override
    @SneakyThrows
    public FileInfoBase getEntry(String folder, String name, boolean shared) {
        throw new Exception();
    }

    /**
     * Sends a PUT with shared set to true or false to the folder or file endpoint for the ID. It
     * returns the downloadUrl field of the record in the reply, which is empty if that field is
     * absent.
     */
    @Override
    @SneakyThrows
    public String buildUrl(String id, boolean shared, boolean isFolder) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(1);
        params.add(new BasicNameValuePair("shared", String.valueOf(shared)));

        HttpPut request = new HttpPut((isFolder) ? Const.FOLDERS_URL + "/" + id : Const.FILES_URL + "/" + id);
        request.setHeader("Content-Type", formType.toString());
        request.setHeader("Accept", jsonType.toString());
        request.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(params));
        signer.sign(request);

        HttpResponse response = executeSimple(request);
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }

        FourSyncEntry entry = new FourSyncEntry(response.getJsonObject(), isFolder);
        return entry.getDownloadUrl();
    }

    /**
     * Restores a session from a stored key with no network call. destination is the key from
     * resolveAuth and newName is its token secret. A consumer is built from the app key pair and
     * given that access token. It does nothing if auth is already held, and throws when either
     * argument is empty.
     */
    @Override
    @SneakyThrows
    public void copyEntry(String source, String destination, String newName) {
        if (TextUtils.isEmpty(destination) || TextUtils.isEmpty(newName)) {
            throw new AuthException();
        }
        if (!hasAuth()) {
            // The stored key holds the access token and the root folder ID joined by "#"
            String[] token = destination.split("#");
            String accessToken = token[0];
            // Example: "abc#123" gives access token abc and root folder 123; a key with no "#"
            // makes token[1] throw.
            currentFolderId = token[1];
            auth = new OAuthToken(accessToken, newName);

            signer = new CommonsHttpOAuthConsumer(defaultAuth.getKey(), defaultAuth.getSecret());
            signer.setTokenWithSecret(auth.getKey(), auth.getSecret());
        }
    }

    /**
     * Removes the file or folder with that ID by a signed DELETE, with isFolder choosing the
     * endpoint. The reply is only checked for failure, then closed.
     */
    @Override
    @SneakyThrows
    public void setReadOnly(String id, boolean isFolder) {
        HttpDelete request = new HttpDelete((isFolder) ? Const.FOLDERS_URL + "/" + id : Const.FILES_URL + "/" + id);

        signer.sign(request);
        HttpResponse response = executeSimple(request);
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        response.close();
    }

    /**
     * True only for a URL containing the callback address, which marks the redirect that carries
     * the verifier.
     */
    @Override
    public boolean requiresAuth(String url) {
        return !TextUtils.isEmpty(url) && url.contains(Const.APP_DOMAIN);
    }

    /**
     * Creates a folder under the parent ID, the root when empty, by a form POST. It returns the
     * new folder record from the reply.
     */
    @Override
    @SneakyThrows
    public final FileInfoBase makeDirectory(String folder, String name) {
        if (TextUtils.isEmpty(folder)) {
            folder = currentFolderId;
        }

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(3);
        params.add(new BasicNameValuePair("parentId", folder));
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("description", "I'm a folder!"));
        HttpPost request = new HttpPost(Const.FOLDERS_URL);
        request.setHeader("Accept", jsonType.toString());
        request.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(params));
        signer.sign(request);
        HttpResponse response = executeSimple(request);
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        JSONObject json = response.getJsonObject();
        return new FourSyncEntry(json, true);
    }

    /**
     * Changes an item's parent. folder is the item's ID and name is the new parent ID, with an
     * empty name meaning the root. copyIt chooses the folder or file endpoint. For example, folder
     * "f1" with name "" sends parentId set to the root ID for item f1. The updated record is
     * returned.
     */
    @Override
    @SneakyThrows
    public FileInfoBase createFolder(String folder, String name, boolean copyIt) {
        if (TextUtils.isEmpty(name)) {
            name = currentFolderId;
        }

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(1);
        params.add(new BasicNameValuePair("parentId", name));

        HttpPut request = new HttpPut((copyIt) ? Const.FOLDERS_URL + "/" + folder : Const.FILES_URL + "/" + folder);
        request.setHeader("Content-Type", formType.toString());
        request.setHeader("Accept", jsonType.toString());
        request.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(params));
        signer.sign(request);

        HttpResponse response = executeSimple(request);
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }

        return new FourSyncEntry(response.getJsonObject(), copyIt);
    }

    @Override
    public void onDisconnect() {
    }

    @Override
    public String getBaseUrl() {
        return "4Sync";
    }

    /**
     * Makes two requests, subfolders first and then files, so folders come ahead of files in the
     * result. If either fails it throws and nothing is returned.
     */
    @Override
    public List listFolder(String folderId) {
        List list = new ArrayList();
        list.addAll(fetchChildren(folderId, true));
        list.addAll(fetchChildren(folderId, false));
        return list;
    }

    /**
     * Renames an item: source is its ID, destination the new name, and newName chooses the folder
     * or file endpoint. The reply is closed unread.
     */
    @Override
    @SneakyThrows
    public FileInfoBase moveEntry(String source, String destination, boolean newName) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(1);
        params.add(new BasicNameValuePair("name", destination));

        HttpPut request = new HttpPut((newName) ? Const.FOLDERS_URL + "/" + source : Const.FILES_URL + "/" + source);
        request.setHeader("Content-Type", formType.toString());
        request.setHeader("Accept", jsonType.toString());
        request.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(params));
        signer.sign(request);

        HttpResponse response = executeSimple(request);
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }

        response.close();
        return null;
    }

    /**
     * Maps the path through toLocalPath and fetches it with one signed GET. The open body stream
     * is returned unclosed so the caller can read it.
     */
    @Override
    public InputStream openFile(String filePath) {
        InputStream inputStream = null;

        try {
            HttpGet request = new HttpGet(toLocalPath(filePath));
            request.setHeader("Accept", anyType.toString());
            signer.sign(request);

            HttpResponse response = executeSimple(request);
            if (response.checkFailure()) {
                throw response.logAndGetException();
            }
            inputStream = response.getStream();
        } catch (Exception e) {
            // Any failure yields a null stream
        }

        return inputStream;
    }

    @Override
    public String getAccountId() {
        return null;
    }

    /**
     * The query is URL-encoded into the search URL. Hits are read only from the files array, so
     * each result is built as a file entry.
     */
    @Override
    @SneakyThrows
    public List searchEntries(String folderId, String query) {
        List list;

        if (TextUtils.isEmpty(folderId)) {
            folderId = currentFolderId;
        }

        String path = String.format(Const.SEARCH_URL, defaultAuth.getKey(), encodeUrl(query));
        HttpGet request = new HttpGet(path);
        request.setHeader("Accept", jsonType.toString());
        signer.sign(request);

        HttpResponse response = executeSimple(request);
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }

        JSONObject json = response.getJsonObject();
        JSONArray listArray = json.optJSONArray("files");
        if (listArray == null) {
            list = new ArrayList();
        } else {
            int length = listArray.length();
            list = new ArrayList(length);
            for (int i = 0; i < length; ++i) {
                JSONObject data = listArray.optJSONObject(i);
                list.add(new FourSyncEntry(data, false));
            }
        }

        return list;
    }

    /**
     * Starts sign-in with a new consumer built from the app key and secret, which drops any
     * earlier token pair. It fetches a request token with the callback, then returns the authorize
     * URL with that token as its oauth_token parameter for the user to open.
     */
    @Override
    public String getVersion() {
        signer = new CommonsHttpOAuthConsumer(defaultAuth.getKey(), defaultAuth.getSecret());

        HttpParameters params = new HttpParameters();
        params.put("oauth_callback", Const.APP_DOMAIN, true);
        requestToken(Const.REQUEST_TOKEN_URL, params);

        return OAuth.addQueryParameters(Const.AUTHORIZE_APP_URL, "oauth_token", signer.getToken());
    }

    /**
     * Fetches the user record on the first call and caches it. resolveAuth reads the root folder
     * ID from it, so the consumer must already hold the access token.
     */
    @Override
    @SneakyThrows
    public TokenSource getTokenSource() {
        if (user == null) {
            HttpGet request = new HttpGet(Const.USER_URL);
            request.setHeader("Accept", jsonType.toString());
            signer.sign(request);
            HttpResponse response = executeSimple(request);
            if (response.checkFailure()) {
                throw response.logAndGetException();
            }
            user = new FourSyncUser(response.getJsonObject());
        }
        return user;
    }
}
