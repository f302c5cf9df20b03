/*
 * Sets up an IDrive account: the constructor gives setConnection an IDriveProvider, and
 * PathAddressedFileSystem supplies the path-based ids, keys and remote paths.
 */
package com.android.mixplorer.archive;

import com.android.idrive.IDriveProvider;

import java.nio.charset.Charset;

/**
 * IDrive account through IDriveProvider. The client addresses items by path, so ids are the cleaned paths.
 */
public class KeyPairCloud extends PathAddressedFileSystem {

	protected KeyPairCloud(Charset charset, boolean trusted) {
		setConnection(new IDriveProvider("YOUR_IDRIVE_APP_KEY", "YOUR_IDRIVE_APP_SECRET", charset, trusted));
	}
}
