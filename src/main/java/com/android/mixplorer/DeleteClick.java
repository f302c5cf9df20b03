/*
 * Confirms a delete. It maps the checked radio button to a DeleteMode, creates a DELETE operation
 * for the file set, and runs it with the mode stored as a property.
 */
package com.android.mixplorer;

import android.view.View;
import android.widget.RadioGroup;

import com.android.mixplorer.menu.OperationType;
import com.android.mixplorer.options.DeleteMode;
import com.android.mixplorer.options.FileUtils;

import java.util.Properties;
import java.util.Set;

class DeleteClick implements View.OnClickListener {
    final RadioGroup radioGroup;
    final Set files;
    final BrowseController owner;

    DeleteClick(final BrowseController owner, final RadioGroup radioGroup, final Set files) {
        this.owner = owner;
        this.radioGroup = radioGroup;
        this.files = files;
    }

    @Override
    public void onClick(View view) {
        DeleteMode mode = DeleteMode.NORMAL;

        // With no radio group, the mode stays NORMAL.
        if (radioGroup != null) {
            int checkedId = radioGroup.getCheckedRadioButtonId();
            // Trash moves the items into the trash folder of their storage.
            if (checkedId == R.string.trash) {
                mode = DeleteMode.TRASH;
            }

            // The three checks are independent and compare against distinct resource ids, so at
            // most one matches. Any other id, or -1 when nothing is checked, keeps NORMAL.
            if (checkedId == R.string.shredder) {
                mode = DeleteMode.SHRED;
            }

            if (checkedId == R.string.batch_delete) {
                mode = DeleteMode.BATCH;
            }
        }

        int operationId = owner.createOperation(files, OperationType.DELETE);
        Properties properties = new Properties();
        // The mode is stored as its ordinal in string form, so reordering DeleteMode changes which
        // mode the receiver reads.
        properties.put(DeleteMode.MODE_KEY, "" + mode.ordinal());
        owner.runOperation(operationId, null, properties);
    }
}
