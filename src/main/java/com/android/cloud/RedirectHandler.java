package com.android.cloud;

import com.android.webdav.LockMethod;
import com.android.webdav.PropFindMethod;

final class RedirectHandler extends h.a.b.h.b.h_2 {

    @Override
    public boolean a(h.a.b.q request, h.a.b.s response, h.a.b.m.d_2 context) {
	int status = response.a().b();
	final String method = request.h().a();
	boolean allow = true;
	h.a.b.e_2 locationHeader = response.d("Location");
	switch (status) {
	case 301:
	case 307:
	    allow = ClientFactory.isSafeMethod(method);
	    break;

	case 302:
	    allow = ClientFactory.isSafeMethod(method)//
		    && locationHeader != null;
	    break;

	case 303:
	    break;

	default:
	    allow = false;
	    break;
	}

	return allow;
    }

    @Override
    public h.a.b.b.c.p b(h.a.b.q request, h.a.b.s response, h.a.b.m.d_2 context) {
	final String method = request.h().a();

	if (method.equalsIgnoreCase("PROPFIND"))
	    return new PropFindMethod(c(request, response, context));
	else if (method.equalsIgnoreCase("LOCK"))
	    return new LockMethod(c(request, response, context));

	return super.b(request, response, context);
    }
}
