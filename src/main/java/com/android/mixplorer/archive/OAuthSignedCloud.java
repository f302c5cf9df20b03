package com.android.mixplorer.archive;

import com.android.cloud.foursync.FourSyncStorage;

import java.nio.charset.Charset;

/**
 * 4Sync provider built with a fixed consumer key and secret.
 */
public class OAuthSignedCloud extends BaseRemoteFileSystem{
	
	protected OAuthSignedCloud(Charset charset, boolean trusted){
		final String key = "YOUR_4SYNC_CONSUMER_KEY";
		final String secret = "YOUR_4SYNC_CONSUMER_SECRET";
		setConnection(new FourSyncStorage(key, secret, charset, trusted));
	}
}
