/*
 * Callback that receives a list type, a selection index, a last ID and a result string.
 */
package com.android.mixplorer.dialogs;

public interface OnResultListener
{
	void onResult(String listType, int selection, long lastID, String result);
}
