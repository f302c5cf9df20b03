package com.android.cloud;

import com.android.mixplorer.FileInfoBase;

import java.io.InputStream;

/**
 * Hooks a chunked upload uses to build, send and finish each part.
 */
public interface UploadCallbacks
{
	public PartResult prepareRequest(h.a.b.b.c.l_2 request);

	public FileInfoBase getEntry(String tag);

	public h.a.b.b.c.l_2 newUploadSession(InputStream	inputStream,
								long		length,
								ProgressListener	listener,
								long		offset,
								String		tag);
}
