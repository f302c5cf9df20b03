/*
 * Confirms a move-or-copy choice for a set of files, then hands the set, the target path and the
 * move flag to executeOperationOnSet.
 */
package com.android.mixplorer;

import android.view.View;
import android.widget.RadioGroup;

import java.util.Set;

class MoveCopyClick implements View.OnClickListener {
    final RadioGroup radioGroup;
    final Set files;
    final String path;
    final BrowseController owner;

    MoveCopyClick(final BrowseController owner, final RadioGroup radioGroup, final Set files, final String path) {
        this.owner = owner;
        this.radioGroup = radioGroup;
        this.files = files;
        this.path = path;
    }

    @Override
    public void onClick(View view) {
        boolean move = false;
        // move is true only for the move button; any other id, including -1 when nothing is
        // checked, leaves it false.
        switch (radioGroup.getCheckedRadioButtonId()) {
        case R.string.move:
            move = true;
            break;
        }

        owner.executeOperationOnSet(files, path, move);
    }
}
