/*
 * List adapter that keeps the full directory listing in allItems and a search-filtered view of it
 * in visibleItems, with file and folder counts for each kept in Points (x files, y folders).
 * refreshQuery rebuilds the visible list from the full one, and sortItems reorders both.
 * setItemChecked and onItemOpen add, replace or remove single entries, keeping both lists and
 * their counts in step. While the stale flag is set by setPath or setNeedsQuery, those updates are
 * ignored and queries return empty counts. Selection is a separate set, with its own counts and
 * byte total maintained only through updateSelection.
 */
package com.android.mixplorer.listing;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.android.miwidgets.FileItemView;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileComparator;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.R;
import com.android.mixplorer.archive.SearchMode;
import com.android.mixplorer.menu.MediaCategory;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;
import com.android.mixplorer.options.SortMode;
import com.android.mixplorer.options.ViewMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class BaseSelectAdapter extends BaseAdapter implements SectionIndexer, FileListAdapter {
    /**
     * Running byte total of the selection: file sizes for files and the lastAccess value for
     * folders, adjusted only when the set actually changes.
     */
    private long selectedSize;

    /**
     * The locked flag is the selection-mode switch. The showHidden value is only stored here and
     * returned by isCheckMode.
     */
    private boolean locked, showHidden;

    private MediaCategory displayOptions;

    private LoadingListener emptyStateListener;

    private boolean pathChanged;

    /**
     * Saved search text keyed by path, so each directory restores its own query through
     * getSavedQuery.
     */
    private final Map searchQueries = new HashMap();

    private ViewMode displayConfig = AppImpl.appSettings.getSortMode();

    /**
     * True only while sortItems runs; setItemChecked ignores updates during that time.
     */
    private boolean sorting = false;

    private String currentPath = "/";

    /**
     * While true, refreshQuery returns an empty Point and setItemChecked and onItemOpen do
     * nothing.
     */
    private boolean stale = true;

    private int spanCount = 1;

    /**
     * Position drawn as pressed in getView; -1 matches no row.
     */
    private int focusPosition = -1;

    private final FileComparator sortOrder = new FileComparator();

    private final Set selectedItems = new HashSet();

    // x = files, y = folders
    private final Point selectionCount = new Point();

    /**
     * Complete listing; visibleItems is either the same items or a filtered subset in matching
     * relative order.
     */
    private final List allItems = new ArrayList();

    private final Point totalCount = new Point();

    private FileItem currentItem;

    /**
     * Rows actually shown; every position-based accessor indexes this list, not allItems.
     */
    private final List visibleItems = new ArrayList();

    private FileItemView itemView;

    private final Point visibleCount = new Point();

    private int columnCount;

    private Drawable dividerDrawable = ThemeManager.loadDrawable(R.drawable.grid_column_divider, true);

    /**
     * Writes the new item into both lists. When no filter is active the two lists have the same
     * size and order, so the same index applies. Otherwise the old item's index is looked up in
     * allItems.
     */
    private void replaceItem(FileItem file, int index) {
        FileItem oldItem = (FileItem) visibleItems.set(index, file);
        if (allItems.size() != visibleItems.size()) {
            index = allItems.indexOf(oldItem);
        }
        allItems.set(index, file);
    }

    /**
     * The remove flag chooses between deleting and adding. Counts and size change only if the set
     * really changed, so repeating an add or remove is harmless.
     */
    private void updateSelection(boolean remove, FileItem item) {
        if (remove ? selectedItems.remove(item) : selectedItems.add(item)) {
            if (item.isDirectory()) {
                if (remove) {
                    selectionCount.y--;
                    selectedSize -= item.lastAccess;
                } else {
                    selectionCount.y++;
                    selectedSize += item.lastAccess;
                }
            } else if (remove) {
                selectionCount.x--;
                selectedSize -= item.getSize();
            } else {
                selectionCount.x++;
                selectedSize += item.getSize();
            }
        }
    }

    @Override
    public int indexOfItem(FileItem file) {
        return visibleItems.indexOf(file);
    }

    /**
     * Filters allItems by the query and mode, replaces visibleItems and returns visibleCount. The
     * returned Point is the live field, not a copy.
     */
    @Override
    public synchronized Point refreshQuery(String query, SearchMode matchMode) {
        if (stale || allItems.size() <= 0) {
            return new Point();
        } else if (!TextUtils.isEmpty(query) || visibleCount.x != totalCount.x || visibleCount.y != totalCount.y) {
            storeSearchText(query == null ? "" : query);
            List filteredItems = new ArrayList();
            // An empty query restores the full list and copies the totals into the visible counts.
            if (TextUtils.isEmpty(query)) {
                filteredItems.addAll(allItems);
                visibleCount.x = totalCount.x;
                visibleCount.y = totalCount.y;
            } else {
                visibleCount.x = 0;
                visibleCount.y = 0;
                // An exception, such as an invalid regex, ends the scan and keeps whatever matched
                // so far.
                try {
                    Pattern pattern = matchMode == SearchMode.REGEX ? Pattern.compile(query, 0) : null;
                    for (FileItem item : (List<FileItem>) allItems) {
                        // Lets the calling thread abandon a long filter. It returns zero counts
                        // and leaves visibleItems untouched.
                        if (Thread.currentThread().isInterrupted()) {
                            return new Point(0, 0);
                        }
                        switch (matchMode) {
                        // Prefix, suffix and substring matches are case-insensitive through
                        // lower-casing. For example, the query "IMG" matches "img_01.jpg" as a
                        // prefix.
                        case PREFIX:
                            if (!item.getFileName().toLowerCase().startsWith(query.toLowerCase())) {
                                continue;
                            }
                            break;
                        case SUFFIX:
                            if (!item.getFileName().toLowerCase().endsWith(query.toLowerCase())) {
                                continue;
                            }
                            break;
                        case WHOLE:
                            if (!item.getFileName().equalsIgnoreCase(query.toLowerCase())) {
                                continue;
                            }
                            break;
                        case REGEX:
                            if (!FileUtils.matchesPattern(pattern, item.getFileName())) {
                                continue;
                            }
                            break;
                        default:
                            if (!item.getFileName().toLowerCase().contains(query.toLowerCase())) {
                                continue;
                            }
                            break;
                        }
                        if (item.isDirectory()) {
                            visibleCount.y++;
                        } else {
                            visibleCount.x++;
                        }
                        filteredItems.add(item);
                    }
                } catch (Exception e) {
                }
            }
            // The visible list is swapped only after the whole scan completes, so the adapter
            // never shows a half-filtered list.
            visibleItems.clear();
            visibleItems.addAll(filteredItems);
            if (emptyStateListener != null) {
                emptyStateListener.onLoadingChanged(visibleItems.isEmpty());
            }
            return visibleCount;
        } else {
            return visibleCount;
        }
    }

    /**
     * An index outside the visible list returns null instead of throwing.
     */
    public synchronized FileItem getFileAt(int index) {
        return index < 0 || index >= visibleItems.size() ? null : ((FileItem) visibleItems.get(index));
    }

    /**
     * Adds a file to both lists, or with replace set swaps in a file equal to one already shown.
     * Either way the listener is told the list is no longer empty.
     */
    @Override
    public synchronized void setItemChecked(FileItem file, boolean replace) {
        if (stale || sorting) {
            return;
        }
        // A replacement keeps the counts unchanged, since the item is already counted. If the file
        // isn't visible, it falls through and is appended as new.
        if (replace) {
            int index = indexOfItem(file);
            if (index >= 0) {
                replaceItem(file, index);
                if (emptyStateListener != null && !visibleItems.isEmpty()) {
                    emptyStateListener.onLoadingChanged(false);
                }
                return;
            }
        }
        // Appended at the end without re-sorting; sortItems must be called to place it.
        if (visibleItems.add(file)) {
            if (file.isDirectory()) {
                visibleCount.y++;
            } else {
                visibleCount.x++;
            }
        }
        if (allItems.add(file)) {
            if (file.isDirectory()) {
                totalCount.y++;
            } else {
                totalCount.x++;
            }
        }
        if (emptyStateListener != null && !visibleItems.isEmpty()) {
            emptyStateListener.onLoadingChanged(false);
        }
    }

    @Override
    public void setDisplayOptions(MediaCategory displayOptions) {
        this.displayOptions = displayOptions;
    }

    @Override
    public void setFileManager(SortMode sortOrder) {
        this.sortOrder.setSortOrder(sortOrder);
    }

    @Override
    public void setPrefs(ViewMode displayConfig) {
        this.displayConfig = displayConfig;
    }

    @Override
    public void setPath(String path) {
        // Records whether the path actually changed, and marks the listing stale so it must be
        // reloaded before queries and updates work again.
        pathChanged = currentPath == null || !currentPath.equals(path);
        currentPath = path;
        stale = true;
    }

    @Override
    public void setCheckMode(boolean showHiddenFiles) {
        showHidden = showHiddenFiles;
    }

    @Override
    public boolean isPathChanged() {
        return pathChanged;
    }

    @Override
    public FileItem getItemAt(final int position) {
        return getFileAt(position);
    }

    @Override
    public String getPath() {
        return currentPath;
    }

    /**
     * An empty or null text removes the current path's entry instead of storing an empty string.
     */
    public void storeSearchText(String text) {
        if (TextUtils.isEmpty(text)) {
            searchQueries.remove(currentPath);
        } else {
            searchQueries.put(currentPath, text);
        }
    }

    /**
     * Removes a file from both lists and decrements the matching counts only for lists that
     * actually held it. The listener is then told when nothing visible is left.
     */
    @Override
    public synchronized void onItemOpen(FileItem file) {
        if (stale) {
            return;
        }
        if (visibleItems.remove(file)) {
            if (file.isDirectory()) {
                visibleCount.y--;
            } else {
                visibleCount.x--;
            }
        }
        if (allItems.remove(file)) {
            if (file.isDirectory()) {
                totalCount.y--;
            } else {
                totalCount.x--;
            }
        }
        if (emptyStateListener != null && visibleItems.isEmpty()) {
            emptyStateListener.onLoadingChanged(true);
        }
    }

    @Override
    public void setNeedsQuery(boolean needsQuery) {
        stale = needsQuery;
    }

    @Override
    public MediaCategory getDisplayOptions() {
        return displayOptions;
    }

    @Override
    public void setFocusPosition(int position) {
        focusPosition = position;
    }

    @Override
    public ViewMode getPrefs() {
        return displayConfig;
    }

    /**
     * Flips one row's selection and redraws. A position outside the list yields null, which is
     * then passed to the set.
     */
    @Override
    public void toggleItem(int position) {
        FileItem file = getItemAt(position);
        if (selectedItems.contains(file)) {
            updateSelection(true, file);
        } else {
            updateSelection(false, file);
        }
        notifyDataSetChanged();
    }

    @Override
    public SortMode getFileManager() {
        return sortOrder.getSortOrder();
    }

    @Override
    public void setColumnCount(int count) {
        columnCount = count;
    }

    @Override
    public void setSpanCount(int count) {
        spanCount = count;
    }

    @Override
    public boolean isCheckMode() {
        return showHidden;
    }

    /**
     * Clears both lists, the selection and the display options, and zeroes all three count Points
     * in place. Callers holding those Points see zeros.
     */
    @Override
    public void reset() {
        allItems.clear();
        // The counter local aliases the same Point, so the x and y assignments zero one object.
        Point counter = totalCount;
        totalCount.y = 0;
        counter.x = 0;
        visibleItems.clear();
        counter = visibleCount;
        visibleCount.y = 0;
        counter.x = 0;
        displayOptions = null;
        selectedItems.clear();
        selectedSize = 0L;
        counter = selectionCount;
        selectionCount.y = 0;
        counter.x = 0;
    }

    @Override
    public final int getCount() {
        return visibleItems.size();
    }

    @Override
    public Object getItem(final int position) {
        return getFileAt(position);
    }

    @Override
    public final long getItemId(final int position) {
        return position;
    }

    @Override
    public int getPositionForSection(int i) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int i) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    /**
     * Reuses the recycled view only if it was built for the current view mode and display options.
     * Otherwise it inflates a fresh FileItemView.
     */
    @Override
    public View getView(int position, final View recycled, final ViewGroup parent) {
        itemView = (FileItemView) recycled;
        if (itemView == null || itemView.viewMode != displayConfig || itemView.thumbType != displayOptions) {
            itemView = new FileItemView(parent.getContext());
            itemView.bind(displayConfig, displayOptions, dividerDrawable);
        }
        itemView.forcePressed = position == focusPosition;
        // The second flag marks rows in a final partial grid row. With 10 items and span 3 the
        // cutoff is 10 - 1 = 9, so only position 9 qualifies; with 9 items no position does. The
        // third flag marks the last column, for example positions 2, 5 and 8 with span 3.
        itemView.setLayoutWidth(columnCount,
                position >= getCount() - getCount() % spanCount,
                (position + 1) % spanCount == 0);
        currentItem = getItemAt(position);
        ItemViewBinder.bindItemView(itemView, currentItem, selectedItems.contains(currentItem), displayOptions);
        try {
            itemView.updateNameLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemView;
    }

    /**
     * Returns the live full list, not a copy.
     */
    @Override
    public List getItems() {
        return allItems;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Sorts the full list. When no filter is active, it copies the full list into the visible list
     * and skips a second sort; otherwise it sorts the filtered list separately.
     */
    @Override
    public synchronized void sortItems() {
        try {
            sorting = true;
            Collections.sort(allItems, sortOrder);
            if (visibleItems.size() == allItems.size()) {
                visibleItems.clear();
                visibleItems.addAll(allItems);
                visibleCount.x = totalCount.x;
                visibleCount.y = totalCount.y;
            } else {
                Collections.sort(visibleItems, sortOrder);
            }
        } finally {
            sorting = false;
        }
    }

    @Override
    public void enterSelectionMode() {
        if (!locked) {
            locked = true;
            notifyDataSetChanged();
        }
    }

    /**
     * Leaving selection mode empties the selection and resets its size and counts in one step.
     */
    @Override
    public void exitSelectionMode() {
        if (locked) {
            locked = false;
            selectedItems.clear();
            selectedSize = 0L;
            Point counter = selectionCount;
            selectionCount.y = 0;
            counter.x = 0;
            notifyDataSetChanged();
        }
    }

    /**
     * Selection counts (x files, y folders) as the live Point.
     */
    @Override
    public final Point getCounts() {
        return selectionCount;
    }

    @Override
    public long getSelectedSize() {
        return selectedSize;
    }

    /**
     * Returns a copy, so callers can change it without affecting the selection.
     */
    @Override
    public List getSelectedItems() {
        List result = new ArrayList();
        result.addAll(selectedItems);
        return result;
    }

    // Nothing to release: like the cursor list, the item list keeps its rows while paused.
    @Override
    public void onPause() {
    }

    /**
     * Passing true removes each visible item. Hidden selected items stay selected.
     */
    @Override
    public void deselectAll() {
        for (FileItem item : (List<FileItem>) visibleItems) {
            updateSelection(true, item);
        }
        notifyDataSetChanged();
    }

    /**
     * Selected items get remove set to true and the others false, so each visible row flips.
     */
    @Override
    public void invertSelection() {
        for (FileItem item : (List<FileItem>) visibleItems) {
            updateSelection(selectedItems.contains(item), item);
        }
        notifyDataSetChanged();
    }

    /**
     * Odd indexes are removed and even ones added. For example, five rows end with positions 0, 2
     * and 4 selected.
     */
    @Override
    public void selectEverySecond() {
        int currentIndex = 0;
        for (FileItem item : (List<FileItem>) visibleItems) {
            updateSelection(currentIndex % 2 != 0, item);
            currentIndex++;
        }
        notifyDataSetChanged();
    }

    @Override
    public void deselectAfterFirst() {
        // Lists of two or fewer rows are left untouched.
        if (getCount() > 2) {
            // Selects the items from the first selected one up to the next selected one
            boolean deselectAfter = false;
            for (FileItem item : (List<FileItem>) visibleItems) {
                if (selectedItems.contains(item)) {
                    if (deselectAfter) {
                        break;
                    }
                    deselectAfter = true;
                }
                if (deselectAfter) {
                    updateSelection(false, item);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Directories get remove set to true, so this deselects every visible folder and selects every
     * visible file.
     */
    @Override
    public void selectFolders() {
        for (FileItem item : (List<FileItem>) visibleItems) {
            updateSelection(item.isDirectory(), item);
        }
        notifyDataSetChanged();
    }

    /**
     * Each selected row is deselected and the row before it is selected, moving the selection up
     * by one. For example, {2, 3} becomes {1, 2}, and a selected first row is simply dropped.
     */
    @Override
    public void shiftSelection() {
        FileItem previousSelected = null;
        for (FileItem item : (List<FileItem>) visibleItems) {
            if (selectedItems.contains(item)) {
                updateSelection(true, item);
                if (previousSelected != null) {
                    updateSelection(false, previousSelected);
                }
            }
            previousSelected = item;
        }
        notifyDataSetChanged();
    }

    /**
     * The wasSelected flag holds the original state of the previous row, so each selected row is
     * deselected and the first unselected row after a run is selected. For example, {1, 2} becomes
     * {3}.
     */
    @Override
    public void toggleAdjacent() {
        boolean wasSelected = false;
        for (FileItem item : (List<FileItem>) visibleItems) {
            boolean isSelected = selectedItems.contains(item);
            if (wasSelected && !isSelected) {
                updateSelection(false, item);
            }
            if (isSelected) {
                updateSelection(true, item);
            }
            wasSelected = isSelected;
        }
        notifyDataSetChanged();
    }

    /**
     * Adds every visible row. Rows hidden by a filter are not added.
     */
    @Override
    public void selectAll() {
        for (FileItem item : (List<FileItem>) visibleItems) {
            updateSelection(false, item);
        }
        notifyDataSetChanged();
    }

    /**
     * Visible file and folder counts as the live Point that refreshQuery also returns.
     */
    @Override
    public Point getCountPoint() {
        return visibleCount;
    }

    /**
     * Returns null when no query was stored for the current path.
     */
    @Override
    public String getSavedQuery() {
        return (String) searchQueries.get(currentPath);
    }

    @Override
    public void clearSavedQueries() {
        searchQueries.clear();
    }

    @Override
    public boolean isNeedsQuery() {
        return stale;
    }

}
