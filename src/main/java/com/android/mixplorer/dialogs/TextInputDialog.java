/*
 * A text prompt with an optional message, prefilled text, hint, selection and validator. The
 * constructor styles any message text after the first newline as a smaller, secondary description
 * and posts ShowKeyboardRunnable so the keyboard is requested 300 ms later. On OK the input must
 * be non-empty and pass the validator before the click goes on to BaseDialog; otherwise the dialog
 * stays open and OK works again. Filters and input type can be chained after construction, and a
 * static flag stops a second instance from showing.
 */
package com.android.mixplorer.dialogs;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.menu.Dimens;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;

public class TextInputDialog extends BaseDialog implements View.OnClickListener
{
	private static boolean	isShowing;
	static final boolean	assertionsDisabled	= !TextInputDialog.class
																.desiredAssertionStatus();
	/**
	 * A shared instance that callers can pass to setFilters for file-name input.
	 */
	public static InputFilter	fileNameFilter		= new FileNameInputFilter();
	private InputValidator		validator;
	EditText				input;
	/**
	 * Set while an OK is handled; once input passes it stays set, so later OK taps return at once.
	 */
	private boolean				confirming			= false;

	public TextInputDialog(Context context, String title, String message,
			String defaultText, String hint, InputValidator validator,
			int selectionStart, int selectionEnd)
	{
		super(context, true, false);

		setContentView(R.layout.dialog_text_input);

		setHeading(title);
		int dialogTextSecondaryColor = ThemeManager
				.getColor(ThemeKey.TEXT_DIALOG_SECONDARY);
		TextView msgView = (TextView) findViewById(R.id.txt_message);
		if (!TextUtils.isEmpty(message))
		{
			// Alignment follows ThemeManager.dialogCloseInHeader.
			msgView.setGravity(ThemeManager.dialogCloseInHeader
					? Gravity.LEFT
					: Gravity.CENTER_HORIZONTAL);
			// Text after the first line break is styled as a secondary description
			int descrIndex = message.indexOf("\n");
			if (descrIndex >= 0)
			{
				SpannableStringBuilder msgSpan = new SpannableStringBuilder(
						message);
				// Covers the text from the newline to the end: for "Rename\nold.txt" that is
				// indices 6 to 14. Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
				msgSpan.setSpan(
						new ForegroundColorSpan(dialogTextSecondaryColor),
						descrIndex, message.length(), 33);
				msgSpan.setSpan(new AbsoluteSizeSpan(Dimens.ICON_SIZE_SMALL),
						descrIndex, message.length(), 33);
				msgView.setText(msgSpan);
			}
			else
				msgView.setText(message);
		}
		this.validator = validator;

		input = (EditText) findViewById(R.id.input_text);
		input.requestFocus();
		input.setHint(hint);
		input.setText(defaultText);
		// Selection is applied only when both bounds are non-negative, so passing -1 skips it.
		if ((selectionStart >= 0) && (selectionEnd >= 0))
		{
			input.setSelection(selectionStart, selectionEnd);
		}
		input.postDelayed(new ShowKeyboardRunnable(this), 300l);
	}

	/**
	 * Replaces any filters already on the input and returns this for chaining, for example with
	 * fileNameFilter.
	 */
	public TextInputDialog setFilters(InputFilter[] filters)
	{
		input.setFilters(filters);
		return this;
	}

	@Override
	public void dismiss()
	{
		isShowing = false;
		super.dismiss();
	}

	public TextInputDialog setInputType(int type)
	{
		input.setInputType(type);
		return this;
	}

	@Override
	public void onClick(View view)
	{
		// The keyboard is hidden before every click, including clicks that leave the dialog open.
		FileUtils.setKeyboardVisible(AppImpl.getActivity(), input, false);
		if (view.getId() == R.id.ok && confirming)
		{
			return;
		}
		if (view.getId() == R.id.ok && !confirming)
		{
			confirming = true;
			CharSequence inputText = input.getText();
			if (!assertionsDisabled && inputText == null)
			{
				throw new AssertionError();
			}
			if (inputText.length() <= 0)
			{
				// The error toast reuses the hint, or the message text if there is no hint; with
				// neither, no toast is shown.
				CharSequence errorMessage = !TextUtils.isEmpty(input.getHint())
						? input.getHint()
						: ((TextView) findViewById(R.id.txt_message))
								.getText();
				if (!TextUtils.isEmpty(errorMessage))
				{
					FileUtils.showToast(getContext(), errorMessage);
				}
				confirming = false;
				return;
			}
			// A false result keeps the dialog open and lets OK be pressed again.
			if ((validator != null) && !validator.validate(
					view, inputText.toString()))
			{
				confirming = false;
				return;
			}
		}

		// Reached for non-OK views or valid input.
		super.onClick(view);
	}

	@Override
	public void show()
	{
		if (!isShowing)
		{
			isShowing = true;
			super.show();
		}
	}
}
