/*
 * Describes one entry in a file listing. setPath normalizes the path and derives the name,
 * extension, media category, root and system flags, a path hash and the settings-based hidden and
 * bookmark flags, while other setters fill size, time, access, text and grouping. equals, hashCode
 * and compareTo all rest on that path hash, so an item needs a path before it is compared or
 * stored in a hash set. The directory flag must be set, by the constructor or setRoot, before
 * setPath, because setPath reads it.
 */
package com.android.mixplorer;

import android.graphics.Point;
import android.net.Uri;

import com.android.mixplorer.menu.FileTypes;
import com.android.mixplorer.menu.MediaCategory;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.options.FileUtils;

public class FileItem extends FileInfoBase implements
        Cloneable, Comparable {
    private String              alias               = "";
    private String             date;
    public Point                thumbSize;
    public Uri                  uri;
    private boolean             isDir;
    public boolean              selectable          = true;
    /**
     * Holds the readable flag passed to setCanAccess and returned by canRead; true until set.
     */
    private boolean             restricted          = true;
    public boolean              isRoot;
    public boolean              isSystem;
    public boolean              marked;
    public boolean              pending;
    public boolean              isBookmarked;
    public boolean              hasThumb;
    public boolean              foldersFirst;
    /**
     * Holds the writable flag passed to setCanAccess and returned by canWrite; true until set.
     */
    private boolean             slow                = true;
    private String             tooltip             = "";
    private String             path;
    private String             fileName;
    private String             groupKey            = "";
    private String             groupValue          = "";
    /**
     * Extension taken from the name by setPath, empty for directories; FileComparator sorts the
     * TYPE modes on it.
     */
    public String                     typeName;
    private String             type                = "";
    private String             info                = "";
    private String             icon                = "";
    private String             sort                = "0";
    private String             ext                 = "";
    public MediaCategory        category;
    public MediaCategory        subCategory;
    public long                 lastAccess;
    private long                 modified;
    private long                 size;
    /**
     * String hash of the normalized path; together with the directory flag it is the whole key for
     * equals, hashCode and compareTo.
     */
    private int                  hash;
    private boolean             hidden;
    public boolean              encrypted;

    public static FileItem create(boolean root)
    {
        return new FileItem(root);
    }

    public FileItem(boolean root)
    {
        setRoot(root);
    }

    @Override
    public String getSortKey()
    {
        return sort;
    }

    public void setSize(long value)
    {
        size = value;
    }

    public void setPath(String value)
    {
        // Drops one trailing slash unless the path is just "/": "/sdcard/Music/" becomes
        // "/sdcard/Music", while "/a//" only loses its last slash.
        if (value.length() > 1 && value.charAt(value.length() - 1) == '/')
            value = value.substring(0, value.length() - 1);
        path = value;
        fileName = FileUtils.getName(value);
        // isDir is read here and nothing is recomputed if setRoot is called later; directories get
        // an empty extension and the MISC category.
        typeName = (isDir) ? "" : FileUtils.getExtension(fileName);
        category = (isDir) ? MediaCategory.MISC : FileTypes.getCategory(typeName);
        isRoot = FileUtils.isRootPath(value);
        isSystem = FileUtils.isSystemPath(value);
        // Hashing the trimmed path makes "/x/" and "/x" produce equal items.
        hash = value.hashCode();
        hasThumb = AppImpl.appSettings.isHiddenFile(hash);
        isBookmarked = AppImpl.settings.containsUri(value,
                MenuType.BOOKMARK);
    }

    public void setGroup(String key, String value)
    {
        groupKey = key;
        groupValue = value;
    }

    public void setCanAccess(boolean readable, boolean writable)
    {
        // readable is stored in restricted and writable in slow; canRead and canWrite return them
        // unchanged.
        restricted = readable;
        slow = writable;
    }

    @Override
    public final String getFileName()
    {
        return fileName;
    }

    public void setModified(long value)
    {
        modified = value;
        // Clearing the cached text makes the next getDateString call format the new time.
        date = null;
    }

    /**
     * Marks an entry whose content is encrypted, as archives report it.
     */
    public void setEncrypted(boolean value)
    {
        encrypted = value;
    }

    public void setTooltip(String value)
    {
        tooltip = value;
    }

    public void setRoot(boolean value)
    {
        isDir = value;
    }

    private boolean localize;

    /**
     * Formats lazily and caches the text together with the loc flag it was made for, reformatting
     * only when the time changed or a different loc is requested.
     */
    public final String getDateString(boolean loc)
    {
        if (date == null || (localize != loc))
        {
            localize = loc;
            date = FileUtils.formatDate(modified, loc);
        }
        return date;
    }

    public void setAlias(String value)
    {
        alias = value;
    }

    @Override
    public boolean isDirectory()
    {
        return isDir;
    }

    @Override
    public Object clone()
    {
        return copyItem();
    }

    @Override
    public int compareTo(Object o)
    {
        // A null or non-FileItem argument counts as equal; otherwise items order by path hash, not
        // by name.
        if (o == null || !(o instanceof FileItem))
            return 0;
        FileItem val = (FileItem) o;
        return hash - val.hash;
    }

    @Override
    public final long getModifiedTime()
    {
        return modified;
    }

    public void setSortKey(String value)
    {
        sort = value;
    }

    public void setHiddenFlag(boolean value)
    {
        hidden = value;
    }

    @Override
    public final long getSize()
    {
        return size;
    }

    public void setExtension(String value)
    {
        ext = value;
    }

    public void setFoldersFirst(boolean value)
    {
        foldersFirst = value;
    }

    @Override
    public boolean equals(Object o)
    {
        // Two items are equal when both the directory flag and the path hash match; the path
        // strings themselves are not compared.
        return (o != null && o instanceof FileItem
                && ((FileItem) o).isDirectory() == isDir && ((FileItem) o).hash == hash);
    }

    @Override
    public String getInfo()
    {
        return info;
    }

    public void setMimeType(String value)
    {
        type = value;
    }

    @Override
    public String getExtension()
    {
        return ext;
    }

    public void setInfoText(String value)
    {
        info = (value == null) ? "" : value;
    }

    @Override
    public String getMimeType()
    {
        return type;
    }

    @Override
    public int hashCode()
    {
        return hash;
    }

    public String getPath()
    {
        return path;
    }

    public final boolean isHidden()
    {
        // Hidden when flagged, listed by hash in settings, or named with a leading dot.
        return (hidden || hasThumb || fileName.startsWith("."));
    }

    public boolean canRead()
    {
        return restricted;
    }

    public boolean canWrite()
    {
        return slow;
    }

    public final String getTooltip()
    {
        return tooltip;
    }

    public final String getAlias()
    {
        return alias;
    }

    public final String getDisplayName()
    {
        // An empty alias shows the full path, not just the file name.
        return (alias.length() > 0) ? alias : path;
    }

    public final String getGroupKey()
    {
        return groupKey;
    }

    public final String getGroupValue()
    {
        return groupValue;
    }

    public String getParentDir()
    {
        return FileUtils.getParent(path);
    }

    public FileItem copyItem()
    {
        FileItem i = null;
        try
        {
            // Object.clone copies every field as it is, so the copy shares thumbSize, uri and the
            // category objects with this item; because the class is Cloneable the catch is not
            // reached.
            i = (FileItem) super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
        }
        return i;
    }

    /**
     * Clears per-listing data such as the mark, category, size, info, thumbnail size and access
     * time, but keeps the path, name, hash and access flags, so equality is unchanged.
     */
    public void reset()
    {
        marked = false;
        category = null;
        subCategory = MediaCategory.MISC;
        info = "";
        size = 0;
        thumbSize = null;
        lastAccess = 0;
    }

    @Override
    public String toString()
    {
        return path;
    }
}
