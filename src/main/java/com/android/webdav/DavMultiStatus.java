/*
 * Wraps every "response" child of a multistatus element as a DavResponse, in document order, and
 * keeps the response description text. listFolder relies on this order when it drops the first
 * entry.
 */
package com.android.webdav;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

import com.android.util.XmlUtils;

public class DavMultiStatus {

	protected List responses = new ArrayList();
	protected String responseDescription;

	public DavMultiStatus(Element element) {
		List children = XmlUtils.findChildren(element,"response");
		for (Iterator itr = children.iterator(); itr.hasNext();) {
			Element child = (Element) itr.next();
			responses.add(new DavResponse(child));
		}
		responseDescription = XmlUtils.getChildText2(element, "responsedescription");
	}

	public List getResponses() {
		if (responses == null)
			responses = new ArrayList();
		return responses;
	}
}
