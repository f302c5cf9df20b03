/*
 * Adapts a CloudClient to UploadCallbacks for ChunkedUploader. It fixes a path and a third string,
 * and each callback forwards to the client's protected method of the same name, except getEntry,
 * which calls createLink with the tag and both fixed strings.
 */
package com.android.cloud;

import com.android.mixplorer.FileInfoBase;

import java.io.InputStream;

class BoundCallbacks implements UploadCallbacks
{
	final CloudClient	owner;
	final String		path;
	final String		mime;

	BoundCallbacks(CloudClient owner, String path, String mime)
	{
		this.owner = owner;
		this.path = path;
		this.mime = mime;
	}

	@Override
    public PartResult prepareRequest(org.apache.http.client.methods.HttpRequestBase request)
	{
		return owner.prepareRequest(request);
	}

	@Override
    public FileInfoBase getEntry(String tag)
	{
		return owner.createLink(tag, path, mime);
	}

	@Override
    public org.apache.http.client.methods.HttpRequestBase newUploadSession(InputStream		inputStream,
										   long				length,
										   ProgressListener	listener,
										   long				offset,
										   String			tag)
	{
		return owner.newUploadSession(inputStream, length, listener, offset, tag);
	}
}
