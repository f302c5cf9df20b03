/*
 * Three storage kinds: internal, external, or none.
 */
package com.android.mixplorer.menu;

public enum StorageType {
    INTERNAL,
    EXTERNAL,
    NONE;

}
