package com.android.mixplorer.archive;

import com.android.sugarsync.SugarSyncProvider;

import java.nio.charset.Charset;

/**
 * SugarSync provider built with a fixed app id, access key and secret.
 */
public class KeyedFileSystem extends BaseRemoteFileSystem{
	
	protected KeyedFileSystem(Charset charset, boolean trusted){
		final String appId = "YOUR_SUGARSYNC_APP_ID";
		final String accessKey = "YOUR_SUGARSYNC_ACCESS_KEY";
		final String secret = "YOUR_SUGARSYNC_ACCESS_KEY_SECRET";
		setConnection(new SugarSyncProvider(appId, accessKey, secret, charset, trusted));
	}
}
