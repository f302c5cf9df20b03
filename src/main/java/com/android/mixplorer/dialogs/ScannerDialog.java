/*
 * Lists items found by a subnet scanner and a Bluetooth searcher, and passes the tapped item to a
 * ScanItemCallback. Both scans run on their own threads and report through ScannerListener, which
 * posts each result, and the end of the subnet scan, to the dialog's Handler so the adapter and
 * views change on the thread that built the dialog. The list opens with results kept from earlier
 * scans; showing it with none starts a scan, and the OK button, labelled refresh, starts a new
 * one. Closing, cancelling or picking an item interrupts both threads, and a static flag stops a
 * second instance from showing.
 */
package com.android.mixplorer.dialogs;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.miwidgets.MiCircleView;
import com.android.miwidgets.MiListView;
import com.android.mixplorer.R;
import com.android.mixplorer.listing.AdapterStyle;
import com.android.mixplorer.listing.ItemAdapter;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.search.BluetoothSearcher;
import com.android.mixplorer.search.SearchListener;
import com.android.mixplorer.search.SearchThread;
import com.android.mixplorer.search.SubnetScanner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScannerDialog extends BaseDialog implements AdapterView.OnItemClickListener
{
	private static boolean	isShowing;
	private MiCircleView	progressView;
	private TextView		emptyView;
	ItemAdapter				adapter;
	/**
	 * Created with the dialog, so posted runnables run on the looper of the thread that
	 * constructed it.
	 */
	final Handler			handler			= new Handler();
	private ScanItemCallback	itemCallback;
	private SearchThread	subnetScanner, bluetoothScanner;

	/**
	 * One listener shared by both scanner threads; it forwards everything through the handler.
	 */
	private SearchListener	scanListener	= new ScannerListener(this);

	public ScannerDialog(Context context, ScanItemCallback scanItemCallback)
	{
		super(context, true);
		
		setContentView(R.layout.dialog_list);
		
		setHeading(R.string.scan);
		
		progressView = (MiCircleView) findViewById(R.id.dialog_progress);
		
		emptyView = (TextView) findViewById(R.id.dialog_empty_view);
		emptyView.setTextColor(ThemeManager.getColor(ThemeKey.TEXT_DIALOG_PRIMARY));
		emptyView.setText(StringResources.getPlainString(R.string.no_item));
		
		setOkText(StringResources.getPlainString(R.string.refresh));
		
		MiListView listView = (MiListView) findViewById(R.id.list_alert);
		listView.setDivider(ThemeManager.loadDrawable(R.drawable.dialog_list_divider, true));
		listView.setVisibility(View.VISIBLE);
		listView.setOnItemClickListener(this);
		
		adapter = new ItemAdapter(getContext(), new ArrayList(), R.dimen.popup_item_height,
				AdapterStyle.DIALOG);
		listView.setAdapter(adapter);
		listView.enableAdapterMeasure();
		listView.setOnItemClickListener(this);
		
		// Show results left over from earlier scans
		addItems(BluetoothSearcher.results);
		addItems(SubnetScanner.results);
		
		itemCallback = scanItemCallback;
	}

	private void stopAndDismiss()
	{
		stopScanners();
		dismiss();
	}

	/**
	 * Adds every item from the list in order; an empty list adds nothing.
	 */
	private void addItems(List object)
	{
		Iterator iterator = object.iterator();
		do
		{
			if (!iterator.hasNext())
			{
				return;
			}
			this.adapter.add((ListItem) iterator.next());
		} while (true);
	}

	/**
	 * While scanning, the progress view runs and OK is disabled; the empty text appears only when
	 * idle with no items.
	 */
	void setScanning(boolean scanning)
	{
		progressView.setVisibility(scanning ? View.VISIBLE : View.GONE);
		if (scanning)
		{
			progressView.start();
		}
		else
		{
			progressView.stop();
		}
		okButton.setEnabled(!scanning);
		emptyView.setVisibility(scanning || !this.adapter.isEmpty() ? View.GONE : View.VISIBLE);
	}

	/**
	 * interrupt() only asks each thread to stop; the scanners have to check it themselves.
	 */
	private void stopScanners()
	{
		if ((subnetScanner != null) && !subnetScanner.isInterrupted())
		{
			subnetScanner.interrupt();
		}
		
		if ((bluetoothScanner != null) && !bluetoothScanner.isInterrupted())
		{
			bluetoothScanner.interrupt();
		}
		// The views go idle right away rather than waiting for ScanFinishedNotifier.
		setScanning(false);
	}

	private void startScanners()
	{
		// A new scan starts only when neither thread is still running, so refresh during a scan
		// does nothing.
		if (((subnetScanner == null) || subnetScanner.isInterrupted() || !subnetScanner.isAlive())
				&& ((this.bluetoothScanner == null) || this.bluetoothScanner.isInterrupted() || !this.bluetoothScanner
						.isAlive()))
		{
			subnetScanner = new SubnetScanner(scanListener);
			subnetScanner.setName("Subnet_Scanner");
			bluetoothScanner = new BluetoothSearcher(scanListener);
			bluetoothScanner.setName("Bluetooth_Scanner");
			// Old results are cleared before the new threads can post any.
			adapter.clear();
			setScanning(true);
			if (subnetScanner != null)
			{
				subnetScanner.start();
			}
			
			if (bluetoothScanner != null)
			{
				bluetoothScanner.start();
			}
		}
	}

	@Override
	public void dismiss()
	{
		isShowing = false;
		super.dismiss();
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.ok)
		{
			startScanners();
		}
		else if ((view.getId() == R.id.cancel) || (view.getId() == R.id.close))
		{
			stopAndDismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int i, long l)
	{
		if (itemCallback != null)
		{
			// The callback runs before the scanners stop and the dialog closes.
			itemCallback.onItemChosen((ListItem) adapterView.getItemAtPosition(i));
		}
		stopAndDismiss();
	}

	@Override
	public void show()
	{
		if (!isShowing)
		{
			isShowing = true;
			super.show();
			// Leftover results are shown without rescanning; the user can press refresh to scan
			// again.
			if (adapter.isEmpty())
			{
				startScanners();
			}
			else
			{
				// Hides the progress view and enables OK, since no scan was started.
				setScanning(false);
			}
		}
	}
}
