/*
 * Sets up a Box account: the constructor gives setConnection a BoxProvider, and the id mapping is
 * left to BaseRemoteFileSystem.
 */
package com.android.mixplorer.archive;

import com.android.box.BoxProvider;

import java.nio.charset.Charset;

/**
 * Box account through BoxProvider.
 */
public class SignedProvider extends BaseRemoteFileSystem {

	protected SignedProvider(Charset charset, boolean trusted) {
		setConnection(new BoxProvider("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", charset, trusted));
	}
}
