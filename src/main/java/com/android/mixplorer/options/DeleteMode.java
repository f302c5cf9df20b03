/*
 * Lists the delete modes, with a settings key and a default stored value.
 */
package com.android.mixplorer.options;

public enum DeleteMode {
	NORMAL, TRASH, SHRED, BATCH;

	public static String MODE_KEY = "delete_mode";

	public static String DEFAULT_VALUE = "0";
}
