/*
 * Reads facts about a content Uri. Display name, modification time and folder status each come
 * from their own one-column ContentResolver query, read at the first row only, with the cursor
 * closed in finally. Document id, tree id and authority come from the Uri itself, with no query.
 */
package com.android.mixplorer.documents;

import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.android.mixplorer.AppImpl;

import java.io.FileNotFoundException;

/**
 * Reads the metadata of one storage-access-framework document from its provider, one column per
 * query.
 */
class DocumentUtils {

    public static String getDisplayName(Uri uri) {
        // Null when the provider returns no cursor or no row.
        return queryString(uri, DocumentsContract.Document.COLUMN_DISPLAY_NAME);
    }

    /**
     * Documents have no file owner; the provider holding the document (its authority) stands in.
     */
    public static String getGroupKey(Uri uri) {
        return uri.getAuthority();
    }

    /**
     * The tree the document was reached through, such as "primary:Download", or "" for a
     * document opened outside a tree.
     */
    public static String getGroupValue(Uri uri) {
        try {
            // getTreeDocumentId throws IllegalArgumentException for a Uri that is not a tree Uri,
            // and that becomes "".
            return DocumentsContract.getTreeDocumentId(uri);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** Milliseconds since the epoch; 0 when the provider does not say. */
    public static long getLastModified(Uri uri) {
        Cursor cursor = query(uri, DocumentsContract.Document.COLUMN_LAST_MODIFIED);
        try {
            // A null column value reads as 0 instead of going through getLong.
            return cursor != null && cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0;
        } finally {
            close(cursor);
        }
    }

    public static String getDocumentId(Uri uri) {
        // Throws IllegalArgumentException when the Uri is not a document Uri.
        return DocumentsContract.getDocumentId(uri);
    }

    /** Throws FileNotFoundException when the provider has no such document. */
    public static boolean isDirectoryUri(Uri uri) throws FileNotFoundException {
        Cursor cursor = query(uri, DocumentsContract.Document.COLUMN_MIME_TYPE);
        try {
            if (cursor == null || !cursor.moveToFirst()) {
                // No cursor, or no row, means the provider knows no such document.
                throw new FileNotFoundException(uri.toString());
            }
            // The document counts as a folder only when its MIME type equals MIME_TYPE_DIR
            // exactly; a null type counts as a file.
            return DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(0));
        } finally {
            close(cursor);
        }
    }

    private static String queryString(Uri uri, String column) {
        Cursor cursor = query(uri, column);
        try {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            close(cursor);
        }
    }

    private static Cursor query(Uri uri, String column) {
        // Projects the one column, with no selection or sort order; callers handle a null cursor.
        return AppImpl.appContext.getContentResolver().query(uri, new String[]{column}, null, null, null);
    }

    private static void close(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }
}
