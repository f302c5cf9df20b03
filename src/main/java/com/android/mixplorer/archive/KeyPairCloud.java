package com.android.mixplorer.archive;

import com.android.idrive.IDriveProvider;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.options.FileUtils;

import java.nio.charset.Charset;

/**
 * IDrive account through IDriveProvider. The client addresses items by path, so ids are the cleaned paths.
 */
public class KeyPairCloud extends BaseRemoteFileSystem {

	protected KeyPairCloud(Charset charset, boolean trusted) {
		setConnection(new IDriveProvider("YOUR_IDRIVE_APP_KEY", "YOUR_IDRIVE_APP_SECRET", charset, trusted));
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
