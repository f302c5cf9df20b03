/*
 * Sets up a hubiC account: the constructor gives setConnection a HubicProvider, and
 * PathAddressedFileSystem supplies the path-based ids, keys and remote paths.
 */
package com.android.mixplorer.archive;

import com.android.hubic.HubicProvider;

import java.nio.charset.Charset;

/**
 * hubiC account through HubicProvider. The client addresses items by path, so ids are the cleaned paths.
 */
public class HubicCloud extends PathAddressedFileSystem {

	protected HubicCloud(Charset charset, boolean trusted) {
		setConnection(new HubicProvider("YOUR_HUBIC_CLIENT_ID", "YOUR_HUBIC_CLIENT_SECRET", charset, trusted));
	}
}
