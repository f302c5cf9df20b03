package com.android.cloud;

class KeepAliveTimeoutStrategy implements h.a.b.e.b_2 {

    @Override
    public long a(h.a.b.s response, h.a.b.m.d_2 context) {
	final long DEFAULT = 30 * 1000;
	long keepAlive = DEFAULT;

	h.a.b.g_2 it = new h.a.b.j.d_2(response.f("Keep-Alive"));
	while (it.hasNext()) {
	    h.a.b.f_2 header = it.a();
	    String param = header.a();
	    String value = header.b();
	    if (value != null && param.equalsIgnoreCase("timeout")) {
		try {
		    keepAlive = Math.min(keepAlive, Long.parseLong(value) * 1000);
		} catch (NumberFormatException ignore) {
		}
	    }
	}
	return keepAlive;
    }

}
