/*
 * Per-part hooks that ChunkedUploader calls: newUploadSession builds a part's request,
 * prepareRequest yields its PartResult, and getEntry builds the final result from the last etag.
 */
package com.android.cloud;

import com.android.mixplorer.FileInfoBase;

import java.io.InputStream;

public interface UploadCallbacks
{
	public PartResult prepareRequest(org.apache.http.client.methods.HttpRequestBase request);

	public FileInfoBase getEntry(String tag);

	public org.apache.http.client.methods.HttpRequestBase newUploadSession(InputStream	inputStream,
								long		length,
								ProgressListener	listener,
								long		offset,
								String		tag);
}
