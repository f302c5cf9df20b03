package com.android.mixplorer.menu;

/**
 * Space figures are taken once, when the volume is built.
 */
public class StorageVolume {
    public long freeSpace;
    public String label;
    public String path;
    public long totalSpace;
    public VolumeType type;
    public long usedSpace;

    public StorageVolume(String path, String label, VolumeType type) {
        this.path = path;
        this.label = VolumeManager.resolveLabel(path, label);
        this.type = type;
        long[] space;
        if (type != VolumeType.NETWORK) {
            // A NETWORK volume gets zero space. If getSpace fails, -1 + -1 gives a total of -2.
            space = VolumeManager.getSpace(path);
        } else {
            space = new long[]{0, 0};
        }
        setSpace(space[0] + space[1], space[1]);
    }

    /**
     * The second argument is stored as free space, yet the constructor passes the used bytes from
     * getSpace into it.
     */
    public void setSpace(long totalSpace, long free) {
        this.totalSpace = totalSpace;
        this.freeSpace = free;
        this.usedSpace = this.totalSpace - this.freeSpace;
    }
}
