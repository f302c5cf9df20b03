/*
 * Takes AdapterCache results for folder rows queued by ItemViewBinder.applyExtras and refreshes
 * the row's count label, info text or icon.
 */
package com.android.mixplorer.listing;

import com.android.miwidgets.FileItemView;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.menu.FileIcons;
import com.android.mixplorer.options.FileUtils;

final class DefaultItemBinder implements ScanListener {
	private void updateInfoText(FileItem item, FileItemView view) {
		// Only analyzed view modes show the item-count label and the last-access info.
		if (view.viewMode.isAnalyzed()) {
			view.label = FileUtils.formatCount(item.thumbSize, view.viewMode.isDetailedGrid());
			view.setInfo(FileUtils.formatValue(item.lastAccess), false);
		}
	}

	@Override
	public void onItemLoaded(FileItem item, FileItemView view) {
		updateInfoText(item, view);
		if (view.viewMode.showsListing()) {
			ItemViewBinder.setSummaryText(view, item, true);
		}
		view.invalidateView(true);
	}

	@Override
	public void onItemUpdated(FileItem item, FileItemView view) {
		updateInfoText(item, view);
		// postInvalidate lets this callback run off the UI thread.
		view.postInvalidate();
	}

	@Override
	public void onItemRemoved(FileItem item, FileItemView view) {
		if (view.viewMode.showsLarge()) {
			FileIcons.getInstance().setItemIcon(view, item, view.viewMode);
			view.postInvalidate();
		}
	}
}
