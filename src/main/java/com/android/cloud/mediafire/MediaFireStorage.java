/*
 * Carries out the CloudClient operations against the MediaFire JSON API, with one HTTP request or
 * a short chain of them per operation. copyEntry logs in with email and password and stores the
 * session in the inherited auth token. Every other method that sends requests puts a session_token
 * from getSessionToken into its first request address, and getSessionToken renews that token
 * whenever hasAuth() reports false. Replies go through checkFailure, and failures become
 * exceptions from logAndGetException that sneakyThrow rethrows unchecked. Listing, search and copy
 * parse replies into MediaFireFolder, MediaFireFile and MediaFireFolderFile entries, and account
 * details are fetched once and cached.
 */
package com.android.cloud.mediafire;

import android.text.TextUtils;

import com.android.cloud.AuthException;
import com.android.cloud.CloudClient;
import com.android.cloud.HttpResponse;
import com.android.cloud.OAuthToken;
import com.android.cloud.ProgressEntity;
import com.android.cloud.ProgressListener;
import com.android.cloud.TokenSource;
import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.R;
import com.android.mixplorer.menu.StringResources;
import com.android.util.HashUtils;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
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

public class MediaFireStorage extends CloudClient {
    /**
     * Application id and secret, used only in the login request and signature built by copyEntry.
     */
    private String appId;
    private String appSecret;
    /**
     * Cached account info, filled on the first getTokenSource call and never cleared in this
     * class.
     */
    private TokenSource account;
    
