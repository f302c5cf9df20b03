/*
 * Opens the path held by a tapped list entry in the given file pane, then closes the popup. The
 * path is the entry's first extra, cast to String and read from the adapter rather than a stored
 * list.
 */
package com.android.mixplorer;

import android.view.View;
import android.widget.AdapterView;

import com.android.mixplorer.dialogs.ListItem;
import com.android.miwidgets.FileListView;

class ItemSelectListener implements AdapterView.OnItemClickListener {
    final ActionBarManager owner;
    final FileListView view;

    ItemSelectListener(ActionBarManager actionBar, FileListView fileListView) {
        owner = actionBar;
        view = fileListView;
    }

    public void onItemClick(AdapterView adapterView, View view, int i, long j) {
        ListItem listItem = (ListItem) adapterView.getAdapter().getItem(i);
        owner.owner.openPath(this.view, (String) listItem.getExtra(0));
        owner.owner.getActivity().contentHelper.dismiss();
    }
}
