package com.android.mixplorer.archive;

import com.android.cloud.dropbox.DropboxStorage;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.options.FileUtils;

import java.nio.charset.Charset;

/**
 * Dropbox account through DropboxStorage. The client addresses items by path, so ids are the cleaned paths.
 */
public class LoginProvider extends BaseRemoteFileSystem {

	protected LoginProvider(Charset charset, boolean trusted) {
		setConnection(new DropboxStorage(charset, trusted));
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
