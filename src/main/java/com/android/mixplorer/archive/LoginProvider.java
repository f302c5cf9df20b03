/*
 * Sets up a Dropbox account: the constructor gives setConnection a DropboxStorage built only from
 * the charset and trusted flag, with path-based ids.
 */
package com.android.mixplorer.archive;

import com.android.cloud.dropbox.DropboxStorage;

import java.nio.charset.Charset;

/**
 * Dropbox account through DropboxStorage. The client addresses items by path, so ids are the cleaned paths.
 */
public class LoginProvider extends PathAddressedFileSystem {

	protected LoginProvider(Charset charset, boolean trusted) {
		setConnection(new DropboxStorage(charset, trusted));
	}
}
