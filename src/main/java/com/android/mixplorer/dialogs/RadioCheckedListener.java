/*
 * Saves the checked radio button's id as an int preference under the given key, then passes the
 * change on to an optional wrapped listener.
 */
package com.android.mixplorer.dialogs;

import android.widget.RadioGroup;

import com.android.mixplorer.AppImpl;

class RadioCheckedListener implements RadioGroup.OnCheckedChangeListener
{
	final BaseDialog	baseDialog;
	final String		prefKey;
	final RadioGroup.OnCheckedChangeListener		changeListener;

	RadioCheckedListener(BaseDialog baseDialog, String prefKey,
			RadioGroup.OnCheckedChangeListener changeListener)
	{
		this.baseDialog = baseDialog;
		this.prefKey = prefKey;
		this.changeListener = changeListener;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int resID)
	{
		// The stored value is the checked view's id, not its position in the group.
		AppImpl.appSettings.setIntPreference(this.prefKey, resID);
		// The wrapped listener may be null, in which case only the preference is written.
		if (changeListener != null)
		{
			changeListener.onCheckedChanged(group, resID);
		}
	}
}
