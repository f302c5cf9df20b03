/*
 * Shows the soft keyboard for the BaseDialog's focusedEditText when run, so it can be posted to
 * run later.
 */
package com.android.mixplorer.dialogs;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.options.FileUtils;

class DialogKeyboardRunnable implements Runnable
{
	final BaseDialog	dialog;

	DialogKeyboardRunnable(BaseDialog baseDialog)
	{
		this.dialog = baseDialog;
	}

	@Override
	public void run()
	{
		FileUtils.setKeyboardVisible(AppImpl.getActivity(),
				dialog.focusedEditText, true);
	}
}
