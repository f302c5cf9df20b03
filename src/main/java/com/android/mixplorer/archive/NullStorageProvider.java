package com.android.mixplorer.archive;

import java.nio.charset.Charset;

/**
 * A remote path that no bookmark covers: a remote file system without a client, so every
 * operation reports that it is not supported and nothing is listed.
 */
public class NullStorageProvider extends BaseRemoteFileSystem {

	/** The charset is not used; there is nothing to decode. */
	protected NullStorageProvider(Charset charset) {
	}
}
