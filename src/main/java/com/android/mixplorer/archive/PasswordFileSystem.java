package com.android.mixplorer.archive;

import com.android.b.a.vdisk.VDiskClient;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.options.FileUtils;

import java.nio.charset.Charset;

/**
 * VDisk provider built with a fixed app key and secret.
 */
public class PasswordFileSystem extends BaseRemoteFileSystem{
	
	protected PasswordFileSystem(Charset charset, boolean trusted){
		final String key = "YOUR_VDISK_APP_KEY";
		final String secret = "YOUR_VDISK_APP_SECRET";
		setConnection(new VDiskClient(key, secret, charset, trusted));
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
