/*
 * Styles an EditText with the app theme and repaints selected text with a ColorSpan in the
 * selection foreground colour. It keeps the key listener it had after theming or after the last
 * input type change, so setEnabled can remove and restore typing. inLayout lets the requestLayout
 * override drop layout requests raised while the view lays out or restyles a selection.
 * applyingSpans is true while spans are added or removed.
 */
package com.android.miwidgets;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Spannable;
import android.text.method.KeyListener;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.EditText;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.menu.Dimens;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;

@SuppressWarnings("unused")
public class MiEditText extends EditText {

	/**
	 * Restored by setEnabled(true); reset whenever the input type changes, since that changes the
	 * key listener.
	 */
	public KeyListener defaultKeyListener;
	public boolean applyingSpans;
	public boolean inLayout;

	public MiEditText(Context context) {
		this(context, null);
	}

	public MiEditText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MiEditText(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		initialize();
		applyTheme();
	}

	private void initialize() {
		registerStyler();
	}

	private void registerStyler() {
		if (FileUtils.getSdkVersion() >= 11) {
			// On API 11 and up the activity hooks its selection callback onto this field.
			AppImpl.getActivity().setupSelectionCallback(this);
		}
	}

	protected void applyTheme() {

		FileUtils.setBackground(this, ThemeManager.getEditTextBackground());
		setTextColor(ThemeManager.getColor(ThemeKey.TEXT_EDIT_BOX));
		setHintTextColor(ThemeManager.getColor(ThemeKey.TEXT_EDIT_BOX_HINT));
		setHighlightColor(ThemeManager.getColor(ThemeKey.TEXT_EDIT_SELECTION_BACKGROUND));

		setTextSize(TypedValue.COMPLEX_UNIT_PX, Dimens.ICON_SIZE_SMALL);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setClickable(true);

		defaultKeyListener = getKeyListener();
	}

	/**
	 * Removes every ColorSpan, then adds one only for a non-empty selection. For selection 2 to 5
	 * it colours characters 2 to 4; exclusive bounds keep text typed at either end uncoloured.
	 */
	public void applySelectionSpan(int selStart, int selEnd) {
		CharacterStyle[] existingSpans = getText()
				.getSpans(0, getText().length(), ColorSpan.class);

		clearSpans(getText(), existingSpans);

		if (selStart >= 0 && selEnd > selStart) {
			CharacterStyle[] spans = new CharacterStyle[] { new ColorSpan(this,
					ThemeManager.getColor(ThemeKey.TEXT_EDIT_SELECTION_FOREGROUND)) };
			applySpans(getText(), selStart, selEnd, spans);
		}
	}

	public void applySpans(Spannable text, int start, int end, CharacterStyle[] spans) {
		applyingSpans = true;
		for (CharacterStyle span : spans) {
			text.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		applyingSpans = false;
	}

	public void clearSpans(Spannable text, CharacterStyle[] spans) {
		applyingSpans = true;
		for (CharacterStyle span : spans) {
			text.removeSpan(span);
		}
		applyingSpans = false;
	}

	public void focusInput() {
		requestFocus();
		requestFocusFromTouch();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed) {
			inLayout = true;
			// Runs super only when the bounds changed, with inLayout set so nested layout requests
			// are dropped.
			super.onLayout(true, left, top, right, bottom);
			inLayout = false;
		}
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		// Changing spans can ask for a layout; inLayout suppresses it during the restyle.
		inLayout = true;
		applySelectionSpan(selStart, selEnd);
		inLayout = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// Any exception from the framework's touch handling makes the event count as not handled.
		try {
			result = super.onTouchEvent(event);
		} catch (Exception e) {
			// Ignore errors thrown by the framework's touch handling
		}
		return result;
	}

	@Override
	public void requestLayout() {
		if (!inLayout) {
			super.requestLayout();
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// Cancel focus, if any
		clearFocus();

		setClickable(enabled);
		// Removing the key listener blocks typing while disabled; enabling puts back the saved
		// listener.
		setKeyListener(enabled ? defaultKeyListener : null);
		setFocusableInTouchMode(enabled);
		setFocusable(enabled);
	}

	@Override
	public void setInputType(int type) {
		super.setInputType(type);
		defaultKeyListener = getKeyListener();
	}

	@Override
	public void setRawInputType(int type) {
		super.setRawInputType(type);
		defaultKeyListener = getKeyListener();
	}

}
