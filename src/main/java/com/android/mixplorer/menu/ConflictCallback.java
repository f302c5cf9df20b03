/*
 * Receives an item and the item it came from once a conflict is resolved; implementations may
 * throw archive, HTTP, I/O or interrupt errors.
 */
package com.android.mixplorer.menu;

import java.io.IOException;

import com.android.errors.HttpResultException;
import com.android.mixplorer.FileItem;
import org.apache.commons.compress.archivers.ArchiveException;

interface ConflictCallback {
    void onResolved(FileItem fileItem, FileItem fromItem)
            throws HttpResultException, ArchiveException, IOException, InterruptedException;
}
