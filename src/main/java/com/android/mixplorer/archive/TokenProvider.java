/*
 * Sets up a Copy account: the constructor gives setConnection a CopyProvider, and
 * PathAddressedFileSystem supplies the path-based ids, keys and remote paths.
 */
package com.android.mixplorer.archive;

import com.android.copy.CopyProvider;

import java.nio.charset.Charset;

/**
 * Copy account through CopyProvider. The client addresses items by path, so ids are the cleaned paths.
 */
public class TokenProvider extends PathAddressedFileSystem {

	protected TokenProvider(Charset charset, boolean trusted) {
		setConnection(new CopyProvider("YOUR_COPY_CONSUMER_KEY", "YOUR_COPY_CONSUMER_SECRET", charset, trusted));
	}
}
