/*
 * Animates touch feedback that the owning view paints: a touch-down in RIPPLE mode records the
 * point and starts a run, then each draw call paints one frame and posts the invalidator to ask
 * for the next. Alpha falls linearly across the run, and draw returns true once the run has
 * finished.
 */
package com.android.mixplorer.menu;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;

import com.android.mixplorer.options.FileUtils;

public class RippleEffect {

	private final Runnable invalidator;
	private Paint paint;
	private int frame = 0;
	private float centerX = -1, centerY = -1;
	private int totalDuration;
	public boolean active; 
	private int frameDelay = 10;
	private int releaseDelay = 180;
	private int maxAlpha = 0xff;
	private float maxRadius = 0;
	private RippleMode mode;
	private final Handler handler = new Handler();
	private boolean animating;
	public static int MIN_API_LEVEL = 11;
	@SuppressWarnings("unused")
	private  RippleEffect() {
		invalidator = null;
	}
	
	public RippleEffect(Runnable invalidator, int color, int totalDuration, RippleMode mode) {
		super();
		this.invalidator = invalidator;
		this.totalDuration = totalDuration;
		this.mode = mode;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);

	}
	
	public RippleEffect(Runnable invalidator, int color, RippleMode mode) {
		this(invalidator, color, 150, mode);
	}
	
	public void startAnimation() {
		// Below API level 11 the effect does nothing at all.
		if (FileUtils.getSdkVersion() < MIN_API_LEVEL) return;
		if (animating) return;
		frame = 0;
		// Drops pending frame requests so an earlier chain cannot run alongside the new one.
		handler.removeCallbacks(invalidator);
		if (active) {
			active = false;
			animating = true;
			// The first frame is requested after releaseDelay, 180 ms, not at once.
			handler.postDelayed(invalidator, releaseDelay);
		}
	}
	
	public void setColor(int color) {
		paint.setColor(color);
	}
	
	public boolean draw(Canvas canvas, int w, int h) {
		if (animating) {
			// With the default 150 ms and 10 ms per frame, frames 0 to 14 draw, and at frame 15
			// the check 150 <= 150 ends the run.
			if (totalDuration <= frame * frameDelay) {
				animating = false;
				frame = 0;
				return true;
			}
			handler.postDelayed(invalidator, frameDelay);
			// Example: frame 5 gives 255 - 255 * (50 / 150) = 170.
			paint.setAlpha((int) (maxAlpha - maxAlpha * ((float) frame * frameDelay / totalDuration)));

			maxRadius = Math.max(w, h);
			switch (mode) {
			case FADE:
				canvas.drawRect(0, 0, w, h, paint);
		        break;
			case RIPPLE:
				// The radius grows from 0 toward the larger side; on a 300 by 200 view, frame 5
				// draws a radius of 100.
				canvas.drawCircle(centerX, centerY,  maxRadius * ((float) frame * frameDelay / totalDuration), paint);
		        break;

			}
			frame++;
		}
		return false;
	}

	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = true;
		
		active = event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE;

		// Returns false for FADE mode and for any action other than a touch-down, leaving the
		// event to the caller.
		if (mode != RippleMode.FADE && event.getAction() == MotionEvent.ACTION_DOWN) {
			centerX = event.getX();
			centerY = event.getY();
			startAnimation();
		} else {
			ret = false;
		}
		return ret;
	}
}
