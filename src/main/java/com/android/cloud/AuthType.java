/*
 * Authorization schemes that CloudClient.executeRequest hands to ClientFactory.addAuthorization.
 */
package com.android.cloud;

public enum AuthType
{
	NONE, BASIC, OAUTH, BEARER, TOKEN, NTLM, DIGEST
}
