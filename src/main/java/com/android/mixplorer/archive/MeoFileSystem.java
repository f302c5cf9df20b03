package com.android.mixplorer.archive;

import com.android.meocloud.MeoCloudStorage;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.options.FileUtils;

import java.nio.charset.Charset;

/**
 * Meo provider that addresses remote items by cleaned path instead of by the index used in the
 * base class.
 */
public class MeoFileSystem extends BaseRemoteFileSystem{
	
	
	protected MeoFileSystem(Charset charset, boolean trusted){
		super();
		
		final String key = "YOUR_MEO_CONSUMER_KEY";
		final String secret = "YOUR_MEO_CONSUMER_SECRET";
		setConnection(new MeoCloudStorage(key, secret, charset, trusted));		
	}

	/**
	 * Id, key and remote path are all the cleaned local path, so renaming changes the item's
	 * remote identity.
	 */
	@Override
	public String toRemoteId(FileItem item) {
		return FileUtils.toRelativePath(item.getPath());
	}
	
	@Override
	public String toRemoteKey(FileItem item) {
		return FileUtils.toRelativePath(item.getPath());
	}

	@Override
	public String toRemotePath(String path) {
		return FileUtils.toRelativePath(path);
	}
}
