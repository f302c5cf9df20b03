/*
 * Implements the SugarSync cloud client. Each operation builds an XML request body, sends it
 * through executeRequest with token auth, and turns the XML reply or the Location header into
 * SugarSyncEntry objects. ensureAuthorized runs lazily before most calls: it exchanges the stored
 * refresh token for an access token and derives rootFolderUrl, which operations fall back to when
 * given an empty path. Folder listings page through ContentsPage, and the quota reply is fetched
 * once and kept in cachedQuota. New items are recorded locally from response headers rather than
 * re-read, so their references are the URLs returned in Location.
 */
package com.android.sugarsync;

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
import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.options.FileUtils;
import com.android.util.MimeUtils;
import com.android.util.XmlUtils;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import lombok.SneakyThrows;

public class SugarSyncProvider extends CloudClient {
    /**
     * Sent as the application element of the app-authorization request.
     */
    private String appName;
    /**
     * Base folder URL set by ensureAuthorized; null until the first authorization succeeds.
     */
    private String rootFolderUrl;
    /**
     * Quota parsed on the first getTokenSource call and reused afterwards; nothing in this class
     * clears it.
     */
    private TokenSource cachedQuota;

    /**
     * Registers an empty entry under "/" and keeps the access key pair in defaultAuth, which both
     * authorization bodies in this class send.
     */
    public SugarSyncProvider(String appName, String AccessKey, String AccessKeySecret, Charset defaultCharset, boolean useDigest) {
        super(defaultCharset, useDigest);

        entries.put("/", new SugarSyncEntry());
        this.appName = appName;
        defaultAuth = new OAuthToken(AccessKey, AccessKeySecret);
    }

    @Override
    public String getBaseUrl() {
        return "SugarSync";
    }

    /**
     * Turns the public link of the item at path on or off with a PUT whose root element is folder
     * or file, then reads the publicLink child from the returned XML.
     */
    @Override
    @SneakyThrows
    public String buildUrl(String path, boolean enabled, boolean isDirectory) {
        ensureAuthorized();

        String str = isDirectory ? "folder" : "file";
        String xml = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><%s><publicLink enabled=\"%s\"/></%s>",
                str, Boolean.valueOf(enabled), str);

        org.apache.http.client.methods.HttpPut request = new org.apache.http.client.methods.HttpPut(path);
        request.setHeader("Accept", xmlType.toString());
        request.setEntity(new org.apache.http.entity.ByteArrayEntity(xml.getBytes(charsetName)));

