/*
 * Supplies thumbnails for file list views. A request first checks the memory cache. On a miss it
 * queues a ThumbRequest and makes sure a loader thread running LoaderRunnable is draining the
 * queue. That thread tries the disk cache, else decodes the source by media type, stores the
 * result and posts it to the view. The loader shares paused and stopped with this class, and the
 * request queue doubles as the monitor that the paused loader waits on and that wakeLoader
 * notifies.
 */
package com.android.mixplorer.thumb;

import android.app.Activity;
import android.graphics.Bitmap;

import com.android.miwidgets.FileItemView;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.archive.FileSystemRegistry;
import com.android.mixplorer.archive.ProtocolHandler;
import com.android.mixplorer.menu.MediaCategory;
import com.android.mixplorer.menu.PackageUtils;
import com.android.mixplorer.options.BitmapUtils;
import com.android.mixplorer.options.FileUtils;
import com.android.util.UriUtils;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ThumbLoader {
    private Thread loaderThread;
    /**
     * While true, the loader thread waits on the request queue instead of polling it.
     */
    boolean paused;
    final Queue requests = new ConcurrentLinkedQueue();
    final BitmapLruCache memCache = new BitmapLruCache();
    private final Runnable loaderTask = new LoaderRunnable(this);
    /**
     * Set by the loader when it finds the queue empty and exits, or by stop; a new request then
     * starts a fresh thread.
     */
    boolean stopped;
    private final DiskThumbCache diskCache = new DiskThumbCache();

    /**
     * notifyAll must be called while holding the queue's monitor, or it throws
     * IllegalMonitorStateException.
     */
    private void wakeLoader() {
        synchronized (this.requests) {
            this.requests.notifyAll();
        }
    }

    /**
     * Called on the loader thread. A ".preview" file is decoded directly unless the setting
     * ignores preview files. Otherwise the disk cache file named by the id is tried first, and a
     * file that fails to decode falls through to regeneration from the source.
     */
    public Bitmap loadThumbnail(ThumbRequest thumbRequest) {
        String str = thumbRequest.path;
        MediaCategory category = thumbRequest.fileType;
        String altPath = thumbRequest.altPath;
        String extension = thumbRequest.extension;
        Bitmap bitmap;
        if (!AppImpl.appSettings.ignorePreviewFiles() && str.endsWith("/.preview")) {
            bitmap = BitmapUtils.decodeFile(new File(str), null);
        } else {
            // disk cache entries are named after the thumbnail id
            File file = new File(FileUtils.getThumbCacheDir(), "" + thumbRequest.id);
            if (DiskThumbCache.fileExists(file)) {
                bitmap = BitmapUtils.decodeFile(file, null);
                if (bitmap != null) {
                    return bitmap;
                }
            } else {
                bitmap = null;
            }
            boolean isLocal = FileUtils.isLocalPath(str);
            boolean inArchive = FileUtils.isArchive(str);
            // Archive paths whose local form does not end in ".zip" get no thumbnail.
            if (inArchive && !FileUtils.toLocalPath(str).endsWith(".zip")) {
                bitmap = null;
            } else {
                boolean needsRoot = FileUtils.needsRoot(str);
                // JPEG is the default; png images and APK icons use PNG, which keeps transparency.
                Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                switch (category) {
                    case IMAGE:
                        if (extension.equals("png")) {
                            compressFormat = Bitmap.CompressFormat.PNG;
                        }
                        if (isLocal) {
                            File file2 = new File(str);
                            if (!needsRoot) {
                                if (inArchive) {
                                    bitmap = BitmapUtils.decodeStream(FileSystemRegistry.getFileSystem(str, true).downloadFile(str));
                                } else if (file2.canRead()) {
                                    bitmap = BitmapUtils.decodeSampledFile(file2);
                                }
                            }
                        } else {
                            ProtocolHandler protocol = ProtocolHandler.fromPath(str);
                            // SMB, NFS and Bluetooth paths are fetched by the full path, protocols
                            // flagged usesUri by the path part of the rebuilt URI, and any other
                            // protocol by altPath.
                            bitmap = BitmapUtils.decodeStream(FileSystemRegistry.findFileSystem(str).downloadFile((protocol == ProtocolHandler.SMB || protocol == ProtocolHandler.NFS || protocol == ProtocolHandler.BLUETOOTH) ? str : protocol.usesUri ? UriUtils.rebuildUri(str).getPath() : altPath));
                        }
                        bitmap = BitmapUtils.cropToSquare(bitmap);
                        break;
                    case APK:
                        compressFormat = Bitmap.CompressFormat.PNG;
                        if (isLocal && !needsRoot) {
                            bitmap = inArchive ? FileSystemRegistry.getFileSystem(str, true).getThumbnail(str) : PackageUtils.getAppIconBitmap(str);
                        }
                        break;
                    case VIDEO:
                        if (isLocal && !inArchive && !needsRoot) {
                            bitmap = BitmapUtils.getVideoThumbnail(str);
                        }
                        break;
                    case AUDIO:
                        if (isLocal && !inArchive && !needsRoot) {
                            bitmap = BitmapUtils.getMediaThumbnail(str);
                        }
                        break;
                    default:
                        // Other categories are loaded without the local, archive or root checks.
                        bitmap = BitmapUtils.loadThumb(str);
                        break;
                }
                // The result goes to compressAndReload together with the disk cache file and the
                // chosen format, and its return value is what the loader caches and shows.
                bitmap = BitmapUtils.compressAndReload(bitmap, file, compressFormat);
            }
        }
        return bitmap;
    }

    /**
     * stopped is set before the interrupt and the wake, so a loader woken from its wait exits at
     * the next check; clearAll also pauses and empties the memory cache.
     */
    public void stop() {
        this.stopped = true;
        if (this.loaderThread != null) {
            this.loaderThread.interrupt();
        }
        wakeLoader();
        clearAll();
    }

    /**
     * Clearing memory first also pauses the loader, so it does not write new cache files during
     * the delete; it stays paused until resume is called.
     */
    public void clearDiskCache(Activity activity) {
        clearAll();
        this.diskCache.clearInBackground(activity);
    }

    /**
     * This leaves the loader paused; only resume restarts it.
     */
    public void clearAll() {
        pause();
        this.memCache.clear();
    }

    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
        wakeLoader();
    }

    public void trimMemory() {
        this.memCache.trim();
    }

    public void evictUnused() {
        this.memCache.removeUnused();
    }

    /**
     * Removes the memory entry, recycling it even if held, and returns whether a disk file was
     * deleted, which is false when none existed.
     */
    public boolean removeThumb(int i) {
        this.memCache.removeEntry(Integer.valueOf(i));
        return DiskThumbCache.deleteThumbFile(i);
    }

    /**
     * Releases the view's previous id before binding the new one. For example, a view showing id 5
     * and rebound to 9 drops its hold on 5, so entry 5 may be evicted. Returns true on a memory
     * hit, with the bitmap already set; returns false when the thumbnail was queued.
     */
    public boolean requestThumbnail(FileItemView view, String str, MediaCategory category, String str2, String str3) {
        int id = view.index;
        // -1 means the view has not yet held a thumbnail.
        if (view.lastThumbId != -1) {
            CachedBitmap entry = this.memCache.getEntry(Integer.valueOf(view.lastThumbId));
            if (entry != null) {
                entry.release(view.lastThumbId);
            }
        }
        view.lastThumbId = id;
        CachedBitmap entry2 = this.memCache.getEntry(Integer.valueOf(id));
        if (entry2 == null || entry2.isRecycled()) {
            synchronized (this.requests) {
                this.requests.add(new ThumbRequest(view, str, id, category, str2, str3));
            }
            // A loader that saw an empty queue has marked itself stopped, so a fresh thread is
            // started to take the request added above.
            if (this.loaderThread == null || this.stopped) {
                this.loaderThread = new Thread(this.loaderTask, "thumb_loader");
                this.loaderThread.start();
            }
            // While paused, the loader is left waiting; resume wakes it later.
            if (!this.paused) {
                wakeLoader();
            }
            return false;
        }
        // acquire records this id as a holder, so eviction spares the bitmap while the view shows
        // it.
        view.setIconBitmap(entry2.acquire(id), false);
        return true;
    }
}
