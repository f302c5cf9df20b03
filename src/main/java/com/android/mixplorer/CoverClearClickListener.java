/*
 * Remove button of the cover path prompt: it closes the prompt, drops the cover from the shared
 * AudioTags and blanks the preview image.
 */
package com.android.mixplorer;

import android.view.View;
import android.widget.ImageView;

import com.android.mixplorer.dialogs.BaseDialog;

class CoverClearClickListener implements android.view.View.OnClickListener {
    final CoverPickClickListener parent;

    final View view;

    CoverClearClickListener(CoverPickClickListener coverPickClickListener, View v) {
        parent = coverPickClickListener;
        view = v;
    }

    @Override
    public void onClick(View v) {
        ((BaseDialog) v.getTag()).dismiss();
        // With a null cover, SaveTagsClickListener strips all tags if every field is also empty.
        parent.tags.cover = null;
        ((ImageView) BaseDialog.findSiblingView(view, R.string.media_image)).setImageBitmap(null);
    }
}
