/*
 * Serves the home folder on the LAN through NanoHTTPD's SimpleWebServer. It adds two things: an
 * optional check of the Authorization header in serve, done before the request is passed to the
 * parent, and optional TLS set up in the constructor from a key store file. The constructor calls
 * super, checks the port, stores the authorization value and then switches to https. A failure in
 * the key store steps comes out of the constructor as an IOException, so the caller never gets
 * back a server that is partly configured.
 */
package com.android.cloud.net.http;

import com.android.mixplorer.AppImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;

import fi.iki.elonen.SimpleWebServer;

/**
 * The LAN file server behind HTTPServerService: NanoHTTPD's SimpleWebServer over the home
 * folder (listings, downloads with ranges), bound to the given address and port.
 * <p>
 * With an authorization value ("Basic " plus Base64 of user:password) every request must carry
 * that exact Authorization header, or it gets 401 and a Basic challenge.
 * <p>
 * https needs a key store: the file "server.keystore" in the app's private files folder, of the
 * platform's default type (BKS on Android), with an empty password. Without it the constructor
 * throws, so the server is not started.
 */
public class HttpServer extends SimpleWebServer {
	private static final String KEY_STORE_NAME = "server.keystore";

	private final String authorization;

	public HttpServer(String host, int port, File root, boolean quiet, String authorization, boolean https) throws IOException {
		super(host, port, root, quiet);
		if (port < 0 || port > 65535) {
			// NanoHTTPD binds on its own thread, which this would end silently, and start() would
			// then wait for ever.
			throw new IOException("port out of range: " + port);
		}
		this.authorization = authorization;
		if (https) {
			// makeSecure is given null protocols, so the socket factory's default TLS protocol
			// list stays enabled.
			makeSecure(createSocketFactory(new File(AppImpl.appContext.getFilesDir(), KEY_STORE_NAME)), null);
		}
	}

	private static javax.net.ssl.SSLServerSocketFactory createSocketFactory(File keyStoreFile) throws IOException {
		// If the key store file is missing, FileInputStream throws FileNotFoundException, which is
		// an IOException, and it leaves the constructor.
		InputStream in = new FileInputStream(keyStoreFile);
		try {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// The store and its keys both use an empty password. A store saved with any other
			// password fails here or in init, and the error is rethrown as an IOException.
			keyStore.load(in, new char[0]);
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keyStore, new char[0]);
			return makeSSLSocketFactory(keyStore, keyManagers);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		} finally {
			// Closed in finally, so the file handle is released whether loading succeeds or
			// throws.
			in.close();
		}
	}

	@Override
	public Response serve(IHTTPSession session) {
		// NanoHTTPD keeps header names in lower case.
		if (authorization != null && !authorization.equals(session.getHeaders().get("authorization"))) {
			// The header must equal the stored value exactly, so a scheme in different case or
			// extra spaces is rejected. A missing header reads as null and is rejected too.
			Response response = newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "Unauthorized");
			response.addHeader("WWW-Authenticate", "Basic realm=\"Files\"");
			return response;
		}
		return super.serve(session);
	}
}
