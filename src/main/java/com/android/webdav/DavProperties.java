/*
 * Reads five WebDAV property texts from a prop element by child name, once, in the constructor.
 * The getters return them unchanged, except last-modified.
 */
package com.android.webdav;

import android.text.TextUtils;

import org.w3c.dom.Element;

import com.android.util.XmlUtils;

public class DavProperties {
  private String lastModified;
  private String creationDate;
  private String contentLength;
  private String contentType;
  private String resourceType;

  public DavProperties(Element element) {
    lastModified = XmlUtils.getChildText2(element, "getlastmodified");
    creationDate = XmlUtils.getChildText2(element, "creationdate");
    contentLength = XmlUtils.getChildText2(element, "getcontentlength");
    contentType = XmlUtils.getChildText2(element, "getcontenttype");
    resourceType = XmlUtils.getChildText2(element, "resourcetype");
  }

  public String getContentLength() {
    return contentLength;
  }

  public String getLastModified() {
    // An empty or missing date becomes "0", which DavFileEntry.parseDate then tries against its
    // formats.
    return TextUtils.isEmpty(lastModified) ? "0" : lastModified;
  }

  public String getContentType() {
    return contentType;
  }

  public String getResourceType() {
    return resourceType;
  }

}
