package com.android.mixplorer.menu;

import android.provider.MediaStore;

/**
 * The MediaStore columns a media list reads, in the order the list reads them: id, path, size and
 * modification time in seconds.
 */
public final class CursorColumns {
	public static final String[] PROJECTION = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
			MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED };

	private CursorColumns() {
	}
}
