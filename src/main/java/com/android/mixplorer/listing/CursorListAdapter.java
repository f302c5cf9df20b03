/*
 * Presents a database cursor of file rows as a list adapter, turning columns 0 to 3 of each row
 * into a new FileItem (sort key, path, size, modified time) whenever a row is read. Selection is
 * held apart from the cursor in a set, with counts of files in x and folders in y and a byte
 * total. Only toggleSelection and the clearing paths change them, so the three stay in step.
 * setPath marks a query as needed. refreshQuery swaps in a new cursor, and changeCursor then
 * rebuilds the alphabet indexer and tells the loading listener. getView binds each row through
 * ItemViewBinder.
 */
package com.android.mixplorer.listing;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;

import com.android.miwidgets.FileItemView;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.R;
import com.android.mixplorer.archive.SearchMode;
import com.android.mixplorer.menu.CursorColumns;
import com.android.mixplorer.menu.MediaCategory;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.SortMode;
import com.android.mixplorer.options.ViewMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CursorListAdapter extends SimpleCursorAdapter implements SectionIndexer, FileListAdapter {
	/**
	 * Last search text per path, read back by getSavedQuery for the current path.
	 */
	private final Map<String, String> queries = new HashMap<String, String>();
	private ViewMode prefs = AppImpl.appSettings.getSortMode();
	private MediaCategory thumbType;
	private Drawable divider;
	private SortMode fileManager;
	/**
	 * refreshing is the selection-mode flag used by enterSelectionMode and exitSelectionMode.
	 * refreshQuery only swaps cursors after setNeedsQuery(false) has cleared needsQuery, and
	 * setPath sets it again.
	 */
	private boolean checkMode, refreshing, pathChanged, needsQuery = true;
	/**
	 * getView divides by spanCount, so it must stay non-zero; a focusPosition of -1 matches no
	 * row.
	 */
	private int widthDp, columnCount, spanCount = 1, focusPosition = -1;
	private LoadingListener listener;
	private AlphabetIndexer indexer;
	private FileItemView currentView;
	private FileItem currentItem;
	private String path = "/";

	private static final int[] TO = { 0, 1, 2, 3 };
	/**
	 * Changed only through toggleSelection, reset and exitSelectionMode.
	 */
	private final Set<FileItem> selected;
	private final Point selectedCounts;
	private long selectedSize;
	public boolean foldersOnly;

	public CursorListAdapter() {
		// Starts with no cursor; rows arrive later through changeCursor.
		super(AppImpl.appContext, 0, null, CursorColumns.PROJECTION, TO);
		// Converting a row to a string uses column 1, the path.
		setStringConversionColumn(1);
		fileManager = AppImpl.appSettings.getSortOrder();
		selected = new HashSet<FileItem>();
		selectedCounts = new Point();
		divider = ThemeManager.loadDrawable(R.drawable.grid_column_divider, true);
	}

	/**
	 * Column 3 holds seconds and is scaled to milliseconds, so 60 becomes 60000. Any read failure
	 * is printed and gives null instead of throwing.
	 */
	private FileItem cursorToItem(Cursor c) {
		FileItem fi = null;
		try {
			fi = FileItem.create(foldersOnly);
			fi.setSortKey(String.valueOf(c.getLong(0)));
			fi.setPath(c.getString(1));
			long size = c.getLong(2);
			long modified = c.getLong(3);
			fi.setSize(size);
			fi.setModified(modified * 1000L);
		} catch (Exception e) {
			e.printStackTrace();
			fi = null;
		}
		return fi;
	}

	/**
	 * b true removes f and false adds it. The counters move only when the set really changed, so
	 * removing an absent item or adding a present one leaves counts and size as they were. Folders
	 * count in y with no size; files count in x and add or subtract getSize().
	 */
	private void toggleSelection(boolean b, FileItem f) {
		if (b ? selected.remove(f) : selected.add(f))
			if (f.isDirectory()) {
				if (b)
					selectedCounts.y--;
				else
					selectedCounts.y++;
			} else {
				if (b) {
					selectedCounts.x--;
					selectedSize -= f.getSize();
				} else {
					selectedCounts.x++;
					selectedSize += f.getSize();
				}
			}
	}

	@Override
	public int indexOfItem(FileItem item) {
		// Builds a fresh FileItem for every row and compares, so lookup is linear and leaves the
		// cursor on the last row tested; a null item gives -1.
		int i = 0;
		Cursor c = getCursor();
		assert c != null;
		if (c.moveToFirst()) {
			do {
				if (item != null && item.equals(cursorToItem(c))) {
					return i;
				}
				i++;
			} while (c.moveToNext());
		}
		return -1;
	}

	@Override
	public synchronized Point refreshQuery(String query, SearchMode searchMode) {
		// While a query is pending, nothing runs and an empty Point comes back.
		if (needsQuery) {
			return new Point();
		} else {
			// Stored under the current path before the cursor is replaced; a null query is stored
			// as empty, which removes the saved entry.
			rememberQuery(query != null ? query : "");
			// CursorAdapter's runQueryOnBackgroundThread asks the filter query provider when one
			// is set and otherwise hands back the current cursor.
			changeCursor(runQueryOnBackgroundThread(query));
			// The row count goes in y for a folders listing and in x otherwise, matching the
			// files/folders layout of selectedCounts.
			return foldersOnly ? new Point(0, getCount()) : new Point(getCount(), 0);
		}
	}

	@Override
	public void setItemChecked(FileItem fileItem, boolean check) {
	}

	@Override
	public void setDisplayOptions(MediaCategory displayOptions) {
		this.thumbType = displayOptions;
	}

	@Override
	public void setFileManager(SortMode value) {
		this.fileManager = value;
	}

	@Override
	public void setPrefs(ViewMode value) {
		this.prefs = value;
	}

	@Override
	public void setPath(String value) {
		// Compared before assigning, so it tells whether the new value differs; the first call
		// compares against "/".
		this.pathChanged = this.path == null || !this.path.equals(value);
		this.path = value;
		needsQuery = true;
		// A path such as "/music/folders" sets foldersOnly, which cursorToItem passes to
		// FileItem.create and refreshQuery uses to report counts as folders.
		foldersOnly = this.path.endsWith("folders");
	}

	@Override
	public void setCheckMode(boolean enabled) {
		this.checkMode = enabled;

	}

	@Override
	public boolean isPathChanged() {
		return this.pathChanged;
	}

	@Override
	public FileItem getItemAt(int pos) {
		// CursorAdapter.getItem moves the cursor to pos and returns that same cursor, so the row
		// read below is the one at pos.
		Cursor c = (Cursor) getItem(pos);
		if (c == null || c.getCount() <= 0) {
			return null;
		}
		FileItem item = cursorToItem(c);
		return item;
	}

	@Override
	public String getPath() {
		return this.path;
	}

	@Override
	public void onItemOpen(FileItem fileItem) {

	}

	public void rememberQuery(String query) {
		if (TextUtils.isEmpty(query)) {
			queries.remove(path);
		} else {
			queries.put(path, query);
		}
	}

	@Override
	public void setNeedsQuery(boolean value) {
		this.needsQuery = value;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	}

	@Override
	public MediaCategory getDisplayOptions() {
		return thumbType;
	}

	@Override
	public void setFocusPosition(int focusPosition) {
		this.focusPosition = focusPosition;
	}

	@Override
	public void changeCursor(Cursor cursor) {
		// super closes the previous cursor after swapping it out.
		super.changeCursor(cursor);
		if (listener != null && cursor != null) {
			listener.onLoadingChanged(false);
		}
		if (cursor != null) {
			// Sections come from column 1 (the path), indexed against a space followed by the
			// localized scroll alphabet. indexer stays null until a non-null cursor arrives, so
			// the SectionIndexer methods below need one first.
			indexer = new AlphabetIndexer(cursor, 1, " "
					+ StringResources.getPlainString(R.string.scroll_alphabet));
		}
	}

	@Override
	public ViewMode getPrefs() {

		return this.prefs;
	}

	@Override
	public void toggleItem(int position) {
		FileItem item = getItemAt(position);
		if (selected.contains(item)) {
			toggleSelection(true, item);
		} else {
			toggleSelection(false, item);
		}
		notifyDataSetChanged();
	}

	@Override
	public SortMode getFileManager() {
		return this.fileManager;
	}

	@Override
	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	@Override
	public void setSpanCount(int spanCount) {
		this.spanCount = spanCount;
	}

	@Override
	public boolean isCheckMode() {
		return checkMode;
	}

	@Override
	public void reset() {
		this.thumbType = null;
		selected.clear();
		selectedSize = 0l;
		selectedCounts.x = selectedCounts.y = 0;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public int getPositionForSection(int section) {
		return indexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return indexer.getSectionForPosition(position);
	}

	@Override
	public Object[] getSections() {
		return indexer.getSections();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is kept only if it was built for the current view mode and thumbnail
		// type; otherwise a new FileItemView is created and bound to them.
		currentView = (FileItemView) convertView;
		final boolean typeChanged = currentView == null || !(currentView.viewMode == prefs && currentView.thumbType == thumbType);
		final boolean checked;
		if (typeChanged) {
			currentView = new FileItemView(parent.getContext());
			currentView.bind(prefs, thumbType, divider);
		}
		currentView.forcePressed = (position == focusPosition);
		// With 10 items and spanCount 3 the threshold is 10 - 1 = 9, so only position 9 is in the
		// last row. (position + 1) % 3 marks positions 2, 5 and 8 as last columns.
		final boolean isLastRow = (position >= getCount() - getCount() % spanCount);
		final boolean isLastColumn = ((position + 1) % spanCount == 0);
		currentView.setLayoutWidth(columnCount, isLastRow, isLastColumn);
		currentItem = getItemAt(position);
		// The checked state is found by FileItem equality against the item rebuilt for this row.
		checked = selected.contains(currentItem);
		ItemViewBinder.bindItemView(currentView, currentItem, checked, thumbType);
		try {
			currentView.updateNameLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentView;
	}

	@Override
	public List getItems() {
		// One FileItem per row from the first row on; a row that fails to convert adds null.
		List<FileItem> items = new ArrayList<FileItem>();
		Cursor c = getCursor();
		assert c != null;
		if (c.moveToFirst()) {
			do {
				items.add(cursorToItem(c));
			} while (c.moveToNext());
		}
		return items;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	// The rows come sorted from the query.
	@Override
	public void sortItems() {
	}

	@Override
	public void onPause() {

	}

	@Override
	public void enterSelectionMode() {
		// Acts only when the mode changes, so repeated calls cause no extra redraws.
		if (!refreshing) {
			refreshing = true;
			notifyDataSetChanged();
		}
	}

	@Override
	public void exitSelectionMode() {
		if (refreshing) {
			refreshing = false;
			selected.clear();
			selectedSize = 0l;
			selectedCounts.x = selectedCounts.y = 0;
			notifyDataSetChanged();
		}
	}

	@Override
	public final Point getCounts() {
		// The live Point, not a copy, so callers see later changes.
		return selectedCounts;
	}

	@Override
	public long getSelectedSize() {
		return selectedSize;
	}

	@Override
	public List getSelectedItems() {
		List<FileItem> items = new ArrayList<FileItem>();
		// A copy whose order follows the HashSet, not the listing.
		items.addAll(selected);
		return items;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	@Override
	public void deselectAll() {
		// Removes every listed item; selected items missing from the current cursor stay in the
		// set.
		for (FileItem f : (List<FileItem>) getItems()) {
			toggleSelection(true, f);
		}
		notifyDataSetChanged();
	}

	@Override
	public void invertSelection() {
		for (FileItem f : (List<FileItem>) getItems()) {
			boolean containsItem = selected.contains(f);
			toggleSelection(containsItem, f);
		}
		notifyDataSetChanged();
	}

	@Override
	public void selectEverySecond() {
		int i = 0;
		for (FileItem f : (List<FileItem>) getItems()) {
			// Items at even indices (0, 2, 4) are added and those at odd indices removed.
			toggleSelection(i++ % 2 != 0, f);
		}
		notifyDataSetChanged();
	}

	@Override
	public void deselectAfterFirst() {
		// From the first selected item on, every item is added until the next selected one is
		// reached. With {1, 4} selected among six items the result is {1, 2, 3, 4}, and with one
		// selected item everything after it is added.
		if (getCount() > 2) {
			boolean sel = false;
			for (FileItem f : (List<FileItem>) getItems()) {
				if (selected.contains(f)) {
					if (sel)
						break;
					else
						sel = true;
				}
				if (sel) {
					toggleSelection(false, f);
				}
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public void selectFolders() {
		for (FileItem f : (List<FileItem>) getItems()) {
			// Directories are removed and every other item added, so only files stay selected.
			toggleSelection(f.isDirectory(), f);
		}
		notifyDataSetChanged();
	}

	@Override
	public void shiftSelection() {
		FileItem temp = null;
		// Each selected item is removed and the one before it added, moving the selection up by
		// one; a selected first item is simply dropped.
		for (FileItem f : (List<FileItem>) getItems()) {
			if (selected.contains(f)) {
				toggleSelection(true, f);
				if (temp != null) {
					toggleSelection(false, temp);
				}
			}
			temp = f;
		}
		notifyDataSetChanged();
	}

	@Override
	public void toggleAdjacent() {
		boolean lastSelected = false;
		// Each item's state is read when the loop reaches it: a selected item is removed, and an
		// unselected one right after it is added. With A and B selected before C, only C ends up
		// selected.
		for (FileItem f : (List<FileItem>) getItems()) {
			boolean selected = this.selected.contains(f);
			if (lastSelected && !selected) {
				toggleSelection(false, f);
			}
			if (selected) {
				toggleSelection(true, f);
			}
			lastSelected = selected;
		}
		notifyDataSetChanged();
	}

	@Override
	public void selectAll() {
		for (FileItem f : (List<FileItem>) getItems()) {
			toggleSelection(false, f);
		}
		notifyDataSetChanged();
	}

	@Override
	public Point getCountPoint() {
		// Always reports the row count in x, unlike refreshQuery, which uses y for folders
		// listings.
		return new Point(getCount(), 0);
	}

	@Override
	public String getSavedQuery() {
		return this.queries.get(path);
	}

	@Override
	public void clearSavedQueries() {
		this.queries.clear();
	}

	@Override
	public boolean isNeedsQuery() {
		return this.needsQuery;
	}

}
