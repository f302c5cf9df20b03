/*
 * Implements a cloud client over a remote HTTP API in which each request to rsapi.cgi carries the
 * login and password from the stored auth token. Listing sends two queries, folders then files,
 * and parses each comma-separated reply line into a RemoteFile, keeping only entries whose folder
 * column equals the requested path. Uploads first ask for a server number, then post a multipart
 * form to that host. Account details are fetched once and cached, and that fetch is also the
 * credential check used by resolveAuth and copyEntry. Checked exceptions are rethrown unchecked
 * through sneakyThrow.
 */
package com.android.rapidshare;

import android.text.TextUtils;

import com.android.cloud.AuthException;
import com.android.cloud.CloudClient;
import com.android.cloud.HttpResponse;
import com.android.cloud.OAuthToken;
import com.android.cloud.ProgressEntity;
import com.android.cloud.ProgressListener;
import com.android.cloud.TokenSource;
import com.android.mixplorer.FileInfoBase;
import com.android.util.IoUtils;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class RapidShareStorage extends CloudClient
{
    /**
     * Null until getTokenSource succeeds, and reset to null when the reply has no account name so
     * that the next call asks again.
     */
    private TokenSource accountInfo;
    
    public RapidShareStorage(final Charset cs, final boolean autoDownload) {
        super(cs, autoDownload);
        // Seeds the entry map with a root entry whose id is "0".
        entries.put("/", new RemoteFile());
    }
    
    /**
     * With folders true it calls listrealfolders and appends nameWildcard straight after the sub
     * name; otherwise it calls listfiles with nameWildcard as the filename pattern. The requested
     * field order matches the columns RemoteFile reads at indexes 1 to 5, after the leading id.
     */
    private List queryFiles(final String path, final boolean folders, final String nameWildcard) {
        try {
            final HttpGet get = new HttpGet(toLocalPath((folders ? String.format("https://api.rapidshare.com/cgi-bin/rsapi.cgi?sub=listrealfolders%s&realfolder=%s"
                    , nameWildcard, path)
                    : String.format(
                            "https://api.rapidshare.com/cgi-bin/rsapi.cgi?sub=listfiles&filename=%s&realfolder=%s&fields=realfolder,filename,size,uploadtime,md5hex"
                            , nameWildcard, path))) + credentials());
            get.setHeader("Accept", textType.toString());
            
            final HttpResponse resp = this.executeSimple(get);
            if (resp.checkFailure())
                throw resp.logAndGetException();
            final List ret = new ArrayList();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(resp.getStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // NONE means no results: a fresh empty list is returned, anything already
                    // collected is dropped, and the finally block still closes the reader.
                    if (line.startsWith("NONE"))
                        return new ArrayList();
                    final RemoteFile rs = new RemoteFile(line, folders);
                    // Entries are compared with path as plain strings, so listing folder 0 keeps
                    // 5,0,a.txt,... and drops 6,3,b.txt,...
                    if (rs.getFolder().equals(path))
                        ret.add(rs);
                }
            } finally {
                IoUtils.closeQuietly(reader);
            }
            return ret;
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            // sneakyThrow always throws, so this throw only satisfies the compiler, and the
            // checked exception reaches the caller undeclared.
            throw sneakyThrow(e);
        }
    }
    
    @Override
    public HttpResponse readRange(final String rsFileId, final long offset, final long end) {
        try {
            // The id has the form name:id. For example, a.zip:42 gives a URL ending
            // /files/42/a.zip?directstart=1. An id without a colon throws
            // ArrayIndexOutOfBoundsException. With offset 100 and end 0 the Range header is
            // bytes=100-, and with both values 0 no header is sent.
            final String[] bits = rsFileId.split(":");
            final String fileName = bits[0];
            final String fileId = bits[1];
            final HttpGet get = new HttpGet(toLocalPath(String.format("https://rapidshare.com/files/%s/%s?directstart=1", fileId, fileName)) + credentials());
            // Range is sent only for a non-zero offset or a positive end; end is used as the end
            // byte, and an end of 0 leaves the range open-ended.
            if (offset > 0 || end > 0)
                get.setHeader("Range", "bytes=" + offset + "-" + (end > 0 ? end : ""));
            get.setHeader("Accept", anyType.toString());
            final HttpResponse resp = this.executeSimple(get);
            if (resp.checkFailure())
                throw resp.logAndGetException();
            // The response is returned unread and open, and the caller must close it.
            return resp;
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw sneakyThrow(e);
        }
    }
    
    @Override
    public void setReadOnly(final String path, final boolean folder) {
        try {
            final HttpGet post = new HttpGet(toLocalPath(folder
                    ? String.format("https://api.rapidshare.com/cgi-bin/rsapi.cgi?sub=delrealfolder&realfolder=%s", path)
                    : String.format("https://api.rapidshare.com/cgi-bin/rsapi.cgi?sub=deletefiles&files=%s", path)) + credentials());
            final HttpResponse resp = this.executeSimple(post);
            if (resp.checkFailure())
                throw resp.logAndGetException();
            if (!resp.getBodyString().equalsIgnoreCase("ok"))
                throw resp.logAndGetException();
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw sneakyThrow(e);
        }
    }
    
    @Override
    public OAuthToken resolveAuth(final String key, final String secret) {
        auth = new OAuthToken(key, secret, -1);
        getTokenSource(); // Validate
        auth = new OAuthToken(key, secret);
        return auth;
    }
    
    @Override
    public FileInfoBase doPutFile(final String path, final String name, final long length, final InputStream in, final ProgressListener listener) {
        try {
            final HttpGet get = new HttpGet(toLocalPath(
                    String.format("https://api.rapidshare.com/cgi-bin/rsapi.cgi?sub=nextuploadserver")) + credentials());
            final HttpResponse resp = this.executeSimple(get);
            if (resp.checkFailure())
                throw resp.logAndGetException();
            final String server = resp.getBodyString().trim();
            
            final HttpPost post = new HttpPost(String.format("https://rs%s.rapidshare.com/cgi-bin/rsapi.cgi", server));
            
            final HttpEntity je = MultipartEntityBuilder.create()
                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                    .setCharset(charset)
                    .addPart("sub", new StringBody("upload", textType))
                    .addPart("folder", new StringBody(path, textType))
                    .addPart("overwrite", new StringBody("true", textType))
                    .addPart("login", new StringBody(auth.getKey(), textType))
                    .addPart("password", new StringBody(auth.getSecret(), textType))
                    .addPart("filecontent",
                            new UploadBody(this, in, name, length))
                    .build();
            post.setEntity(new ProgressEntity(je, listener));
            
            final HttpResponse putResp = this.executeSimple(post);
            if (putResp.checkFailure())
                throw putResp.logAndGetException();
            
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(putResp.getStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Only lines with exactly four fields are used, read as id, name, size and
                    // md5. They are rebuilt in RemoteFile's six-column form using path and the
                    // current seconds, so 42,a.zip,1024,ab12cd in folder 0 becomes
                    // 42,0,a.zip,1024,now,ab12cd.
                    final String[] arr = line.trim().split(",");
                    if (arr.length != 4)
                        continue;
                    // upload time is given in seconds, like the listing's uploadtime field
                    final RemoteFile rs = new RemoteFile(arr[0] + "," + path + "," + arr[1] + "," + arr[2] + "," + System.currentTimeMillis() / 1000 + "," + arr[3], false);
                    if (rs.getFolder().equals(path))
                        return rs;
                }
            } finally {
                IoUtils.closeQuietly(reader);
            }
            // Reached when no reply line yielded an entry; the bare Exception is rethrown
            // unchecked below.
            throw new Exception();
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw sneakyThrow(e);
        }
    }
    
    @Override
    public FileInfoBase getEntry(final String path, final String name, final boolean folder) {
        try {
            throw new Exception();
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw sneakyThrow(e);
        }
    }
    
    @Override
    public String buildUrl(final String path, final boolean revokable, final boolean acc) {
        return null;
    }
    
    @Override
    public void copyEntry(final String path, final String key, final String secret) {
        try {
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(secret))
                throw new AuthException();
            if (!hasAuth()) {
                auth = new OAuthToken(key, secret, -1);
                getTokenSource(); // Validate
                auth = new OAuthToken(key, secret);
            }
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw sneakyThrow(e);
        }
    }
    
    @Override
    public boolean requiresAuth(final String query) {
        return false;
    }
    
    @Override
    public final FileInfoBase makeDirectory(final String path, final String folderName) {
        try {
            final HttpGet post = new HttpGet(
                    toLocalPath(String.format("https://api.rapidshare.com/cgi-bin/rsapi.cgi?sub=addrealfolder&parent=%s&name=%s", path, folderName)) + credentials());
            final HttpResponse resp = this.executeSimple(post);
            if (resp.checkFailure())
                throw resp.logAndGetException();
            // The whole body is taken as the new folder id. For example, body 17, path 0 and name
            // docs give folder 17 in 0 named docs.
            final String fid = resp.getBodyString();
            return new RemoteFile(fid + "," + path + "," + folderName, true);
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw sneakyThrow(e);
        }
    }
    
    @Override
    public FileInfoBase createFolder(final String path, final String name, final boolean withPermissions) {
        try {
            // With withPermissions true, folder path is moved under parent name; otherwise the
            // files listed in path go into folder name. It needs a body of ok and returns null on
            // success.
            final HttpGet post = new HttpGet(toLocalPath(withPermissions
                    ? String.format("https://api.rapidshare.com/cgi-bin/rsapi.cgi?sub=moverealfolder&realfolder=%s&newparent=%s", path, name)
                    : String.format("https://api.rapidshare.com/cgi-bin/rsapi.cgi?sub=movefilestorealfolder&files=%s&realfolder=%s", path, name)) + credentials());
            final HttpResponse resp = this.executeSimple(post);
            if (resp.checkFailure())
                throw resp.logAndGetException();
            if (!resp.getBodyString().equalsIgnoreCase("ok"))
                throw resp.logAndGetException();
            return null;
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw sneakyThrow(e);
        }
    }
    
    @Override
    public String getBaseUrl() {
        return "RapidShare";
    }
    
    @Override
    public List listFolder(final String path) {
        // Two requests, folders first and then files, so folders come before files in the list.
        final List ret = new ArrayList();
        ret.addAll(queryFiles(path, true, ""));
        ret.addAll(queryFiles(path, false, ""));
        return ret;
    }
    
    @Override
    public FileInfoBase moveEntry(final String fromPath, final String toPath, final boolean folder) {
        try {
            // The folder rename command is built by hand and encoded as part of the query; its
            // credentials are encoded separately.
            final HttpGet post = folder ? new HttpGet(String.format("https://api.rapidshare.com/cgi-bin/rsapi.cgi?sub=editfolders&commands=%s",
                    "folders%3D" + fromPath + "%FFname%3D" + toLocalPath(toPath)) + credentials()) : new HttpGet(
                    toLocalPath(String.format("https://api.rapidshare.com/cgi-bin/rsapi.cgi?sub=renamefile&fileid=%s&newname=%s", fromPath, toPath)) + credentials());
            final HttpResponse resp = this.executeSimple(post);
            if (resp.checkFailure())
                throw resp.logAndGetException();
            // The body is never read, so the response is closed here.
            resp.close();
            
            return null;
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw sneakyThrow(e);
        }
    }
    
    @Override
    public InputStream openFile(final String fileId) {
        InputStream in;
        try {
            // Fetches the thumbnail JPEG for fileId, not the file content.
            final HttpResponse resp = this.executeSimple(new HttpGet(String.format("https://thumbs.rapidshare.com/thumbs/100/%s.jpg", fileId)));
            
            if (resp.checkFailure())
                throw resp.logAndGetException();
            in = resp.getStream();
        } catch (final Exception e) {
            in = null;
        }
        return in;
    }
    
    @Override
    public String getAccountId() {
        return "https://www.rapidshare.com/#register";
    }
    
    @Override
    public List searchEntries(final String path, final String filter) {
        // Searches files only, among the direct children of path; abc becomes filename=%abc%.
        return queryFiles(path, false, "%" + filter + "%");
    }
    
    @Override
    public String getVersion() {
        try {
            throw new Exception();
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw sneakyThrow(e);
        }
    }
    
    @Override
    public TokenSource getTokenSource() {
        try {
            if (accountInfo == null) {
                final HttpGet get = new HttpGet(
                        toLocalPath(String.format("https://api.rapidshare.com/cgi-bin/rsapi.cgi?sub=getaccountdetails")) + credentials());
                get.setHeader("Accept", textType.toString());
                final HttpResponse resp = this.executeSimple(get);
                
                if (resp.checkFailure())
                    throw resp.logAndGetException();
                final Properties props = new Properties();
                // Properties.load reads the reply as key=value lines, and keys the reply lacks
                // become null fields in AccountDetails.
                props.load(resp.getStream());
                accountInfo = new AccountDetails(props);
                // A missing or empty name resets the cache before throwing, so the next call
                // repeats the check.
                if (TextUtils.isEmpty(accountInfo.getToken())) {
                    accountInfo = null;
                    throw new AuthException();
                }
            }
            return accountInfo;
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw sneakyThrow(e);
        }
    }
    
    @Override
    public void onDisconnect() {
    }

    /** The login and password parameters, each URL-encoded (a password may hold & or +). */
    private String credentials() {
        // With auth null, auth.getKey() throws NullPointerException, so resolveAuth or copyEntry
        // must set auth first.
        return "&login=" + encodeUrl(auth.getKey()) + "&password=" + encodeUrl(auth.getSecret());
    }
    
    // Rethrows a checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // T is inferred as RuntimeException at call sites, and the cast is unchecked under
        // erasure, so the original exception is thrown as is.
        throw (T) thrown;
    }
}