        HttpResponse response = executeRequest(request, AuthType.TOKEN);
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        return new SugarSyncEntry(response.getBodyXml()).getPublicLink();
    }

    @Override
    public String getAccountId() {
        return "https://www.sugarsync.com/signup?startsub=5";
    }

    /**
     * Exchanges a username and password for a refresh token, then immediately runs
     * ensureAuthorized to obtain an access token with it.
     */
    @Override
    @SneakyThrows
    public OAuthToken resolveAuth(String username, String password) {
        // Holds the credentials in auth while the request runs; auth is replaced once the reply
        // arrives.
        auth = new OAuthToken(username, password, -1);
        String xml = String.format(
                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><appAuthorization>"
                        + "<username>%s</username><password>%s</password><application>%s</application>"
                        + "<accessKeyId>%s</accessKeyId><privateAccessKey>%s</privateAccessKey></appAuthorization>", escapeXml(username),
                escapeXml(password), appName, defaultAuth.getKey(), defaultAuth.getSecret());

        HttpPost request = new HttpPost("https://api.sugarsync.com/app-authorization");

        request.setHeader("Content-Type", xmlType.toString());
        request.setEntity(new org.apache.http.entity.ByteArrayEntity(xml.getBytes("UTF-8")));

        HttpResponse response = executeRequest(request, AuthType.BASIC);

        // A failed login is reported as an AuthException carrying the server's body text, rather
        // than the generic response exception.
        if (response.checkFailure()) {
            throw new AuthException(response.getBodyString());
        }

        // Keeps only the part of the Location header after the authorization URL and its
        // separating slash, hence the +1; for example, that URL followed by /abc yields abc.
        String tokenUrl = response.getHeader("Location").substring("https://api.sugarsync.com/app-authorization".length() + 1);
        auth = new OAuthToken(tokenUrl, -1);
        ensureAuthorized();
        return auth;
    }

    /**
     * Creates a folder named name under path, or under the root folder when path is empty, and
     * builds the result from the Location header, since the reply body is not parsed.
     */
    public FileInfoBase createFolderAt(String path, String name) throws Exception {
        ensureAuthorized();

        path = TextUtils.isEmpty(path) ? rootFolderUrl : path;
        String xml = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><folder><displayName>%s</displayName></folder>",
                escapeXml(name));

        HttpPost request = new HttpPost(path);
        request.setHeader("Content-Type", xmlType.toString());
        request.setEntity(new org.apache.http.entity.ByteArrayEntity(xml.getBytes(charsetName)));

        HttpResponse response = executeRequest(request, AuthType.TOKEN);
        if (response.checkFailure())
            throw response.logAndGetException();
        // The response is closed before reading Location; only headers are used after this point.
        response.close();

        SugarSyncEntry folder = new SugarSyncEntry();
        folder.setDisplayName((name));
        folder.setReference(response.getHeader("Location"));
        folder.setFolder(true);
        return folder;
    }

    @Override
    @SneakyThrows
    public String getVersion() {
        throw new Exception();
    }

    @Override
    @SneakyThrows
    public List searchEntries(String keyword, String path) {
        throw new Exception();
    }

    /**
     * Rejects an empty target with an AuthException. Otherwise, when no authorization is held, it
     * stores the two arguments as the credential pair of a new token; no request is made.
     */
    @Override
    @SneakyThrows
    public void copyEntry(String sourcePath, String targetParent, String targetName) {
        if (TextUtils.isEmpty(targetParent) || TextUtils.isEmpty(targetName)) {
            throw new AuthException();
        }
        if (!hasAuth()) {
            auth = new OAuthToken(targetParent, targetName, -1);
        }
    }

    /**
     * Collects every page of a folder's contents. The first request has no start parameter, and
     * each later one starts at the end index the previous page reported, until a page reports
     * hasMore as false.
     */
    @Override
    @SneakyThrows
    public List listFolder(String folderId) {
        ensureAuthorized();

        String url = TextUtils.isEmpty(folderId) ? rootFolderUrl : folderId;
        // Folder references may arrive with or without the /contents suffix; the suffix is added
        // once.
        if (!url.endsWith("/contents")) {
            url += "/contents";
        }

        ContentsPage res = new ContentsPage();
        int next = 0;
        do {
            String pageUrl = url;
            // For example, if the first page reports end 499 with hasMore true, the second request
            // is url?start=499.
            if (next > 0) {
                pageUrl = url + "?start=" + next;
            }
            ContentsPage aux = fetchPage(pageUrl, next);
            res.addPage(aux);
            next = aux.getEnd();
        } while (res.hasMore());

        return res.getEntries();
    }

    /**
     * Sends an HTTP DELETE to the resource URL id and only checks that it succeeded.
     */
    @Override
    @SneakyThrows
    public void setReadOnly(String id, boolean readOnly) {
        ensureAuthorized();

        org.apache.http.client.methods.HttpDelete request = new org.apache.http.client.methods.HttpDelete(id);
        HttpResponse response = executeRequest(request, AuthType.TOKEN);
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        response.close();
    }

    @Override
    @SneakyThrows
    public FileInfoBase makeDirectory(String path, String name) {
        return createFolderAt(path, name);
    }

    /**
     * The quota reply is requested once from the URL held as the token's extra value and parsed by
     * QuotaInfo; later calls return the cached object without a request.
     */
    @Override
    @SneakyThrows
    public TokenSource getTokenSource() {
        if (cachedQuota == null) {
            ensureAuthorized();
            HttpGet request = new HttpGet(auth.getExtra());

            request.setHeader("Accept", xmlType.toString());
            HttpResponse response = executeRequest(request, AuthType.TOKEN);

            if (response.checkFailure()) {
                throw response.logAndGetException();
            }
            cachedQuota = new QuotaInfo(response.getBodyXml());
        }
        return cachedQuota;
    }

    @Override
    public boolean requiresAuth(String url) {
        return false;
    }

    @Override
    public void onDisconnect() {
    }

    /**
     * Fetches the XML description of a single item at url and parses it into one SugarSyncEntry;
     * callers use it to learn a source's name and size.
     */
    public SugarSyncEntry loadChildren(String url) throws Exception {
        ensureAuthorized();

        HttpGet request = new HttpGet(url);
        request.setHeader("Accept", xmlType.toString());
        HttpResponse response = executeRequest(request, AuthType.TOKEN);
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        return new SugarSyncEntry(response.getBodyXml());
    }

    /**
     * Creates only the file's metadata record, with a media type guessed from the name's
     * extension; doPutFile uploads the content separately to the returned reference.
     */
    public SugarSyncEntry createFile(String path, String name) throws Exception {
        ensureAuthorized();

        path = TextUtils.isEmpty(path) ? rootFolderUrl : path;
        String xml = String.format(
                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><file><displayName>%s</displayName><mediaType>%s</mediaType></file>", escapeXml(name),
                MimeUtils.getMimeTypeFromExtension(FileUtils.getExtension(name)));

        HttpPost request = new HttpPost(path);
        request.setHeader("Content-Type", xmlType.toString());
        request.setEntity(new org.apache.http.entity.ByteArrayEntity(xml.getBytes(charsetName)));

        HttpResponse response = executeRequest(request, AuthType.TOKEN);

        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        response.close();
        SugarSyncEntry file = new SugarSyncEntry();
        file.setDisplayName((name));
        file.setReference(response.getHeader("Location"));
        file.setFolder(false);
        // The modification time comes from the response's HTTP Date header, parsed with the GMT
        // format.
        file.setLastModified(FileUtils.parseDate(response.getHeader("Date"), DateFormats.httpDateFormat));
        return file;
    }

    /**
     * Does nothing while hasAuth reports a token. Otherwise it posts the access key pair and the
     * refresh token, taken from auth's secret, to the authorization endpoint.
     */
    private void ensureAuthorized() throws Exception {
        if (!hasAuth()) {
            String xml = String
                    .format("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><tokenAuthRequest><accessKeyId>%s</accessKeyId><privateAccessKey>%s</privateAccessKey><refreshToken>%s</refreshToken></tokenAuthRequest>",
                            defaultAuth.getKey(), defaultAuth.getSecret(), auth.getSecret());

            byte[] xmlBytes = xml.getBytes("UTF-8");
            HttpPost request = new HttpPost("https://api.sugarsync.com/authorization");

            request.setHeader("Content-Type", xmlType.toString());
            request.setHeader("Accept", xmlType.toString());
            request.setEntity(new org.apache.http.entity.ByteArrayEntity(xmlBytes));

            HttpResponse response = executeSimple(request);
            if (response.checkFailure()) {
                throw new AuthException(response.getBodyString());
            }

            // The new access token is the part of the Location header that follows the
            // authorization URL and its slash.
            String location = response.getHeader("Location").substring("https://api.sugarsync.com/authorization".length() + 1);
            Element root = response.getBodyXml();

            String expiryStr = XmlUtils.getChildText(root, "expiration");
            String userUrl = XmlUtils.getChildText(root, "user");

            // Builds the root folder URL from the user id at the end of the user URL; for example,
            // a user URL ending in /user/abc gives folder/:sc:abc:2 on the API host.
            rootFolderUrl = "https://api.sugarsync.com/folder/:sc:" + userUrl.substring("https://api.sugarsync.com/user".length() + 1) + ":2";
            // Converts the absolute expiry date into the milliseconds remaining from now, so an
            // expiry already passed gives a negative value.
            long expiration = FileUtils.parseDate(expiryStr, DateFormats.isoDateFormat) - System.currentTimeMillis();
            // The refresh token is carried over into the new token so that a later exchange can
            // reuse it.
            auth = new OAuthToken(location, auth.getSecret(), userUrl, expiration);
        }
    }

    @Override
    @SneakyThrows
    public HttpResponse readRange(String id, long startIndex, long endIndex) {
        ensureAuthorized();

        // Content is read from the item's reference with /data appended.
        HttpGet request = new HttpGet(id + "/data");

        // A Range header is only sent for a nonzero start or a positive end; an end of 0 or less leaves the range
        // open, e.g. start 100, end 0 gives "bytes=100-".
        if (startIndex > 0 || endIndex > 0) {
            request.setHeader("Range", "bytes=" + startIndex + "-" + (endIndex > 0 ? endIndex : ""));
        }
        request.setHeader("Accept", anyType.toString());

        HttpResponse response = executeRequest(request, AuthType.TOKEN);
        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        // The response is returned open so the caller can stream the body.
        return response;
    }

    /**
     * Builds the data URL from a bare file id rather than a full reference and asks for a JPEG
     * through the Accept header. Any failure, including a failed status, yields null.
     */
    @Override
    public InputStream openFile(String path) {
        ProgressInputStream piStream = null;
        try {
            String url = String.format("https://api.sugarsync.com/file/%s/data", path);
            HttpGet request = new HttpGet(url);
            request.setHeader("Accept", "image/jpeg; pxmax=128;pymax=128;sq=(1);r=(0);");
            HttpResponse response = executeRequest(request, AuthType.TOKEN);
            if (response.checkFailure()) {
                throw response.logAndGetException();
            }
            piStream = response.getStream();
        } catch (Exception e) {
            // returns null on failure
        }
        return piStream;
    }

    /**
     * Parses one contents page: the root's attributes give the paging state, and each child node
     * becomes an entry, so every child of the root is taken to be an element.
     */
    private ContentsPage fetchPage(String url, int next) throws Exception {
        HttpGet request = new HttpGet(url);

        request.setHeader("Accept", xmlType.toString());
        HttpResponse response = executeRequest(request, AuthType.TOKEN);

        if (response.checkFailure()) {
            throw response.logAndGetException();
        }

        ContentsPage res = new ContentsPage();
        Element root = response.getBodyXml();
        res.parseHeader(root);
        NodeList entryList = root.getChildNodes();
        int nrEntries = entryList.getLength();
        for (int i = 0; i < nrEntries; i++) {
            res.addEntry(new SugarSyncEntry((Element) entryList.item(i)));
        }
        return res;
    }

    /**
     * Copies src into path, or into the root folder when path is empty, under the source's own
     * name by posting a fileCopy body. The source is loaded first to get that name and, for files,
     * the size to put on the result.
     */
    @Override
    @SneakyThrows
    public FileInfoBase getEntry(String src, String path, boolean isFolder) {
        ensureAuthorized();

        path = TextUtils.isEmpty(path) ? rootFolderUrl : path;
        SugarSyncEntry obj = loadChildren(src);
        String newName = obj.getFileName();

        String xml = String
                .format("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><fileCopy source=\"%s\"><displayName>%s</displayName></fileCopy>",
                        src, escapeXml(newName));

        HttpPost request = new HttpPost(path);
        request.setHeader("Content-Type", xmlType.toString());
        request.setEntity(new org.apache.http.entity.ByteArrayEntity(xml.getBytes(charsetName)));

        HttpResponse response = executeRequest(request, AuthType.TOKEN);

        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        response.close();
        SugarSyncEntry entry = new SugarSyncEntry();
        entry.setDisplayName(newName);
        entry.setReference(response.getHeader("Location"));
        entry.setFolder(isFolder);

        // Folders get no date or size. A file takes its size from the source and its time from the
        // Date header.
        if (!isFolder) {
            entry.setLastModified(FileUtils.parseDate(response.getHeader("Date"), DateFormats.httpDateFormat));
            entry.setSize(obj.getSize());
        }
        return entry;

    }

    /**
     * Updates the item at from with a PUT. When to is null, the body sets a new displayName, which
     * renames the item; otherwise it sets a new parent, which moves it. The result is assembled
     * locally from the Location and Date headers plus the caller's size, so it reflects what was
     * sent rather than a re-read.
     */
    private FileInfoBase createItem(String from, String to, String newName, long size, boolean isFolder) throws Exception {
        ensureAuthorized();

        String str = isFolder ? "folder" : "file";
        String xml;
        if (to == null) {
            xml = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><%s><displayName>%s</displayName></%s>", str, escapeXml(newName),
                    str);
        } else {
            xml = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><%s><parent>%s</parent></%s>", str, to, str);
        }

        byte[] xmlBytes = xml.getBytes(charsetName);

        org.apache.http.client.methods.HttpPut request = new org.apache.http.client.methods.HttpPut(from);
        request.setHeader("Content-Type", xmlType.toString());
        request.setEntity(new org.apache.http.entity.ByteArrayEntity(xmlBytes));

        HttpResponse response = executeRequest(request, AuthType.TOKEN);

        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        response.close();
        SugarSyncEntry rc = new SugarSyncEntry();
        rc.setDisplayName(newName);
        rc.setReference(response.getHeader("Location"));
        rc.setFolder(isFolder);
        if (!isFolder) {
            rc.setLastModified(FileUtils.parseDate(response.getHeader("Date"), DateFormats.httpDateFormat));
            rc.setSize(size);
        }
        return rc;
    }

    /**
     * Moves src under dst, or under the root folder when dst is empty, keeping the name and size
     * loaded from the source.
     */
    @Override
    @SneakyThrows
    public FileInfoBase createFolder(String src, String dst, boolean isFolder) {
        String parent = TextUtils.isEmpty(dst) ? rootFolderUrl : dst;
        SugarSyncEntry obj = loadChildren(src);
        return createItem(src, parent, obj.getFileName(), obj.getSize(), isFolder);
    }

    /**
     * Renames src to newName; size 0 is passed, so a renamed file's entry reports size 0.
     */
    @Override
    @SneakyThrows
    public FileInfoBase moveEntry(String src, String newName, boolean isFolder) {
        return createItem(src, null, newName, 0, isFolder);
    }

    /**
     * Uploads in two requests. createFile makes the metadata record, then the bytes are PUT as an
     * octet stream to its reference plus /data, with ProgressEntity reporting to listener. sz is
     * the declared content length and becomes the entry's size, since neither reply is parsed for
     * it.
     */
    @Override
    @SneakyThrows
    public FileInfoBase doPutFile(String path, String name, long sz, InputStream input, ProgressListener listener) {
        ensureAuthorized();

        if (TextUtils.isEmpty(path)) {
            path = rootFolderUrl;
        }

        SugarSyncEntry file = createFile(path, name);

        org.apache.http.client.methods.HttpPut request = new org.apache.http.client.methods.HttpPut(file.getSortKey() + "/data");

        request.setHeader("Content-Type", octetType.toString());
        ProgressEntity entity = new ProgressEntity(new InputStreamEntity(input, sz), listener);
        request.setEntity(entity);

        HttpResponse response = executeRequest(request, AuthType.TOKEN);

        if (response.checkFailure()) {
            throw response.logAndGetException();
        }
        file.setSize(sz);
        return file;
    }

    /** Escapes a display name for the XML request bodies. */
    private static String escapeXml(String text) {
        return TextUtils.htmlEncode(text);
    }
}
