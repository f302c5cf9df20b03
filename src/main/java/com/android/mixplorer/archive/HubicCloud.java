package com.android.mixplorer.archive;

import com.android.hubic.HubicProvider;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.options.FileUtils;

import java.nio.charset.Charset;

/**
 * hubiC provider built with a fixed client id and secret.
 */
public class HubicCloud extends BaseRemoteFileSystem{
	
	protected HubicCloud(Charset charset, boolean trusted){
		final String key = "YOUR_HUBIC_CLIENT_ID";
		final String secret = "YOUR_HUBIC_CLIENT_SECRET";
		setConnection(new HubicProvider(key, secret, charset, trusted));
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
