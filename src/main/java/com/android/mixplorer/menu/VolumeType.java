/*
 * Kinds of storage volume that scanning and lookups assign.
 */
package com.android.mixplorer.menu;

public enum VolumeType {
    UNKNOWN,
    SYSTEM,
    SD_CARD,
    EXT_SD,
    USB,
    NETWORK
}
