/*
 * Turns one parsed PROPFIND response into a file-list entry. The constructor reads the href,
 * modified date, content type, resource type and size from the response's propstat once, and the
 * overrides answer from those final fields. Whether an entry is a directory depends on content
 * type, resource type and size together.
 */
package com.android.webdav;

import android.net.Uri;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.options.FileUtils;

/**
 * Adapter class for {@link DavResponse} objects in order to represent a file
 * entry from DAV inside an Android
 * {@link com.android.mixplorer.FileInfoBase}.
 */
public class DavFileEntry extends FileInfoBase {

  private final String contentType;
  private final String resourceType;
  private final long size;
  private final long lastModified;
  private final String path;

  public DavFileEntry(DavResponse response) {
    // Percent escapes in the href are decoded before normalizing. A trailing slash is left for
    // getNormalizedPath to deal with.
    this.path = FileUtils.normalizePath(Uri.decode(response.getHref()));
    // parseDate returns null when no format matches, so an unparsable date is stored as 0 here; an
    // empty date is turned into "0" first.
    Date modified = parseDate(extractLastModified(response));
    lastModified = modified != null ? modified.getTime() : 0;
    contentType = extractContentType(response);
    resourceType = extractResourceType(response);
    size = extractSize(response);
  }

  private String extractLastModified(DavResponse response) {
    DavPropStat propStat = response.getPropStat();
    return propStat == null ? null : propStat.getProps().getLastModified();
  }

  public static Date parseDate(String string) {
    if (string != null) {
      // Each format is tried in order, and a ParseException moves on to the next.
      // DateFormat.parse(String) may succeed on a leading prefix, so an earlier pattern can claim
      // a string that a later one would read differently.
      for (ThreadLocal formatter : (List<ThreadLocal>) DateFormats.formats) {
        try {
          // Each thread gets its own instance from the ThreadLocal, because SimpleDateFormat is
          // not safe to share between threads.
          SimpleDateFormat format = (SimpleDateFormat) formatter.get();
          return format.parse(string);
        } catch (ParseException ignore) {
        }
      }
    }
    return null;
  }

  private String extractResourceType(DavResponse response) {
    DavPropStat propStat = response.getPropStat();
    if (propStat != null) {
      String resourceType = propStat.getProps().getResourceType();
      if (resourceType != null) {
        return resourceType;
      }
    }
    return null;
  }

  private String extractContentType(DavResponse response) {
    String result = null;
    DavPropStat propStat = response.getPropStat();
    if (propStat != null) {
      result = propStat.getProps().getContentType();
    }
    if (result != null) {
      return result;
    } else if (response.getHref().endsWith("/")) {
      return "httpd/unix-directory";
    } else {
      return "application/octet-stream";
    }
  }

  private long extractSize(DavResponse response) {
    DavPropStat propStat = response.getPropStat();
    if (propStat != null) {
      DavProperties props = propStat.getProps();
      if (props != null) {
        try {
          // A missing length also gives -1, since Long.parseLong(null) throws
          // NumberFormatException.
          return Long.parseLong(props.getContentLength());
        } catch (NumberFormatException ignore) {
        }
      }
    }
    return -1;
  }

  @Override
  public String getSortKey() {
    return "";
  }

  @Override
  public String getFileName() {
    return FileUtils.getName(getNormalizedPath());
  }

  @Override
  public boolean isDirectory() {
    // Size must be 0 or unknown (-1). For example, a resource type containing "collection" with
    // length 4096 still counts as a file.
    return size <= 0
        && ("httpd/unix-directory".equals(contentType) || (resourceType != null && resourceType
            .contains("collection")));
  }

  @Override
  public long getModifiedTime() {
    return this.lastModified;
  }

  @Override
  public long getSize() {
    return size;
  }

  @Override
  public String getInfo() {
    return null;
  }

  @Override
  public String getExtension() {
    return "";
  }

  @Override
  public String getMimeType() {
    return "";
  }

  public String getNormalizedPath() {
    // Collection hrefs like "/a/b/" go through FileUtils.getParent, and getFileName takes its name
    // from this result.
    return path.endsWith("/") ? FileUtils.getParent(path) : path;
  }

}
