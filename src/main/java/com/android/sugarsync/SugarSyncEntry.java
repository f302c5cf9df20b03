/*
 * Represents one SugarSync file or folder as a FileInfoBase. An entry is either parsed from an XML
 * element of an API reply or created empty and filled through the setters by the provider. The
 * reference, which is the item's API URL, serves as the sort key and as the base for upload URLs.
 */
package com.android.sugarsync;

import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.options.FileUtils;
import com.android.util.XmlUtils;

import org.w3c.dom.Element;

public class SugarSyncEntry extends FileInfoBase {
    private String type;
    private String contentsUrl = "";
    private String displayName;
    private String reference = "";
    private String publicLink;
    private long size;
    private long lastModified;

    public SugarSyncEntry() {
    }

    /**
     * The element's tag decides the kind: collection reads the contents URL, while any other tag
     * must carry size and lastModified children, since size goes through Long.parseLong.
     */
    public SugarSyncEntry(Element e) {
        super();
        type = e.getNodeName();
        displayName = FileUtils.normalizeName(XmlUtils.getChildText(e, "displayName"));
        reference = XmlUtils.getChildText(e, "ref");
        if (type.equals("collection")) {
            contentsUrl = XmlUtils.getChildText(e, "contents");
        } else {
            size = Long.parseLong(XmlUtils.getChildText(e, "size"));
            lastModified = FileUtils.parseDate(XmlUtils.getChildText(e, "lastModified"), DateFormats.isoDateFormat);
        }
        publicLink = XmlUtils.getChildText(e, "publicLink");
    }

    @Override
    public String getSortKey() {
        return reference;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setFolder(boolean isFolder) {
        type = isFolder ? "collection" : "file";
    }

    @Override
    public String getFileName() {
        return displayName;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public boolean isDirectory() {
        return type.equals("collection");
    }

    @Override
    public long getModifiedTime() {
        return lastModified;
    }

    @Override
    public long getSize() {
        return size;
    }

    /**
     * For example, a reference ending /folder/:sc:abc:2 gives :sc:abc:2; with no slash,
     * lastIndexOf returns -1, so the whole reference is returned.
     */
    @Override
    public String getInfo() {
        // return id of collection;
        return reference.substring(reference.lastIndexOf("/") + 1);
    }

    @Override
    public String getExtension() {
        return "";
    }

    @Override
    public String getMimeType() {
        return "";
    }
    
    public String getPublicLink() {
        return publicLink;
    }
}
