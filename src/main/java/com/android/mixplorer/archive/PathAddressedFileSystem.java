/*
 * Overrides the three id mappings of BaseRemoteFileSystem so that each returns
 * FileUtils.toRelativePath of the path. A subclass then only has to install a client in its
 * constructor.
 */
package com.android.mixplorer.archive;

import com.android.mixplorer.FileItem;
import com.android.mixplorer.options.FileUtils;

/**
 * A remote file system whose client addresses items by path: ids, keys and remote paths are the
 * cleaned paths.
 */
public abstract class PathAddressedFileSystem extends BaseRemoteFileSystem {

	@Override
	public String toRemoteId(FileItem item) {
		return FileUtils.toRelativePath(item.getPath());
	}

	@Override
	public String toRemoteKey(FileItem item) {
		return FileUtils.toRelativePath(item.getPath());
	}

	@Override
	public String toRemotePath(String path) {
		return FileUtils.toRelativePath(path);
	}
}
