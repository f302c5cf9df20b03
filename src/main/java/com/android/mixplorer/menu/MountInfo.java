package com.android.mixplorer.menu;

/**
 * One line of /proc/mounts: device, mount point, file system type, options, and the two trailing
 * numbers joined as "dump-pass".
 */
public class MountInfo {
	public final String device;
	public final String mountPoint;
	public final String type;
	public final String options;
	public final String extra;

	public MountInfo(String device, String mountPoint, String type, String options, String extra) {
		this.device = device;
		this.mountPoint = mountPoint;
		this.type = type;
		this.options = options;
		this.extra = extra;
	}
}
