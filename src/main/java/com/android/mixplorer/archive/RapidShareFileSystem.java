package com.android.mixplorer.archive;

import com.android.rapidshare.RapidShareStorage;
import com.android.mixplorer.FileItem;

import java.nio.charset.Charset;

/**
 * RapidShare provider whose read key is the name and the file id (the item's sort key) joined
 * by a colon.
 */
public class RapidShareFileSystem extends BaseRemoteFileSystem{
	
	
	protected RapidShareFileSystem(Charset charset, boolean trusted){
		
		setConnection(new RapidShareStorage(charset, trusted));		
	}

	/**
	 * For example, name "a.txt" and file id "42" give the key "a.txt:42".
	 */
	@Override
	public String toRemoteKey(FileItem item) {
		return item.getFileName() + ":" + item.getSortKey();
	}	
}
