/*
 * List view for ListPopupController. forceFocus is set when the popup is not focusable, so the
 * list reports focus as if focused. It reports touch mode while its touchMode flag is set.
 * refreshList sets that flag and ItemSelectedListener clears it.
 */
package com.android.mixplorer.dialogs;

import android.content.Context;

import com.android.miwidgets.MiListView;

class PopupListView extends MiListView {

    private boolean forceFocus;
    boolean touchMode;

    public PopupListView(Context context, boolean forceFocus) {
        super(context, null);
        this.forceFocus = forceFocus;
        // A cache color hint of 0 makes measureHeight skip setting a drawing-cache background on
        // measured items.
        setCacheColorHint(0);
    }

    @Override
    public boolean hasFocus() {
        return this.forceFocus || super.hasFocus();
    }

    @Override
    public boolean hasWindowFocus() {
        return this.forceFocus || super.hasWindowFocus();
    }

    @Override
    public boolean isFocused() {
        return this.forceFocus || super.isFocused();
    }

    @Override
    public boolean isInTouchMode() {
        return (this.forceFocus && this.touchMode) || super.isInTouchMode();
    }
}
