/*
 * Stores the new day in the date picker, recomputes the date, notifies, then refreshes the
 * pickers; unlike the month listener, it passes true.
 */
package com.android.miwidgets;

class DayPickerListener implements OnRangeChangeListener {
    final MiDatePicker picker;

    DayPickerListener(MiDatePicker p) {
        picker = p;
    }

    @Override
    public void onRangeChange(MiNumberPicker picker, int oldVal, int newVal) {
        this.picker.day = newVal;
        this.picker.updateDate();
        this.picker.notifyDateChanged();
        this.picker.refreshPickers(true);
    }
}
