/*
 * Callback that CloseNotifyOutputStream calls after closing its wrapped stream.
 */
package com.android.obex.bluetooth;

public interface OutputCloseListener {
	void release();
}
