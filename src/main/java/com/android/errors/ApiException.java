/*
 * Checked exception created with or without a message.
 */
package com.android.errors;

public class ApiException extends Exception
{

	public ApiException()
	{
	}

	public ApiException(String message)
	{
		super(message);
	}

}
