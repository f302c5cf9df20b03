/*
 * Reads total and used storage counts from the totalquota and usedquota child texts of an XML
 * reply and exposes them as a Range alongside a fixed token. Any value that is missing or fails to
 * parse stays 0.
 */
package com.android.idrive;

import com.android.cloud.Range;
import com.android.cloud.TokenSource;
import com.android.util.XmlUtils;

import org.w3c.dom.Element;

public class AccountQuota implements TokenSource
{
	private long totalQuota;
	private long usedQuota;
	private Range quota;

	public AccountQuota(Element element)
	{
		try
		{
			totalQuota = Long.parseLong(XmlUtils.getChildText(element, "totalquota"));
		}
		catch(Exception e)
		{					
		}

		try
		{
			usedQuota = Long.parseLong(XmlUtils.getChildText(element, "usedquota"));
		}
		catch(Exception e)
		{					
		}
		
		quota = new Range(totalQuota, usedQuota);
	}

	@Override
	public String getToken()
	{
		return "unknown";
	}

	@Override
	public Range getRange()
	{
		return quota;
	}
}
