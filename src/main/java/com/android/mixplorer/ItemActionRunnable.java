/*
 * Run on the list handler. It calls runOperation with the callback's operation id and base path
 * plus the name, path, index and size it was given.
 */
package com.android.mixplorer;

class ItemActionRunnable implements Runnable {
    final String path;
    final int index;
    final long size;
    final String name;
    final ItemActionCallback callback;

    /**
     * The parameter order differs from onResult's order (path, w, h, name); ItemActionCallback
     * does the mapping.
     */
    ItemActionRunnable(final ItemActionCallback callback, final String name, final String path,
            final int index, final long size) {
        this.callback = callback;
        this.name = name;
        this.path = path;
        this.index = index;
        this.size = size;
    }

    @Override
    public void run() {
        this.callback.owner.runOperation(this.callback.operationId, this.callback.basePath, this.name, this.path,
                this.index, this.size);
    }
}
