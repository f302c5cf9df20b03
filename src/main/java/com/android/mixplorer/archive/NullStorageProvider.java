package com.android.mixplorer.archive;

import com.android.mixplorer.FileItem;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands for a remote path whose bookmark is gone: it has no connection, so folders list empty,
 * no item is found and every other operation throws not-supported.
 */
public class NullStorageProvider extends BaseRemoteFileSystem {

	/**
	 * The charset argument is ignored.
	 */
	protected NullStorageProvider(Charset charset) {
	}

	@Override
	public List listFolder(String path) {
		return new ArrayList(0);
	}

	@Override
	public FileItem findItem(String path) {
		return null;
	}
}
