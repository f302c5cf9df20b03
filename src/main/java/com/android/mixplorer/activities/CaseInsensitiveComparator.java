/*
 * Orders strings by comparing their lower-cased forms, so "apple" sorts before "Banana". The raw
 * compare casts each argument to String, so any other type throws ClassCastException.
 */
package com.android.mixplorer.activities;

import java.util.Comparator;

 class CaseInsensitiveComparator implements Comparator {
    final PreferenceActivity activity;

    CaseInsensitiveComparator(PreferenceActivity preferenceActivity) {
        this.activity = preferenceActivity;
    }

    public int compareIgnoreCase(String str, String str2) {
        return str.toLowerCase().compareTo(str2.toLowerCase());
    }

    @Override
    public int compare(Object obj, Object obj2) {
        return compareIgnoreCase((String) obj, (String) obj2);
    }
}
