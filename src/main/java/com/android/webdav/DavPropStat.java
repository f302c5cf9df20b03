/*
 * Wraps one propstat element as the DavProperties read from its prop child plus the status text.
 * The empty constructor leaves both fields null.
 */
package com.android.webdav;

import org.w3c.dom.Element;

import com.android.util.XmlUtils;

public class DavPropStat {

	protected DavProperties props;
	protected String status;

	public DavPropStat() {
	}

	public DavPropStat(Element element) {
		props = new DavProperties(XmlUtils.findChild(element, "prop"));
		status = XmlUtils.getChildText2(element,"status");
	}

	public DavProperties getProps() {
		return props;
	}
}
