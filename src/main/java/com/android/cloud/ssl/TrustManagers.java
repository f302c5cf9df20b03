/*
 * Returns one X509TrustManager for the clients' SSL contexts. It either accepts any chain, or
 * wraps the first X509 manager from the platform's default factory. The wrapper turns a
 * CertificateException from the server check into CertificateRejectedException and keeps the
 * original as its cause. Client checks and accepted issuers are passed straight to that platform
 * manager.
 */
package com.android.cloud.ssl;

import com.android.errors.CertificateRejectedException;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust managers for the cloud clients' TLS: with allowAll every server certificate is accepted;
 * otherwise the system's trust store decides, and a rejected certificate throws
 * CertificateRejectedException so the UI can offer to trust the server.
 */
public final class TrustManagers {
	private TrustManagers() {
	}

	public static TrustManager getTrustManager(boolean allowAll) throws GeneralSecurityException {
		if (allowAll) {
			return new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					// An empty issuer list, since no chain is ever checked.
					return new X509Certificate[0];
				}
			};
		}

		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null key store makes the factory use the system's default trust store.
		factory.init((KeyStore) null);
		X509TrustManager system = null;
		for (TrustManager tm : factory.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				system = (X509TrustManager) tm;
				break;
			}
		}
		// Copied into a final local so the anonymous class can capture it.
		final X509TrustManager delegate = system;
		return new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				delegate.checkClientTrusted(chain, authType);
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				try {
					delegate.checkServerTrusted(chain, authType);
				} catch (CertificateException e) {
					CertificateRejectedException rejected = new CertificateRejectedException(e.getMessage());
					rejected.initCause(e);
					throw rejected;
				}
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return delegate.getAcceptedIssuers();
			}
		};
	}
}
