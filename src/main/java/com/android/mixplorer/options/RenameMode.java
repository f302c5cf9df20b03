/*
 * Lists rename modes, with settings keys for the mode and for a regex.
 */
package com.android.mixplorer.options;

public enum RenameMode {
	NAME, FULL_NAME, EXTENSION, REGEX, AUTO_RENAME;

	public static String MODE_KEY = "rename_mode";

	public static String REGEX_KEY = "regex";

	public static String DEFAULT_VALUE = "0";
}
