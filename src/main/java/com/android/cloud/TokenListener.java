/*
 * Callback that receives a replacement OAuthToken through onTokenChanged.
 */
package com.android.cloud;

public interface TokenListener
{
	public void onTokenChanged(OAuthToken token);
}
