package com.android.mixplorer.archive;

import com.android.hidrive.HiDriveStorage;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.options.FileUtils;

import java.nio.charset.Charset;

/**
 * HiDrive provider built with a fixed client id and secret.
 */
public class TokenPathCloud extends BaseRemoteFileSystem{
	
	protected TokenPathCloud(Charset charset, boolean trusted){
		final String clientId = "YOUR_HIDRIVE_CLIENT_ID";
		final String secret = "YOUR_HIDRIVE_CLIENT_SECRET";
		setConnection(new HiDriveStorage(clientId, secret, charset, trusted));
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
