package com.android.mixplorer.archive;

import com.android.copy.CopyProvider;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.options.FileUtils;

import java.nio.charset.Charset;

/**
 * Copy provider built with a fixed consumer key and secret.
 */
public class TokenProvider extends BaseRemoteFileSystem{
	
	protected TokenProvider(Charset charset, boolean trusted){
		final String key = "YOUR_COPY_CONSUMER_KEY";
		final String secret = "YOUR_COPY_CONSUMER_SECRET";
		setConnection(new CopyProvider(key, secret, charset, trusted));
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
