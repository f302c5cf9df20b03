/*
 * Answers list filter queries for a browse page by building a fresh cursor from the page's current
 * path. The path's URI picks the media category, and the sort preference stored for that path sets
 * the order. The typed filter text and any search text carried in the URI go to the file-type
 * query of the activity's browse controller.
 */
package com.android.mixplorer.activities;

import android.database.Cursor;
import android.net.Uri;
import android.widget.FilterQueryProvider;

import com.android.util.UriUtils;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.archive.SearchParam;
import com.android.mixplorer.menu.FileTypes;
import com.android.mixplorer.menu.MediaCategory;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.options.SortMode;

class BrowseFilterProvider implements FilterQueryProvider
{
	final BrowseActivity activity;
	final FileListAdapter adapter;

	BrowseFilterProvider(BrowseActivity act, FileListAdapter adapter)
	{
		this.activity = act;
		this.adapter = adapter;
	}

	public Cursor runQuery(CharSequence filter)
	{
		Uri uri = UriUtils.rebuildUri(adapter.getPath());
		SortMode sort = (SortMode) AppImpl.settings.getPreference(adapter.getPath(), MenuType.SORT);
		MediaCategory category = FileTypes.getCategory(uri);
		// A null filter is passed on as null instead of being turned into text.
		String s = filter != null ? filter.toString() : null;
		// The search text is read from the URI's query parameter named by SearchParam.TEXT, so a
		// search path carries its own term into the query.
		Cursor cursor = activity.browseController
				.getFileTypes()
				.query(category, sort, s, AppImpl.appSettings.getMediaOptions(), 0L,
						0L, 0L, 0L, uri.toString(), uri.getQueryParameter(SearchParam.TEXT.toString()));
		return cursor;
	}
}
