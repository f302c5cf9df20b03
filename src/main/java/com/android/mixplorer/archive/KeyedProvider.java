/*
 * Sets up a Baidu account: the constructor gives setConnection a BaiduStorage client, and
 * PathAddressedFileSystem supplies the path-based ids, keys and remote paths.
 */
package com.android.mixplorer.archive;

import com.android.baidu.BaiduStorage;

import java.nio.charset.Charset;

/**
 * Baidu account through BaiduStorage. The client addresses items by path, so ids are the cleaned paths.
 */
public class KeyedProvider extends PathAddressedFileSystem {

	protected KeyedProvider(Charset charset, boolean trusted) {
		setConnection(new BaiduStorage("YOUR_BAIDU_API_KEY", "YOUR_BAIDU_SECRET_KEY", charset, trusted));
	}
}
