/*
 * Owns the handler and the progress dialog that the cache-clear tasks share, and deletes single
 * cache files. Each cached thumbnail is a file named after its decimal id in the thumbnail cache
 * directory.
 */
package com.android.mixplorer.thumb;

import android.app.Activity;
import android.os.Handler;

import com.android.mixplorer.dialogs.OperationDialog;
import com.android.mixplorer.options.FileUtils;

import java.io.File;

public class DiskThumbCache {
    Handler handler;
    OperationDialog progressDialog;

    public static boolean deleteThumbFile(int i) {
        return new File(FileUtils.getThumbCacheDir(), "" + i).delete();
    }

    public static boolean fileExists(File file) {
        return file.exists();
    }

    /**
     * The Handler is created on the first call and bound to the calling thread's Looper, so that
     * call must come from a looper thread; every dialog task then runs on that thread.
     */
    public void clearInBackground(Activity activity) {
        if (this.handler == null) {
            this.handler = new Handler();
        }
        new Thread(new CacheClearTask(this, activity)).start();
    }
}
