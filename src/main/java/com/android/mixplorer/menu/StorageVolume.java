/*
 * Describes one storage volume by path, label and type; the constructor swaps in any custom label
 * and reads space for non-network volumes, while network volumes get zero.
 */
package com.android.mixplorer.menu;

public class StorageVolume {
    public long usedSpace;
    public String label;
    public String path;
    public long totalSpace;
    public VolumeType type;
    public long freeSpace;

    public StorageVolume(String path, String label, VolumeType type) {
        this.path = path;
        this.label = VolumeManager.resolveLabel(path, label);
        this.type = type;
        long[] space;
        if (type != VolumeType.NETWORK) {
            space = VolumeManager.getSpace(path);
        } else {
            space = new long[]{0, 0};
        }
        // getSpace returns free then used, so total is their sum: free 3 GB and used 5 GB give
        // total 8 GB and free 3 GB again; an unreadable path's -1 pair gives total -2.
        setSpace(space[0] + space[1], space[1]);
    }

    /**
     * Stores the total and used bytes; free space is what the total leaves.
     */
    public void setSpace(long totalSpace, long used) {
        this.totalSpace = totalSpace;
        this.usedSpace = used;
        this.freeSpace = this.totalSpace - this.usedSpace;
    }
}
