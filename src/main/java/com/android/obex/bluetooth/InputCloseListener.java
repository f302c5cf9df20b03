/*
 * Callback that CloseNotifyInputStream calls after closing its wrapped stream.
 */
package com.android.obex.bluetooth;

public interface InputCloseListener {
	void release();
}
