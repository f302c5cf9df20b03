package com.android.mixplorer.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import java.lang.reflect.Field;

/*
 * A PopupWindow that replaces its internal OnScrollChangedListener ("mOnScrollChangedListener")
 * with a no-op listener and registers the original listener on the anchor's view tree observer
 * itself, removing it again when the popup is dismissed or shown at a fixed location.
 */

public class ScrollSafePopupWindow extends PopupWindow {
    /**
     * Hook to the internal OnScrollChangedListener if we can during construction
     */
    public ScrollSafePopupWindow() {
        super();
        hookScrollListener();
    }

    public ScrollSafePopupWindow(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        hookScrollListener();
    }

    /**
     * This is null when the field does not exist. In that case no instance hooks anything.
     */
    private static final Field listenerField;

    static {
        Field field = null;
        try {
            field = PopupWindow.class.getDeclaredField("mOnScrollChangedListener");
            field.setAccessible(true);
        } catch (NoSuchFieldException e) {
            // Field not available; the hook stays disabled
        }
        listenerField = field;
    }

    private ViewTreeObserver.OnScrollChangedListener savedListener;
    private ViewTreeObserver observer;
    /**
     * One instance is shared by all popups because it holds no state.
     */
    private static final ViewTreeObserver.OnScrollChangedListener noOpListener = new NoOpScrollListener();

    /**
     * Attempt to hook the internal OnScrollChangedListener field.
     */
    private void hookScrollListener() {
        if (listenerField != null) {
            try {
                // This runs after the super constructor, so the listener created by PopupWindow is
                // captured before it is swapped. On failure savedListener stays null, and the
                // other hook methods do nothing.
                savedListener = (ViewTreeObserver.OnScrollChangedListener) listenerField.get(this);
                listenerField.set(this, noOpListener);
            } catch (Exception e) {
                savedListener = null;
            }
        }
    }

    private void updateScrollListener(View anchor) {
        if (savedListener != null) {
            // The observer we will register on
            ViewTreeObserver vto;
            // A detached anchor yields no observer, so any earlier registration is removed below.
            if (anchor.getWindowToken() != null) {
                // If the anchor is attached to a window, use its observer
                vto = anchor.getViewTreeObserver();
            } else {
                vto = null;
            }

            // Comparing by identity keeps the listener registered at most once per observer.
            // Repeated updates with the same anchor add nothing.
            if (vto != observer) {
                // Move the saved listener from the old observer to the new one
                if (observer != null && observer.isAlive()) {
                    observer.removeOnScrollChangedListener(savedListener);
                }

                observer = vto;

                if (vto != null) {
                    vto.addOnScrollChangedListener(savedListener);
                }
            }
        }
    }

    private void unhookScrollListener() {
        if (savedListener != null && observer != null) {
            // De-register from the observer the saved listener was added to
            if (observer.isAlive()) {
                observer.removeOnScrollChangedListener(savedListener);
            }

            observer = null;
        }
    }

    @Override
    public void dismiss() {
        // The super call comes first, then the saved listener is detached.
        super.dismiss();

        unhookScrollListener();
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);

        updateScrollListener(anchor);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        super.showAsDropDown(anchor, xoff, yoff, gravity);

        updateScrollListener(anchor);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);

        // Not anchored, so no scroll listener is kept registered
        unhookScrollListener();
    }

    @Override
    public void update(View anchor, int xoff, int yoff) {
        super.update(anchor, xoff, yoff);

        updateScrollListener(anchor);
    }

    @Override
    public void update(View anchor, int xoff, int yoff, int width, int height) {
        super.update(anchor, xoff, yoff, width, height);

        updateScrollListener(anchor);
    }
}
