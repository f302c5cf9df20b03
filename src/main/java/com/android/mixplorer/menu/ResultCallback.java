/*
 * Takes a prompt's answer as an untyped array whose layout both sides must agree on.
 */
package com.android.mixplorer.menu;

public interface ResultCallback {
    void onResult(Object[] values);
}
