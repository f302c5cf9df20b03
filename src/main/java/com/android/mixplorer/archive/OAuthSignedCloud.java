/*
 * Sets up a 4Sync account: the constructor gives setConnection a FourSyncStorage, and the id
 * mapping is left to BaseRemoteFileSystem.
 */
package com.android.mixplorer.archive;

import com.android.cloud.foursync.FourSyncStorage;

import java.nio.charset.Charset;

/**
 * 4Sync account through FourSyncStorage.
 */
public class OAuthSignedCloud extends BaseRemoteFileSystem {

	protected OAuthSignedCloud(Charset charset, boolean trusted) {
		setConnection(new FourSyncStorage("YOUR_4SYNC_CONSUMER_KEY", "YOUR_4SYNC_CONSUMER_SECRET", charset, trusted));
	}
}
