/*
 * Header-line parser that does not fail on a malformed line. That line is kept as a header whose
 * name is the whole raw line and whose value is null, so the rest of the response can still be
 * parsed.
 */
package com.android.cloud;

import org.apache.http.ParseException;

class LenientHeaderParser extends org.apache.http.message.BasicLineParser {
    final ResponseParserFactory parserFactory;

    LenientHeaderParser(ResponseParserFactory parserFactory) {
	this.parserFactory = parserFactory;
    }

    @Override
    public org.apache.http.Header parseHeader(org.apache.http.util.CharArrayBuffer buffer) {
	try {
	    return super.parseHeader(buffer);
	} catch (ParseException e) {
	    return new org.apache.http.message.BasicHeader(buffer.toString(), null);
	}
    }
}
