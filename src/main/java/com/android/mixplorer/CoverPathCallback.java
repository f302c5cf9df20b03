/*
 * Validates a typed cover image path and, when it names an existing file, loads it as the new
 * cover. The bitmap is passed through BitmapUtils.scaleToSize with 300, stored in the shared
 * AudioTags and shown in the image view found beside the clicked view.
 */
package com.android.mixplorer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.android.mixplorer.dialogs.BaseDialog;
import com.android.mixplorer.dialogs.InputValidator;
import com.android.mixplorer.options.BitmapUtils;
import com.android.mixplorer.options.FileUtils;

import java.io.File;

class CoverPathCallback implements InputValidator {
    final CoverPickClickListener parent;

    final View view;

    CoverPathCallback(CoverPickClickListener coverPickClickListener, View v) {
        parent = coverPickClickListener;
        view = v;
    }

    @Override
    public boolean validate(View inputView, String path) {
        boolean valid;
        // Empty, missing or directory paths are refused with a toast and a false result.
        if (TextUtils.isEmpty(path) || !new File(path).exists() || new File(path).isDirectory()) {
            FileUtils.showToast(parent.owner.host.getActivity(), R.string.enter_path);
            valid = false;
        } else {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                bitmap = BitmapUtils.scaleToSize(bitmap, 300);
                parent.tags.cover = bitmap;
                ((ImageView) BaseDialog.findSiblingView(view, R.string.media_image)).setImageBitmap(bitmap);
            } catch (Exception e) {
                FileUtils.showToast(parent.owner.host.getActivity(), R.string.failed);
            }
            // True is returned even when decoding or scaling threw; that case only shows a failure
            // toast.
            valid = true;
        }
        return valid;
    }
}
