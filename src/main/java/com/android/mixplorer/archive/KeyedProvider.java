package com.android.mixplorer.archive;

import com.android.baidu.BaiduStorage;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.options.FileUtils;

import java.nio.charset.Charset;

/**
 * Baidu account through BaiduStorage. The client addresses items by path, so ids are the cleaned paths.
 */
public class KeyedProvider extends BaseRemoteFileSystem {

	protected KeyedProvider(Charset charset, boolean trusted) {
		setConnection(new BaiduStorage("YOUR_BAIDU_API_KEY", "YOUR_BAIDU_SECRET_KEY", charset, trusted));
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
