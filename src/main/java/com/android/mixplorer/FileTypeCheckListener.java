/*
 * Keeps the name field of a new-file dialog in step with the chosen file type. When a type button
 * is checked, the name field is found in the radio group's parent. The field's text is cut to its
 * trimmed stem, or replaced by the default new-file name when empty, and the type's lowercase
 * extension is appended. The stem part is then selected.
 */
package com.android.mixplorer;

import android.text.Editable;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.android.miwidgets.MiEditText;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.options.FileType;
import com.android.mixplorer.options.FileUtils;

class FileTypeCheckListener implements RadioGroup.OnCheckedChangeListener {

    final BrowseController owner;

    FileTypeCheckListener(BrowseController bottomBar) {
        this.owner = bottomBar;
    }

    static final boolean assertionsDisabled = !BrowseController.class.desiredAssertionStatus();

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int resId) {
        FileType type;
        if (!assertionsDisabled && radioGroup.getParent() == null) {
            throw new AssertionError();
        }
        MiEditText editText = (MiEditText) ((ViewGroup) radioGroup.getParent()).findViewById(R.string.enter_name);
        // Radio buttons use string resource ids as their view ids. Any id not listed here maps to
        // TXT.
        switch (resId) {
            case R.string.file_doc:
                type = FileType.DOCX;
                break;
            case R.string.file_pdf:
                type = FileType.PDF;
                break;
            case R.string.file_sheet:
                type = FileType.XLSX;
                break;
            case R.string.file_slide:
                type = FileType.PPTX;
                break;
            default:
                type = FileType.TXT;
                break;
        }
        // Keep the typed name and put the chosen type's extension after it
        Editable text = editText.getText();
        CharSequence filterExt;
        if (TextUtils.isEmpty(text)) {
            filterExt = StringResources.getPlainString(R.string.new_file_name);
        } else {
            filterExt = FileUtils.getStem(text.toString()).trim();
        }
        // The extension is the enum name in lowercase. For example, with the PDF button checked, a
        // stem of "report" gives "report.pdf", and characters 0 to 6 are then selected.
        editText.setText((filterExt + ".") + type.name().toLowerCase());
        editText.setSelection(0, filterExt.length());
    }
}
