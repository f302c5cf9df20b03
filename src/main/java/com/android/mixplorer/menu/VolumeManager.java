/*
 * Builds and caches the device's list of storage volumes and mount entries, and answers which
 * volume or mount holds a given path. getVolumes is the entry point: while the list is missing or
 * marked dirty by invalidate, it reads the vold mount points once, then scanVolumes rebuilds the
 * volumes from the primary external directory, /proc/mounts, fixed USB directories and the root.
 * Lookups call getVolumes first. getVolumes and the lookups declared synchronized lock the
 * instance, so a rescan and those lookups do not interleave.
 */
package com.android.mixplorer.menu;

import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.options.FileUtils;
import com.android.util.UriUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class VolumeManager {
    /**
     * Set at construction and by invalidate, and cleared after a successful scan; while it is set,
     * every getVolumes call rescans.
     */
    private boolean dirty;
    private File mountsFile;
    /**
     * Every /proc/mounts line from the last scan, including the tmpfs and obb lines that are
     * skipped as volumes; canExecute and getMountEntry read it.
     */
    private List<MountInfo> mounts;
    /**
     * Filled once by getMountPoints and never reset, so invalidate does not cause vold.fstab to be
     * read again.
     */
    private List<String> mountPoints;
    private File voldFstab;
    private List<StorageVolume> volumes;

    public VolumeManager() {
        this.dirty = true;
    }

    /**
     * Returns {free, used} in bytes, or {-1, -1} for empty, non-local or remote paths and when
     * StatFs throws; the root is measured on the data directory. Example: a block size of 4096
     * with 1000 blocks, 250 of them available, gives free 1,024,000 and used 3,072,000.
     */
    public static long[] getSpace(String path) {
        StatFs stat;
        if (path.equals("/")) {
            path = Environment.getDataDirectory().getPath();
        }
        try {
            if (!TextUtils.isEmpty(path) && !FileUtils.isRemotePath(path) && FileUtils.isLocalPath(path)) {

                stat = new StatFs(path);
                long blockSize = (long) stat.getBlockSize();
                long total = ((long) stat.getBlockCount()) * blockSize;
                long free = blockSize * ((long) stat.getAvailableBlocks());
                return new long[]{free, total - free};
            }
        } catch (RuntimeException e) {
        }
        return new long[]{-1, -1};
    }

    /**
     * Prefers a non-empty bookmark title saved for this exact path and otherwise falls back to the
     * given label; before settings exist it returns the label unchanged.
     */
    static String resolveLabel(String path, String label) {
        if (AppImpl.settings != null) {
            String customLabel = AppImpl.settings.getBookmarkTitle(path);
            if (!TextUtils.isEmpty(customLabel)) {
                return customLabel;
            }
        }
        return label;
    }

    /**
     * Rebuilds volumes and mounts from scratch. Order matters: the primary external directory goes
     * first so getPrimaryVolume returns it, and root goes last so neither the findVolume prefix
     * checks during the scan nor later first-match lookups pick '/' over a more specific volume.
     */
    private void scanVolumes() throws FileNotFoundException {
        String extDir;
        this.volumes = new ArrayList();
        this.mounts = new ArrayList();
        boolean primaryRemovable = false;
        // Below API 9 the primary directory is taken as a removable SD card. From API 9 on, a
        // removable primary is listed as EXT_SD only when an external card is reported, and is
        // otherwise not listed.
        if (FileUtils.getSdkVersion() < 9) {
            this.volumes.add(new StorageVolume(Environment.getExternalStorageDirectory().getPath(), StringResources.getPlainString(R.string.sd_card), VolumeType.SD_CARD));
            primaryRemovable = true;
        } else {
            primaryRemovable = FileUtils.isExternalStorageRemovable();
            extDir = Environment.getExternalStorageDirectory().getPath();
            if (!primaryRemovable) {
                this.volumes.add(new StorageVolume(extDir, StringResources.getPlainString(R.string.sd_card), VolumeType.SD_CARD));
            } else if (FileUtils.hasExtSdCard()) {
                this.volumes.add(new StorageVolume(extDir, StringResources.getPlainString(R.string.ext_sd), VolumeType.EXT_SD));
            }
        }
        if (this.mountsFile == null) {
            this.mountsFile = new File("/proc/mounts");
        }
        int usbCount = 0;
        int extSdCount = 0;
        int i;
        String usbPath;
        if (this.mountsFile.exists()) {
            Scanner scanner = null;
            try {
                scanner = new Scanner(this.mountsFile);
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    String[] tokens = FileUtils.split(line, "\\s+");
                    // Fields are split on whitespace: device, mount point, filesystem type and
                    // options, then the last two fields joined with a hyphen. Every line is
                    // recorded here, before any volume filtering.
                    this.mounts.add(new MountInfo(tokens[0], tokens[1], tokens[2], tokens[3], tokens[4] + "-" + tokens[5]));
                    if (!(line.contains("tmpfs") || line.contains("/obb"))) {
                        String volumePath = FileUtils.unescapePath(tokens[1]);
                        // A mount becomes a candidate only if no listed volume's path is a string
                        // prefix of it and it lies under /removable or /storage, in any letter
                        // case, or is a vold mount point. It must then be an existing, writable
                        // directory whose listing succeeds.
                        if (findVolume(volumePath) == null && (volumePath.toLowerCase().startsWith("/removable") || volumePath.toLowerCase().startsWith("/storage") || this.mountPoints.contains(volumePath))) {
                            File file = new File(volumePath);
                            if (file.exists() && file.isDirectory() && file.canWrite() && file.list() != null) {
                                String fsType = FileUtils.getFsType(volumePath);
                                // Classification runs in order and the first match wins: emulated
                                // storage is the SD card, a usb filesystem is USB, /storage,
                                // /removable or an ext filesystem is EXT_SD, and a removable
                                // primary with at most one volume so far is the SD card; anything
                                // else is UNKNOWN, labelled by its filesystem.
                                if (volumePath.startsWith("/storage/emulated/")) {
                                    this.volumes.add(new StorageVolume(volumePath, StringResources.getPlainString(R.string.sd_card), VolumeType.SD_CARD));
                                } else if (fsType.contains("usb")) {
                                    StorageVolume storageVolume = new StorageVolume(volumePath, StringResources.getFormattedString(R.string.usb_storage, new Object[]{usbCount}), VolumeType.USB);
                                    this.volumes.add(storageVolume);
                                    usbCount++;
                                } else if (volumePath.toLowerCase().startsWith("/storage") || volumePath.toLowerCase().startsWith("/removable") || fsType.contains("ext")) {
                                    // Each kind numbers its labels from zero, so the second
                                    // external card gets the ext_sd label with 1 appended; USB
                                    // numbers go through the format string instead.
                                    StorageVolume storageVolume = new StorageVolume(volumePath, StringResources.getPlainString(R.string.ext_sd) + extSdCount, VolumeType.EXT_SD);
                                    this.volumes.add(storageVolume);
                                    extSdCount++;
                                } else if (primaryRemovable && (this.volumes.size() == 0 || this.volumes.size() == 1)) {
                                    this.volumes.add(new StorageVolume(volumePath, StringResources.getPlainString(R.string.sd_card), VolumeType.SD_CARD));
                                } else {
                                    this.volumes.add(new StorageVolume(volumePath, fsType, VolumeType.UNKNOWN));
                                }
                            }
                        }
                    }
                }
            } finally {
                if (scanner != null) {
                    scanner.close();
                }
            }
        }
        // Fixed USB directories are added when they exist and no listed volume is a prefix of
        // them, labelled by their upper-cased filesystem type.
        String[] usbDirs = new String[]{"/storage/usb0", "/storage/usbdisk0", "/storage/usbdisk", "/storage/USB", "/storage/UsbDriveA"};
        int length = usbDirs.length;
        for (i = 0; i < length; i++) {
            usbPath = usbDirs[i];
            if (findVolume(usbPath) == null && new File(usbPath).exists()) {
                this.volumes.add(new StorageVolume(usbPath, FileUtils.getFsType(usbPath).toUpperCase(), VolumeType.USB));
            }
        }
        // Root goes last; getSpace measures it on the data directory.
        this.volumes.add(new StorageVolume("/", StringResources.getPlainString(R.string.root), VolumeType.SYSTEM));
    }

    /**
     * Returns the first volume whose path is a plain string prefix of path, with no separator
     * check, or null before the first scan.
     */
    private StorageVolume findVolume(String path) {
        if (this.volumes != null) {
            for (StorageVolume volume : this.volumes) {
                if (path.startsWith(volume.path)) {
                    return volume;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first scanned volume, which is the primary external directory when it was
     * listed, or null if the list is empty.
     */
    public synchronized StorageVolume getPrimaryVolume() {
        StorageVolume storageVolume = null;
        synchronized (this) {
            getVolumes();
            if (this.volumes.size() > 0) {
                storageVolume = (StorageVolume) this.volumes.get(0);
            }
        }
        return storageVolume;
    }

    /**
     * Compares the containing volumes by path. Two paths under no volume count as the same; one
     * path under no volume and one under a volume do not.
     */
    public boolean isSameVolume(String mPath, String fPath) {
        StorageVolume v1 = getVolumeOf(mPath);
        StorageVolume v2 = getVolumeOf(fPath);
        if (v1 == null && v2 == null) {
            return true;
        }
        if (v1 == null || v2 == null) {
            return false;
        }
        return v1.path.equals(v2.path);
    }

    /**
     * Only marks the list stale; the rescan happens on the next getVolumes call.
     */
    public void invalidate() {
        this.dirty = true;
    }

    /**
     * True for a local path that lies under no listed volume other than root. For example,
     * /data/app is internal when only /storage/emulated/0 and / are listed; non-local paths give
     * false.
     */
    public final boolean isInternalPath(String path) {
        getVolumes();
        if (!FileUtils.isLocalPath(path)) {
            return false;
        }
        for (StorageVolume volume : this.volumes) {
            if (!volume.path.equals("/") && path.startsWith(volume.path)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Local paths need an exact match with a volume path, not a prefix. For any other path a new
     * NETWORK volume is built on each call, labelled by the rebuilt URI's host, but only when the
     * path's root is empty or '/'; otherwise the result is null.
     */
    public synchronized StorageVolume getVolumeForPath(String path) {
        StorageVolume storageVolume = null;
        synchronized (this) {
            getVolumes();
            Uri result;
            if (FileUtils.isLocalPath(path)) {
                for (StorageVolume volume : this.volumes) {
                    if (volume.path.equals(path)) {
                        storageVolume = volume;
                        break;
                    }
                }
            } else {
                result = UriUtils.rebuildUri(path);
                String volPath = FileUtils.getRootPath(path);
                if (TextUtils.isEmpty(volPath) || volPath.equals("/")) {
                    storageVolume = new StorageVolume(volPath, result.getHost(), VolumeType.NETWORK);
                }
            }
        }
        return storageVolume;
    }

    public synchronized List getVolumes() {
        try {
            // If the scan fails, dirty stays set, so the next call scans again, and this call
            // returns a new empty list.
            if (this.volumes == null || this.dirty) {
                getMountPoints();
                scanVolumes();
                this.dirty = false;
            }
        } catch (IOException e) {
            if (this.volumes == null) {
                this.volumes = new ArrayList();
            }
            return new ArrayList();
        }
        return this.volumes;
    }

    /**
     * Appending '/' to both sides matches whole path segments: /storage/sdcard1/x matches a
     * /storage/sdcard1 volume but not /storage/sdcard. Root matches every absolute path, and
     * volumes are tried in list order with root last.
     */
    public synchronized StorageVolume getVolumeOf(String path) {
        StorageVolume storageVolume = null;
        synchronized (this) {
            getVolumes();
            for (StorageVolume volume : this.volumes) {
                String str = path + "/";
                if (str.startsWith(volume.path.equals("/") ? "/" : volume.path + "/")) {
                    storageVolume = volume;
                    break;
                }
            }
        }
        return storageVolume;
    }

    /**
     * Lazily collects the external storage path plus the third field of each dev_mount line in
     * vold.fstab, cutting each field at its first colon; the primary path is not added twice.
     */
    public List getMountPoints() throws FileNotFoundException {
        if (this.mountPoints == null) {
            this.mountPoints = new ArrayList();
            String externalStorage = Environment.getExternalStorageDirectory().getPath();
            this.mountPoints.add(externalStorage);
            if (this.voldFstab == null) {
                this.voldFstab = new File("/etc/vold.fstab");
            }
            if (this.voldFstab.exists()) {
                Scanner scanner = null;
                try {
                    scanner = new Scanner(this.voldFstab);
                    while (scanner.hasNext()) {
                        String line = scanner.nextLine();
                        if (line.startsWith("dev_mount")) {
                            String mountPoint = FileUtils.split(line, "\\s+")[2];
                            if (mountPoint.contains(":")) {
                                mountPoint = mountPoint.substring(0, mountPoint.indexOf(":"));
                            }
                            if (!mountPoint.equals(externalStorage)) {
                                this.mountPoints.add(mountPoint);
                            }
                        }
                    }
                } finally {
                    if (scanner != null) {
                        scanner.close();
                    }
                }
            }
        }
        return this.mountPoints;
    }

    /**
     * False when the deepest mount holding path is mounted noexec; of two mounts on one point the
     * later, which covers the earlier, counts. Paths under no known mount count as executable.
     */
    public synchronized boolean canExecute(String path) {
        getVolumes();
        MountInfo found = null;
        if (this.mounts != null) {
            for (MountInfo info : this.mounts) {
                String mountPoint = FileUtils.unescapePath(info.mountPoint);
                if ((path + "/").startsWith(mountPoint.equals("/") ? "/" : mountPoint + "/")
                        && (found == null || mountPoint.length() >= FileUtils.unescapePath(found.mountPoint).length())) {
                    found = info;
                }
            }
        }
        // Wrapping the options in commas matches noexec only as a whole option: 'rw,noexec'
        // becomes ',rw,noexec,' and matches.
        return found == null || !("," + found.options + ",").contains(",noexec,");
    }

    /**
     * Compares against the raw mount point as read, without unescaping, and does not trigger a
     * scan, so it returns null until getVolumes has run.
     */
    public MountInfo getMountEntry(String mountPoint) {
        if (this.mounts != null) {
            for (MountInfo info : this.mounts) {
                if (mountPoint.equals(info.mountPoint)) {
                    return info;
                }
            }
        }
        return null;
    }
}
