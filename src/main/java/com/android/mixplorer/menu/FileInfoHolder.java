/*
 * Mutable per-file details bound to a fixed parent node; every string field starts non-null.
 */
package com.android.mixplorer.menu;

final class FileInfoHolder {
	long size;
	long date;
	final FileNode parent;
	String name;
	String path;
	String type;
	String owner;
	String group;

	FileInfoHolder(FileNode parent) {
		this.parent = parent;
		name = "";
		path = "";
		type = "";
		owner = "unknown";
		group = "unknown";
	}
}
