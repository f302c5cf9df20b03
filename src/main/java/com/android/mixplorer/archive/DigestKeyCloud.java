package com.android.mixplorer.archive;

import com.android.kanbox.KanboxFileSystem;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.options.FileUtils;

import java.nio.charset.Charset;

/**
 * Kanbox provider built with a fixed client id and secret.
 */
public class DigestKeyCloud extends BaseRemoteFileSystem{
	
	protected DigestKeyCloud(Charset charset, boolean trusted){
		final String key = "YOUR_KANBOX_CLIENT_ID";
		final String secret = "YOUR_KANBOX_CLIENT_SECRET";
		setConnection(new KanboxFileSystem(key, secret, charset, trusted));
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
