/*
 * Handles the save button of a new-file dialog. The checked radio button picks a base type, with
 * TXT for any unlisted id. An ODT or ODS extension typed in the name overrides that type. The
 * button is then disabled, and saveFile receives the panel, the full typed name, the type and the
 * dialog.
 */
package com.android.mixplorer;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.android.mixplorer.dialogs.BaseDialog;
import com.android.mixplorer.options.FileType;
import com.android.mixplorer.options.FileUtils;

class SaveClickListener implements View.OnClickListener {

    final com.android.miwidgets.FileListView panel;
    final RadioGroup radioGroup;
    final BaseDialog baseDialog;
    final BrowseController owner;

    SaveClickListener(BrowseController bottomBar, RadioGroup radioGroup, com.android.miwidgets.FileListView fileListView, BaseDialog baseDialog) {
        this.owner = bottomBar;
        this.radioGroup = radioGroup;
        this.panel = fileListView;
        this.baseDialog = baseDialog;
    }

    static final boolean assertionsDisabled = !BrowseController.class.desiredAssertionStatus();

    @Override
    public void onClick(View view) {
        FileType left;
        EditText editText = (EditText) BaseDialog.findSiblingView(view, R.string.enter_name);
        if (!BaseDialog.checkNotEmpty(this.owner.activity, editText, R.string.enter_name)) {
            switch (this.radioGroup.getCheckedRadioButtonId()) {
                case R.string.file_doc:
                    left = FileType.DOCX;
                    break;
                case R.string.file_pdf:
                    left = FileType.PDF;
                    break;
                case R.string.file_sheet:
                    left = FileType.XLSX;
                    break;
                case R.string.file_slide:
                    left = FileType.PPTX;
                    break;
                default:
                    left = FileType.TXT;
                    break;
            }
            // The button is disabled only after the name passes the empty check, so a rejected
            // name leaves it usable.
            view.setEnabled(false);
            if (!assertionsDisabled && editText.getText() == null) {
                throw new AssertionError();
            }
            String editString = editText.getText().toString();
            String ext = FileUtils.getExtension(editString);
            // The extension is matched against the enum names without regard to case. For example,
            // "plan.ODS" gives ODS whatever button is checked, while "plan.docx" keeps the
            // button's type.
            if (FileType.ODT.name().equalsIgnoreCase(ext)) {
                left = FileType.ODT;
            } else if (FileType.ODS.name().equalsIgnoreCase(ext)) {
                left = FileType.ODS;
            }
            // The typed text is passed whole, extension included.
            BrowseController.saveFile(this.owner, this.panel, editString, left, this.baseDialog);
        }
    }
}
