package com.android.cloud;

import h.a.b.n_2;

final class AuthCacheInterceptor implements h.a.b.r {

    @Override
    public void a(h.a.b.q request, h.a.b.m.d_2 context) {
	h.a.b.b.e.a_2 clientContext = (h.a.b.b.e.a_2) context;
	h.a.b.a.f_2 authCache = clientContext.k();
	h.a.b.b.h_2 credsProvider = clientContext.i();
	n_2 targetHost = (n_2) clientContext.a("http.target_host");

	// If not auth scheme has been initialized yet
	if (authCache.c() == null) {
	    h.a.b.a.e_2 authScope = new h.a.b.a.e_2(targetHost.a(), targetHost.b());
	    // Obtain credentials matching the target host
	    h.a.b.a.k_2 authScheme = credsProvider.a(authScope);
	    if (authScheme != null) {
		authCache.a(new h.a.b.h.a.b_2(), authScheme);
	    }
	}
    }
}
