/*
 * Maps address schemes to bookmark kinds, each with four capability flags. fromPath rebuilds a Uri
 * from a path string with UriUtils, and fromUri compares that Uri's scheme with each constant in
 * declaration order, ignoring case, and returns the first match. Each constant parses its own bare
 * Uri once, when the enum is loaded.
 */
package com.android.mixplorer.archive;

import android.net.Uri;

import com.android.util.UriUtils;

/**
 * The schemes a bookmarked server or account can have. usesUri: the file system opens items by
 * the path of their address; hasAccountLogin: the account signs in with user name and password;
 * directConnect: the account is connected in the browser at its address; loginSupported: a
 * bookmark of this kind can be signed in again. toString() gives the scheme.
 */
public enum ProtocolHandler {
	/**
	 * The four flags follow the constructor's order: usesUri, hasAccountLogin, directConnect,
	 * loginSupported. For example, MEGA sets only hasAccountLogin and loginSupported.
	 */
	FTP("ftp", true, false, false, false),
	FTPS("ftps", true, false, false, false),
	FTPES("ftpes", true, false, false, false),
	SFTP("sftp", true, false, false, false),
	DROPBOX("dropbox", false, false, true, true),
	BOX("box", false, false, false, true),
	ONE_DRIVE("onedrive", false, false, false, true),
	DRIVE("drive", false, false, false, true),
	MEGA("mega", false, true, false, true),
	COPY("copy", false, false, false, true),
	MEDIA_FIRE("mediafire", false, true, false, true),
	FOR_SYNC("foursync", false, false, false, true),
	RAPID_SHARE("rapidshare", false, true, false, true),
	IDRIVE("idrive", false, true, false, true),
	BAIDU("baidu", false, false, false, true),
	VDISK("vdisk", false, false, false, true),
	KUAIPAN("kuaipan", false, false, false, true),
	KANBOX("kanbox", false, false, false, true),
	HUBIC("hubic", false, false, false, true),
	MEO("meo", false, false, false, true),
	HI_DRIVE("hidrive", false, false, false, true),
	SUGAR_SYNC("sugarsync", false, true, false, true),
	DAV("dav", true, false, false, false),
	DAVS("davs", true, false, false, false),
	WEBDAV("webdav", true, false, false, false),
	WEBDAVS("webdavs", true, false, false, false),
	HTTP("http", true, false, false, false),
	HTTPS("https", true, false, false, false),
	/**
	 * The scheme here differs from the constant's name, so toString gives "btgoep" and fromUri
	 * only recognises "btgoep".
	 */
	BLUETOOTH("btgoep", false, false, false, false),
	SMB("smb", false, false, false, false),
	MTP("mtp", false, false, false, false),
	NFS("nfs", false, false, false, false);

	private final String scheme;
	/** The bare address of the kind, "scheme://". */
	public final Uri uri;
	public final boolean usesUri;
	public final boolean hasAccountLogin;
	public final boolean directConnect;
	public final boolean loginSupported;

	ProtocolHandler(String scheme, boolean usesUri, boolean hasAccountLogin, boolean directConnect, boolean loginSupported) {
		this.scheme = scheme;
		this.uri = Uri.parse(scheme + "://");
		this.usesUri = usesUri;
		this.hasAccountLogin = hasAccountLogin;
		this.directConnect = directConnect;
		this.loginSupported = loginSupported;
	}

	/** The kind of the address's scheme, or null when the scheme is missing or unknown. */
	public static ProtocolHandler fromUri(Uri uri) {
		// A null Uri, or one without a scheme such as a plain "/sdcard" path, skips the loop and
		// returns null.
		String scheme = uri == null ? null : uri.getScheme();
		if (scheme != null) {
			for (ProtocolHandler handler : values()) {
				if (handler.scheme.equalsIgnoreCase(scheme)) {
					return handler;
				}
			}
		}
		return null;
	}

	public static ProtocolHandler fromPath(String path) {
		// A null path returns null without calling rebuildUri; otherwise the rebuilt Uri is looked
		// up by its scheme.
		return path == null ? null : fromUri(UriUtils.rebuildUri(path));
	}

	@Override
	public String toString() {
		// Gives the scheme, not the constant's name: ONE_DRIVE prints "onedrive".
		return scheme;
	}
}
