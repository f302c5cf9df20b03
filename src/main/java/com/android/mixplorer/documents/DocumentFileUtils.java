/*
 * Wraps Storage Access Framework document URIs as FileItem objects and opens streams on them.
 * renameChild and createChild call DocumentsContractHelper and pass the resulting URI to
 * wrapDocument, which fills a new FileItem from DocumentUtils queries. The stream helpers go
 * through the app-wide content resolver, and getDocumentUri falls back from
 * FileTypes.findDocumentUri to FileTypes.resolveUri.
 */
package com.android.mixplorer.documents;

import android.net.Uri;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.menu.FileTypes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public class DocumentFileUtils {
    /**
     * A renamed item stays in the same folder, so its parent directory becomes the parent path of
     * the rebuilt item.
     */
    public static FileItem renameChild(FileItem fileItem, String name) throws FileNotFoundException {
        return wrapDocument(fileItem.getParentDir(), DocumentsContractHelper.renameDocument(fileItem.uri, name));
    }

    /**
     * The path joins the parent path and the document id with a slash: a parent of /storage/x and
     * an id of d give /storage/x/d.
     */
    private static FileItem wrapDocument(String parentPath, Uri resolve) throws FileNotFoundException {
        FileItem pi = FileItem.create(DocumentUtils.isDirectoryUri(resolve));
        pi.setGroup(DocumentUtils.getGroupKey(resolve), DocumentUtils.getGroupValue(resolve));
        pi.setHiddenFlag(false);
        pi.setModified(DocumentUtils.getLastModified(resolve));
        pi.setPath(parentPath + "/" + DocumentUtils.getDocumentId(resolve));
        // Size is only read for non-directories; directories keep the size a new FileItem has.
        if (!pi.isDirectory()) {
            pi.setSize(FileTypes.getDocumentLength(resolve));
        }
        pi.uri = resolve;
        return pi;
    }

    public static boolean isDirectory(FileItem fileItem) throws FileNotFoundException {
        return DocumentUtils.isDirectoryUri(fileItem.uri);
    }

    /**
     * Checks the path as a plain File, not through any document URI.
     */
    public static boolean isAccessible(String path) {
        return FileTypes.canAccess(new File(path));
    }

    /**
     * The new directory sits inside this item, so the item's own path becomes the parent path.
     */
    public static FileItem createChild(FileItem fileItem, String name) throws FileNotFoundException {
        return wrapDocument(fileItem.getPath(), DocumentsContractHelper.createDirectory(fileItem.uri, name));
    }

    public static InputStream openInput(FileItem fileItem) throws FileNotFoundException {
        return AppImpl.appContext.getContentResolver().openInputStream(fileItem.uri);
    }

    public static OutputStream openOutput(FileItem fileItem) throws FileNotFoundException {
        return AppImpl.appContext.getContentResolver().openOutputStream(fileItem.uri);
    }

    /**
     * Unlike openOutput, which uses the item's stored uri, this resolves the URI through
     * getDocumentUri first.
     */
    public static OutputStream createOutputStream(FileItem fileItem) {
        return FileTypes.openOutputStream(getDocumentUri(fileItem));
    }

    /**
     * False when no URI is found or the reported length is 0 or less, so an empty document counts
     * as having no length.
     */
    public static boolean hasLength(FileItem targetPike) {
        Uri uri = getDocumentUri(targetPike);
        return uri != null && FileTypes.getDocumentLength(uri) > 0;
    }

    public static Uri getDocumentUri(FileItem fileItem) {
        Uri documentUri = FileTypes.findDocumentUri(fileItem);
        return documentUri == null ? FileTypes.resolveUri(fileItem) : documentUri;
    }
}
