/*
 * Supplies a token string and a Range, and CloudClient.getTokenSource returns one.
 */
package com.android.cloud;

public interface TokenSource
{
	public String getToken();

	Range getRange();
}
