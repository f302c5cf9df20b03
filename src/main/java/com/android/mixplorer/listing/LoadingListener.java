/*
 * Callback that CursorListAdapter calls with false once a non-null cursor arrives.
 */
package com.android.mixplorer.listing;

public interface LoadingListener {
	public void onLoadingChanged(boolean loading);
}
