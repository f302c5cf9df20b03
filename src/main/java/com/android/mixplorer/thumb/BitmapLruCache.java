/*
 * Keeps decoded thumbnails in memory, keyed by thumbnail id, and tracks the total byte size of the
 * held bitmaps in currentSize. Once that total reaches a sixth of the maximum heap, it evicts
 * entries that no holder is using and recycles their bitmaps. The map is built with the default
 * constructor, so iteration order is insertion order and the "eldest" entry is the one inserted
 * first. The plain Map get, put and remove methods forward to the synchronized typed methods. That
 * way every change keeps currentSize in step and recycles what it drops.
 */
package com.android.mixplorer.thumb;

import android.util.Log;

import com.android.mixplorer.options.FileUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BitmapLruCache extends LinkedHashMap {
    private int currentSize;
    /**
     * The cast binds before the division, so the int heap limit is divided by 6; a 268435456-byte
     * heap gives a budget of 44739242 bytes.
     */
    private int maxSize = ((int) Runtime.getRuntime().maxMemory() / 6);

    public BitmapLruCache() {
        Log.d("THUMB_LOG", "HEAP SIZE >> " + FileUtils.formatSize((long) this.maxSize));
    }

    /**
     * A plain lookup: with insertion order, a hit does not move the entry toward the young end.
     */
    public synchronized CachedBitmap getEntry(Object obj) {
        return (CachedBitmap) super.get(obj);
    }

    public synchronized CachedBitmap putEntry(Object obj, CachedBitmap cachedBitmap) {
        // When the key already existed, the replaced entry's size is subtracted and, unless in use,
        // it is recycled.
        this.currentSize += cachedBitmap.getSize();
        // The new size is counted before super.put, because inserting a new key makes
        // LinkedHashMap call removeEldestEntry, which must compare a total that already includes
        // this bitmap.
        CachedBitmap old = (CachedBitmap) super.put(obj, cachedBitmap);
        if (old != null) {
            this.currentSize -= old.getSize();
            // Putting the same object again adds and subtracts the same size, so the total is
            // unchanged, and this check keeps the just-stored bitmap from being recycled.
            if (old != cachedBitmap && !old.isInUse() && !old.isRecycled()) {
                old.recycle();
            }
        }
        return old;
    }

    public synchronized void trim() {
    }

    /**
     * Unlike eviction, this recycles the bitmap whether or not a holder is still registered.
     */
    public synchronized CachedBitmap removeEntry(Object obj) {
        CachedBitmap cachedBitmap;
        cachedBitmap = (CachedBitmap) super.remove(obj);
        if (cachedBitmap != null) {
            this.currentSize -= cachedBitmap.getSize();
            if (!cachedBitmap.isRecycled()) {
                cachedBitmap.recycle();
            }
        }
        return cachedBitmap;
    }

    /**
     * Removal goes through the iterator; each removed entry's size is subtracted from currentSize
     * and its bitmap recycled.
     */
    public synchronized void removeUnused() {
        Iterator it = entrySet().iterator();
        while (it.hasNext()) {
            CachedBitmap unused = (CachedBitmap) ((Map.Entry) it.next()).getValue();
            if (!unused.isInUse()) {
                // Removing through the iterator avoids a ConcurrentModificationException and
                // bypasses the overridden remove, so the size and recycling are handled right
                // here.
                it.remove();
                this.currentSize -= unused.getSize();
                if (!unused.isRecycled()) {
                    unused.recycle();
                }
            }
        }
    }

    @Override
    public synchronized void clear() {
        // Entries are dropped through the iterator without recycling their bitmaps, and the total
        // is then reset to zero directly.
        Iterator it = entrySet().iterator();
        while (it.hasNext()) {
            it.next();
            it.remove();
        }
        this.currentSize = 0;
        super.clear();
    }

    /**
     * Route the generic Map calls through the synchronized typed methods, so the size bookkeeping
     * lives in one place.
     */
    @Override
    public Object get(Object obj) {
        return getEntry(obj);
    }

    @Override
    public Object put(Object obj, Object obj2) {
        return putEntry(obj, (CachedBitmap) obj2);
    }

    @Override
    public Object remove(Object obj) {
        return removeEntry(obj);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry entry) {
        boolean z;
        // Under budget, nothing is evicted.
        if (this.currentSize < this.maxSize) {
            return false;
        }
        CachedBitmap cachedBitmap = (CachedBitmap) entry.getValue();
        // only an entry no view holds may be evicted
        z = !cachedBitmap.isInUse();
        // A free eldest entry is recycled and its size is subtracted here; returning true lets
        // LinkedHashMap unlink it.
        if (z) {
            this.currentSize -= cachedBitmap.getSize();
            if (!cachedBitmap.isRecycled()) {
                cachedBitmap.recycle();
            }
            if (this.currentSize < this.maxSize) {
                return true;
            }
        }
        // While still over budget, the entries are scanned from oldest to newest, removing the
        // free ones other than the eldest, which the return value handles. Example: with a budget
        // of 100 and a total of 130, a free eldest of 20 brings the total to 110, and a free next
        // entry of 15 brings it to 95, so the scan stops and true is returned.
        Iterator it = entrySet().iterator();
        while (it.hasNext() && this.currentSize >= this.maxSize) {
            CachedBitmap cachedBitmap2 = (CachedBitmap) ((Map.Entry) it.next()).getValue();
            if (cachedBitmap != cachedBitmap2 && !cachedBitmap2.isInUse()) {
                it.remove();
                this.currentSize -= cachedBitmap2.getSize();
                if (!cachedBitmap2.isRecycled()) {
                    cachedBitmap2.recycle();
                }
            }
        }
        // The eldest is unlinked only if it was free, even when the scan freed enough space.
        return z;
    }
}
