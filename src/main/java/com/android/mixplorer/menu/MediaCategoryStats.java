/*
 * Plain holder pairing a media category with an item count and byte size.
 */
package com.android.mixplorer.menu;

public class MediaCategoryStats {
    public MediaCategory category;
    public long count;
    public long size;
}
