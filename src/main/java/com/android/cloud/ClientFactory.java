/*
 * Builds the shared Apache HttpClient setup and the Authorization headers used by the cloud code.
 * createClient combines several pieces: a pooled connection manager with its own SSL socket
 * factory and lenient response parser, a default request config, the redirect and keep-alive
 * strategies, and the preemptive-auth interceptor. addAuthorization turns a token pair into one
 * Authorization header. For OAUTH it goes through buildOAuthHeader and buildPlaintextSignature.
 * isSafeMethod is shared with RedirectHandler to decide which methods may follow 301, 302 and 307
 * responses.
 */
package com.android.cloud;

import android.text.TextUtils;

import com.android.cloud.ssl.SslSupport;
import com.android.cloud.ssl.TrustManagers;
import com.android.mixplorer.menu.PackageUtils;
import com.android.mixplorer.options.FileUtils;
import com.android.util.Base64Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class ClientFactory {
    // User-Agent identify "MiXplorer"
    private final static String userAgent = "MiXplorer/"
	    + PackageUtils.getAppVersionName();
    /**
     * One stateless interceptor instance is shared by every client this factory builds.
     */
    private static org.apache.http.HttpRequestInterceptor authInterceptor = new AuthCacheInterceptor();

    private static org.apache.http.client.config.RequestConfig createClientBuilder() {
	// Connect, socket and pool-lease timeouts are each 30 seconds. Up to 20 redirects are
	// followed, and a redirect back to an already visited location is refused. Basic is absent
	// from the target scheme list, so target Basic auth comes from AuthCacheInterceptor rather
	// than from challenge selection.
	return org.apache.http.client.config.RequestConfig.custom() //
		.setExpectContinueEnabled(false) //
		.setStaleConnectionCheckEnabled(true) //
		.setSocketTimeout(30 * 1000) //
		.setConnectTimeout(30 * 1000) //
		.setConnectionRequestTimeout(30 * 1000)//
		.setMaxRedirects(20) //
		.setRedirectsEnabled(true) //
		.setCircularRedirectsAllowed(false) //
		.setTargetPreferredAuthSchemes(Arrays.asList( //
			"NTLM", //
			"Digest", //
			"Bearer", //
			"OAuth" //
			)) //
		.setProxyPreferredAuthSchemes(Arrays.asList("Basic")) //
		.build();
    }

    public static org.apache.http.impl.client.CloseableHttpClient createClient(Charset charset, boolean allowAll) {
	// The builder's own compression support is disabled, and the explicit RequestAcceptEncoding
	// and ResponseContentEncoding interceptors supply it instead. The builder's auth cache is also
	// disabled, because AuthCacheInterceptor fills the auth state directly. allowAll is only
	// passed on to TrustManagers when the SSL context is built.
	return org.apache.http.impl.client.HttpClientBuilder.create() //
		.setConnectionManager(createConnectionManager(charset, allowAll)) //
		.setDefaultCredentialsProvider(new org.apache.http.impl.client.BasicCredentialsProvider()) //
		.setRoutePlanner(new org.apache.http.impl.conn.SystemDefaultRoutePlanner(org.apache.http.impl.conn.DefaultSchemePortResolver.INSTANCE, null)) //
		.setDefaultRequestConfig(createClientBuilder()) //
		.addInterceptorFirst(authInterceptor) //
		.addInterceptorFirst(new org.apache.http.client.protocol.RequestAcceptEncoding()) //
		.addInterceptorFirst(new org.apache.http.client.protocol.ResponseContentEncoding()) //
		.setKeepAliveStrategy(new KeepAliveTimeoutStrategy()) //
		.disableAuthCaching() //
		.disableContentCompression() //
		.setUserAgent(userAgent) //
		.setRedirectStrategy(createRedirectHandler()) //
		.build();
    }

    /**
     * Produces the parameter list of an OAuth 1.0 header value, without the leading "OAuth " word
     * that addAuthorization prepends. Only PLAINTEXT is accepted; any other method name makes
     * buildPlaintextSignature throw InvalidKeyException.
     */
    public static String buildOAuthHeader(OAuthToken oauthConsumer,
	    OAuthToken accessToken, String signatureMethod) throws InvalidKeyException {
	StringBuilder authorization = new StringBuilder();
	authorization.append("realm=\"\", oauth_version=\"1.0\"");

        authorization.append(", oauth_signature_method=\"").append(signatureMethod).append("\"");
        authorization.append(", oauth_consumer_key=\"").append(urlEncode(oauthConsumer.getKey())).append("\"");
        authorization.append(", oauth_signature=\"").append(
                buildPlaintextSignature(oauthConsumer, accessToken, signatureMethod)).append("\"");
        // A token with a null key, such as one made with the (secret, lifetime) constructor,
        // leaves out oauth_token.
        if (accessToken.getKey() != null) {
            authorization.append(", oauth_token=\"").append(urlEncode(accessToken.getKey())).append("\"");
        }
        // The nonce is a random integer from 0 to 99999999, and the timestamp is in whole seconds
        // since the epoch.
        authorization.append(", oauth_nonce=\"").append((int)(Math.random() * 100000000)).append("\"");
        authorization.append(", oauth_timestamp=\"").append(System.currentTimeMillis() / 1000).append("\"");
	return authorization.toString();
    }

    /**
     * Uses form encoding, so a space becomes "+" rather than "%20". A null value is not handled
     * here.
     */
    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // this should never occur but, if it does, you almost certainly
            // want to know, regardless of the app's logging level.
            AssertionError error = new AssertionError("UTF-8 isn't available");
            error.initCause(e);
            throw error;
        }
    }

    /**
     * Adds exactly one Authorization header, chosen by authType. Any other type returns without
     * touching the request. TOKEN sends the raw key with no scheme word. For BASIC, key "u" and
     * secret "p" are joined as "u:p" before Base64.
     */
    public static void addAuthorization(org.apache.http.client.methods.HttpRequestBase request, OAuthToken token, OAuthToken accessToken, AuthType authType) throws InvalidKeyException {

        String header;

	switch (authType) {
	case TOKEN:
	    // Each value starts with ": " because it is appended right after the header name.
	    // BufferedHeader then splits the name from the value at that colon.
	    header = ": " + accessToken.getKey() ;
	    break;
	case BEARER:
	    header = ": Bearer " + accessToken.getKey();
	    break;
	case BASIC:
	    String s = accessToken.getKey() + ":" + accessToken.getSecret();
	    // getBytes() with no argument uses the platform default charset for the credentials.
	    header = ": Basic " + Base64Utils.encode(s.getBytes());
	    break;
	case OAUTH:
	    header = ": OAuth " + buildOAuthHeader(token, accessToken, "PLAINTEXT");
	    break;
	default:
	    return;
	}

	org.apache.http.util.CharArrayBuffer buf = new org.apache.http.util.CharArrayBuffer(32);
	final String headerName = "Authorization";
	buf.append(headerName);

	// The value is converted to UTF-8 bytes and appended byte by byte into the char buffer, so
	// each byte becomes one char.
	byte[] headerValue = org.apache.http.util.EncodingUtils.getBytes(header, "UTF-8");
	buf.append(headerValue, 0, headerValue.length);

	request.addHeader(new org.apache.http.message.BufferedHeader(buf));
    }

    private static org.apache.http.client.RedirectStrategy createRedirectHandler() {
	return new RedirectHandler();
    }

    /**
     * Any failure while building the SSL context or socket factory is rethrown unchecked, so
     * createClient fails rather than returning a client without https.
     */
    private static org.apache.http.conn.HttpClientConnectionManager createConnectionManager(Charset charset, boolean allowAll) {
	org.apache.http.conn.ssl.SSLConnectionSocketFactory sslSocketFactory;
	try {
	    // setup SSL
	    SSLContext sslcontext = org.apache.http.conn.ssl.SSLContexts.createDefault();
	    sslcontext.init(null, //
		    new TrustManager[] { TrustManagers.getTrustManager(allowAll) }, null);
	    SSLSocketFactory sSLSocketFactory = sslcontext.getSocketFactory();

	    // The unconnected socket is created only to read the protocols and cipher suites this SSL
	    // stack supports, which SslSupport then filters.
	    SSLSocket socket = (SSLSocket) sSLSocketFactory.createSocket();
	    sslSocketFactory = new org.apache.http.conn.ssl.SSLConnectionSocketFactory(//
		    sSLSocketFactory, //
		    SslSupport.selectProtocols(socket.getSupportedProtocols()), //
		    SslSupport.selectCipherSuites(socket.getSupportedCipherSuites()),
		    org.apache.http.conn.ssl.SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
	} catch (Exception e1) {
	    throw new RuntimeException(e1);
	}

	// Registers plain sockets for http and the custom SSL factory for https. Responses are parsed
	// through ResponseParserFactory, so malformed header lines do not fail the whole response.
	final org.apache.http.impl.conn.PoolingHttpClientConnectionManager connManager = new org.apache.http.impl.conn.PoolingHttpClientConnectionManager(//
		org.apache.http.config.RegistryBuilder.<org.apache.http.conn.socket.ConnectionSocketFactory>create() //
			.register("http", org.apache.http.conn.socket.PlainConnectionSocketFactory.INSTANCE) //
			.register("https", sslSocketFactory).build(),//
		new org.apache.http.impl.conn.ManagedHttpClientConnectionFactory(//
			new org.apache.http.impl.io.DefaultHttpRequestWriterFactory(),//
			new ResponseParserFactory()));

	connManager
		.setDefaultSocketConfig(org.apache.http.config.SocketConfig.custom()//
			.setTcpNoDelay(true)//
			.setSoKeepAlive(FileUtils.getSdkVersion() > 8)//
			.build());

	// Bad or unmappable bytes in header text are dropped instead of raising errors. A response
	// with more than 200 headers or a line over 2000 characters is rejected.
	connManager
		.setDefaultConnectionConfig(org.apache.http.config.ConnectionConfig.custom() //
			.setMalformedInputAction(CodingErrorAction.IGNORE) //
			.setUnmappableInputAction(CodingErrorAction.IGNORE) //
			.setCharset(charset) //
			.setMessageConstraints(//
				org.apache.http.config.MessageConstraints.custom() //
					.setMaxHeaderCount(200) //
					.setMaxLineLength(2 * 1000) //
					.build() //
			).setBufferSize(8192).build());
	// The pool holds at most 100 connections overall and 10 per host route.
	connManager.setMaxTotal(100);
	connManager.setDefaultMaxPerRoute(10);

	return connManager;
    }

    /**
     * The PLAINTEXT signature is the consumer secret and token secret joined by "&", then
     * URL-encoded. For example, "cs" and "ts" give "cs%26ts". An empty token secret gives "cs%26".
     */
    private static String buildPlaintextSignature(OAuthToken consumer, OAuthToken token,
                                                  String method) throws InvalidKeyException {
        if (!method.equals("PLAINTEXT")) {
            throw new InvalidKeyException();
        }

        boolean tokenEmpty = TextUtils.isEmpty(token.getSecret());
        String signature = tokenEmpty ? consumer.getSecret() + "&"
                : consumer.getSecret() + "&" + token.getSecret();
        return urlEncode(signature);
    }

    /**
     * Decides which methods may follow 301, 302 and 307 redirects in RedirectHandler. The
     * comparison ignores case.
     */
    static boolean isSafeMethod(String method) {
        return method.equalsIgnoreCase("GET")//
                || method.equalsIgnoreCase("HEAD")//
                || method.equalsIgnoreCase("LOCK")//
                || method.equalsIgnoreCase("MOVE")//
                || method.equalsIgnoreCase("PROPFIND")//
                || method.equalsIgnoreCase("COPY");
    }
}
