/*
 * Keeps the chosen item as an index into the adapter and renders it as the combo's own single-line
 * text, while the popup's ListView shows the same adapter. Clicks on the combo and touches on the
 * popup go to listener objects built with this combo. A row picked in the list comes back through
 * onItemClick, which closes the popup, stores the index and only then reports the pick. The popup
 * is resized to the combo's width on every size change.
 */
package com.android.miwidgets;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;

/**
 * Drop-down choice: shows the selected item's text; a click opens the list below it, a pick
 * takes the item and tells the listener, a touch outside closes the list.
 */
public class MiCombo extends MiTextView implements AdapterView.OnItemClickListener {
	final ListView list;
	final PopupWindow popup;
	/**
	 * Index into the adapter, never range-checked when written, so an index outside the items
	 * simply shows empty text.
	 */
	int selection;
	private ListAdapter adapter;
	private AdapterView.OnItemSelectedListener listener;

	public MiCombo(Context context) {
		this(context, null);
	}

	public MiCombo(Context context, AttributeSet attrs) {
		super(context, attrs);
		initRipple();
		setSingleLine(true);
		setGravity(Gravity.CENTER_VERTICAL);
		list = new ListView(context);
		list.setOnItemClickListener(this);
		// The last argument makes the popup focusable, so it takes keys and touches while it is
		// shown.
		popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(ThemeManager.getColor(ThemeKey.TINT_MENU_POPUP)));
		popup.setOutsideTouchable(true);
		popup.setTouchInterceptor(new ComboTouchListener(this));
		setOnClickListener(new ComboClickListener(this));
	}

	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		list.setAdapter(adapter);
		// A new adapter always starts at index 0, which shows empty text when the adapter has no
		// items.
		setSelection(0);
	}

	public void setSelection(int position) {
		selection = position;
		final Object item = getSelectedItem();
		setText(item == null ? "" : item.toString());
	}

	public Object getSelectedItem() {
		// Null without an adapter or for an index outside 0..count-1, e.g. index 3 with three
		// items.
		return adapter == null || selection < 0 || selection >= adapter.getCount() ? null : adapter.getItem(selection);
	}

	public int getSelectedIndex() {
		return selection;
	}

	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The list opens as wide as the combo.
		popup.setWidth(w);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		popup.dismiss();
		setSelection(position);
		if (listener != null) {
			// The listener gets the popup's ListView as parent, not this combo.
			listener.onItemSelected(parent, view, position, id);
		}
	}
}
