/*
 * Writes tags to each selected mp3 file on a background thread and drives a progress dialog
 * through runnables posted to the activity. Each file is saved to a temporary file in the same
 * folder. The original is then deleted, and the temporary file takes the old name or one built
 * from its tags. Cancel works through a thread interrupt and the host's pendingRefresh flag. Any
 * exception ends the whole run with a toast, and the dialog is closed in every case.
 */
package com.android.mixplorer;

import android.text.TextUtils;

import com.android.mixplorer.menu.FileIcons;
import com.android.mixplorer.options.FileUtils;

import java.io.File;
import java.util.Set;

import lib.mp3.AudioTags;
import lib.mp3.Mp3File;

class SaveTagsTask implements Runnable {
    final MediaTagEditor owner;

    final Set files;

    final boolean removeCustom;

    final AudioTags tags;

    final boolean renameFiles;

    SaveTagsTask(MediaTagEditor editor, Set set, boolean removeCustomTags, AudioTags audioTags, boolean rename) {
        owner = editor;
        files = set;
        removeCustom = removeCustomTags;
        tags = audioTags;
        renameFiles = rename;
    }

    @Override
    public void run() {
        Thread current = Thread.currentThread();
        // Cleared before the dialog appears, so a flag left by an earlier cancelled run does not
        // abort this one.
        owner.host.pendingRefresh = false;
        owner.host.getActivity().runOnUiThread(new ProgressShowRunnable(this, current));
        try {
            long totalFiles = files.size();
            int currentFile = 0;
            for (FileItem file : (Set<FileItem>) files) {
                if ("mp3".equals(file.typeName)) {
                    Mp3File file2 = new Mp3File(file.getPath());
                    if (removeCustom) {
                        file2.removeCustomTags();
                    }
                    if (tags == null) {
                        file2.removeId3v1Tag();
                        file2.removeId3v2Tag();
                    } else {
                        // The second argument is true only when exactly one file is in the set.
                        file2.applyTags(tags, files.size() == 1);
                    }
                    // The temporary name is the current time in milliseconds, in the original's
                    // folder.
                    File tempFile = new File(file.getParentDir() + "/" + System.currentTimeMillis());
                    file2.save(tempFile);
                    // Checked after each save. On cancel, the temporary file is removed and the
                    // InterruptedException reaches the catch below, so later files are left
                    // untouched.
                    if (current.isInterrupted() || owner.host.pendingRefresh) {
                        tempFile.delete();
                        throw new InterruptedException();
                    }
                    File oldFile = new File(file.getPath());
                    // Renaming, the progress step and notifications happen only when the original
                    // could be deleted.
                    if (oldFile.delete()) {
                        FileIcons.getInstance().hasCachedIcon(oldFile.getPath().hashCode());
                        ServerBroadcaster.notifyRemoved(oldFile.getPath(), false);
                        // Builds "artist_track title", leaving out empty parts; with no title the
                        // old name is kept. For example, artist A, track 3 and title Song give
                        // "A_3 Song.mp3".
                        if (this.renameFiles && file2.hasTag()) {
                            String title = file2.getTag().getTitle();
                            if (!TextUtils.isEmpty(title)) {
                                String trackNum = file2.getTag().getTrack();
                                if (!TextUtils.isEmpty(trackNum)) {
                                    title = trackNum + " " + title;
                                }
                                String artist = file2.getTag().getArtist();
                                if (!TextUtils.isEmpty(artist)) {
                                    title = artist + "_" + title;
                                }
                                title = FileUtils.sanitizeFileName(title);
                                int i = 1;
                                File newFile = new File(oldFile.getParent(), title + "." + file.typeName);
                                // The original is already deleted, so only other files can clash.
                                // Each clash adds a counter: "A_3 Song 1.mp3", then "A_3 Song
                                // 2.mp3".
                                while (newFile.exists()) {
                                    newFile = new File(oldFile.getParent(), title + " " + i + "." + file.typeName);
                                    i++;
                                }
                                oldFile = newFile;
                            }
                        }
                        // If the rename fails, the file stays under its temporary name and that
                        // path is reported.
                        String resultPath = tempFile.renameTo(oldFile) ? oldFile.getPath() : tempFile.getPath();

                        currentFile++;
                        owner.host.getActivity().runOnUiThread(new FileSavedRunnable(this, resultPath, currentFile, totalFiles));
                    }
                }
            }
        } catch (Exception e) {
            owner.host.getActivity().runOnUiThread(new ErrorToastRunnable(this, e));
        } finally {
            // Posted with a 300 ms delay on the current list's handler, whether the loop finished,
            // was cancelled or failed.
            owner.host.getCurrentList().handler.postDelayed(new ProgressDismissRunnable(this), 300);
        }
    }

}
