/*
 * Shows information about the first selected file, choosing a view by its media category, and
 * edits MP3 tags. showFileInfo sends mp3 files to the ID3 editor. Other audio and video get a
 * retriever-based field list, images a grouped tag list and APKs package text. The editor dialog
 * shares one AudioTags object with its cover and save listeners. SaveTagsClickListener copies the
 * fields into it and calls saveTagsInBackground, which runs SaveTagsTask on a new thread.
 */
package com.android.mixplorer;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.CompoundButton;

import com.android.mixplorer.dialogs.BaseDialog;
import com.android.mixplorer.dialogs.MessageDialog;
import com.android.mixplorer.menu.FileTypes;
import com.android.mixplorer.menu.MediaCategory;
import com.android.mixplorer.menu.PackageUtils;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import com.drew.metadata.Metadata;
import com.drew.metadata.Directory;
import com.drew.metadata.Tag;
import com.drew.imaging.ImageMetadataReader;
import lib.mp3.AudioTags;
import lib.mp3.Mp3File;

public class MediaTagEditor {
    /**
     * Supplies the activity and holds the progress dialog and flags used by the save listeners and
     * task.
     */
    BrowseController host;

    public MediaTagEditor(BrowseController controller) {
        host = controller;
    }

    /**
     * Wraps the whole text in one foreground color span so values stand apart from their labels.
     */
    private static SpannableStringBuilder colorText(CharSequence text, int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(new ForegroundColorSpan(color), 0, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Adds one "Label: value" line with the value colored and skips keys whose value is null or
     * empty. An exception from one key is swallowed, so the remaining keys are still tried.
     */
    private void addMetadataField(BaseDialog dialog, MediaMetadataRetriever metaReader, int attribRes, int color, int key) {
        try {
            String value = metaReader.extractMetadata(key);
            if (!TextUtils.isEmpty(value)) {
                Editable editable = Editable.Factory.getInstance().newEditable("");
                editable.append(StringResources.getPlainString(attribRes) + ": ").append(colorText(value, color));
                dialog.addLabel(R.string.metadata, editable, true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows preformatted text, such as APK info, in a metadata dialog with no OK button.
     */
    private void showMetadataText(CharSequence metadata) {
        BaseDialog dialog = new MessageDialog(host.getActivity(), StringResources.getPlainString(R.string.metadata), null).setOkVisible(false).addLabel(R.string.metadata, metadata, true);
        dialog.show();
    }

    /**
     * Fills a dialog with up to eight fields read by MediaMetadataRetriever. If setDataSource or a
     * later step throws, a not-supported message is added after any fields already present. The
     * dialog is shown in both cases.
     */
    private void showMetadata(String path) {
        BaseDialog dialog = new MessageDialog(host.getActivity(), StringResources.getPlainString(R.string.metadata), null).setOkVisible(false);
        try {
            MediaMetadataRetriever metaReader = new MediaMetadataRetriever();
            metaReader.setDataSource(path);
            int textColor = ThemeManager.getColor(ThemeKey.TEXT_DIALOG_SECONDARY);
            addMetadataField(dialog, metaReader, R.string.meta_title, textColor, MediaMetadataRetriever.METADATA_KEY_TITLE);
            addMetadataField(dialog, metaReader, R.string.meta_track, textColor, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            addMetadataField(dialog, metaReader, R.string.meta_album, textColor, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            addMetadataField(dialog, metaReader, R.string.meta_artist, textColor, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            addMetadataField(dialog, metaReader, R.string.meta_author_url, textColor, MediaMetadataRetriever.METADATA_KEY_AUTHOR);
            addMetadataField(dialog, metaReader, R.string.meta_composer, textColor, MediaMetadataRetriever.METADATA_KEY_COMPOSER);
            addMetadataField(dialog, metaReader, R.string.meta_genre, textColor, MediaMetadataRetriever.METADATA_KEY_GENRE);
            addMetadataField(dialog, metaReader, R.string.meta_year, textColor, MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (Exception e) {
            dialog.addMessage(R.string.not_supported);
        }
        dialog.show();
    }

    /**
     * Starts the save on a new thread; SaveTagsTask posts its own UI work back to the activity.
     * Passing null tags means strip all tags.
     */
    final void saveTagsInBackground(Set<FileItem> items, AudioTags tags, boolean removeCustom, boolean autoRename) {
        new Thread(new SaveTagsTask(this, items, removeCustom, tags, autoRename)).start();
    }

    /**
     * Builds the ID3v2.3 edit dialog. Only a single selected file is read. For several files, or
     * when reading fails (shown as a toast), fields start from an empty AudioTags, so the same
     * values are written to every file.
     */
    private void showTagEditor(Set<FileItem> items, String path) {
        Mp3File mp3 = null;
        try {
            if (items.size() == 1) {
                mp3 = new Mp3File(path);
            }
        } catch (Exception e) {
            FileUtils.showToast(host.getActivity(), e.toString());
        }
        AudioTags audioTags = mp3 != null ? mp3.readTags() : new AudioTags();
        // OK does not close the dialog at first; SaveTagsClickListener turns dismiss-on-OK on once
        // saving starts.
        BaseDialog mp3Dialog = new MessageDialog(host.getActivity(), "ID3v2.3", null).setOkText(R.string.save).setDismissOnOk(false);
        // Shows a black placeholder with the current cover, if any, at 100 by 100; clicking it
        // opens the cover path prompt.
        mp3Dialog.addImage(R.string.media_image, new ColorDrawable(Color.BLACK), audioTags.cover != null ? new BitmapDrawable(audioTags.cover) : null, 100, 100, new CoverPickClickListener(this, audioTags));
        // Channel, bitrate and length exist only when a file was actually read.
        if (mp3 != null) {
            mp3Dialog.addMessage(R.string.meta_channel, StringResources.getPlainString(R.string.meta_channel) + ": " + audioTags.channel);
            mp3Dialog.addMessage(R.string.meta_bitrate, StringResources.getPlainString(R.string.meta_bitrate) + ": " + audioTags.bitrate + " kbps");
            mp3Dialog.addMessage(R.string.meta_length, StringResources.getPlainString(R.string.meta_length) + ": " + audioTags.length);
        }
        mp3Dialog.addMessage(R.string.descr, true);
        // Each input's first argument is the string id that SaveTagsClickListener matches against
        // the view id, so a new field needs a matching case there.
        mp3Dialog.addInput(R.string.meta_title, -1, audioTags.title, -1, -1, false);
        mp3Dialog.beginGroup();
        mp3Dialog.addInput(R.string.meta_artist, -1, audioTags.artist, -1, -1, false);
        mp3Dialog.addInput(R.string.meta_track, -1, audioTags.track, -1, -1, false);
        mp3Dialog.endGroup();
        // A stored comment of "0" is shown as empty.
        mp3Dialog.addInput(R.string.meta_comment, -1, "0".equals(audioTags.comment) ? "" : audioTags.comment, -1, -1, false);
        mp3Dialog.addInput(R.string.meta_lyrics, 393217, audioTags.lyrics, -1, -1, false);
        mp3Dialog.addMessage(R.string.media, true);
        mp3Dialog.addInput(R.string.meta_album, -1, audioTags.album, -1, -1, false);
        mp3Dialog.addInput(R.string.meta_album_artist, -1, audioTags.albumArtist, -1, -1, false);
        mp3Dialog.beginGroup();
        // The year field accepts at most 4 characters.
        mp3Dialog.addInput(R.string.meta_year, 2, audioTags.year, new InputFilter[] {new InputFilter.LengthFilter(4)}, -1, -1, false);
        mp3Dialog.addInput(R.string.meta_genre, -1, audioTags.genre, -1, -1, false);
        mp3Dialog.endGroup();
        mp3Dialog.addMessage(R.string.origin, true);
        mp3Dialog.addInput(R.string.meta_composer, -1, audioTags.composer, -1, -1, false);
        mp3Dialog.addInput(R.string.meta_publisher, -1, audioTags.publisher, -1, -1, false);
        mp3Dialog.addInput(R.string.meta_encoder, -1, audioTags.encoder, -1, -1, false);
        mp3Dialog.addInput(R.string.meta_author_url, -1, audioTags.authorUrl, -1, -1, false);
        mp3Dialog.addInput(R.string.meta_copyright, -1, audioTags.copyright, -1, -1, false);
        // Clicking the reset text clears all inputs through ClearFieldsClickListener.
        mp3Dialog.addText(R.string.reset, StringResources.getFormattedString(R.string.reset, ""), 1001, -1, new ClearFieldsClickListener(this, mp3Dialog), null, 0);
        // The remove-custom option appears for multi-file edits, failed reads, or files with
        // custom tags; a missing box counts as unchecked when saving.
        if (mp3 == null || mp3.hasCustomTags()) {
            mp3Dialog.addCheckBox(R.string.meta_remove_custom, false, (CompoundButton.OnCheckedChangeListener) null);
        }
        mp3Dialog.addCheckBox(R.string.meta_auto_rename, false, (CompoundButton.OnCheckedChangeListener) null);
        mp3Dialog.setOkListener(new SaveTagsClickListener(this, audioTags, mp3Dialog, items)).show();
    }

    /**
     * Lists every tag found by the metadata reader under bold "[directory name]" headers. A header
     * is written only when a tag's directory name differs from the previous one, so directories
     * without tags add nothing. Headers after the first are preceded by a blank line. Any
     * exception shows its text as a toast instead of a dialog.
     */
    private void showImageInfo(String path) {
        try {
            Metadata container = ImageMetadataReader.readMetadata(new File(path));
            int color = ThemeManager.getColor(ThemeKey.TEXT_DIALOG_SECONDARY);
            Editable editable = Editable.Factory.getInstance().newEditable("");
            Iterator iter = container.getDirectories().iterator();
            String lastGroup = "";
            while (iter.hasNext()) {
                Directory tagGroup = (Directory) iter.next();
                for (Tag tag : (Collection<Tag>) tagGroup.getTags()) {
                    String group = tagGroup.getName();
                    if (!group.equals(lastGroup)) {
                        String groupTitle = "[" + group + "]";
                        SpannableStringBuilder groupBuilder = new SpannableStringBuilder(groupTitle);
                        groupBuilder.setSpan(new StyleSpan(1), 0, groupTitle.length(),
                                33);
                        editable.append((editable.length() > 0) ? "\n" : "").append(groupBuilder).append("\n");
                        lastGroup = group;
                    }
                    editable.append(tag.getTagName() + ": ");
                    String value = tag.getDescription();
                    // Long descriptions are cut; for example, a 600-character value becomes its
                    // first 512 characters plus " ...".
                    if (value != null && value.length() > 512) {
                        value = value.substring(0, 512) + " ...";
                    }
                    // A null or empty value leaves just "Name: " on the line.
                    if (!TextUtils.isEmpty(value)) {
                        editable.append(colorText(value, color));
                    }
                    editable.append("\n");
                }
            }
            BaseDialog dialog = new MessageDialog(host.getActivity(), StringResources.getPlainString(R.string.metadata), null).setOkVisible(false).addLabel(R.string.metadata, editable, true);
            dialog.show();
        } catch (Exception e) {
            FileUtils.showToast(host.getActivity(), e.toString());
        }
    }

    /**
     * Only the first item's category chooses the view, yet the mp3 editor receives the whole set.
     * The set must not be empty, since next() throws on an empty iterator.
     */
    public void showFileInfo(Set<FileItem> fileItems) {
        FileItem fileItem = fileItems.iterator().next();
        MediaCategory mediaType = FileTypes.getCategory(fileItem.typeName);
        if ((mediaType == MediaCategory.AUDIO || mediaType == MediaCategory.VIDEO)) {
            if (("mp3".equals(fileItem.typeName))) {
                showTagEditor(fileItems, fileItem.getPath());
            } else {
                // Below SDK 10 nothing is shown for non-mp3 audio and video.
                if (FileUtils.getSdkVersion() >= 10) {
                    showMetadata(fileItem.getPath());
                }
            }
        } else if (mediaType == MediaCategory.IMAGE) {
            showImageInfo(fileItem.getPath());
        } else if (mediaType == MediaCategory.APK) {
            showMetadataText(PackageUtils.getApkInfoText(fileItem.getPath(), true));
        } else {
            FileUtils.showToast(host.getActivity(), R.string.not_supported);
        }
    }

}
