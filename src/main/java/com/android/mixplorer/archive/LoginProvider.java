package com.android.mixplorer.archive;

import com.android.cloud.dropbox.DropboxStorage;

import java.nio.charset.Charset;

/**
 * Dropbox provider; needs no app credentials here.
 */
public class LoginProvider extends BaseRemoteFileSystem{
	
	protected LoginProvider(Charset charset, boolean trusted){
		setConnection(new DropboxStorage(charset, trusted));
	}
}
