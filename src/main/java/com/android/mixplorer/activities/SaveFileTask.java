/*
 * Saves the editor text and then copies it back to its real location, posting its UI work through
 * runOnUiThread. saveFile writes the text first; unless remote is set, the file at filePath is
 * then uploaded to realPath for a remote editor, or put over realPath through a timestamped copy
 * for a local one. Unless finishing, the editor's saved state and read window are then reset;
 * SaveDoneTask is posted on success and SaveEnableTask in every case.
 */
package com.android.mixplorer.activities;

import android.text.TextUtils;

import com.android.miwidgets.ActionType;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.R;
import com.android.mixplorer.archive.FileSystemApi;
import com.android.mixplorer.archive.FileSystemRegistry;
import com.android.mixplorer.archive.LocalFileSystem;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.options.DeleteMode;
import com.android.mixplorer.options.FileUtils;

import java.io.File;
import java.io.FileInputStream;

class SaveFileTask implements Runnable {
   final ActionType action;
   final boolean deleteOriginal;
   final boolean finish;
   final TextEditorActivity activity;
   final boolean remote;

   SaveFileTask(TextEditorActivity paramTextEditorActivity, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, ActionType paramActionType) {
      this.activity = paramTextEditorActivity;
      this.remote = paramBoolean1;
      this.finish = paramBoolean2;
      this.deleteOriginal = paramBoolean3;
      this.action = paramActionType;
   }

   public void run() {
      assert this.activity.editor.getText() != null;
      // The text is captured once, so the lengths used below match what was saved.
      String str = this.activity.editor.getText().toString();
      try {
         this.activity.saveFile(str, false);
         // With remote set the copy-back is skipped and only the editor state below is updated.
         if (!this.remote) {
            if (this.activity.editor.remote) {
               File localFile2 = new File(this.activity.editor.filePath);
               // A null result from uploadStream counts as failure; the local file at filePath is
               // deleted only after a successful upload.
               if (FileSystemRegistry.findFileSystem(this.activity.editor.realPath).uploadStream(new
                       FileInputStream(localFile2), localFile2.length(), this.activity.editor.realPath, null, null) == null) {
                  throw new Exception("File not uploaded! >> " + this.activity.editor.realPath);
               }
               localFile2.delete();
            } else {
               File localFile1 = new File(this.activity.editor.filePath);
               FileItem localFileItem = LocalFileSystem.toFileItem(localFile1);
               // The copy's name is realPath with the current millisecond time appended, so it
               // sits beside the target.
               File localFile3 = new File(this.activity.editor.realPath + System.currentTimeMillis());
               FileSystemApi localFileSystemApi1 = FileSystemRegistry.findFileSystem(localFileItem.getPath());
               FileItem localFileItem1 = localFileSystemApi1.createFileWithProperties(localFileItem, localFile3.getPath(), null, null);
               // A copy that couldn't be created is deleted again before the save fails.
               if (localFileItem1 == null) {
                  localFile3.delete();
                  throw new Exception("Couldn't save root file. " +
                          this.activity.editor.realPath);
               }
               File localFile4 = new File(this.activity.editor.realPath);
               FileSystemApi localFileSystemApi2 = FileSystemRegistry.findFileSystem(localFile4.getPath());
               FileItem localFileItem2 = localFileSystemApi2.getItemInfo(localFile4.getPath());
               if (localFileItem2 == null) {
                  throw new Exception("Couldn't get original file. " +
                          this.activity.editor.realPath);
               }
               // A non-empty tooltip of the original is applied to the copy through chmod.
               if (!TextUtils.isEmpty(localFileItem2.getTooltip()))
                  AppImpl.history.chmod(localFileItem1.getPath(), localFileItem2.getTooltip(), false);
               // A false result from setItemAttributes with DeleteMode.NORMAL aborts before
               // anything is moved into place.
               if (!localFileSystemApi2.setItemAttributes(localFileItem2, DeleteMode.NORMAL, null)) {
                  throw new Exception("Couldn't delete original file. " + this.activity.editor.realPath);
               }
               // createFolder is tried first and moveWithRoot, which moves the file at filePath
               // onto realPath, second; the save fails only if both return null.
               if ((localFileSystemApi2.createFolder(localFileItem1, localFile4.getName()) == null) && (AppImpl.history.moveWithRoot(new File(localFileItem.getPath()), localFile4) == null)) {
                  throw new Exception("What the ...!!!");
               }
               // The file at filePath is deleted only when finishing with deleteOriginal set.
               if ((this.finish) && (this.deleteOriginal)) {
                  localFile1.delete();
               }
            }
         }
         if (!this.finish) {
            // Skipped when finish is set, since SaveDoneTask then closes the activity.
            this.activity.stats = null;
            this.activity.editor.clearModified();
            this.activity.editor.savedCharset = this.activity.editor.encoding.copy();
            if (this.activity.editor.fullyLoaded) {
               this.activity.editor.loadedLength = str.length();
               // A fully loaded file is re-read with readPosition equal to the saved length.
               this.activity.editor.readPosition = this.activity.editor.loadedLength;
               this.activity.reloadFile();
            } else {
               long l2 = this.action == ActionType.NEXT ? (long) (str.length() - 1) : this.activity.editor.getSelectionStart();
               long l1 = this.activity.editor.readPosition - this.activity.editor.loadedLength;
               this.activity.editor.cursorPosition = Math.max(l2 + l1, 0L);
               // The cursor becomes the position in the loaded text, the last char for NEXT or
               // else the selection start, plus readPosition - loadedLength. E.g. readPosition
               // 10000, loadedLength 4000 and selection 100 give cursor 6100; with a 2048-char
               // buffer readPosition becomes 6100 - 3072 = 3028.
               this.activity.editor.readPosition = Math.max(this.activity.editor.cursorPosition - (int) (1.5D * this.activity.editor.buffer.length), 0L);
            }
         }
         this.activity.runOnUiThread(new SaveDoneTask(this));
      } catch (Exception localException) {
         localException.printStackTrace();
         // On failure SaveDoneTask is not posted and the editor keeps its modified state.
         FileUtils.showToast(StringResources.getPlainString(R.string.failed));
      }
      // The save button state is restored on success and failure alike.
      this.activity.runOnUiThread(new SaveEnableTask(this));
   }
}
