/*
 * Saves the search mode picked in the search dialog's spinner to app settings, so the next
 * SearchDialog opens with that mode selected.
 */
package com.android.mixplorer.dialogs;

import android.view.View;
import android.widget.AdapterView;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.archive.SearchMode;

class AlignSelectListener implements AdapterView.OnItemSelectedListener
{
	final SearchDialog	dialog;

	AlignSelectListener(SearchDialog searchDialog)
	{
		this.dialog = searchDialog;
	}

	@Override
	public void onItemSelected(AdapterView adapterView, View view, int i, long l)
	{
		// Position i indexes SearchMode.values(), the same array SearchDialog uses to fill this
		// spinner's adapter.
		AppImpl.appSettings.setSearchAlign(SearchMode.values()[i]);
	}

	@Override
	public void onNothingSelected(AdapterView adapterView)
	{
	}
}
