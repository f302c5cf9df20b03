package com.android.mixplorer.archive;

import com.android.kanbox.KanboxFileSystem;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.options.FileUtils;

import java.nio.charset.Charset;

/**
 * Kanbox account through KanboxFileSystem. The client addresses items by path, so ids are the cleaned paths.
 */
public class DigestKeyCloud extends BaseRemoteFileSystem {

	protected DigestKeyCloud(Charset charset, boolean trusted) {
		setConnection(new KanboxFileSystem("YOUR_KANBOX_CLIENT_ID", "YOUR_KANBOX_CLIENT_SECRET", charset, trusted));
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
