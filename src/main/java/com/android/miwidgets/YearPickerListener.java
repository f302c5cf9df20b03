package com.android.miwidgets;

class YearPickerListener implements OnRangeChangeListener {
    final MiDatePicker picker;

    YearPickerListener(MiDatePicker p) {
        picker = p;
    }

    @Override
    public void onRangeChange(MiNumberPicker picker, int oldVal, int newVal) {
        // Like month and day, a year change recomputes the date (Feb 29 to a non-leap year).
        this.picker.year = newVal;
        this.picker.updateDate();
        this.picker.notifyDateChanged();
        this.picker.refreshPickers(false);
    }
}
