/*
 * Performs the cloud client's file operations over WebDAV. Each request method maps the dav scheme
 * to http(s), percent-encodes the path, sends one request through executeSimple and throws the
 * response's exception on failure. getEntry sends COPY, setReadOnly sends DELETE, createFolder and
 * moveEntry send MOVE, and listFolder sends PROPFIND. copyEntry stores credentials and checks them
 * by listing a folder.
 */
package com.android.webdav;

import android.net.Uri;
import android.text.TextUtils;

import com.android.cloud.AuthException;
import com.android.cloud.CloudClient;
import com.android.cloud.HttpResponse;
import com.android.cloud.OAuthToken;
import com.android.cloud.ProgressEntity;
import com.android.cloud.ProgressListener;
import com.android.cloud.TokenSource;
import com.android.errors.CertificateRejectedException;
import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.R;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.options.FileUtils;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import lombok.SneakyThrows;

/**
 * Manages the webdav-based (WebDAV) access to user's account.
 */

public class WebdavFileSystem extends CloudClient {

  /**
   * Created lazily by getTokenSource and reused after that.
   */
  private TokenSource quotaInfo;

  public WebdavFileSystem(Charset charset, boolean trustGateCertifiates) {
    super(charset, trustGateCertifiates);
  }

  private String loadChildren(String filePath) {
    // webdav(s) first: "dav://" also stands inside "webdav://".
    filePath = filePath.replace("webdav://", "http://");
    filePath = filePath.replace("webdavs://", "https://");
    filePath = filePath.replace("dav://", "http://");
    filePath = filePath.replace("davs://", "https://");
    return filePath;
  }

  /** The request address: the path after scheme and host is percent-encoded (spaces, non-ASCII). */
  @Override
  protected String toLocalPath(String url) {
    int start = url.indexOf('/', url.indexOf("://") + 3);
    return start < 0 ? url : url.substring(0, start) + Uri.encode(url.substring(start), "/");
  }

  @Override
  @SneakyThrows
  public HttpResponse readRange(String filePath, long from, long to) {
    filePath = loadChildren(filePath);
    org.apache.http.client.methods.HttpGet method = new org.apache.http.client.methods.HttpGet(toLocalPath(filePath));
    // A Range header is sent only when from > 0. With to ≤ 0 it is open-ended, so from=100, to=0
    // gives "bytes=100-". With from=0 the whole body is requested.
    if (from > 0) {
      method.setHeader("Range", "bytes=" + from + "-"
          + (to > 0 ? to : ""));
    }
    method.setHeader("Accept", anyType.toString());

    HttpResponse response = executeSimple(method);
    if (response.checkFailure()) {
      throw response.logAndGetException();
    }
    // The response is returned unclosed so the caller can read the body.
    return response;
  }

  @Override
  public OAuthToken resolveAuth(String code, String accountId) {
    return null;
  }

  @Override
  @SneakyThrows
  public FileInfoBase doPutFile(String filePath, String newName, long length,
      InputStream in, ProgressListener progress) {
    filePath = loadChildren(filePath);
    org.apache.http.client.methods.HttpPut request = new org.apache.http.client.methods.HttpPut(toLocalPath(FileUtils.joinPath(filePath, newName)));
    request.setEntity(new ProgressEntity(new org.apache.http.entity.InputStreamEntity(in, length), progress));

    HttpResponse response = executeSimple(request);
    if (response.checkFailure()) {
      throw response.logAndGetException();
    }
    // Closing releases the connection. No entry is built, so null is returned.
    response.close();
    return null;
  }

  @Override
  @SneakyThrows
  public FileInfoBase getEntry(String pt, String newPath, boolean isDir) {
    pt = loadChildren(pt);
    newPath = loadChildren(newPath);
    String slash = isDir ? "/" : "";
    newPath = FileUtils.joinPath(newPath, FileUtils.getName(pt));
    HttpResponse response = executeSimple(new CopyMethod(
        toLocalPath(pt + slash), toLocalPath(newPath + slash)));

    if (response.checkFailure()) {
      throw response.logAndGetException();
    }
    response.close();
    return null;
  }

  @Override
  @SneakyThrows
  public String buildUrl(String path, boolean isMove, boolean isDir) {
    // buildUrl always throws.
    throw new Exception();
  }

