package com.android.obex.bluetooth;

/**
 * Clears the owner's streamOpen flag when an output stream is closed.
 */
class OutputStreamReleaser implements OutputCloseListener {
	final ObexClient owner;

	OutputStreamReleaser(ObexClient obexClient) {
		owner = obexClient;
	}

	@Override
	public void release() {
		owner.streamOpen = false;
	}
}
