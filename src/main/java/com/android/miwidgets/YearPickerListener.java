package com.android.miwidgets;

class YearPickerListener implements OnRangeChangeListener {
    final MiDatePicker picker;

    YearPickerListener(MiDatePicker p) {
        picker = p;
    }

    @Override
    public void onRangeChange(MiNumberPicker picker, int oldVal, int newVal) {
        // Unlike month and day, a year change neither recomputes the date nor refreshes the
        // pickers.
        this.picker.year = newVal;
        this.picker.notifyDateChanged();
    }
}
