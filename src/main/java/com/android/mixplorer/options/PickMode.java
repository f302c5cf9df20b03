/*
 * Lists the pick modes: NORMAL alongside three picking variants.
 */
package com.android.mixplorer.options;

public enum PickMode {
	NORMAL, PICK, PICK_FOLDER, PICK_RINGTONE;
}
