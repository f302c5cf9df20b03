/*
 * Sets up a SugarSync account: the constructor gives setConnection a SugarSyncProvider, and the id
 * mapping is left to BaseRemoteFileSystem.
 */
package com.android.mixplorer.archive;

import com.android.sugarsync.SugarSyncProvider;

import java.nio.charset.Charset;

/**
 * SugarSync account through SugarSyncProvider.
 */
public class KeyedFileSystem extends BaseRemoteFileSystem {

	protected KeyedFileSystem(Charset charset, boolean trusted) {
		setConnection(new SugarSyncProvider("YOUR_SUGARSYNC_APP_ID", "YOUR_SUGARSYNC_ACCESS_KEY", "YOUR_SUGARSYNC_PRIVATE_KEY", charset, trusted));
	}
}
