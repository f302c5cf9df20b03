/*
 * Checked exception that can carry an EncryptedArchiveFs in its public response field, which is
 * null when built without one.
 */
package com.android.errors;

import com.android.mixplorer.archive.EncryptedArchiveFs;

public class HttpResultException extends Exception
{

	public EncryptedArchiveFs response;

	public HttpResultException()
	{
	}

	public HttpResultException(EncryptedArchiveFs response)
	{
		super();
		this.response = response;
	}

}
