/*
 * Sets up a Kuaipan account: the constructor gives setConnection a KuaipanProvider, and
 * PathAddressedFileSystem supplies the path-based ids, keys and remote paths.
 */
package com.android.mixplorer.archive;

import com.android.kuaipan.KuaipanProvider;

import java.nio.charset.Charset;

/**
 * Kuaipan account through KuaipanProvider. The client addresses items by path, so ids are the cleaned paths.
 */
public class ShortKeyCloud extends PathAddressedFileSystem {

	protected ShortKeyCloud(Charset charset, boolean trusted) {
		setConnection(new KuaipanProvider("YOUR_KUAIPAN_CONSUMER_KEY", "YOUR_KUAIPAN_CONSUMER_SECRET", charset, trusted));
	}
}
