/*
 * Filters the platform's supported protocol and cipher-suite names with plain string tests and
 * keeps their input order. Callers pass the lists in and enable what comes back.
 */
package com.android.cloud.ssl;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks what the cloud clients' SSL sockets enable from what the platform supports: the TLS
 * protocols (not SSLv2/SSLv3), and the cipher suites that encrypt and authenticate (not the
 * NULL, anonymous, export-grade or single-DES ones).
 */
public final class SslSupport {
	private SslSupport() {
	}

	public static String[] selectProtocols(String[] supported) {
		List<String> selected = new ArrayList<String>();
		for (String protocol : supported) {
			// Keeps TLSv1, TLSv1.1 and later by prefix. An empty result is returned as it is, with
			// nothing put in its place.
			if (protocol.startsWith("TLS")) {
				selected.add(protocol);
			}
		}
		return selected.toArray(new String[selected.size()]);
	}

	public static String[] selectCipherSuites(String[] supported) {
		List<String> selected = new ArrayList<String>();
		for (String suite : supported) {
			// Single-DES names such as ..._WITH_DES_CBC_SHA match "_DES_". 3DES names contain
			// "_3DES_" instead and are kept.
			if (!suite.contains("_NULL_") && !suite.contains("_anon_") && !suite.contains("_EXPORT")
					&& !suite.contains("_DES_")) {
				selected.add(suite);
			}
		}
		return selected.toArray(new String[selected.size()]);
	}
}
