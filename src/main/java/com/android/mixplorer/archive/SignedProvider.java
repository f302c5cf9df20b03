package com.android.mixplorer.archive;

import com.android.box.BoxProvider;

import java.nio.charset.Charset;

/**
 * Box provider built with a fixed client id and secret.
 */
public class SignedProvider extends BaseRemoteFileSystem{
	
	protected SignedProvider(Charset charset, boolean trusted){
		final String clientId = "YOUR_BOX_CLIENT_ID";
		final String clientSecret = "YOUR_BOX_CLIENT_SECRET";
		setConnection(new BoxProvider(clientId, clientSecret, charset, trusted));
	}
}
