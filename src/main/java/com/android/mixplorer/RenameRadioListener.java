/*
 * Updates the rename dialog when the mode changes. It shows or hides the name and regex fields
 * found in the radio group's parent and fills the name field for the chosen mode. It then hides
 * the keyboard for auto-rename or focuses the field, and selects the whole text.
 */
package com.android.mixplorer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.android.miwidgets.MiEditText;
import com.android.mixplorer.options.FileUtils;

class RenameRadioListener implements RadioGroup.OnCheckedChangeListener {
    final String name;
    final FileItem item;
    final BrowseController owner;
    private static final boolean assertionsOff =
        !BrowseController.class.desiredAssertionStatus();

    RenameRadioListener(final BrowseController owner, final String name, final FileItem item) {
        this.owner = owner;
        this.name = name;
        this.item = item;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        String text = "";
        // This parent check runs only when assertions are enabled; otherwise a null parent fails
        // at the cast below.
        if (!assertionsOff && radioGroup.getParent() == null) {
            throw new AssertionError();
        }

        MiEditText et = (MiEditText) ((ViewGroup) radioGroup.getParent()).findViewById(R.string.enter_name);
        // The name field is hidden only for auto-rename, and the regex field is shown only for
        // regex.
        et.setVisibility((checkedId == R.string.auto_rename) ? View.GONE : View.VISIBLE);
        ((MiEditText) ((ViewGroup) radioGroup.getParent()).findViewById(R.string.regex))
                .setVisibility((checkedId == R.string.regex) ? View.VISIBLE : View.GONE);
        // name uses the stored name, full_name uses the file name, and extension uses
        // item.typeName. auto-rename, regex and any unmatched id leave the text empty.
        switch (checkedId) {
        case R.string.name:
            text = name;
            break;

        case R.string.full_name:
            text = item.getFileName();
            break;

        case R.string.extension:
            text = item.typeName;
            break;

        case R.string.auto_rename:
            text = "";
            break;

        case R.string.regex:
            text = "";
            break;
        }

        if (checkedId == R.string.auto_rename) {
            FileUtils.setKeyboardVisible(owner.activity, false);
        } else {
            et.focusInput();
        }

        et.setText(text);
        // Selecting the whole prefill lets typing replace it; with empty text the cursor simply
        // sits at 0.
        et.setSelection(0, text.length());
    }
}