  @Override
  @SneakyThrows
  public void copyEntry(String accountId, String code, String newState) {
    // Without a user name the server is used without signing in; a password may be empty.
    if (TextUtils.isEmpty(code)) {
      return;
    }
    if (!hasAuth()) {
      // auth is set before configureAuth and listFolder, so the verifying request already carries
      // the new credentials.
      auth = new OAuthToken(code, newState);
      configureAuth();
      // verify the credentials by listing the given path
      try {
        listFolder(accountId);
      } catch (Exception e) {
        // Resetting auth keeps hasAuth false so a later call tries again. A certificate rejection
        // is rethrown unchanged, and any other error becomes an AuthException.
        auth = null;
        throw e instanceof CertificateRejectedException ? e : new AuthException();
      }
    }
  }

  @Override
  @SneakyThrows
  public void setReadOnly(String pt, boolean isDir) {
    pt = loadChildren(pt);
    String slash = isDir ? "/" : "";
    HttpResponse response = executeSimple(new org.apache.http.client.methods.HttpDelete(
        toLocalPath(pt + slash)));
    if (response.checkFailure()) {
      throw response.logAndGetException();
    }
    response.close();
  }

  @Override
  public boolean requiresAuth(String oldPath) {
    return false;
  }

  @Override
  @SneakyThrows
  public FileInfoBase makeDirectory(String path, String newName) {
    path = loadChildren(path);
    // MKCOL targets the joined path with a trailing slash.
    HttpResponse response = executeSimple(new MkcolMethod(
        toLocalPath(FileUtils.joinPath(path, newName) + "/")));
    if (response.checkFailure()) {
      throw response.logAndGetException();
    }
    response.close();
    return null;
  }

  @Override
  @SneakyThrows
  public FileInfoBase createFolder(String pt, String newDir, boolean isDir) {
    pt = loadChildren(pt);
    newDir = loadChildren(newDir);
    // The entry moves into newDir under its current name.
    String newPath = FileUtils.joinPath(newDir, FileUtils.getName(pt));
    String slash = isDir ? "/" : "";
    HttpResponse response = executeSimple(new MoveMethod(
        toLocalPath(pt + slash), toLocalPath(newPath + slash)));

    if (response.checkFailure()) {
      throw response.logAndGetException();
    }
    response.close();
    return null;
  }

  @Override
  public String getBaseUrl() {
    return null;
  }

  @Override
  @SneakyThrows
  public List listFolder(String path) {
    path = loadChildren(path);

    PropFindMethod propFind = new PropFindMethod(toLocalPath(path));
    // PROPFIND asks for all properties. With the Depth 1 set by PropFindMethod, the server returns
    // only the folder and its direct children.
    propFind.setHeader("Content-Type", textXmlType.toString());
    final String BODY = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
        + "<D:propfind xmlns:D=\"DAV:\">" + "<D:allprop/>"
        + "</D:propfind>";
    org.apache.http.entity.StringEntity method = new org.apache.http.entity.StringEntity(BODY, charset);
    propFind.setEntity(method);

    HttpResponse response = executeSimple(propFind);
    if (response.checkFailure()) {
      throw response.logAndGetException();
    }
    Element multistatus = response.getBodyXml();
    if (multistatus != null) {
      DavMultiStatus mstatus = new DavMultiStatus(multistatus);
      List list = mstatus.getResponses();
      List result = new ArrayList(list.size());
      for (int x = 0; x < list.size(); x++) {
        // The first response is taken to be the requested folder itself.
        if (x == 0)
          continue; // skip self item
        DavFileEntry entry = new DavFileEntry((DavResponse) list.get(x));
        result.add(entry);
      }
      return result;
    } else {
      // A body that gives no XML element yields an empty list.
      return new ArrayList(0);
    }
  }

  @Override
  @SneakyThrows
  public FileInfoBase moveEntry(String pt, String newPath, boolean isDir) {
    pt = loadChildren(pt);
    newPath = FileUtils.joinPath(FileUtils.getParent(pt), newPath);
    String slash = isDir ? "/" : "";
    HttpResponse response = executeSimple(new MoveMethod(
        toLocalPath(pt + slash), toLocalPath(newPath + slash)));

    if (response.checkFailure()) {
      throw response.logAndGetException();
    }
    response.close();
    return null;
  }

  @Override
  public InputStream openFile(String uri) {
    return null;
  }

  @Override
  public String getAccountId() {
    return null;
  }

  @Override
  @SneakyThrows
  public List searchEntries(String path, String query) {
    // Search is not supported, so this always throws.
    throw new Exception(StringResources.getPlainString(R.string.not_supported));
  }

  @Override
  public String getVersion() {
    return null;
  }

  @Override
  public TokenSource getTokenSource() {
    if (quotaInfo == null) {
      quotaInfo = new QuotaInfo(null);
    }
    return quotaInfo;
  }

  @Override
  public void onDisconnect() {

  }

}
