/*
 * Connects scanner threads to ScannerDialog: each found item, and the end of the subnet scan, is
 * posted to the dialog's handler so no view is touched from a scan thread.
 */
package com.android.mixplorer.dialogs;

import com.android.mixplorer.search.SearchListener;
import com.android.mixplorer.search.SearchThread;
import com.android.mixplorer.search.SubnetScanner;

class ScannerListener implements SearchListener
{
	final ScannerDialog	dialog;

	ScannerListener(ScannerDialog scannerDialog)
	{
		this.dialog = scannerDialog;
	}

	@Override
	public void onSearchDone(SearchThread searchThread)
	{
		// Only the subnet scan's end clears the scanning state; a Bluetooth search still running
		// can keep adding results afterwards.
		if ((searchThread instanceof SubnetScanner))
		{
			this.dialog.handler.post(new ScanFinishedNotifier(this, searchThread));
		}
	}

	@Override
	public void onResultFound(SearchThread searchThread, ListItem listItem)
	{
		this.dialog.handler.post(new ScanResultAdder(this, listItem));
	}
}
