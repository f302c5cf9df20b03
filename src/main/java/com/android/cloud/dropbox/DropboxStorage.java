/*
 * Fits Dropbox into the CloudClient contract, with readRange as the only method that sends a
 * request: it issues an HTTP GET, adds a Range header when needed, and returns the response. The
 * constructor registers a root entry under "/" in the inherited entries map. Some methods return
 * fixed values: an empty list, null, the label "Dropbox" or a new DropboxDefaultAccount. copyEntry
 * does nothing. The rest throw a bare Exception through sneakyThrow, so callers get a checked
 * exception that no throws clause declares.
 */
package com.android.cloud.dropbox;

import com.android.cloud.CloudClient;
import com.android.cloud.HttpResponse;
import com.android.cloud.OAuthToken;
import com.android.cloud.ProgressListener;
import com.android.cloud.TokenSource;
import com.android.mixplorer.FileInfoBase;

import org.apache.http.client.methods.HttpGet;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DropboxStorage extends CloudClient {
    public DropboxStorage(Charset charset, boolean flag) {
        super(charset, flag);
        // The root entry comes from an empty JSON object, so its path is empty and isDirectory
        // reports false for it.
        this.entries.put("/", new DropboxEntry(new JSONObject()));
    }

    @Override
    public void copyEntry(String path, String email, String password) {
    }

    @Override
    public FileInfoBase createFolder(String key, String targetKey, boolean folder) {
        // A bare checked Exception leaves unchecked, so this call fails on every invocation, as do
        // the other methods below that use the same line.
        throw sneakyThrow(new Exception());
    }

    @Override
    protected FileInfoBase doPutFile(String folderKey, String name, long size, InputStream inputStream, ProgressListener progressListener) {
        throw sneakyThrow(new Exception());
    }

    @Override
    public String buildUrl(String key, boolean makePublic, boolean folder) {
        return key;
    }

    @Override
    public String getAccountId() {
        return null;
    }

    @Override
    public String getBaseUrl() {
        return "Dropbox";
    }

    @Override
    public FileInfoBase getEntry(String key, String targetKey, boolean folder) {
        throw sneakyThrow(new Exception());
    }

    @Override
    public String getVersion() {
        throw sneakyThrow(new Exception());
    }

    @Override
    public List listFolder(String folderKey) {
        return new ArrayList();
    }

    @Override
    public FileInfoBase makeDirectory(String parentKey, String name) {
        throw sneakyThrow(new Exception());
    }

    @Override
    public FileInfoBase moveEntry(String key, String newName, boolean folder) {
        throw sneakyThrow(new Exception());
    }

    @Override
    public InputStream openFile(String key) {
        return null;
    }

    @Override
    public HttpResponse readRange(String path, long start, long end) {
        try {
            HttpGet request = new HttpGet(toLocalPath(path));
            // A Range header is sent only when start is past zero or end is positive, so a read from offset zero
            // with no end asks for the whole body.
            if (start > 0 || end > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("bytes=");
                stringBuilder.append(start);
                stringBuilder.append("-");
                // An end of zero or less leaves the range open. Start 100 with end 0 gives
                // bytes=100-, and start 0 with end 499 gives bytes=0-499.
                stringBuilder.append(end > 0 ? Long.valueOf(end) : "");
                request.setHeader("Range", stringBuilder.toString());
            }
            request.setHeader("Accept", this.anyType.toString());
            HttpResponse response = executeSimple(request);
            // A failing response is turned into an exception by logAndGetException and thrown,
            // while a good one is returned as is for the caller to read.
            if (!response.checkFailure()) {
                return response;
            }
            throw response.logAndGetException();
        } catch (Throwable thrown) {
            // Catching Throwable and rethrowing it through sneakyThrow lets checked exceptions
            // escape an override that declares none.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void setReadOnly(String key, boolean folder) {
        throw sneakyThrow(new Exception());
    }

    @Override
    public boolean requiresAuth(String path) {
        return false;
    }

    @Override
    public List searchEntries(String folderKey, String query) {
        throw sneakyThrow(new Exception());
    }

    @Override
    public TokenSource getTokenSource() {
        // A new DropboxDefaultAccount is created on each call rather than cached.
        return new DropboxDefaultAccount();
    }

    @Override
    public OAuthToken resolveAuth(String key, String secret) {
        throw sneakyThrow(new Exception());
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(...) so the compiler
        // sees that path end.
        throw (T) thrown;
    }
}
