package com.android.mixplorer.archive;

import com.android.hubic.HubicProvider;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.options.FileUtils;

import java.nio.charset.Charset;

/**
 * hubiC account through HubicProvider. The client addresses items by path, so ids are the cleaned paths.
 */
public class HubicCloud extends BaseRemoteFileSystem {

	protected HubicCloud(Charset charset, boolean trusted) {
		setConnection(new HubicProvider("YOUR_HUBIC_CLIENT_ID", "YOUR_HUBIC_CLIENT_SECRET", charset, trusted));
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
