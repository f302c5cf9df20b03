/*
 * Callback for MiDatePicker changes, passing the picker and the new date as a long.
 */
package com.android.miwidgets;

public interface OnDateChangedListener {
    void onDateChanged(MiDatePicker view, long when);
}
