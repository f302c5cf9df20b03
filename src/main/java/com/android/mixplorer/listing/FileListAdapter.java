/*
 * Contract shared by file-listing adapters: path and query state, display options, selection
 * counts, bulk selection operations and position lookups. CursorListAdapter implements it over a
 * database cursor. There, counts travel as Points, with files in x and folders in y, and a query
 * runs only once the needs-query flag has been cleared.
 */
package com.android.mixplorer.listing;

import android.graphics.Point;

import com.android.mixplorer.FileItem;
import com.android.mixplorer.archive.SearchMode;
import com.android.mixplorer.menu.MediaCategory;
import com.android.mixplorer.options.SortMode;
import com.android.mixplorer.options.ViewMode;

import java.util.List;

public interface FileListAdapter {

	public abstract int indexOfItem(FileItem item);

	/**
	 * In CursorListAdapter this returns an empty Point while a query is still marked as needed.
	 */
	public abstract Point refreshQuery(String string, SearchMode none);

	public abstract void setItemChecked(FileItem fileItem, boolean b);

	public abstract void setDisplayOptions(MediaCategory thumb);

	public abstract void setFileManager(SortMode mode);

	public abstract void setPrefs(ViewMode prefs2);

	/**
	 * In CursorListAdapter this also marks a query as needed and records whether the path differs.
	 */
	public abstract void setPath(String path2);

	public abstract void setCheckMode(boolean b);

	public abstract boolean isPathChanged();

	public abstract FileItem getItemAt(int position);

	public abstract String getPath();

	public abstract void onItemOpen(FileItem item);

	public abstract void setNeedsQuery(boolean b);

	public abstract MediaCategory getDisplayOptions();

	public abstract void setFocusPosition(int i);

	public abstract ViewMode getPrefs();

	public abstract void toggleItem(int index);

	public abstract SortMode getFileManager();

	public abstract void setColumnCount(int mColumnCount);

	public abstract boolean isCheckMode();

	public abstract void setSpanCount(int mSpanCount);

	public abstract void reset();

	public abstract int getCount();

	public abstract List getItems();

	public abstract void onPause();

	public abstract void enterSelectionMode();

	public abstract void exitSelectionMode();

	/**
	 * Selected file count in x and selected folder count in y.
	 */
	public abstract Point getCounts();

	public abstract long getSelectedSize();

	public abstract List getSelectedItems();

	public abstract void deselectAll();

	public abstract void invertSelection();

	public abstract void selectEverySecond();

	public abstract void deselectAfterFirst();

	public abstract void selectFolders();

	public abstract void shiftSelection();

	public abstract void toggleAdjacent();

	public abstract void selectAll();

	public abstract Point getCountPoint();

	public abstract String getSavedQuery();

	public abstract void clearSavedQueries();

	public abstract boolean isNeedsQuery();

	public abstract void sortItems();
}
