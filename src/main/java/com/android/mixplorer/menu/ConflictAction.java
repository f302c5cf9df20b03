/*
 * Lists the ways a file conflict can be settled; NONE means no choice yet.
 */
package com.android.mixplorer.menu;

public enum ConflictAction {
    NONE,
    RESUME,
    OVERWRITE,
    SKIP,
    KEEP_BOTH;
}
