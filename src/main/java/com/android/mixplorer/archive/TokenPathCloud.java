package com.android.mixplorer.archive;

import com.android.hidrive.HiDriveStorage;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.options.FileUtils;

import java.nio.charset.Charset;

/**
 * HiDrive account through HiDriveStorage. The client addresses items by path, so ids are the cleaned paths.
 */
public class TokenPathCloud extends BaseRemoteFileSystem {

	protected TokenPathCloud(Charset charset, boolean trusted) {
		setConnection(new HiDriveStorage("YOUR_HIDRIVE_CLIENT_ID", "YOUR_HIDRIVE_CLIENT_SECRET", charset, trusted));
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
