/*
 * Runs on the scanner dialog's handler after the subnet scan thread finishes, switching the dialog
 * out of its scanning state and logging the thread's name.
 */
package com.android.mixplorer.dialogs;

import android.util.Log;

import com.android.mixplorer.search.SearchThread;

class ScanFinishedNotifier implements Runnable
{
	final ScannerListener	listener;
	final SearchThread		scanner;

	ScanFinishedNotifier(ScannerListener scannerListener, SearchThread searchThread)
	{
		this.listener = scannerListener;
		this.scanner = searchThread;
	}

	@Override
	public void run()
	{
		// setScanning(false) also enables refresh again and shows the empty text if nothing was
		// found.
		this.listener.dialog.setScanning(false);
		Log.d("Scanner Dialog", this.scanner.getName() + " Finished");
	}
}
