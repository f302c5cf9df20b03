/*
 * Parcelable.Creator for MiDatePicker.SavedState. createFromParcel rebuilds a state through its
 * Parcel constructor and newArray allocates a typed array of the requested size, both by way of
 * typed helper methods.
 */
package com.android.miwidgets;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator implements Parcelable.Creator {
    public MiDatePicker.SavedState createState(Parcel p) {
        return new MiDatePicker.SavedState(p);
    }

    public MiDatePicker.SavedState[] newStateArray(int size) {
        return new MiDatePicker.SavedState[size];
    }

    @Override
    public Object createFromParcel(Parcel p) {
        return createState(p);
    }

    @Override
    public Object[] newArray(int size) {
        return newStateArray(size);
    }
}
