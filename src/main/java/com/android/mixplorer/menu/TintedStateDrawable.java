/*
 * A state-list drawable that recolours itself from skin settings as its state changes, and can
 * clone itself. addState records each state set and drawable in an insertion-ordered map alongside
 * the parent's list, and copy() replays that map with copied drawables. onStateChange picks a
 * pressed or default tint when a custom theme is on, or otherwise clears the filter, then lets the
 * parent choose the child drawable.
 */
package com.android.mixplorer.menu;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.Log;

import com.android.mixplorer.AppImpl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

class TintedStateDrawable extends StateListDrawable {
    /**
     * Keyed by the int[] arrays themselves, which use identity equality, so each addState call
     * adds an entry even when the contents are equal.
     */
    private Map stateDrawables = new LinkedHashMap();

	public Drawable copy() {
        TintedStateDrawable copy = new TintedStateDrawable();
        for (int[] states : (Set<int[]>) this.stateDrawables.keySet()) {
            Drawable drawable = (Drawable) this.stateDrawables.get(states);
            copy.addState(states, drawable != null ? ThemeManager.copyDrawable(drawable) : null);
        }
        return copy;
    }

    @Override
	public void addState(int[] stateSet, Drawable drawable) {
        super.addState(stateSet, drawable);
        this.stateDrawables.put(stateSet, drawable);
    }

    @Override
	public boolean isStateful() {
        // Reporting stateful unconditionally keeps the view system calling onStateChange, which is
        // where the tint is applied.
        return true;
    }

    @Override
	protected boolean onStateChange(int[] states) {
        boolean customFilter = false;
        Exception e;
        if (states != null) {
            try {
                boolean pressed = false;
                // state_pressed, state_focused, state_checked, state_selected
                for (int state : states) {
                    if (state == 16842919 || state == 16842908 || state == 16842912 || state == 16842913) {
                        pressed = true;
                        break;
                    }
                }
                // Any one of the four states selects the pressed tint; otherwise the default tint
                // is used, each read from the skin list at its theme key's ordinal.
                if (ThemeManager.customTheme) {
                    if (pressed) {
                        String tintPressed = (String) AppImpl.appSettings.getSkinList().get(ThemeKey.TINT_STATE_PRESSED.ordinal());
                        if (!TextUtils.isEmpty(tintPressed)) {
                            try {
                                // SRC_IN keeps the drawable's alpha shape and fills it with the
                                // tint colour; an unparsable colour clears the filter instead, yet
                                // still counts as handled, so the later clear is skipped.
                                setColorFilter(Color.parseColor(tintPressed), PorterDuff.Mode.SRC_IN);
                            } catch (Exception e2) {
                                clearColorFilter();
                            }
                            customFilter = true;
                        }
                    } else {
                        String tintDefault = (String) AppImpl.appSettings.getSkinList().get(ThemeKey.TINT_STATE_DEFAULT.ordinal());
                        if (!TextUtils.isEmpty(tintDefault)) {
                            try {
                                setColorFilter(Color.parseColor(tintDefault), PorterDuff.Mode.SRC_IN);
                            } catch (Exception e3) {
                                clearColorFilter();
                            }
                            customFilter = true;
                        }
                    }
                }
            } catch (Exception e4) {
                e = e4;
                Log.d("LOG", e.toString());
                if (!customFilter) {
                    clearColorFilter();
                }
                return super.onStateChange(states);
            }
        }
        // Without a custom theme, or with an empty tint, any earlier tint is removed so the plain
        // drawable shows.
        if (!customFilter) {
            clearColorFilter();
        }
        return super.onStateChange(states);
    }
}
