/*
 * Stores the picked value minus one, so picker value 1 becomes month 0, then recomputes the date,
 * notifies and refreshes the pickers.
 */
package com.android.miwidgets;

class MonthPickerListener implements OnRangeChangeListener {
    final MiDatePicker picker;

    MonthPickerListener(MiDatePicker p) {
        picker = p;
    }

    @Override
    public void onRangeChange(MiNumberPicker picker, int oldVal, int newVal) {
        this.picker.month = newVal - 1;
        this.picker.updateDate();
        this.picker.notifyDateChanged();
        this.picker.refreshPickers(false);
    }
}
