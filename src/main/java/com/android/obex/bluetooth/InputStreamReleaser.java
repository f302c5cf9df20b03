package com.android.obex.bluetooth;

/**
 * Clears the owner's streamOpen flag when an input stream is closed.
 */
class InputStreamReleaser implements InputCloseListener {
	final ObexClient owner;

	InputStreamReleaser(ObexClient obexClient) {
		owner = obexClient;
	}

	@Override
	public void release() {
		owner.streamOpen = false;
	}
}
