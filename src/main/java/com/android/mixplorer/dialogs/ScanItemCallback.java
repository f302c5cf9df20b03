/*
 * Receives the item tapped in ScannerDialog; the dialog then stops its scanners and closes.
 */
package com.android.mixplorer.dialogs;

public interface ScanItemCallback
{
	void onItemChosen(ListItem listItem);
}
