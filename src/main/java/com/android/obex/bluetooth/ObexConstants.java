package com.android.obex.bluetooth;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class ObexConstants {
	/**
	 * OBEX Object Push's service class number (0x1105); connect asks for File Transfer's (0x1106).
	 */
	public static final AtomicInteger connectionIds = new AtomicInteger(4357);

	/**
	 * SimpleDateFormat is not thread-safe, and this instance is shared by all entries.
	 */
	protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss",
			Locale.US);
}
