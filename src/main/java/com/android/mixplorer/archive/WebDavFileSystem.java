package com.android.mixplorer.archive;

import com.android.webdav.WebdavFileSystem;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.options.FileUtils;

import java.nio.charset.Charset;

/**
 * WebDAV account through WebdavFileSystem. The client addresses items by path, so ids are the cleaned paths.
 */
public class WebDavFileSystem extends BaseRemoteFileSystem {

	protected WebDavFileSystem(Charset charset, boolean trusted) {
		setConnection(new WebdavFileSystem(charset, trusted));
	}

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
