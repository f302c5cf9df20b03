/*
 * Checks dialog input; if it returns false, TextInputDialog stays open and accepts OK again.
 */
package com.android.mixplorer.dialogs;

import android.view.View;

public interface InputValidator
{
	boolean validate(View view, String input);
}
