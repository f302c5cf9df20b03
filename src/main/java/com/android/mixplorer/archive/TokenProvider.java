package com.android.mixplorer.archive;

import com.android.copy.CopyProvider;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.options.FileUtils;

import java.nio.charset.Charset;

/**
 * Copy account through CopyProvider. The client addresses items by path, so ids are the cleaned paths.
 */
public class TokenProvider extends BaseRemoteFileSystem {

	protected TokenProvider(Charset charset, boolean trusted) {
		setConnection(new CopyProvider("YOUR_COPY_CONSUMER_KEY", "YOUR_COPY_CONSUMER_SECRET", charset, trusted));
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
