/*
 * Opens the text under a clicked link span through a VIEW intent, showing a "not supported" toast
 * when that fails.
 */
package com.android.mixplorer.activities;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.android.util.UriUtils;
import com.android.mixplorer.R;
import com.android.mixplorer.options.FileUtils;

class UrlSpan extends ClickableSpan
{
	final TextEditorActivity activity;

	UrlSpan(TextEditorActivity act)
	{
		this.activity = act;
	}

	public void onClick(View view)
	{
		Spanned spanned = (Spanned) ((TextView) view).getText();
		// The span's own start and end in the TextView's text mark out the link text.
		int start = spanned.getSpanStart(this);
		int end = spanned.getSpanEnd(this);
		String s = spanned.subSequence(start, end).toString();

		// Links without a scheme are opened as plain http
		if (!s.contains("://"))
		{
			s = "http://" + s;
		}

		try
		{
			Intent browser = new Intent(Intent.ACTION_VIEW, UriUtils.rebuildUri(s));
			activity.startActivity(browser);
		}
		catch (Exception e)
		{
			FileUtils.showToast(activity, R.string.not_supported);
		}
	}
}
