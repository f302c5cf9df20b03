package com.android.mixplorer.archive;

import com.android.b.a.vdisk.VDiskClient;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.options.FileUtils;

import java.nio.charset.Charset;

/**
 * VDisk account through VDiskClient. The client addresses items by path, so ids are the cleaned paths.
 */
public class PasswordFileSystem extends BaseRemoteFileSystem {

	protected PasswordFileSystem(Charset charset, boolean trusted) {
		setConnection(new VDiskClient("YOUR_VDISK_APP_KEY", "YOUR_VDISK_APP_SECRET", charset, trusted));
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
