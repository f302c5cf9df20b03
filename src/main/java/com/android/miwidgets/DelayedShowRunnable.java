/*
 * Runnable that makes the given FileListView visible when it runs, unless it already is; fadeIn
 * posts it after a delay.
 */
package com.android.miwidgets;

import android.view.View;

class DelayedShowRunnable implements Runnable {
	final FileListView grid;

	DelayedShowRunnable(FileListView grid) {
		this.grid = grid;
	}

	@Override
	public void run() {
		if (grid.getVisibility() != View.VISIBLE) {
			grid.setVisibility(View.VISIBLE);
		}
	}
}
