/*
 * Handles Save in the tag editor. It copies each text field into the shared AudioTags by view id,
 * reads the two checkboxes and starts SaveTagsTask through MediaTagEditor.saveTagsInBackground. If
 * no cover is set and every field is empty, null is passed instead of the tags, which makes the
 * task strip both ID3 tags.
 */
package com.android.mixplorer;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.mixplorer.dialogs.BaseDialog;

import java.util.List;
import java.util.Set;

import lib.mp3.AudioTags;

class SaveTagsClickListener implements android.view.View.OnClickListener {
    final MediaTagEditor owner;

    final AudioTags tags;

    final BaseDialog dialog;

    final Set files;

    SaveTagsClickListener(MediaTagEditor editor, AudioTags audioTags, BaseDialog baseDialog, Set set) {
        owner = editor;
        tags = audioTags;
        dialog = baseDialog;
        files = set;
    }

    @Override
    public void onClick(View v) {
        // Starts true only when there is no cover, and any non-empty field below turns it false.
        // For example, clicking Reset and removing the cover leaves it true.
        boolean removeTags = tags.cover == null;
        for (EditText editText : (List<EditText>) dialog.findEditTexts()) {
            String text = editText.getText().toString();
            if (text.length() > 0) {
                removeTags = false;
            }
            // Ids are the string resources used when the inputs were added. A field with an
            // unmatched id is not copied, but its text still turns removeTags off.
            switch (editText.getId()) {
                case R.string.meta_title:
                    tags.title = text;
                    break;
                case R.string.meta_track:
                    tags.track = text;
                    break;
                case R.string.meta_artist:
                    tags.artist = text;
                    break;
                case R.string.meta_album:
                    tags.album = text;
                    break;
                case R.string.meta_album_artist:
                    tags.albumArtist = text;
                    break;
                case R.string.meta_genre:
                    tags.genre = text;
                    break;
                case R.string.meta_year:
                    tags.year = text;
                    break;
                case R.string.meta_comment:
                    tags.comment = text;
                    break;
                case R.string.meta_lyrics:
                    tags.lyrics = text;
                    break;
                case R.string.meta_composer:
                    tags.composer = text;
                    break;
                case R.string.meta_publisher:
                    tags.publisher = text;
                    break;
                case R.string.meta_encoder:
                    tags.encoder = text;
                    break;
                case R.string.meta_author_url:
                    tags.authorUrl = text;
                    break;
                case R.string.meta_copyright:
                    tags.copyright = text;
                    break;

            }
        }
        // The remove-custom box exists only when the editor added it, so null is treated as
        // unchecked.
        CheckBox tagsBox = (CheckBox) BaseDialog.findSiblingView(v, R.string.meta_remove_custom);
        boolean removeCustom = tagsBox != null && tagsBox.isChecked();
        CheckBox nameBox = (CheckBox) BaseDialog.findSiblingView(v, R.string.meta_auto_rename);
        boolean autoRename = nameBox != null && nameBox.isChecked();
        // When tags are kept, empty fields are still written as empty strings.
        owner.saveTagsInBackground(files, removeTags ? null : tags, removeCustom, autoRename);
        // Set only after saving starts, because the dialog was built with dismiss-on-OK off.
        dialog.setDismissOnOk(true);
        owner.host.endSelection();
    }
}
