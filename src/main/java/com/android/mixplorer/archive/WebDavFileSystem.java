package com.android.mixplorer.archive;

import com.android.webdav.WebdavFileSystem;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.options.FileUtils;

import java.nio.charset.Charset;

/**
 * WebDAV (and plain HTTP) provider; needs no app credentials.
 */
public class WebDavFileSystem extends BaseRemoteFileSystem{
	
	protected WebDavFileSystem(Charset charset, boolean trusted){
		setConnection(new WebdavFileSystem(charset, trusted));
	}

	// Entries of this client carry no id, so items are addressed by their cleaned path.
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
