package com.android.mixplorer.archive;

import com.android.kuaipan.KuaipanProvider;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.options.FileUtils;

import java.nio.charset.Charset;

/**
 * Kuaipan provider built with a fixed consumer key and secret.
 */
public class ShortKeyCloud extends BaseRemoteFileSystem{
	
	protected ShortKeyCloud(Charset charset, boolean trusted){
		final String key = "YOUR_KUAIPAN_CONSUMER_KEY";
		final String secret = "YOUR_KUAIPAN_CONSUMER_SECRET";
		setConnection(new KuaipanProvider(key, secret, charset, trusted));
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
