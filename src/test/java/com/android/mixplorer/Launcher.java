/*
 * Builds a small storage tree, starts the app through AppHost and renders its window into a PNG.
 * Native graphics mode lets the draw produce real pixels, and the qualifiers fix the screen at 411
 * by 731 dp. Before drawing, endAnimations clears every view's animation and the window is
 * measured and laid out at its own size.
 */
package com.android.mixplorer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app as a device would, AppImpl and then the launcher
 * activity named by the manifest, on a storage holding a few files, and saves the first screen
 * to target/screen.png. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class Launcher {

	@Test
	public void start() throws Exception {
		File home = Environment.getExternalStorageDirectory();
		new File(home, "Documents").mkdirs();
		new File(home, "Pictures").mkdirs();
		try (OutputStream out = new FileOutputStream(new File(home, "notes.txt"))) {
			out.write("hello".getBytes());
		}
		Activity activity = AppHost.start(null).get();
		View decor = activity.getWindow().getDecorView();
		endAnimations(decor);
		decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, decor.getWidth(), decor.getHeight());
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		// The path is relative to the working directory, and FileOutputStream does not create the
		// target folder.
		try (OutputStream png = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
	}

	/**
	 * Ends the fade-ins of the bars and the page: a device has played them by now, but a drawing
	 * made outside the window's frames has drawing time 0 and would show their first, clear frame.
	 */
	private static void endAnimations(View view) {
		// Recurses through every ViewGroup child, so nested bars and pages are reached too.
		view.clearAnimation();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				endAnimations(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
