/*
 * Sets up a VDisk account: the constructor gives setConnection a VDiskClient, and
 * PathAddressedFileSystem supplies the path-based ids, keys and remote paths.
 */
package com.android.mixplorer.archive;

import com.android.b.a.vdisk.VDiskClient;

import java.nio.charset.Charset;

/**
 * VDisk account through VDiskClient. The client addresses items by path, so ids are the cleaned paths.
 */
public class PasswordFileSystem extends PathAddressedFileSystem {

	protected PasswordFileSystem(Charset charset, boolean trusted) {
		setConnection(new VDiskClient("YOUR_VDISK_APP_KEY", "YOUR_VDISK_APP_SECRET", charset, trusted));
	}
}
