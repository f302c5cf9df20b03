/*
 * Reads the quota element of a user reply into a Range built from its limit and usage values.
 */
package com.android.sugarsync;

import com.android.cloud.Range;
import com.android.cloud.TokenSource;
import com.android.util.XmlUtils;

import org.w3c.dom.Element;

public class QuotaInfo implements TokenSource {
    private String token;
    private Range quota;
    
	/**
	 * A missing or unparsable limit or usage leaves that value at 0 instead of failing
	 * construction.
	 */
	public QuotaInfo(Element root) {
        long limit = 0, usage = 0;
        root = XmlUtils.findChild(root, "quota");
        try {
            limit = Long.parseLong(XmlUtils.getChildText(root, "limit"));
        } catch (Exception e) {
            /* Ignore */
        }
        try {
            usage = Long.parseLong(XmlUtils.getChildText(root, "usage"));
        } catch (Exception e) {
            /* Ignore */
        }
        quota = new Range(limit, usage);
    }

    @Override
	public String getToken() {
        return token;
    }

    @Override
	public Range getRange() {
        return quota;
    }
}
