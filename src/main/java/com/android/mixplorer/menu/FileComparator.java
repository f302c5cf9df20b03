/*
 * Compares two file items under one sort mode fixed at construction, by name, size, modification
 * time or extension. Each descending mode is the negated result of its ascending partner.
 */
package com.android.mixplorer.menu;

import com.android.mixplorer.FileItem;
import com.android.mixplorer.options.FileUtils;
import com.android.mixplorer.options.SortMode;

import java.util.Comparator;

class FileComparator implements Comparator<FileItem> {

	final SortMode sortMode;
	final FileTypes parent;

	FileComparator(FileTypes parent, SortMode mode) {
		this.parent = parent;
		this.sortMode = mode;
	}

	public int compareItems(FileItem file1, FileItem file2) {
		int res = 0;
		switch (sortMode) {
		case NAME_ASC:
			// String.compareTo is case-sensitive and compares UTF-16 code units, so "B.txt" sorts
			// before "a.txt".
			res = file1.getFileName().compareTo(file2.getFileName());

			break;
		case NAME_DESC:
			res = -file1.getFileName().compareTo(file2.getFileName());

			break;

		case SIZE_ASC:
			// Comparing boxed longs, not subtracting sizes, keeps large sizes from overflowing
			// into a wrong sign.
			res = Long.valueOf(file1.getSize()).compareTo(
					Long.valueOf(file2.getSize()));

			break;
		case SIZE_DESC:
			res = -Long.valueOf(file1.getSize()).compareTo(
					Long.valueOf(file2.getSize()));

			break;

		case DATE_ASC:
			res = Long.valueOf(file2.getModifiedTime()).compareTo(
					Long.valueOf(file1.getModifiedTime()));

			break;
		case DATE_DESC:
			res = -Long.valueOf(file2.getModifiedTime()).compareTo(
					Long.valueOf(file1.getModifiedTime()));

			break;

		case TYPE_ASC:
			res = FileUtils.getExtension(file1.getFileName())
					.compareTo(FileUtils.getExtension(file2.getFileName()));
			break;
		case TYPE_DESC:
			res = -FileUtils.getExtension(file1.getFileName())
					.compareTo(FileUtils.getExtension(file2.getFileName()));
			break;
		// Any mode not handled above leaves res at 0, so every pair ties and a stable sort keeps
		// the incoming order.
		default:
			break;
		}

		return res;
	}

	@Override
	public int compare(FileItem file1, FileItem file2) {
		return compareItems(file1, file2);
	}

}
