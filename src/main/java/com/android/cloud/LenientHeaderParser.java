package com.android.cloud;

import h.a.b.aa;

class LenientHeaderParser extends h.a.b.j.j_2 {
    final ResponseParserFactory parserFactory;

    LenientHeaderParser(ResponseParserFactory parserFactory) {
	this.parserFactory = parserFactory;
    }

    @Override
    public h.a.b.e_2 a(h.a.b.n.d_2 buffer) {
	try {
	    return super.a(buffer);
	} catch (aa e) {
	    return new h.a.b.j.b_2(buffer.toString(), null);
	}
    }
}
