/*
 * Rebuilds a URI, copying the raw path and query text verbatim from the string as encoded parts.
 */
package com.android.util;

import android.net.Uri;

public class UriUtils {
  public static Uri rebuildUri(final String url) {
    final Uri uri = Uri.parse(url);
    int startQ = url.indexOf("?");
    final String scheme = uri.getScheme();
    final String authority = uri.getAuthority();
    int start = scheme != null ? scheme.length() + "://".length() : 0;
    start += authority != null ? authority.length() : 0;
    final String path = startQ > 0 ? url.substring(start, startQ) : url
        .substring(start);
    final String query = startQ > 0 ? url.substring(startQ + 1) : null;
    return new Uri.Builder().scheme(uri.getScheme())
        .encodedAuthority(uri.getAuthority()).encodedPath(path)
        .encodedQuery(query).encodedFragment(null).build();
  }
}
