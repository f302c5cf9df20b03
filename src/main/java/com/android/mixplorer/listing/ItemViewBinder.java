/*
 * Fills a FileItemView from a FileItem: checked state, name, info text, label and icon, chosen by
 * the view mode. A view already bound to the same item only gets its folder scan re-checked.
 * Folders that still lack data go to AdapterCache, whose results come back through
 * DefaultItemBinder, which reuses setSummaryText.
 */
package com.android.mixplorer.listing;

import com.android.miwidgets.FileItemView;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.menu.FileIcons;
import com.android.mixplorer.menu.MediaCategory;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.options.FileUtils;

public class ItemViewBinder {
	private static final ScanListener defaultBinder = new DefaultItemBinder();

	public static void bindItemView(FileItemView view, FileItem item, boolean checked, MediaCategory thumbType) {
		if (item == null) {
			return;
		}

		// Checked and selected are written only when they differ from the new state.
		if ((view.isChecked() && !checked) || (!view.isChecked() && checked)) {
			view.setChecked(checked);
			view.setSelected(checked);
		}

		// A full bind clears selectable, so selectable false together with a matching hash means
		// the view already shows this item.
		if (!item.selectable && item.hashCode() == view.index) {
			applyExtras(item, view);
			return;
		}

		item.selectable = false;
		view.hasOverlay = item.isDirectory();
		view.index = item.hashCode();
		view.highlighted = item.getFileName().endsWith(".encfs") || item.getFileName().endsWith(".encdroid");
		view.showBadge = item.foldersFirst;
		view.showTag = item.isBookmarked;

		if (view.viewMode.showsListing()) {
			// Folders still being counted, and unmarked system folders, start with empty info
			// until the scan reports back.
			if (item.isDirectory() && view.viewMode.isAnalyzed() && item.thumbSize == null) {
				view.setInfo("", false);
			} else if (item.isDirectory() && item.isSystem && !item.marked) {
				view.setInfo("", false);
			} else {
				setSummaryText(view, item, false);
			}
		}

		if (view.viewMode.isAvailableFor(thumbType)) {
			view.setName(item.getFileName());
		}
		if (item.isDirectory() && view.viewMode.isAnalyzed()) {
			view.label = item.thumbSize == null ? "..." : FileUtils.formatCount(item.thumbSize, view.viewMode.isDetailedGrid());
		} else if (view.viewMode.isDetailedList()) {
			view.label = item.getDateString(false);
		} else if (view.viewMode.isDetailedGrid()) {
			// Only the part before the first space is shown; with no space, or a space at index 0,
			// the whole string is used.
			int sp = item.getDateString(true).indexOf(" ");
			view.label = sp > 0 ? item.getDateString(true).substring(0, sp) : item.getDateString(true);
		}
		applyExtras(item, view);
		FileIcons.getInstance().setItemIcon(view, item, view.viewMode);

	}

	private static void applyExtras(FileItem item, FileItemView view) {
		if (item.isDirectory() && !item.pending) {
			// Pending folders are skipped. Others are queued when an analyzed count or an unmarked
			// system folder's details are missing.
			if ((view.viewMode.isAnalyzed() && item.thumbSize == null) || (!item.marked && item.isSystem)) {
				AdapterCache.getInstance().load(item, view, defaultBinder);
			}
		}
	}

	static void setSummaryText(FileItemView view, FileItem item, boolean update) {
		if (!item.isDirectory()) {
			String sizeStr = FileUtils.formatValue(item.getSize());
			// List mode puts a non-empty tooltip first, separated by two spaces.
			if (view.viewMode.isList() && item.getTooltip().length() > 0) {
				sizeStr = item.getTooltip() + "  " + sizeStr;
			}
			view.setInfo(sizeStr, update);
		} else {
			if (!item.isSystem) {
				view.setInfo(StringResources.getDirSign(), update);
			} else if (view.viewMode.isAnalyzed()) {
				view.setInfo(FileUtils.formatValue(item.lastAccess), update);
			} else {
				String str;

				if (item.isRoot && item.getTooltip().length() > 0) {
					// A root system folder with a tooltip shows the alias (in disabled view mode)
					// or the tooltip, followed by " ->" when an alias exists, and otherwise just
					// the tooltip. Other system folders show the size in parentheses, e.g. "(5)".
					str = item.getAlias().length() > 0 ? (view.viewMode.isDisabled() ? item.getAlias() : item.getTooltip()) + " ->"
							: item.getTooltip();
				} else {
					str = "(" + item.getSize() + ")";
				}
				view.setInfo(str, update);
			}
		}
	}
}
