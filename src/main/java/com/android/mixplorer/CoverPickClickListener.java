/*
 * Opens a path prompt for choosing a cover image, prefilled with the external storage root. The
 * typed path goes to CoverPathCallback and the extra Remove button to CoverClearClickListener.
 * Both get the clicked image view and this listener's AudioTags, the same object
 * SaveTagsClickListener later fills.
 */
package com.android.mixplorer;

import android.os.Environment;
import android.view.View;

import com.android.mixplorer.dialogs.TextInputDialog;
import com.android.mixplorer.menu.StringResources;

import lib.mp3.AudioTags;

class CoverPickClickListener implements android.view.View.OnClickListener {
    final MediaTagEditor owner;

    final AudioTags tags;

    CoverPickClickListener(MediaTagEditor editor, AudioTags audioTags) {
        owner = editor;
        tags = audioTags;
    }

    @Override
    public void onClick(View v) {
        String coverPath = Environment.getExternalStorageDirectory().getPath();
        String prompt = StringResources.getPlainString(R.string.enter_path);
        // The trailing 0 and path length span the prefilled text from start to end.
        new TextInputDialog(owner.host.getActivity(), StringResources.getPlainString(R.string.path), prompt,
                coverPath, prompt, new CoverPathCallback(this, v), 0, coverPath.length())
                .addButton(R.string.remove, new CoverClearClickListener(this, v))
                .setCanceledOnTouchOutsideOption(true)
                .show();
    }
}
