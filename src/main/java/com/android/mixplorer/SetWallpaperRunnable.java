/*
 * Sets a file as the wallpaper, reading it through its file system. The image is read twice: first
 * for its size only, then decoded scaled down to fit the screen. Shows a done or failed toast.
 */
package com.android.mixplorer;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.android.mixplorer.archive.FileSystemRegistry;
import com.android.mixplorer.options.BitmapUtils;
import com.android.mixplorer.options.FileUtils;
import com.android.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.InputStream;

class SetWallpaperRunnable implements Runnable {
	final BrowseController controller;
	final FileItem file;

	SetWallpaperRunnable(BrowseController activity, FileItem file) {
		this.controller = activity;
		this.file = file;
	}

	@Override
	public void run() {
		InputStream is = null;
		try {
			WallpaperManager wm = WallpaperManager.getInstance(controller.activity);
			is = FileSystemRegistry.findFileSystem(file.getPath()).openStream(file, 0L);
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			// Size-only pass: fills opts with the width and height without building a bitmap.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, opts);
			// The stream is spent by the first pass, so a fresh one is opened.
			IoUtils.closeQuietly((Closeable) is);
			is = FileSystemRegistry.findFileSystem(file.getPath()).openStream(file, 0L);
			opts.inScaled = false;
			Point screenSize = AppImpl.getScreenSize();
			// The sample size shrinks the decode for large images, e.g. a size of 2 halves both
			// sides.
			opts.inSampleSize = BitmapUtils.calculateSampleSize(opts, screenSize.x, screenSize.y);
			opts.inJustDecodeBounds = false;
			// RGB_565 takes 2 bytes per pixel instead of 4, halving memory.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			opts.inDither = false;
			wm.setBitmap(BitmapUtils.decodeStreamBuffered(new BufferedInputStream(is), opts, 16 * 1024));
			FileUtils.showToast(Integer.valueOf(R.string.done));
		} catch (Exception e) {
			FileUtils.showToast(Integer.valueOf(R.string.failed));
		} finally {
			// Closes the second stream; the first was already closed after the size pass.
			IoUtils.closeQuietly((Closeable) is);
		}
	}
}
