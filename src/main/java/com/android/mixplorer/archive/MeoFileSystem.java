package com.android.mixplorer.archive;

import com.android.meocloud.MeoCloudStorage;

import java.nio.charset.Charset;

/**
 * Meo provider that addresses remote items by cleaned path (PathAddressedFileSystem) instead of
 * by index.
 */
public class MeoFileSystem extends PathAddressedFileSystem{
	
	
	protected MeoFileSystem(Charset charset, boolean trusted){
		super();
		
		final String key = "YOUR_MEO_CONSUMER_KEY";
		final String secret = "YOUR_MEO_CONSUMER_SECRET";
		setConnection(new MeoCloudStorage(key, secret, charset, trusted));		
	}
}
