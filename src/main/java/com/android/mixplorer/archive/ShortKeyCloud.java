package com.android.mixplorer.archive;

import com.android.kuaipan.KuaipanProvider;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.options.FileUtils;

import java.nio.charset.Charset;

/**
 * Kuaipan account through KuaipanProvider. The client addresses items by path, so ids are the cleaned paths.
 */
public class ShortKeyCloud extends BaseRemoteFileSystem {

	protected ShortKeyCloud(Charset charset, boolean trusted) {
		setConnection(new KuaipanProvider("YOUR_KUAIPAN_CONSUMER_KEY", "YOUR_KUAIPAN_CONSUMER_SECRET", charset, trusted));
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
