package com.android.mixplorer.archive;

import com.android.webdav.WebdavFileSystem;

import java.nio.charset.Charset;

/**
 * WebDAV account through WebdavFileSystem. The client addresses items by path, so ids are the cleaned paths.
 */
public class WebDavFileSystem extends PathAddressedFileSystem {

	protected WebDavFileSystem(Charset charset, boolean trusted) {
		setConnection(new WebdavFileSystem(charset, trusted));
	}
}
