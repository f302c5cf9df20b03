package com.android.mixplorer.archive;

import com.android.baidu.BaiduStorage;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.options.FileUtils;

import java.nio.charset.Charset;

/**
 * Baidu provider built with a fixed app key and secret.
 */
public class KeyedProvider extends BaseRemoteFileSystem{
	
	protected KeyedProvider(Charset charset, boolean trusted){
		final String key = "YOUR_BAIDU_APP_KEY";
		final String secret = "YOUR_BAIDU_APP_SECRET";
		setConnection(new BaiduStorage(key, secret, charset, trusted));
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