    public MediaFireStorage(String appId, String appSecret, Charset charset, boolean flag) {
        super(charset, flag);
        // The root is an empty MediaFireFolder with a null key. A null or empty folder key makes
        // the listing, upload, copy and create calls leave the folder parameter out of their
        // address.
        entries.put("/", new MediaFireFolder());
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /**
     * Fetches one chunk of a folder's folders or files, as named by contentType, and recurses for
     * the following chunks, so it returns all of them in order. contentType is also the array name
     * read from the reply and picks the entry type: files gives MediaFireFile, and any other value
     * gives MediaFireFolder.
     */
    private List listContent(String folderKey, int chunk, String contentType) {
        try {
            String localFolderKey = null;
            if (TextUtils.isEmpty(folderKey))
                localFolderKey = String.format("https://www.mediafire.com/api/folder/get_content.php?session_token=%s&content_type=%s&chunk=%s&response_format=json&version=2.13",
                                               getSessionToken(), contentType, chunk);
            else
            {
                localFolderKey = String.format("https://www.mediafire.com/api/folder/get_content.php?session_token=%s&folder_key=%s&content_type=%s&chunk=%s&response_format=json&version=2.13",
                                               getSessionToken(), folderKey, contentType, chunk);
            }
            HttpGet request = new HttpGet(localFolderKey);
            request.setHeader("Accept", jsonType.toString());
            HttpResponse httpResponse = executeSimple(request);
            if (!httpResponse.checkFailure())
            {
                // getJSONObject and getJSONArray throw JSONException when the key is absent, so a
                // reply without folder_content or without the named array fails the whole listing
                // instead of yielding an empty list.
                JSONObject folderContent = httpResponse.getJsonObject("response").getJSONObject("folder_content");
                List localList = new ArrayList();
                JSONArray jsonArray = folderContent.getJSONArray(contentType);
                if (jsonArray != null)
                {
                    int length = jsonArray.length();
                    for (int i = 0; i < length; ++i)
                    {
                        localList.add(
                            (contentType.equalsIgnoreCase("files")) ?
                            new MediaFireFile(jsonArray.optJSONObject(i)) : new MediaFireFolder(
                             jsonArray.optJSONObject(i)));
                    }
                }
                // A large folder comes in chunks; the reply says whether more follow.
                if ("yes".equals(folderContent.optString("more_chunks")))
                    localList.addAll(listContent(folderKey, chunk + 1, contentType));
                // A reply that says more_chunks yes on chunks 1 and 2 but not on 3 leads to three
                // requests, and the list holds chunk 1, then 2, then 3, with one recursion level
                // per extra chunk.
                return localList;
            }
            throw httpResponse.logAndGetException();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the secret of the inherited auth token as the session token. When hasAuth() is
     * false, it first sends that secret to the renew endpoint and replaces auth with a token built
     * from the returned session_token and 5 * 60. Both paths read auth, so a token must already be
     * in place, as copyEntry sets one, before anything calls this.
     */
    private String getSessionToken() throws AuthException, IOException, InvalidKeyException, JSONException {
        if (!hasAuth()) {
            JSONObject jsonObject;
            HttpGet request = new HttpGet(String.format("https://www.mediafire.com/api/user/renew_session_token.php?session_token=%s&response_format=json&version=2.13",
                                              auth.getSecret()));
            request.setHeader("Accept", jsonType.toString());
            HttpResponse httpResponse = executeSimple(request);
            if (httpResponse.checkFailure())
                throw new AuthException(httpResponse.logAndGetException());
            jsonObject = httpResponse.getJsonObject("response");
            auth = new OAuthToken(jsonObject.getString("session_token"), 5 * 60);
        }
        return auth.getSecret();
    }
        
    /**
     * Reading a file takes two requests: get_links returns the direct download link for quickKey,
     * and a second GET fetches from that link with an optional Range header.
     */
    @Override
    public HttpResponse readRange(String quickKey, long start, long end) {
        try {
            HttpGet getDirectLinkRequest = new HttpGet(String.format("https://www.mediafire.com/api/file/get_links.php?link_type=direct_download&session_token=%s&quick_key=%s&response_format=json&version=2.13",
                                                             getSessionToken(), quickKey));
            HttpResponse httpResponse = executeSimple(getDirectLinkRequest);
            if (httpResponse.checkFailure()) {
                throw httpResponse.logAndGetException();
            }
            // Only the first link is used. A reply without links leaves jsonArray null, the next
            // line then throws, and the catch rethrows it.
            JSONArray jsonArray = httpResponse.getJsonObject("response").optJSONArray("links");
            JSONObject jsonObject = jsonArray.optJSONObject(0);
            HttpGet downloadRequest = new HttpGet(jsonObject.optString("direct_download"));
            // The Range header follows the same rule as the Dropbox client: it is sent only for
            // start > 0 or end > 0, and an end of zero or less is left open.
            if (start > 0 || end > 0)
            {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("bytes=");
                stringBuilder.append(start);
                stringBuilder.append("-");
                stringBuilder.append(end > 0 ? Long.valueOf(end) : "");
                downloadRequest.setHeader("Range", stringBuilder.toString());
            }
            downloadRequest.setHeader("Accept", anyType.toString());
            httpResponse = executeSimple(downloadRequest);
            if (httpResponse.checkFailure()) {
                throw httpResponse.logAndGetException();
            }
            // The download response is not closed here, so the caller can read the body.
            return httpResponse;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds the token straight from the two strings without contacting the server.
     */
    @Override
    public OAuthToken resolveAuth(String key, String secret) {
        return new OAuthToken(key, secret);
    }

    /**
     * Uploads the stream in one POST. The size goes both into the x-filesize header and into the
     * InputStreamEntity length, and ProgressEntity passes the listener along with the body. The
     * doupload object is read only so that a reply without it throws. No entry is built for the
     * new file, so the method returns null.
     */
    @Override
    public FileInfoBase doPutFile(String folderKey, String name, long size, InputStream inputStream, ProgressListener progressListener) {
        try {
            StringBuilder uploadUrlBuilder = new StringBuilder();
            uploadUrlBuilder.append(String.format("https://www.mediafire.com/api/upload/upload.php?session_token=%s&response_format=json&version=2.13", getSessionToken()));
            uploadUrlBuilder.append(TextUtils.isEmpty(folderKey) ? "" : String.format("&uploadkey=%s", folderKey));
            HttpPost request = new HttpPost(uploadUrlBuilder.toString());
            request.setHeader("Content-Type", octetType.toString());
            request.setHeader("Accept", jsonType.toString());
            request.setHeader("x-filename", toLocalPath(name));
            request.setHeader("x-filesize", String.valueOf(size));
            request.setEntity(new ProgressEntity(new InputStreamEntity(inputStream, size), progressListener));
            HttpResponse httpResponse = executeSimple(request);
            if (httpResponse.checkFailure())
                throw httpResponse.logAndGetException();
            httpResponse.getJsonObject("response").getJSONObject("doupload");
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Copies the file named by quickKey into toFolderKey through copyFile and returns the copy's
     * details; passing folder as true fails with a not-supported message.
     */
    @Override
    public FileInfoBase getEntry(String quickKey, String toFolderKey, boolean folder) {
        return copyFile(quickKey, toFolderKey, folder);
    }

    /**
     * Sets the entry's privacy with the update endpoint, public when makePublic is set and private
     * otherwise, then returns a view page address built from the key. For folders the change is
     * requested recursively. The returned address has the same form for files and folders.
     */
    @Override
    public String buildUrl(String key, boolean makePublic, boolean folder) {
        try {
            String privacy = makePublic ? "public" : "private";
            String request;
            if (folder) {
                request = "https://www.mediafire.com/api/folder/update.php?session_token=%s&folder_key=%s&privacy=%s&privacy_recursive='yes'&response_format=json&version=2.13";
            } else {
                request = "https://www.mediafire.com/api/file/update.php?session_token=%s&quick_key=%s&privacy=%s&response_format=json&version=2.13";
            }
            HttpResponse httpResponse = executeSimple(new HttpGet(String.format(request, getSessionToken(), key, privacy)));
            if (!httpResponse.checkFailure()) {
                httpResponse.close();
                return String.format("http://www.mediafire.com/view/%s", key);
            }
            throw httpResponse.logAndGetException();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Logs in. With a non-empty email and password, and only while hasAuth() is false, it requests
     * a session token and stores it in auth; if hasAuth() is already true, nothing is sent. An
     * empty email or password throws an AuthException with no cause.
     */
    @Override
    public void copyEntry(String path, String email, String password) {
        try {
            if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
                if (!hasAuth()) {
                    auth = new OAuthToken(email, password, -1);
                    // Email and password are URL-encoded for the query, while the signature is
                    // computed over the raw strings joined as email, password, app id, app secret.
                    HttpGet request = new HttpGet(String.format("https://www.mediafire.com/api/user/get_session_token.php?email=%s&password=%s&application_id=%s&signature=%s&response_format=json&version=2.13", encodeUrl(email), encodeUrl(password), this.appId, HashUtils.hash(email + password + this.appId + this.appSecret)));
                    request.setHeader("Accept", this.jsonType.toString());
                    HttpResponse httpResponse = executeSimple(request);
                    if (!httpResponse.checkFailure()) {
                        JSONObject jsonObject = httpResponse.getJsonObject("response");
                        // On success auth holds the session token under the fixed key mediafire
                        // with 300, the same figure as the 5 * 60 in getSessionToken.
                        auth = new OAuthToken("mediafire", jsonObject.getString("session_token"), 300);
                    } else {
                        throw new AuthException(httpResponse.logAndGetException());
                    }
                }
            } else {
                throw new AuthException();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Deletes the entry by sending an HTTP DELETE to the folder or file delete endpoint, chosen by
     * the folder flag, and closes the response on success.
     */
    @Override
    public void setReadOnly(String key, boolean folder) {
        try {
            String makeDirUrl;
            if (folder) {
                makeDirUrl = "https://www.mediafire.com/api/folder/delete.php?session_token=%s&folder_key=%s&response_format=json&version=2.13";
            } else {
                makeDirUrl = "https://www.mediafire.com/api/file/delete.php?session_token=%s&quick_key=%s&response_format=json&version=2.13";
            }
            HttpResponse httpResponse = executeSimple(new org.apache.http.client.methods.HttpDelete(String.format(makeDirUrl, getSessionToken(), key)));
            if (httpResponse.checkFailure()) {
                throw httpResponse.logAndGetException();
            }
            httpResponse.close();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public boolean requiresAuth(String path) {
        return false;
    }

    /**
     * Calls the two-argument createFolder overload, which creates a folder, and not the
     * three-argument override, which moves an entry.
     */
    @Override
    public FileInfoBase makeDirectory(String parentKey, String name) {
        return createFolder(parentKey, name);
    }

    /**
     * Moves an entry: key is the folder key or quick key to move, and targetKey is the destination
     * folder key. The parameter names in the address differ by the folder flag. Nothing is parsed
     * from the reply, so the method returns null.
     */
    @Override
    public FileInfoBase createFolder(String key, String targetKey, boolean folder) {
        try {
            String localParentKey = folder
                    ? "https://www.mediafire.com/api/folder/move.php?session_token=%s&folder_key_src=%s&folder_key_dst=%s&response_format=json&version=2.13"
                    : "https://www.mediafire.com/api/file/move.php?session_token=%s&quick_key=%s&folder_key=%s&response_format=json&version=2.13";
            HttpGet request = new HttpGet(String.format(localParentKey, getSessionToken(), key, targetKey));
            request.setHeader("Accept", jsonType.toString());
            HttpResponse httpResponse = executeSimple(request);
            if (httpResponse.checkFailure()) {
                throw httpResponse.logAndGetException();
            }
            httpResponse.close();
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String getBaseUrl() {
        return "MediaFire";
    }

    /**
     * Both listings start at chunk 1 and follow more_chunks on their own, so a folder costs at
     * least two requests plus one for each extra chunk.
     */
    @Override
    public List listFolder(String folderKey) {
        List localList = new ArrayList();
        // All chunks of folders, then of files, so folders are placed before files.
        localList.addAll(listContent(folderKey, 1, "folders"));
        localList.addAll(listContent(folderKey, 1, "files"));
        return localList;
    }

    /**
     * Renames an entry through the update endpoint, using foldername for folders and filename for
     * files. The new name passes through toLocalPath before it goes into the address, and the
     * method returns null.
     */
    @Override
    public FileInfoBase moveEntry(String key, String newName, boolean folder) {
        try {
            String fileNameUrl = folder
                    ? "https://www.mediafire.com/api/folder/update.php?session_token=%s&folder_key=%s&foldername=%s&response_format=json&version=2.13"
                    : "https://www.mediafire.com/api/file/update.php?session_token=%s&quick_key=%s&filename=%s&response_format=json&version=2.13";
            HttpGet request = new HttpGet(String.format(fileNameUrl, getSessionToken(), key, toLocalPath(newName)));
            request.setHeader("Accept", jsonType.toString());
            HttpResponse httpResponse = executeSimple(request);
            if (httpResponse.checkFailure())
                throw httpResponse.logAndGetException();
            httpResponse.close();
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Fetches the view page for quickKey, takes the og:image address from it, and returns the
     * stream of that image with ?size_id=2 appended. When the tag is not found, or on any
     * Exception, it returns null.
     */
    @Override
    public InputStream openFile(String quickKey) {
        try {
            HttpGet request = new HttpGet(String.format("http://www.mediafire.com/view/?%s&session_token=%s", quickKey, getSessionToken()));
            HttpResponse httpResponse = executeSimple(request);
            if (httpResponse.checkFailure()) {
                throw httpResponse.logAndGetException();
            }
            String page = httpResponse.getBodyString();
            // The thumbnail address is read from the page's og:image meta tag
            int metaIndex = page.indexOf("<meta property=\"og:image\" content=\"");
            // Only a positive index counts as found, so a tag at index 0 is treated the same as a
            // missing one.
            if (metaIndex > 0) {
                // contentStart skips the 35-character tag prefix: with metaIndex 100 it is 135,
                // and the address runs from there up to the next double quote.
                int contentStart = "<meta property=\"og:image\" content=\"".length() + metaIndex;
                String imageUrl = page.substring(contentStart, page.indexOf("\"", contentStart)) + "?size_id=2";
                httpResponse = executeSimple(new HttpGet(toLocalPath(imageUrl)));
                if (httpResponse.checkFailure()) {
                    throw httpResponse.logAndGetException();
                }
                return httpResponse.getStream();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    @Override
    public String getAccountId() {
        return "https://www.mediafire.com/upgrade/registration.php?pid=66";
    }

    /**
     * Searches by text, with the query URL-encoded into the address. Each element of results is
     * cast to JSONObject, so an element that is not an object raises ClassCastException, which is
     * rethrown unchecked.
     */
    @Override
    public List searchEntries(String folderKey, String query) {
        try {
            List mediaFireFolderFileList;
            StringBuilder builder = new StringBuilder();
            builder.append("https://www.mediafire.com/api/folder/search.php?session_token=%s&search_text=%s&response_format=json&version=2.13");
            HttpGet request = new HttpGet(String.format(builder.toString(), getSessionToken(), encodeUrl(query)));
            request.setHeader("Accept", jsonType.toString());
            HttpResponse httpResponse = executeSimple(request);
            if (!httpResponse.checkFailure()) {
                JSONObject jsonObject = httpResponse.getJsonObject("response");
                // results_count arrives as a string and only sets the list's starting capacity. A
                // missing or non-numeric value makes getString or parseInt throw, and the search
                // fails.
                int resultsCount = Integer.parseInt(jsonObject.getString("results_count"));
                mediaFireFolderFileList = new ArrayList(resultsCount);
                JSONArray jsonArray = jsonObject.getJSONArray("results");
                if (jsonArray != null) {
                    int amount = jsonArray.length();
                    for (int i = 0; i < amount; i++) {
                        MediaFireFolderFile mediaFireFolderFile = new MediaFireFolderFile((JSONObject) jsonArray.get(i));
                        mediaFireFolderFileList.add(mediaFireFolderFile);
                    }
                }
                return mediaFireFolderFileList;
            }
            throw httpResponse.logAndGetException();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String getVersion() {
        throw sneakyThrow(new Exception());
    }

    /**
     * Fetches the user info once and caches it in account. Later calls, even after a new login,
     * return the cached object without sending a request.
     */
    @Override
    public TokenSource getTokenSource() {
        try {
            if (this.account == null) {
                HttpGet request = new HttpGet(String.format("https://www.mediafire.com/api/user/get_info.php?session_token=%s&response_format=json&version=2.13", getSessionToken()));
                request.setHeader("Accept", jsonType.toString());
                HttpResponse httpResponse = executeSimple(request);
                if (!httpResponse.checkFailure()) {
                    this.account = new MediaFireAccount(httpResponse.getJsonObject("response"));
                } else {
                    throw httpResponse.logAndGetException();
                }
            }
            return this.account;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Nothing is reset here, so auth and the cached account stay as they are.
     */
    @Override
    public void onDisconnect() {
        
    }

    /**
     * Creates a folder called name, under parentKey when that key is not empty, and builds the
     * returned MediaFireFolder directly from the reply's response object.
     */
    public MediaFireFolder createFolder(String parentKey, String name) {
        try {
            String makeDirUrl = null;
            if (TextUtils.isEmpty(parentKey))
                makeDirUrl = String.format("https://www.mediafire.com/api/folder/create.php?session_token=%s&foldername=%s&response_format=json&version=2.13",
                                           getSessionToken(), toLocalPath(name));
            else
                makeDirUrl = String.format("https://www.mediafire.com/api/folder/create.php?session_token=%s&parent_key=%s&foldername=%s&response_format=json&version=2.13",
                                           getSessionToken(), parentKey, toLocalPath(name));
            HttpGet makeDirRequest = new HttpGet(makeDirUrl);
            makeDirRequest.setHeader("Accept", jsonType.toString());
            HttpResponse httpResponse = executeSimple(makeDirRequest);
            if (httpResponse.checkFailure())
                throw httpResponse.logAndGetException();
            return new MediaFireFolder(httpResponse.getJsonObject("response"));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Copies a file in two steps. The copy request returns the new quick key as the first element
     * of new_quickkeys, and get_info for that key supplies the file_info that becomes the returned
     * MediaFireFile. Folders are refused with an Exception that carries the localized
     * not-supported string.
     */
    public MediaFireFile copyFile(String quickKey, String toFolderKey, boolean folder) {
        try {
            if (folder) {
                throw new Exception(StringResources.getPlainString(R.string.not_supported));
            } else {
                String copyFileUrl = null;
                if (TextUtils.isEmpty(toFolderKey)) {
                    copyFileUrl = String.format("https://www.mediafire.com/api/file/copy.php?session_token=%s&quick_key=%s&response_format=json&version=2.13", getSessionToken(), quickKey);
                } else {
                    copyFileUrl = String.format("https://www.mediafire.com/api/file/copy.php?session_token=%s&quick_key=%s&folder_key=%s&response_format=json&version=2.13", getSessionToken(), quickKey, toFolderKey);
                }
                HttpGet request = new HttpGet(copyFileUrl);
                request.setHeader("Accept", this.jsonType.toString());
                HttpResponse httpResponse = executeSimple(request);
                if (httpResponse.checkFailure()) {
                    throw httpResponse.logAndGetException();
                }
                quickKey = httpResponse.getJsonObject("response").optJSONArray("new_quickkeys").optString(0);
                request = new HttpGet(String.format("https://www.mediafire.com/api/file/get_info.php?session_token=%s&quick_key=%s&response_format=json&version=2.13", getSessionToken(), quickKey));
                httpResponse = executeSimple(request);
                if (httpResponse.checkFailure()) {
                    throw httpResponse.logAndGetException();
                }
                return new MediaFireFile(httpResponse.getJsonObject("response").optJSONObject("file_info"));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is erased, the cast does nothing at run time and the throwable propagates
        // unchanged. The declared RuntimeException return lets call sites use throw so the
        // compiler treats them as ending.
        throw (T) thrown;
    }
}
