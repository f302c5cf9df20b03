/*
 * Tells the connection pool how long an idle connection may be kept. The default is 30 seconds,
 * shortened to the server's Keep-Alive timeout when that is smaller.
 */
package com.android.cloud;

class KeepAliveTimeoutStrategy implements org.apache.http.conn.ConnectionKeepAliveStrategy {

    @Override
    public long getKeepAliveDuration(org.apache.http.HttpResponse response, org.apache.http.protocol.HttpContext context) {
	final long DEFAULT = 30 * 1000;
	long keepAlive = DEFAULT;

	org.apache.http.HeaderElementIterator it = new org.apache.http.message.BasicHeaderElementIterator(response.headerIterator("Keep-Alive"));
	while (it.hasNext()) {
	    org.apache.http.HeaderElement header = it.nextElement();
	    String param = header.getName();
	    String value = header.getValue();
	    if (value != null && param.equalsIgnoreCase("timeout")) {
		try {
		    // The header gives seconds: "timeout=5" gives 5000 ms, while "timeout=60" still leaves
		    // 30000 ms. Values that are not numbers are skipped.
		    keepAlive = Math.min(keepAlive, Long.parseLong(value) * 1000);
		} catch (NumberFormatException ignore) {
		}
	    }
	}
	return keepAlive;
    }

}
