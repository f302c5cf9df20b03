/*
 * When run, switches a list popup to not needing the input method and refreshes the popup if its
 * list holds more items than it shows.
 */
package com.android.mixplorer.dialogs;

class PopupShowRunnable implements Runnable
{
	final ListPopupController	popup;

	PopupShowRunnable(ListPopupController listPopup)
	{
		this.popup = listPopup;
	}

	@Override
	public void run()
	{
		if ((popup.listView != null) && (popup.listView.getCount() > popup.listView
				.getChildCount()) && (popup.listView.getChildCount() <= Integer.MAX_VALUE))
		{
			// Mode 2 is PopupWindow.INPUT_METHOD_NOT_NEEDED.
			popup.popupWindow.setInputMethodMode(2);
			popup.refreshList();
		}
	}
}
