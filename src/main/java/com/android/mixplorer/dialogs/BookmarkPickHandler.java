/*
 * Receives the item picked in the ScannerDialog and copies its subtitle into the server field and
 * its title into the name field of the owning NetworkDialog.
 */
package com.android.mixplorer.dialogs;

class BookmarkPickHandler implements ScanItemCallback {

    final BookmarkClickListener parent;

    BookmarkPickHandler(BookmarkClickListener bookmarkclicklistener) {
        parent = bookmarkclicklistener;
    }

    public void onItemChosen(ListItem listitem) {
        parent.dialog.serverEdit.setText(listitem.getSubtitle());
        parent.dialog.nameEdit.setText(listitem.getTitle());
    }
}
