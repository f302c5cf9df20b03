/*
 * Holds one remote location entry: index, type, URI, display name, credentials, free-form settings
 * text and flags. The settings text is parsed lazily into Properties, cached, and cleared by
 * setSettings; charset, remote path and trust flag are read from it with defaults. Entries order
 * and compare equal by the URI's string form.
 */
package com.android.mixplorer;

import android.net.Uri;
import android.text.TextUtils;

import com.android.mixplorer.archive.ProtocolHandler;
import com.android.mixplorer.menu.MenuType;
import com.android.util.UriUtils;

import java.io.ByteArrayInputStream;
import java.util.Locale;
import java.util.Properties;

public class RemoteEntry implements Comparable {
	private int index;
	private int type;
	private Uri uri;
	private String name;
	private String user;
	private String password;
	private String settings;
	private Properties properties;
	private int flags;

	/**
	 * Defaults: index 0, the BOOKMARK type ordinal, empty strings for every text field and no
	 * flags.
	 */
	public RemoteEntry() {
		this(0, MenuType.BOOKMARK.ordinal(), "", "", "", "", "", 0);
	}

	public RemoteEntry(int index, int type, String uri,
			String name, String user, String password,
			String settings, int flags) {
		this.index = index;
		this.type = type;
		this.uri = UriUtils.rebuildUri(uri);
		this.name = name;
		this.user = user;
		this.password = password;
		this.settings = settings;
		this.properties = null;
		this.flags = flags;
	}

	public int getIndex() {
		return this.index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCredentials(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public int getType() {
		return this.type;
	}

	public void setSettings(String settings) {
		this.settings = settings;
		// Drops the cached Properties so the next getProperties call parses the new text.
		this.properties = null;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return this.name;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * Orders by URI string; a null or non-RemoteEntry argument compares as equal (0).
	 */
	public int compareTo(Object other) {
		if ((other == null) || (!(other instanceof RemoteEntry)))
			return 0;
		return this.uri.toString().compareTo(
				((RemoteEntry) other).uri.toString());
	}

	public String getUser() {
		return this.user;
	}

	public String getPassword() {
		return this.password;
	}

	public boolean equals(Object other) {
		return (other != null)
				&& ((other instanceof RemoteEntry))
				&& (this.uri.toString().equals(((RemoteEntry) other).uri
						.toString()));
	}

	/**
	 * Trimmed and upper-cased, so " utf-8 " yields "UTF-8"; a missing or empty value defaults to
	 * UTF-8.
	 */
	public String getCharset() {
		String str = getProperties().getProperty("charset");
		if (!TextUtils.isEmpty(str))
			str = str.trim().toUpperCase(Locale.US);
		else
			str = "UTF-8";
		return str;
	}

	public Properties getProperties() {
		// Parse failures are swallowed, leaving an empty or partial Properties that stays cached;
		// a null settings string also ends with empty properties.
		if (this.properties == null) {
			this.properties = new Properties();
			try {
				this.properties.load(new ByteArrayInputStream(this.settings
						.getBytes("UTF-8")));
			} catch (Exception ignored) {
			}
		}
		return this.properties;
	}

	public String getSettings() {
		return this.settings;
	}

	public int getFlags() {
		return this.flags;
	}

	/**
	 * A value of data/dir becomes /data/dir; a missing or empty value gives an empty string.
	 */
	public String getRemotePath() {
		String str = getProperties().getProperty("remote");
		if (!TextUtils.isEmpty(str)) {
			// The remote value is non-empty here, so charAt(0) always has a character to
			// read.
			if (str.charAt(0) != '/')
				str = "/" + str;
		} else
			str = "";
		return str;
	}

	public Uri getUri() {
		return this.uri;
	}

	public String getHost() {
		return this.uri.getHost();
	}

	public ProtocolHandler getConnection() {
		return ProtocolHandler.fromUri(this.uri);
	}

	public int getPort() {
		return this.uri.getPort();
	}

	/**
	 * Only a trimmed, case-insensitive true or 1 counts as trusted; anything else, including a
	 * missing key, is false.
	 */
	public boolean isTrusted() {
		String str = getProperties().getProperty("trust");
		if (!TextUtils.isEmpty(str))
			try {
				if ((str.trim().equalsIgnoreCase("true"))
						|| (str.trim().equalsIgnoreCase("1")))
					return true;
			} catch (Exception ignored) {
			}
		return false;
	}
}
