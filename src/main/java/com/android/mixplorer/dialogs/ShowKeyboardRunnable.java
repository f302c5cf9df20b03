/*
 * Shows the soft keyboard for a TextInputDialog's input field; that dialog's constructor posts it
 * with a 300 ms delay.
 */
package com.android.mixplorer.dialogs;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.options.FileUtils;

class ShowKeyboardRunnable implements Runnable
{
	final TextInputDialog	dialog;

	ShowKeyboardRunnable(TextInputDialog textInputDialog)
	{
		this.dialog = textInputDialog;
	}

	@Override
	public void run()
	{
		FileUtils.setKeyboardVisible(AppImpl.getActivity(), this.dialog.input, true);
	}
}
