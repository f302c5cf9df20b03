/*
 * Binds a MegaProvider client, built from the charset and flag, as this file system's connection.
 */
package com.android.mixplorer.archive;

import com.android.cloud.providers.mega.MegaProvider;

import java.nio.charset.Charset;

public class MegaFileSystem extends BaseRemoteFileSystem{
	
	protected MegaFileSystem(Charset charset, boolean trusted){
		setConnection(new MegaProvider(charset, trusted));		
	}
	
	
}
