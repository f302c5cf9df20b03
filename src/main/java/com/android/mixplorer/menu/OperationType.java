/*
 * The kinds of operation that tasks and listener callbacks are tagged with.
 */
package com.android.mixplorer.menu;

public enum OperationType {
    NONE, COPY, MOVE, DELETE, RENAME, EXTRACT, COMPRESS, ENCRYPT, DECRYPT, BACKUP, RESTORE
}
