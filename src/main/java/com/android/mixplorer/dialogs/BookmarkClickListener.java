/*
 * Opens a ScannerDialog when the search-local link of a NetworkDialog is clicked. It passes a
 * BookmarkPickHandler, which writes the chosen item back into that dialog's fields.
 */
package com.android.mixplorer.dialogs;

import android.content.Context;
import android.view.View;

class BookmarkClickListener implements android.view.View.OnClickListener {

    final NetworkDialog dialog;
    final Context context;

    BookmarkClickListener(NetworkDialog networkDialog, Context context1) {
        dialog = networkDialog;
        context = context1;
    }

    public void onClick(View view) {
        ScannerDialog scannerDialog = new ScannerDialog(context, new BookmarkPickHandler(this));
        scannerDialog.setCancelVisible(false).setExpanded(true).show();
    }
}
