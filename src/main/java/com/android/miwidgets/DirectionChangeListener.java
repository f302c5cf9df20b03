/*
 * Listener type with no methods; FileListView only stores an instance through setDirectionChanged.
 */
package com.android.miwidgets;

public interface DirectionChangeListener {
}
