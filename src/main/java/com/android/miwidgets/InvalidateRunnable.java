/*
 * Runnable that calls invalidate on the held image view when it runs.
 */
package com.android.miwidgets;

class InvalidateRunnable implements Runnable {
	final MiImageView imageView;

	InvalidateRunnable(MiImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	public void run() {
		imageView.invalidate();
	}
}
