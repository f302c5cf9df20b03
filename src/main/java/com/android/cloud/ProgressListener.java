/*
 * No-op base class for progress callbacks, meant to be overridden. Throwing InterruptedException
 * from onProgress stops an upload in ProgressOutputStream.
 */
package com.android.cloud;

public class ProgressListener {

	public void onStatus(String status, boolean isErr) {
	}

	public void onProgress(long transferred, long total) throws InterruptedException {
	}


}
