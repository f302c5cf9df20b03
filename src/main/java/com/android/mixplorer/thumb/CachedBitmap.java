/*
 * Wraps a thumbnail bitmap with its byte size and a list of holder ids; the cache evicts the
 * wrapper only when the list is empty. acquire adds an id and release removes one occurrence of
 * it, so a wrapper starts out held by the id it was created with.
 */
package com.android.mixplorer.thumb;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class CachedBitmap {
    private Bitmap bitmap;
    private int size;
    private final List holders;

    public CachedBitmap(Bitmap bitmap, int i) {
        this.bitmap = bitmap;
        // Example: a 96x96 ARGB_8888 bitmap has 384 row bytes times 96 rows, which is 36864 bytes.
        this.size = this.bitmap.getRowBytes() * this.bitmap.getHeight();
        this.holders = new ArrayList();
        this.holders.add(Integer.valueOf(i));
    }

    public Bitmap acquire(int i) {
        this.holders.add(Integer.valueOf(i));
        return this.bitmap;
    }

    public void recycle() {
        if (this.bitmap != null) {
            this.bitmap.recycle();
            this.bitmap = null;
            this.size = 0;
        }
    }

    public int getSize() {
        return isRecycled() ? 0 : this.size;
    }

    public void release(int i) {
        // Boxing the id selects List.remove(Object), which removes one matching value rather than
        // the element at index i.
        this.holders.remove(Integer.valueOf(i));
    }

    public boolean isRecycled() {
        // A bitmap recycled elsewhere is noticed here and dropped, after which getSize reports 0.
        if (this.bitmap != null && this.bitmap.isRecycled()) {
            this.bitmap = null;
        }
        return this.bitmap == null;
    }

    public boolean isInUse() {
        return this.holders.size() > 0;
    }
}
