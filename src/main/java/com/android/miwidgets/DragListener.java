/*
 * Callbacks from a drag-sorting list for a moved drop position, a dropped entry and two swapped
 * entries.
 */
package com.android.miwidgets;

import com.android.mixplorer.dialogs.ListItem;

public interface DragListener {
    void onDragPositionChanged(int i);

    void onEntryDropped(ListItem listItem, int i);

    void onEntriesSwapped(ListItem listItem, ListItem listItem2, int i, int i2);
}
