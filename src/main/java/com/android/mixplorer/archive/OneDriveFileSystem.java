/*
 * Binds a OneDriveClient, built from a fixed client id, the charset and the flag, as the
 * connection.
 */
package com.android.mixplorer.archive;

import com.android.cloud.onedrive.OneDriveClient;

import java.nio.charset.Charset;

public class OneDriveFileSystem extends BaseRemoteFileSystem{
	
	
	protected OneDriveFileSystem(Charset charset, boolean trusted){
		
		final String appKey = "YOUR_ONEDRIVE_CLIENT_ID";
		setConnection(new OneDriveClient(appKey, charset, trusted));		
	}	
	
}
