/*
 * Draws a circular progress indicator in onDraw from the state set by start, stop and setProgress.
 * While spinning, the angle comes from the uptime elapsed since start, and each frame requests the
 * next one for as long as the view is visible. When stopped, a fixed arc of progress degrees is
 * drawn from the top. setProgress and setText do not invalidate, so their changes appear on the
 * next redraw.
 */
package com.android.miwidgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Progress circle: while started, an arc spins round; stopped, it shows an arc of the given
 * progress (0..360 degrees) with a text in the middle.
 */
public class MiCircleView extends View {
	/** Degrees per second while spinning. */
	private static final float SPEED = 360f;
	private static final float SPIN_SWEEP = 90f;

	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private boolean spinning;
	private long spinStart;
	private int progress;
	private String text = "";

	public MiCircleView(Context context) {
		this(context, null);
	}

	public MiCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		final float density = context.getResources().getDisplayMetrics().density;
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(3 * density);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		arcPaint.setColor(0xFF33B5E5);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(12 * density);
		textPaint.setColor(0xFF808080);
	}

	public void start() {
		if (!spinning) {
			spinning = true;
			spinStart = SystemClock.uptimeMillis();
			invalidate();
		}
	}

	public void stop() {
		spinning = false;
		invalidate();
	}

	public void setProgress(int degrees) {
		progress = degrees;
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
	}

	public void setTextColor(int color) {
		textPaint.setColor(color);
		arcPaint.setColor(color);
	}

	public void setTextSize(int px) {
		textPaint.setTextSize(px);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Insets by half the stroke width plus one pixel, so the round-capped stroke stays inside
		// the view.
		final float inset = arcPaint.getStrokeWidth() / 2 + 1;
		final float size = Math.min(w, h);
		// Centres a square on the shorter side. For 200 by 100 the square runs from x 50 to 150
		// before the inset.
		bounds.set((w - size) / 2 + inset, (h - size) / 2 + inset, (w + size) / 2 - inset, (h + size) / 2 - inset);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (spinning) {
			// At 360 degrees per second, 2.25 s after start the angle is 810 % 360 = 90.
			final float angle = (SystemClock.uptimeMillis() - spinStart) * SPEED / 1000f % 360f;
			// Subtracting 90 puts angle 0 at the top, where the progress arc also starts.
			canvas.drawArc(bounds, angle - 90, SPIN_SWEEP, false, arcPaint);
			// Keeps turning while visible.
			if (getVisibility() == VISIBLE) {
				postInvalidateOnAnimation();
			}
		} else {
			// Sweeps clockwise from the top, so 180 draws the right half of the circle.
			canvas.drawArc(bounds, -90, progress, false, arcPaint);
		}
		if (text.length() > 0) {
			// Moves the baseline by half the sum of ascent and descent, which centres the text
			// vertically on the circle.
			final float y = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
			canvas.drawText(text, bounds.centerX(), y, textPaint);
		}
	}
}
