/*
 * Sets up a HiDrive account: the constructor gives setConnection a HiDriveStorage, and
 * PathAddressedFileSystem supplies the path-based ids, keys and remote paths.
 */
package com.android.mixplorer.archive;

import com.android.hidrive.HiDriveStorage;

import java.nio.charset.Charset;

/**
 * HiDrive account through HiDriveStorage. The client addresses items by path, so ids are the cleaned paths.
 */
public class TokenPathCloud extends PathAddressedFileSystem {

	protected TokenPathCloud(Charset charset, boolean trusted) {
		setConnection(new HiDriveStorage("YOUR_HIDRIVE_CLIENT_ID", "YOUR_HIDRIVE_CLIENT_SECRET", charset, trusted));
	}
}
