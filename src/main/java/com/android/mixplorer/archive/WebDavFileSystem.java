/*
 * Extends PathAddressedFileSystem but overrides all three mappings again so they return paths
 * unchanged, without toRelativePath. The WebdavFileSystem client therefore gets the full address,
 * scheme and host included.
 */
package com.android.mixplorer.archive;

import com.android.mixplorer.FileItem;
import com.android.webdav.WebdavFileSystem;

import java.nio.charset.Charset;

/**
 * WebDAV account through WebdavFileSystem. The client addresses items by their full address
 * (scheme://host/path), so ids, keys and remote paths are the items' own paths.
 */
public class WebDavFileSystem extends PathAddressedFileSystem {

	protected WebDavFileSystem(Charset charset, boolean trusted) {
		setConnection(new WebdavFileSystem(charset, trusted));
	}

	@Override
	public String toRemoteId(FileItem item) {
		return item.getPath();
	}

	@Override
	public String toRemoteKey(FileItem item) {
		return item.getPath();
	}

	@Override
	public String toRemotePath(String path) {
		return path;
	}
}
