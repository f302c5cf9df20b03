package com.android.cloud;

final class ResponseParserFactory extends h.a.b.h.g.j_2 {
    @Override
    public h.a.b.i.b_2 a(h.a.b.i.g_2 buffer, h.a.b.d.d_2 constraints) {
	return new h.a.b.h.g.i_2(buffer, new LenientHeaderParser(this), h.a.b.h.d_2.a, constraints);
    }
}
