/*
 * Callback contract with a refresh notice and a notice of a selected file item.
 */
package com.android.mixplorer.dialogs;

import com.android.mixplorer.FileItem;

public interface PermissionCallback {
    void onRefresh();

    void onSelect(FileItem fileItem);
}
