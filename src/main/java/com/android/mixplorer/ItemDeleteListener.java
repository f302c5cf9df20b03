/*
 * Removes a task when its delete control in the task list is tapped, then closes the popup.
 */
package com.android.mixplorer;

import android.view.View;

import com.android.mixplorer.listing.ItemAdapter;
import com.android.mixplorer.dialogs.ListItem;

class ItemDeleteListener implements View.OnClickListener {
    final ActionBarManager owner;
    final ItemAdapter adapter;

    ItemDeleteListener(ActionBarManager actionBar, ItemAdapter itemAdapter) {
        owner = actionBar;
        adapter = itemAdapter;
    }

    public void onClick(View view) {
        // the view's tag holds the item position
        int id = ((ListItem) adapter.getItem(Integer.parseInt(view.getTag().toString()))).getSortKey();
        // Pending messages for the id are cleared before removal, so TaskHandler receives none for
        // it afterward.
        owner.taskHandler.removeMessages(id);
        owner.owner.removeTask(id);
        owner.owner.getActivity().contentHelper.dismiss();
    }
}
