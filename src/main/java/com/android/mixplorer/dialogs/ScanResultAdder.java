/*
 * Adds one found item to the scanner dialog's adapter; it is posted to the dialog's handler so the
 * list changes on the handler's thread, not the scan thread.
 */
package com.android.mixplorer.dialogs;

class ScanResultAdder implements Runnable
{
	final ScannerListener	listener;
	final ListItem			item;

	ScanResultAdder(ScannerListener scannerListener, ListItem item)
	{
		this.listener = scannerListener;
		this.item = item;
	}

	@Override
	public void run()
	{
		this.listener.dialog.adapter.add(this.item);
	}
}
