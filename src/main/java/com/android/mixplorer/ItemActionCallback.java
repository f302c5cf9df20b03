/*
 * Receives a dialog result and defers the action. It posts an ItemActionRunnable to the current
 * list's handler, which runs the stored operation against basePath 300 ms later.
 */
package com.android.mixplorer;

import com.android.mixplorer.dialogs.OnResultListener;

class ItemActionCallback implements OnResultListener {
    final int operationId;
    final String basePath;
    final BrowseController owner;

    ItemActionCallback(final BrowseController owner, final int operationId, final String basePath) {
        this.owner = owner;
        this.operationId = operationId;
        this.basePath = basePath;
    }

    @Override
    public void onResult(String path, int w, long h, String name) {
        // Arguments are reordered to name, path, w, h, as the runnable's constructor expects.
        this.owner.getCurrentList().handler
                .postDelayed(new ItemActionRunnable(this, name, path, w, h), 300L);
    }
}
