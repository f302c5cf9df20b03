/*
 * Sets up a Google Drive account: the constructor gives setConnection a GoogleDriveProvider built
 * with the charset and trusted flag.
 */
package com.android.mixplorer.archive;

import com.android.b.a.drive.GoogleDriveProvider;

import java.nio.charset.Charset;

/**
 * Google Drive account through GoogleDriveProvider.
 */
public class GoogleDriveCloud extends BaseRemoteFileSystem {

	protected GoogleDriveCloud(Charset charset, boolean trusted) {
		setConnection(new GoogleDriveProvider("YOUR_DRIVE_CLIENT_ID", charset, trusted));
	}
}
