/*
 * Runnable that calls the controller's refreshList. show posts it for non-focusable popups.
 */
package com.android.mixplorer.dialogs;

class LayoutRequestTask implements Runnable {
    final ListPopupController controller;

    LayoutRequestTask(ListPopupController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        this.controller.refreshList();
    }
}
