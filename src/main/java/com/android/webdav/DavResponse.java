/*
 * Holds one multistatus response's href and propstat. The getters never return null: they
 * substitute an empty href or an empty DavPropStat and store it.
 */
package com.android.webdav;

import org.w3c.dom.Element;

import com.android.util.XmlUtils;

public class DavResponse {
	protected String href;
	protected DavPropStat propStat;

	public DavResponse() {
	}

	public DavResponse(Element elem) {
		href = XmlUtils.getChildText2(elem, "href");
		propStat = new DavPropStat(XmlUtils.findChild(elem, "propstat"));
	}

	public String getHref() {
		if (href == null)
			href = "";
		return href;
	}

	public DavPropStat getPropStat() {
		if (propStat == null)
			propStat = new DavPropStat();
		return propStat;
	}
}
