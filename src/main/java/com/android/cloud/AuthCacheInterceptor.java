/*
 * Adds preemptive Basic authentication to outgoing requests. Before each request, if the target
 * auth state has no scheme yet, it looks up credentials for the target host and port and installs
 * a Basic scheme with them. The first request then already carries credentials instead of waiting
 * for a 401 challenge. If no credentials are stored, the state is left unchanged.
 */
package com.android.cloud;

import org.apache.http.HttpHost;

final class AuthCacheInterceptor implements org.apache.http.HttpRequestInterceptor {

    @Override
    public void process(org.apache.http.HttpRequest request, org.apache.http.protocol.HttpContext context) {
	org.apache.http.client.protocol.HttpClientContext clientContext = (org.apache.http.client.protocol.HttpClientContext) context;
	org.apache.http.auth.AuthState authCache = clientContext.getTargetAuthState();
	org.apache.http.client.CredentialsProvider credsProvider = clientContext.getCredentialsProvider();
	HttpHost targetHost = (HttpHost) clientContext.getAttribute("http.target_host");

	// If not auth scheme has been initialized yet
	if (authCache.getAuthScheme() == null) {
	    org.apache.http.auth.AuthScope authScope = new org.apache.http.auth.AuthScope(targetHost.getHostName(), targetHost.getPort());
	    // Obtain credentials matching the target host
	    org.apache.http.auth.Credentials authScheme = credsProvider.getCredentials(authScope);
	    if (authScheme != null) {
		authCache.update(new org.apache.http.impl.auth.BasicScheme(), authScheme);
	    }
	}
    }
}
