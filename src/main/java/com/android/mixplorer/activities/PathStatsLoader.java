/*
 * Builds the storage usage bar for a path on a background thread. It resolves the path to a
 * volume: a synthetic one for a media category path, or the file system's metadata otherwise. It
 * fills the pager with category segments of bytes and item counts, then starts the pager's
 * indicator animation with total and free space. The pager keeps the hash of the volume path it
 * last showed, so a call for the same volume does nothing unless force is set. The interrupt
 * checks stop the work before more segments are added or the animation starts.
 */
package com.android.mixplorer.activities;

import com.android.util.InterruptibleThread;
import com.android.util.UriUtils;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.menu.FileTypes;
import com.android.mixplorer.menu.MediaCategory;
import com.android.mixplorer.menu.MediaCategoryStats;
import com.android.mixplorer.menu.StorageType;
import com.android.mixplorer.menu.StorageVolume;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.menu.VolumeType;
import com.android.mixplorer.archive.FileSystemRegistry;
import com.android.mixplorer.options.FileUtils;

class PathStatsLoader implements Runnable {

    final BrowseActivity activity;
    final String path;
    /**
     * When true, the segments are rebuilt even if the pager already shows this volume.
     */
    final boolean force;

    PathStatsLoader(BrowseActivity browseActivity, String str, boolean z) {
        this.activity = browseActivity;
        this.path = str;
        this.force = z;
    }

    @Override
    public void run() {
        // The interrupt checks below and the indicator animation both use this thread handle.
        InterruptibleThread currentThread = InterruptibleThread.current();
        boolean isCategory = FileUtils.isCategoryPath(this.path);
        StorageVolume volume;
        MediaCategory mediaCategory;
        // A category path gets a synthetic volume labelled with the category's name. Its space
        // figures are filled in further down.
        if (isCategory) {
            mediaCategory = FileTypes.getCategory(UriUtils.rebuildUri(this.path));
            String label = StringResources.getPlainString(mediaCategory.getNameRes());
            volume = new StorageVolume(this.path, label, VolumeType.SD_CARD);
        } else {
            volume = FileSystemRegistry.findFileSystem(this.path).getMetadata(this.path);
            mediaCategory = null;
        }
        // Volumes are compared by the hash code of their path, the same value passed to
        // startIndicatorAnimation below.
        if (this.force || this.activity.pager.getTagPath() != volume.path.hashCode()) {
            // Old segments are cleared before any new one is added, so an interrupt later on
            // leaves only the segments added so far.
            this.activity.pager.clearSegments();
            // The per-category breakdown is built only for the internal or external root.
            if ((volume.path.equals(FileTypes.getInternalPath()) || volume.path.equals(FileTypes.getExternalPath()))) {
                FileTypes fileTypes = this.activity.browseController.getFileTypes();
                long categorized = 0;
                for (MediaCategory category : MediaCategory.getBrowsableCategories()) {
                    if (currentThread.isInterrupted()) {
                        return;
                    }
                    // Document, archive and APK rows appear only in full or advanced mode. The
                    // other browsable categories are added in any mode.
                    if (FileUtils.isFullMode() || FileUtils.isAdvancedMode() || category != MediaCategory.DOCUMENT && category != MediaCategory.ARCHIVE && category != MediaCategory.APK) {
                        long value;
                        long size;
                        // For example, a used space of 1000 after rows totalling 700 gives MISC a
                        // value of 300.
                        if (category == MediaCategory.MISC) {
                            // MISC takes whatever the other categories leave
                            value = Math.max(0L, volume.usedSpace - categorized);
                            // A size of -1 marks a row that has no byte size. For example, used
                            // space 500 and categorized 620 clamps the value to 0.
                            size = -1L;
                        } else {
                            // Stats come from the internal store when the volume is the internal
                            // root and from the external store otherwise. The segment's value is
                            // stats.size, and its last argument is stats.count.
                            MediaCategoryStats stats = fileTypes.getStats(category, volume.path.equals(FileTypes.getInternalPath()) ? StorageType.INTERNAL : StorageType.EXTERNAL);
                            value = stats.size;
                            size = stats.count;
                            // This adds up the bytes of the rows already built. MISC sees only
                            // the categories listed before it in getAll.
                            categorized += value;
                        }
                        // Checked again after the stats lookup, so an interrupt during that lookup
                        // adds no row.
                        if (currentThread.isInterrupted()) {
                            return;
                        }
                        this.activity.pager.addSegment(ThemeManager.loadDrawable(category.getIconRes(), false), StringResources.getPlainString(category.getNameRes()), value, size);
                    }
                }
            } else if (isCategory) {
                // A category path gets a single segment built from the external stats for that
                // category.
                MediaCategoryStats stats = this.activity.browseController.getFileTypes().getStats(mediaCategory, StorageType.EXTERNAL);
                this.activity.pager.addSegment(ThemeManager.loadDrawable(FileTypes.getCategory(UriUtils.rebuildUri(this.path)).getIconRes(), false), volume.label, stats.size, stats.count);
                StorageVolume source;
                // PACKAGE takes its space figures from the volume holding "/", and every other
                // category takes them from the primary volume.
                if (mediaCategory == MediaCategory.PACKAGE) {
                    source = AppImpl.bookmarks.getVolumeOf("/");
                } else {
                    source = AppImpl.bookmarks.getPrimaryVolume();
                }
                // Total space comes from the source volume and the item count is the second
                // setSpace argument. Free space is copied separately.
                volume.setSpace(source.totalSpace, stats.count);
                volume.freeSpace = source.freeSpace;
            } else {
                // Any other volume gets a single MISC segment holding all of its used space.
                this.activity.pager.addSegment(ThemeManager.loadDrawable(MediaCategory.MISC.getIconRes(), false), StringResources.getPlainString(MediaCategory.MISC.getNameRes()), volume.usedSpace, -1L);
            }
            // The animation starts only if the thread was not interrupted.
            if (!currentThread.isInterrupted()) {
                this.activity.pager.startIndicatorAnimation(volume.path.hashCode(), volume.totalSpace, volume.freeSpace, currentThread);
            }
        }
    }
}
