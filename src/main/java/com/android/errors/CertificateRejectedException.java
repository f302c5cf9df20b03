/*
 * Certificate error that CloudClient.executeRequest finds among an SSLException's causes and
 * rethrows unchanged.
 */
package com.android.errors;

import java.security.cert.CertificateException;

public class CertificateRejectedException extends CertificateException
{
	public CertificateRejectedException(String msg)
	{
		super(msg);
	}
}
