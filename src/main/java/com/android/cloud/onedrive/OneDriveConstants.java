/*
 * Holds the sign-in endpoints, the requested scopes and the timestamp pattern. getVersion uses the
 * authorize URI, and both token requests use the token and redirect URIs. resolveAuth checks the
 * redirect prefix, refreshes send the scopes, and DriveItem parses "updated_time" with dateFormat.
 */
package com.android.cloud.onedrive;

import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public abstract class OneDriveConstants {
	protected static final Uri authorizeUri = Uri.parse("https://login.live.com/oauth20_authorize.srf");
	protected static final Uri tokenUri = Uri.parse("https://login.live.com/oauth20_token.srf");
	protected static final Uri redirectUri = Uri.parse("https://login.live.com/oauth20_desktop.srf");
	protected static final List<String> scopes = Arrays.asList("wl.signin", "wl.basic", "wl.offline_access", "wl.skydrive_update");
	protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);

}
