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
    private static h.a.b.r authInterceptor = new AuthCacheInterceptor();

    private static h.a.b.b.a.a_2 createClientBuilder() {
	return h.a.b.b.a.a_2.a() //
		.a(false) //
		.b(true) //
		.d(30 * 1000) //
		.c(30 * 1000) //
		.b(30 * 1000)//
		.a(20) //
		.c(true) //
		.e(false) //
		.a(Arrays.asList( //
			"NTLM", //
			"Digest", //
			"Bearer", //
			"OAuth" //
			)) //
		.b(Arrays.asList("Basic")) //
		.a();
    }

    public static h.a.b.h.b.e_2 createClient(Charset charset, boolean allowAll) {
	return h.a.b.h.b.k_2.a() //
		.a(createConnectionManager(charset, allowAll)) //
		.a(new h.a.b.h.b.d_2()) //
		.a(new h.a.b.h.c.u(h.a.b.h.c.j_2.a, null)) //
		.a(createClientBuilder()) //
		.a(authInterceptor) //
		.a(new h.a.b.b.e.b_2()) //
		.a(new h.a.b.b.e.h_2()) //
		.a(new KeepAliveTimeoutStrategy()) //
		.c() //
		.b() //
		.a(userAgent) //
		.a(createRedirectHandler()) //
		.d();
    }

    public static String buildOAuthHeader(OAuthToken oauthConsumer,
	    OAuthToken accessToken, String signatureMethod) throws InvalidKeyException {
	StringBuilder authorization = new StringBuilder();
	authorization.append("realm=\"\", oauth_version=\"1.0\"");

        authorization.append(", oauth_signature_method=\"").append(signatureMethod).append("\"");
        authorization.append(", oauth_consumer_key=\"").append(urlEncode(oauthConsumer.getKey())).append("\"");
        authorization.append(", oauth_signature=\"").append(
                buildPlaintextSignature(oauthConsumer, accessToken, signatureMethod)).append("\"");
        if (accessToken.getKey() != null) {
            authorization.append(", oauth_token=\"").append(urlEncode(accessToken.getKey())).append("\"");
        }
        authorization.append(", oauth_nonce=\"").append((int)(Math.random() * 100000000)).append("\"");
        authorization.append(", oauth_timestamp=\"").append(System.currentTimeMillis() / 1000).append("\"");
	return authorization.toString();
    }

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

    public static void addAuthorization(h.a.b.b.c.l_2 request, OAuthToken token, OAuthToken accessToken, AuthType authType) throws InvalidKeyException {

        String header;

	switch (authType) {
	case TOKEN:
	    header = ": " + accessToken.getKey() ;
	    break;
	case BEARER:
	    header = ": Bearer " + accessToken.getKey();
	    break;
	case BASIC:
	    String s = accessToken.getKey() + ":" + accessToken.getSecret();
	    header = ": Basic " + Base64Utils.encode(s.getBytes());
	    break;
	case OAUTH:
	    header = ": OAuth " + buildOAuthHeader(token, accessToken, "PLAINTEXT");
	    break;
	default:
	    return;
	}

	h.a.b.n.d_2 buf = new h.a.b.n.d_2(32);
	final String headerName = "Authorization";
	buf.a(headerName);

	byte[] headerValue = h.a.b.n.e_2.a(header, "UTF-8");
	buf.a(headerValue, 0, headerValue.length);

	request.a(new h.a.b.j.p(buf));
    }

    private static h.a.b.b.l_2 createRedirectHandler() {
	return new RedirectHandler();
    }

    private static h.a.b.e.h_2 createConnectionManager(Charset charset, boolean allowAll) {
	h.a.b.e.c.d_2 sslSocketFactory;
	try {
	    // setup SSL
	    SSLContext sslcontext = h.a.b.e.c.e_2.a();
	    sslcontext.init(null, //
		    new TrustManager[] { TrustManagers.getTrustManager(allowAll) }, null);
	    SSLSocketFactory sSLSocketFactory = sslcontext.getSocketFactory();

	    SSLSocket socket = (SSLSocket) sSLSocketFactory.createSocket();
	    sslSocketFactory = new h.a.b.e.c.d_2(//
		    sSLSocketFactory, //
		    SslSupport.selectProtocols(socket.getSupportedProtocols()), //
		    SslSupport.selectCipherSuites(socket.getSupportedCipherSuites()),
		    h.a.b.e.c.d_2.a);
	} catch (Exception e1) {
	    throw new RuntimeException(e1);
	}

	final h.a.b.h.c.p connManager = new h.a.b.h.c.p(//
		h.a.b.d.g_2.a() //
			.a("http", h.a.b.e.b.c_2.a) //
			.a("https", sslSocketFactory).b(),//
		new h.a.b.h.c.o(//
			new h.a.b.h.g.h_2(),//
			new ResponseParserFactory()));

	connManager
		.a(h.a.b.d.h_2.a()//
			.b(true)//
			.a(FileUtils.getSdkVersion() > 8)//
			.a());

	connManager
		.a(h.a.b.d.a_2.a() //
			.a(CodingErrorAction.IGNORE) //
			.b(CodingErrorAction.IGNORE) //
			.a(charset) //
			.a(//
				h.a.b.d.d_2.a() //
					.b(200) //
					.a(2 * 1000) //
					.a() //
			).a(8192).a());
	connManager.a(100);
	connManager.b(10);

	return connManager;
    }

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

    static boolean isSafeMethod(String method) {
        return method.equalsIgnoreCase("GET")//
                || method.equalsIgnoreCase("HEAD")//
                || method.equalsIgnoreCase("LOCK")//
                || method.equalsIgnoreCase("MOVE")//
                || method.equalsIgnoreCase("PROPFIND")//
                || method.equalsIgnoreCase("COPY");
    }
}
