package com.android.mixplorer.archive;

import com.android.b.a.drive.GoogleDriveProvider;

import java.nio.charset.Charset;

/**
 * Google Drive provider built with a fixed client id.
 */
public class GoogleDriveCloud extends BaseRemoteFileSystem{
	
	protected GoogleDriveCloud(Charset charset, boolean trusted){
		final String clientId = "YOUR_DRIVE_CLIENT_ID";
		setConnection(new GoogleDriveProvider(clientId, charset, trusted));
	}
}
