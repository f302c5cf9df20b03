/*
 * Hands the base class a remote account client built with the given charset and trusted flag; all
 * file operations go through that connection.
 */
package com.android.mixplorer.archive;

import com.android.kanbox.KanboxFileSystem;

import java.nio.charset.Charset;

/**
 * Kanbox account through KanboxFileSystem. The client addresses items by path, so ids are the cleaned paths.
 */
public class DigestKeyCloud extends PathAddressedFileSystem {

	protected DigestKeyCloud(Charset charset, boolean trusted) {
		setConnection(new KanboxFileSystem("YOUR_KANBOX_CLIENT_ID", "YOUR_KANBOX_CLIENT_SECRET", charset, trusted));
	}
}
