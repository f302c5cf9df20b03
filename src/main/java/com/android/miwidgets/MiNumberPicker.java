/*
 * value is the single source of truth, and updateInputTextView renders it into the EditText
 * through displayedValues, the formatter or plain digits. Every user path (buttons, long-press
 * repeat, typed text, drag and the adjust animation) ends in changeCurrent, which wraps or clamps
 * and notifies the range and value listeners only on a real change, while setValue and the range
 * setters change value silently. Touch handling waits for a vertical move beyond the touch slop,
 * then turns drag distance into steps through scrollBy, which computeScroll also feeds from
 * adjustScroller. The click, long-click, key, focus and snap helpers are all built with this
 * picker and call back into its package methods.
 */
package com.android.miwidgets;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.android.mixplorer.R;

/**
 * Picks an int between a minimum and a maximum: step buttons above and below (a long press
 * repeats), a text field for typing, and a vertical drag on the picker that steps one value per
 * element height and snaps back when released. Steps past either end wrap around unless wrapping
 * is off, in which case they stop at the end.
 */
public class MiNumberPicker extends LinearLayout {
	static final char[] acceptedChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };

	final EditText inputText;
	/**
	 * When set, index i is the text for value minValue + i; a value past the array's end falls
	 * back to the number.
	 */
	String[] displayedValues;
	int minValue;
	int maxValue;
	/**
	 * Last scroller y seen by computeScroll; 0 stands for a fresh animation, whose start y is
	 * taken instead.
	 */
	int previousScrollY;
	/**
	 * Drag bookkeeping: scrollBy steps the value whenever currentScrollOffset strays more than
	 * half an element from initialScrollOffset.
	 */
	int initialScrollOffset;
	int currentScrollOffset;
	/**
	 * Pixel height of one step, set in onLayout and never below 1.
	 */
	int selectorElementHeight;
	final Scroller adjustScroller;
	/**
	 * Milliseconds passed to showInputControls when the adjust animation ends.
	 */
	long inputControlsDuration = 100;
	long longPressUpdateInterval = 300;

	private final ImageButton incrementButton;
	private final ImageButton decrementButton;
	/**
	 * Movement beyond this many pixels counts as a drag rather than a tap.
	 */
	private final int touchSlop;
	private int value;
	private boolean wrapSelectorWheel = true;
	private boolean dragging;
	private float lastTouchY;
	private ValueFormatter formatter;
	private OnRangeChangeListener rangeChangeListener;
	private OnValueChangeListener valueChangeListener;
	private RepeatIncrementRunnable repeatRunnable;
	private SelectionSetter selectionSetter;
	private final SnapScroller snapScroller;

	public MiNumberPicker(Context context) {
		this(context, null);
	}

	public MiNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		adjustScroller = new Scroller(context);
		snapScroller = new SnapScroller(this);

		final NumberPickerClickListener clickListener = new NumberPickerClickListener(this);
		final NumberPickerLongClickListener longClickListener = new NumberPickerLongClickListener(this);

		incrementButton = new ImageButton(context);
		incrementButton.setId(R.id.number_picker_increment);
		incrementButton.setImageResource(android.R.drawable.arrow_up_float);
		incrementButton.setBackgroundColor(0);
		incrementButton.setOnClickListener(clickListener);
		incrementButton.setOnLongClickListener(longClickListener);
		addView(incrementButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		inputText = new EditText(context);
		inputText.setGravity(Gravity.CENTER);
		inputText.setSingleLine(true);
		// Setting the raw input type picks the keyboard without installing a key listener; what is
		// accepted is left to the InputFilter below.
		inputText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		inputText.setFilters(new InputFilter[] { new NumberPickerKeyListener(this) });
		inputText.setOnFocusChangeListener(new NumberPickerFocusListener(this));
		addView(inputText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		decrementButton = new ImageButton(context);
		decrementButton.setImageResource(android.R.drawable.arrow_down_float);
		decrementButton.setBackgroundColor(0);
		decrementButton.setOnClickListener(clickListener);
		decrementButton.setOnLongClickListener(longClickListener);
		addView(decrementButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Shows the initial value 0 before any range has been set.
		updateInputTextView();
	}

	public void setOnRangeChangeListener(OnRangeChangeListener listener) {
		rangeChangeListener = listener;
	}

	public void setOnValueChangeListener(OnValueChangeListener listener) {
		valueChangeListener = listener;
	}

	public void setFormatter(ValueFormatter formatter) {
		this.formatter = formatter;
		updateInputTextView();
	}

	public void setWrapSelectorWheel(boolean wrap) {
		wrapSelectorWheel = wrap;
	}

	public void setMinValue(int min) {
		minValue = min;
		// Raising the minimum above the maximum drags the maximum up too, so min never exceeds
		// max; value is clamped here, never wrapped.
		if (maxValue < min) {
			maxValue = min;
		}
		if (value < min) {
			value = min;
		}
		updateInputTextView();
	}

	public void setMaxValue(int max) {
		maxValue = max;
		if (minValue > max) {
			minValue = max;
		}
		// Mirror of setMinValue: the minimum follows a lower maximum and value is clamped down to
		// it.
		if (value > max) {
			value = max;
		}
		updateInputTextView();
	}

	/**
	 * One text per value from minValue on; typed text is then completed to one of them.
	 */
	public void setDisplayedValues(String[] values) {
		displayedValues = values;
		// Text values need a text keyboard; null switches back to digits.
		inputText.setRawInputType(values == null ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
		updateInputTextView();
	}

	public int getValue() {
		return value;
	}

	/**
	 * Sets the value without notifying; a value out of range goes to the far end when wrapping,
	 * otherwise to the near one.
	 */
	public void setValue(int newValue) {
		// Example: in 1..12 with wrapping, setValue(13) gives 1 and setValue(0) gives 12; without
		// wrapping they give 12 and 1.
		if (newValue < minValue) {
			newValue = wrapSelectorWheel ? maxValue : minValue;
		}
		if (newValue > maxValue) {
			newValue = wrapSelectorWheel ? minValue : maxValue;
		}
		value = newValue;
		// No listener is called, so MiDatePicker.refreshPickers can set values without its picker
		// listeners firing back.
		updateInputTextView();
	}

	InputMethodManager getInputMethodManager() {
		return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	void updateInputTextView() {
		final String text;
		// value never drops below minValue, since the setters and changeCurrent keep it in range,
		// so only the upper end of the index needs the length check.
		if (displayedValues != null && value - minValue < displayedValues.length) {
			text = displayedValues[value - minValue];
		} else {
			text = formatter != null ? formatter.format(value) : String.valueOf(value);
		}
		// Only changed text is written, so an unchanged value leaves the field's text and cursor
		// alone.
		if (!text.equals(String.valueOf(inputText.getText()))) {
			inputText.setText(text);
		}
	}

	/**
	 * Selection cannot change while the text is being filtered, so it is posted.
	 */
	void postSetSelection(int start, int end) {
		// One runnable is reused; a pending one is cancelled so only the latest start and end are
		// applied.
		if (selectionSetter == null) {
			selectionSetter = new SelectionSetter(this);
		} else {
			removeCallbacks(selectionSetter);
		}
		selectionSetter.start = start;
		selectionSetter.end = end;
		post(selectionSetter);
	}

	/**
	 * The value of a typed text: a number, or the first displayed value it begins; minValue when
	 * neither fits.
	 */
	int getSelectedPos(String text) {
		if (displayedValues != null) {
			// Case-insensitive prefix match in array order: with values {"one", "two", "three"}
			// the text "T" gives minValue + 1, since "two" comes first.
			final String lower = text.toLowerCase();
			for (int i = 0; i < displayedValues.length; i++) {
				if (displayedValues[i].toLowerCase().startsWith(lower)) {
					return minValue + i;
				}
			}
		}
		try {
			// A parsed number is not range-checked here; changeCurrent wraps or clamps it.
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			// Text that is neither a number nor a known prefix falls back to minValue.
			return minValue;
		}
	}

	/**
	 * Fades the step buttons back in after a drag.
	 */
	void showInputControls(long duration) {
		// The buttons were hidden at alpha 0 by startDragging.
		incrementButton.animate().alpha(1f).setDuration(duration);
		decrementButton.animate().alpha(1f).setDuration(duration);
	}

	/**
	 * Takes what was typed once the field loses focus; an empty field shows the value again.
	 */
	void validateInputTextView(View view) {
		final String text = String.valueOf(((TextView) view).getText());
		if (TextUtils.isEmpty(text)) {
			updateInputTextView();
		} else {
			// A typed number out of range follows changeCurrent's rule, e.g. 15 in 1..12 with
			// wrapping becomes 1.
			changeCurrent(getSelectedPos(text));
		}
	}

	void changeCurrentByOne(boolean increment) {
		// At maxValue this steps to minValue when wrapping; otherwise the value stays and, being
		// unchanged, nobody is notified.
		changeCurrent(increment ? value + 1 : value - 1);
	}

	/**
	 * Starts stepping in one direction until the finger is lifted.
	 */
	void postRepeatIncrement(boolean increment) {
		if (repeatRunnable == null) {
			repeatRunnable = new RepeatIncrementRunnable(this);
		} else {
			// Reposting replaces any earlier repeat, so only one runs; dispatchTouchEvent cancels
			// it when the finger lifts.
			removeCallbacks(repeatRunnable);
		}
		repeatRunnable.setIncrement(increment);
		post(repeatRunnable);
	}

	private void changeCurrent(int current) {
		// Any value past an end jumps to the other end when wrapping, however far past: 20 in
		// 1..12 gives 1, not 8.
		if (current > maxValue) {
			current = wrapSelectorWheel ? minValue : maxValue;
		} else if (current < minValue) {
			current = wrapSelectorWheel ? maxValue : minValue;
		}
		final int old = value;
		value = current;
		updateInputTextView();
		// Listeners hear only real changes: the range listener gets old and new, the value
		// listener only the new value.
		if (old != current) {
			if (rangeChangeListener != null) {
				rangeChangeListener.onRangeChange(this, old, current);
			}
			if (valueChangeListener != null) {
				valueChangeListener.onValueChange(this, current);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// One step of a drag is the height of the text field.
		selectorElementHeight = Math.max(1, inputText.getHeight());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		// Done at dispatch level so the repeat stops whichever child, button or field, received
		// the touch.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && repeatRunnable != null) {
			removeCallbacks(repeatRunnable);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The press goes on to the buttons and field; the picker takes over only when the
				// finger moves farther than the slop.
				lastTouchY = ev.getY();
				dragging = false;
				return false;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(ev.getY() - lastTouchY) > touchSlop) {
					startDragging(ev.getY());
					// Returning true takes the rest of the gesture from the child, which receives
					// ACTION_CANCEL.
					return true;
				}
				return false;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastTouchY = ev.getY();
				// Claiming the press makes the later moves of the gesture reach this method.
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!dragging) {
					if (Math.abs(ev.getY() - lastTouchY) <= touchSlop) {
						return true;
					}
					startDragging(ev.getY());
				}
				// Finger movement goes straight to scrollBy: moving down gives a positive y and
				// steps back.
				scrollBy(0, (int) (ev.getY() - lastTouchY));
				lastTouchY = ev.getY();
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					dragging = false;
					post(snapScroller);
				}
				return true;
		}
		return false;
	}

	private void startDragging(float y) {
		dragging = true;
		lastTouchY = y;
		// A running adjust animation is cut short so it cannot keep stepping while the finger
		// drags.
		adjustScroller.forceFinished(true);
		inputText.clearFocus();
		incrementButton.setAlpha(0f);
		decrementButton.setAlpha(0f);
		// Stops a scrolling parent from taking over the vertical drag.
		getParent().requestDisallowInterceptTouchEvent(true);
	}

	/**
	 * Moving down by more than half an element steps back one value, moving up steps forward.
	 * Without wrapping the drag stops at either end.
	 */
	@Override
	public void scrollBy(int x, int y) {
		// Without wrapping, pushing further past an end is ignored and the offset reset, so moving
		// back steps at once instead of first undoing the overshoot.
		if (!wrapSelectorWheel && ((y > 0 && value <= minValue) || (y < 0 && value >= maxValue))) {
			currentScrollOffset = initialScrollOffset;
			return;
		}
		currentScrollOffset += y;
		// Example: element height 40 and offset 0; a move of +50 gives 50 > 20, one step back and
		// offset 10; a move of +90 gives two steps back and offset 10.
		while (currentScrollOffset - initialScrollOffset > selectorElementHeight / 2) {
			currentScrollOffset -= selectorElementHeight;
			changeCurrent(value - 1);
			// Reaching the minimum without wrapping drops the leftover offset, which also ends the
			// loop.
			if (!wrapSelectorWheel && value <= minValue) {
				currentScrollOffset = initialScrollOffset;
			}
		}
		while (currentScrollOffset - initialScrollOffset < -selectorElementHeight / 2) {
			currentScrollOffset += selectorElementHeight;
			changeCurrent(value + 1);
			if (!wrapSelectorWheel && value >= maxValue) {
				currentScrollOffset = initialScrollOffset;
			}
		}
	}

	@Override
	public void computeScroll() {
		// Only adjustScroller animates the picker here; when it is idle nothing happens.
		if (adjustScroller.isFinished()) {
			return;
		}
		adjustScroller.computeScrollOffset();
		final int y = adjustScroller.getCurrY();
		// A previousScrollY of 0 marks the first frame, so the first delta is measured from the
		// scroller's start y.
		if (previousScrollY == 0) {
			previousScrollY = adjustScroller.getStartY();
		}
		scrollBy(0, y - previousScrollY);
		previousScrollY = y;
		if (adjustScroller.isFinished()) {
			// At the end the text is rewritten and the step buttons fade back in over
			// inputControlsDuration.
			updateInputTextView();
			showInputControls(inputControlsDuration);
		} else {
			// Requests another frame, which calls computeScroll again.
			invalidate();
		}
	}
}
