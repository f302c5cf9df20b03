/*
 * Builds a remote file system whose client is a MediaFireStorage made from a fixed app id and key,
 * the charset and the flag.
 */
package com.android.mixplorer.archive;

import com.android.cloud.mediafire.MediaFireStorage;

import java.nio.charset.Charset;

public class MediaFireFileSystem extends BaseRemoteFileSystem{
		
	protected MediaFireFileSystem(Charset charset, boolean trusted){
		super();
		
		final String appId = "YOUR_MEDIAFIRE_APP_ID";
		final String appKey = "YOUR_MEDIAFIRE_APP_KEY";
		
		setConnection(new MediaFireStorage(appId, appKey, charset, trusted));		
	}
}
