/*
 * Creates the response parser for each pooled connection. It is the default parser, except that
 * header lines go through LenientHeaderParser so a malformed header does not fail the response.
 */
package com.android.cloud;

final class ResponseParserFactory extends org.apache.http.impl.io.DefaultHttpResponseParserFactory {
    @Override
    public org.apache.http.io.HttpMessageParser create(org.apache.http.io.SessionInputBuffer buffer, org.apache.http.config.MessageConstraints constraints) {
	return new org.apache.http.impl.io.DefaultHttpResponseParser(buffer, new LenientHeaderParser(this), org.apache.http.impl.DefaultHttpResponseFactory.INSTANCE, constraints);
    }
}
