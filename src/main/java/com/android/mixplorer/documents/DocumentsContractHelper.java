/*
 * Thin wrappers over DocumentsContract that run create and rename through the app-wide content
 * resolver and return the URI of the new or renamed document.
 */
package com.android.mixplorer.documents;

import android.net.Uri;
import android.provider.DocumentsContract;

import com.android.mixplorer.AppImpl;

import java.io.FileNotFoundException;

class DocumentsContractHelper {
    public static Uri createDirectory(Uri treeUri, String name) throws FileNotFoundException {
        // Passing the DocumentsContract directory MIME type makes the provider create a folder
        // instead of a file.
        return createDocument(treeUri, "vnd.android.document/directory", name);
    }

    public static Uri createDocument(Uri treeUri, String mimeType, String name) throws FileNotFoundException {
        return DocumentsContract.createDocument(AppImpl.appContext.getContentResolver(), treeUri, mimeType, name);
    }

    /**
     * Callers wrap the returned URI rather than the input, since a provider may give a renamed
     * document a new id.
     */
    public static Uri renameDocument(Uri treeUri, String name) throws FileNotFoundException {
        return DocumentsContract.renameDocument(AppImpl.appContext.getContentResolver(), treeUri, name);
    }
}
