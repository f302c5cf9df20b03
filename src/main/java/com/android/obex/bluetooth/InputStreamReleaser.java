package com.android.obex.bluetooth;

import java.io.IOException;

import javax.obex.Operation;

/**
 * Clears the owner's streamOpen flag and ends its operation when an input stream is closed.
 */
class InputStreamReleaser implements InputCloseListener {
	final ObexClient owner;
	final Operation operation;

	InputStreamReleaser(ObexClient obexClient, Operation operation) {
		owner = obexClient;
		this.operation = operation;
	}

	@Override
	public void release() {
		owner.streamOpen = false;
		// The operation ends with its stream, so that the session can start the next one.
		try {
			operation.close();
		} catch (IOException ignored) {
		}
	}
}
