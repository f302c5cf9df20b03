/*
 * Custom-drawn cell for the file grid or list that paints its own background, folder border, icon,
 * divider, name, info and label text, and lock and tag badges straight onto the canvas instead of
 * holding child views. bind sets view mode, category, divider and background padding,
 * setLayoutWidth sizes the layout params, and the icon, name and info setters mark cached geometry
 * stale. Name layout and icon size are computed lazily and cached in nameLayout and
 * cachedIconSize; clearing them forces a rebuild on the next draw. Icons can fade in, with each
 * draw raising alpha and asking for another frame until the maximum is reached.
 */
package com.android.miwidgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Checkable;

public class FileItemView extends View implements Checkable {
	/**
	 * When set, drawIcon insets the icon, and in LIST_CLEAR mode updateNameLayout then adds top
	 * padding to the name's left edge.
	 */
	public boolean hasOverlay;
	public com.android.mixplorer.menu.MediaCategory thumbType;
	public com.android.mixplorer.options.ViewMode viewMode;
	public String label = "";
	/**
	 * forcePressed, checked and the real pressed state all count as pressed when choosing
	 * backgrounds, text colours and the highlight.
	 */
	public boolean forcePressed;
	public boolean highlighted;
	/**
	 * Dimmed views cap icon and border alpha at 160 instead of 255.
	 */
	public boolean dimmed;
	/**
	 * Set during onLayout so requestLayout calls made while laying out, for example from
	 * clampHeight, are dropped.
	 */
	protected boolean inLayout;
	public boolean showTag;
	public boolean showBadge;

	private boolean checked;
	private boolean noRightDivider;
	/**
	 * True while onDraw runs, so the invalidate and postInvalidate overrides ignore calls made by
	 * the drawing steps.
	 */
	private boolean invalidating;
	private boolean fadeEnabled;
	/**
	 * alpha is the current icon alpha and starts at 10 when a fade begins; fadeStep is the amount
	 * added to it on the next draw.
	 */
	private float fadeStep, alpha = 10;
	/**
	 * cachedIconSize of 0 or less means not yet computed; infoWidth is the measured pixel width of
	 * infoText; itemWidth is the width last given to setLayoutWidth.
	 */
	private int infoHeight = com.android.mixplorer.menu.Dimens.INFO_TEXT_HEIGHT, cachedIconSize, infoWidth, itemWidth;
	private String name = "";
	private String infoText = "";

	/**
	 * Null means updateNameLayout must rebuild it on the next draw.
	 */
	private StaticLayout nameLayout;
	private final TextPaint textPaint;
	private Drawable icon, divider, folderBorder;

	/**
	 * textRect is where the name is drawn; padding comes from the theme's grid item background or
	 * from updateLayoutParams; borderPadding comes from the folder border and insets the icon and
	 * highlight.
	 */
	private final Rect textRect = new Rect(), padding = new Rect(), borderPadding = new Rect();

	public int index = -1, columnIndex = -1;
	/** Id of the thumbnail this view last asked for, so the cache can let it go; -1 when none. */
	public int lastThumbId = -1;
	public FileItemView(Context context) {
		this(context, null);
	}

	public FileItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FileItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
	}

	/**
	 * Raises the requested height to at least the medium text size, plus the large icon size in
	 * detailed and analysed lists, and writes it to the layout params, requesting layout only when
	 * it differs. Layout params must already exist. Example: with a base of 48, a request of 40
	 * gives 48 and a request of 60 gives 60.
	 */
	private int clampHeight(int height) {
		int base;
		switch (viewMode) {
		case LIST_DETAILED:
		case LIST_ANALYZED:
			base = com.android.mixplorer.menu.Dimens.TEXT_SIZE_MEDIUM + com.android.mixplorer.menu.Dimens.ICON_SIZE_LARGE;
			break;
		default:
			base = com.android.mixplorer.menu.Dimens.TEXT_SIZE_MEDIUM;
		}

		int totalSize = Math.max(base, height);
		ViewGroup.LayoutParams lp = getLayoutParams();
		assert lp != null;
		if (lp.height != totalSize) {
			lp.height = totalSize;
			requestLayout();
		}
		return totalSize;
	}

	/**
	 * Draws the border over the icon square at the top-left padding, at full or dimmed alpha
	 * regardless of any fade; drawing errors are swallowed.
	 */
	private void drawFolderBorder(Canvas canvas) {
		if (folderBorder != null) {
			folderBorder.setAlpha((int) getAlphaMax());
			folderBorder.setBounds(padding.left, padding.top, padding.left + getIconSize(), padding.top + getIconSize());
			try {
				folderBorder.draw(canvas);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * With an overlay, the icon's top-left moves in by the icon size divided by 2.4 and its
	 * bottom-right out by a small spacing; an icon size of 96 gives a 40 pixel inset. Each call
	 * advances the fade through getMAlpha, so drawing is what moves the fade forward.
	 */
	private void drawIcon(Canvas canvas) {
		if (icon != null) {
			int pl = hasOverlay ? (int) (getIconSize() / 2.4f) : 0;
			int pr = hasOverlay ? com.android.mixplorer.menu.Dimens.SPACING_S : 0;
			icon.setAlpha((int) getMAlpha());
			icon.setBounds(padding.left + pl + borderPadding.left, pl + padding.top + borderPadding.top, padding.left + getIconSize() + pr
					- borderPadding.right, pr + (padding.top + getIconSize()) - borderPadding.bottom);
			try {
				icon.draw(canvas);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Picks the row height from the view mode and always installs fresh AbsListView params of
	 * itemWidth by that height; detailed grids leave out the top padding that detailed lists
	 * include.
	 */
	private void updateLayoutParams() {
		int height;
		switch (viewMode) {
		case LIST_DETAILED:
		case LIST_ANALYZED:
			height = com.android.mixplorer.menu.Dimens.TEXT_SIZE_MEDIUM + com.android.mixplorer.menu.Dimens.ICON_SIZE_LARGE
					+ padding.top + padding.bottom;
			break;
		case GRID_DETAILED:
		case GRID_ANALYZED:
			height = com.android.mixplorer.menu.Dimens.TEXT_SIZE_MEDIUM + com.android.mixplorer.menu.Dimens.ICON_SIZE_LARGE
					+ padding.bottom;
			break;
		case GRID:
		case GRID_LARGE:
			// Image thumbnails in plain grids get one small equal padding on every side, replacing
			// the padding read in bind, and become square cells of itemWidth; other categories add
			// room for two small text lines.
			if (thumbType == com.android.mixplorer.menu.MediaCategory.IMAGE) {
				padding.left = padding.top = padding.right = padding.bottom = com.android.mixplorer.menu.Dimens.SPACING_XS;
			}
			height = (thumbType == com.android.mixplorer.menu.MediaCategory.IMAGE) ? itemWidth : itemWidth
					+ com.android.mixplorer.menu.Dimens.ICON_SIZE_SMALL * 2 + padding.bottom;
			break;
		default:
			height = com.android.mixplorer.menu.Dimens.TEXT_SIZE_MEDIUM + padding.top + padding.bottom;
			break;
		}
		setLayoutParams(new AbsListView.LayoutParams(itemWidth, height));
	}

	private void drawNormalBackground(Canvas canvas) {
		// Normal Background
		if ((null != com.android.mixplorer.menu.ThemeManager.getGridItemBackground()) && viewMode.isAvailableFor(thumbType)) {
			com.android.mixplorer.menu.ThemeManager.getGridItemBackground().setBounds(0, 0, getWidth(), getHeight());
			try {
				com.android.mixplorer.menu.ThemeManager.getGridItemBackground().draw(canvas);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only plain grid modes centre text; every other mode keeps the left alignment that bind sets
	 * just before this call.
	 */
	private void updateTextAlign() {
		switch (viewMode) {
		case GRID:
		case GRID_LARGE:
			textPaint.setTextAlign(Paint.Align.CENTER);
			break;
		case GRID_DETAILED:
		case GRID_ANALYZED:
		case LIST_DETAILED:
		case LIST_ANALYZED:
		case LIST:
			break;
		}
	}

	private void drawPressedBackground(Canvas canvas) {
		// Pressed Background
		if (com.android.mixplorer.menu.ThemeManager.getGridItemPressedBackground() != null) {
			com.android.mixplorer.menu.ThemeManager.getGridItemPressedBackground().setBounds(0, 0, getWidth(), getHeight());
			try {
				com.android.mixplorer.menu.ThemeManager.getGridItemPressedBackground().draw(canvas);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * One drawable is reused with new bounds: a bottom strip of its intrinsic height, then, unless
	 * noRightDivider is set, a right strip of its intrinsic width.
	 */
	private void drawDivider(Canvas canvas) {
		if (divider != null) {
			divider.setBounds(0, getHeight() - divider.getIntrinsicHeight(), getWidth(), getHeight());
			try {
				divider.draw(canvas);
			} catch (Exception e) {
			}
			if (!noRightDivider) {
				divider.setBounds(getWidth() - divider.getIntrinsicWidth(), 0, getWidth(), getHeight());
				try {
					divider.draw(canvas);
				} catch (Exception e) {
				}
			}
		}
	}

	private void drawText(Canvas canvas) {
		boolean pressed = forcePressed || checked || isPressed();

		textPaint.setColor(com.android.mixplorer.menu.ThemeManager.getGridSecondaryTextColor(pressed));
		textPaint.setTextSize(com.android.mixplorer.menu.Dimens.ICON_SIZE_LARGE);
		textPaint.setTypeface(com.android.mixplorer.menu.ThemeManager.secondaryFont);
		textPaint.setFakeBoldText(false);

		// Draw Size
		if (infoText.length() > 0) {
			// Info text is right-aligned by subtracting its measured width from the right padding
			// edge.
			canvas.drawText(infoText, getWidth() - padding.right - infoWidth, getInfoTop(), textPaint);
		}

		// Draw Label
		if (label.length() > 0) {
			canvas.drawText(label, padding.left + (viewMode.isDetailedList() ? getIconSize() + padding.top : 0), getInfoTop(), textPaint);
		}
		// Draw Name
		if (name.length() > 0) {
			textPaint.setColor(com.android.mixplorer.menu.ThemeManager.getGridPrimaryTextColor(forcePressed || checked
					|| isPressed()));
			textPaint.setTextSize(com.android.mixplorer.menu.Dimens.ICON_SIZE_SMALL);
			if (com.android.mixplorer.menu.ThemeManager.boldGridPrimaryText
					&& com.android.mixplorer.menu.ThemeManager.primaryFont == Typeface.DEFAULT) {
				textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				textPaint.setTypeface(com.android.mixplorer.menu.ThemeManager.primaryFont);
			}

			// Rebuilds the name layout if a setter or width change cleared it; this needs a
			// non-zero view width.
			updateNameLayout();

			final int saveCount = canvas.save();
			// Grid modes clip the name to textRect so the wrapped text stays within its reserved
			// two lines; list names are not clipped.
			if (!viewMode.isList()) {
				canvas.clipRect(textRect);
			}
			// For centred text the origin moves to the middle of textRect, because a
			// centre-aligned paint draws each line centred on its x origin.
			canvas.translate(textRect.left + (textPaint.getTextAlign() == Paint.Align.CENTER ? textRect.width() / 2 : 0),
					textRect.top);
			if (nameLayout != null) {
				nameLayout.draw(canvas);
			}
			canvas.restoreToCount(saveCount);
		}
	}

	/**
	 * Places the lock sign as a square in the icon's top-right corner, using cachedIconSize as
	 * stored rather than calling getIconSize.
	 */
	private void drawBadge(Canvas canvas) {
		if (showBadge) {
			int badgeSize = com.android.mixplorer.menu.Dimens.SPACING_XXL + com.android.mixplorer.menu.Dimens.SPACING_XL;
			com.android.mixplorer.menu.ThemeManager.getLockFolderSign().setBounds(padding.left + cachedIconSize - badgeSize,
					padding.top, padding.left + cachedIconSize, badgeSize + padding.top);
			com.android.mixplorer.menu.ThemeManager.getLockFolderSign().draw(canvas);
		}
	}

	/**
	 * Alpha ceiling for icon and border: 160 when dimmed, 255 otherwise.
	 */
	private float getAlphaMax() {
		return dimmed ? 160 : 255;
	}

	private int getDividerV() {
		return (divider != null) ? divider.getIntrinsicHeight() : 0;
	}

	/**
	 * Computed only while the cache is 0 or less: the medium text size minus vertical padding and
	 * divider height in most modes, plus the large size in detailed lists, and the view width
	 * minus horizontal padding in plain grids. The default mode gives 0 when there is neither icon
	 * nor border. A result of 0 or less, such as a plain grid before layout, is recomputed on the
	 * next call.
	 */
	private int getIconSize() {
		if (cachedIconSize <= 0) {
			switch (viewMode) {
			case LIST:
				cachedIconSize = com.android.mixplorer.menu.Dimens.TEXT_SIZE_MEDIUM - (padding.top + padding.bottom) - getDividerV();
				break;
			case GRID:
			case GRID_LARGE:
				// Picture
				cachedIconSize = getWidth() - (padding.left + padding.right) - getDividerV();
				break;
			case LIST_DETAILED:
			case LIST_ANALYZED:
				cachedIconSize = com.android.mixplorer.menu.Dimens.TEXT_SIZE_MEDIUM - (padding.top + padding.bottom) - getDividerV()
						+ com.android.mixplorer.menu.Dimens.ICON_SIZE_LARGE;
				break;
			case GRID_DETAILED:
			case GRID_ANALYZED:
				cachedIconSize = com.android.mixplorer.menu.Dimens.TEXT_SIZE_MEDIUM - (padding.top + padding.bottom) - getDividerV();
				break;
			default:
				if (folderBorder != null || icon != null)
					cachedIconSize = com.android.mixplorer.menu.Dimens.TEXT_SIZE_MEDIUM - (padding.top + padding.bottom) - getDividerV();
				else
					cachedIconSize = 0;
				break;
			}
		}
		return cachedIconSize;
	}

	/**
	 * Text baseline: in plain lists it is centred as (height + large size - infoHeight) / 2, so
	 * height 100, size 30 and infoHeight 20 give 55; otherwise it sits infoHeight above the bottom
	 * padding.
	 */
	private int getInfoTop() {
		return (viewMode == com.android.mixplorer.options.ViewMode.LIST) ? (getHeight() + com.android.mixplorer.menu.Dimens.ICON_SIZE_LARGE - infoHeight) / 2
				: getHeight() - padding.bottom - infoHeight;
	}

	/**
	 * While fading, alpha below 11 sets a step of 11 and each later draw adds 25 to the step, so
	 * from 10 alpha goes 21, 57, 118, 204, then caps at 255 and the step returns to 0. Without a
	 * fade, alpha jumps straight to the maximum.
	 */
	private float getMAlpha() {
		if (!fadeEnabled) {
			alpha = getAlphaMax();
			fadeStep = 0;
		} else {
			if (alpha < 11) {
				fadeStep = 11;
			} else if (alpha >= getAlphaMax()) {
				fadeStep = 0;
			} else
				fadeStep += 25;
		}

		alpha += fadeStep;

		if (alpha > getAlphaMax()) {
			alpha = getAlphaMax();
		}
		return alpha;

	}

	/**
	 * Places the bookmark sign in the same corner, moved left by one badge plus a small gap when
	 * the lock sign is also shown.
	 */
	private void drawTagBadge(Canvas canvas) {
		if (showTag) {
			int badgeSize = com.android.mixplorer.menu.Dimens.SPACING_XXL + com.android.mixplorer.menu.Dimens.SPACING_XL;
			int p = showBadge ? (badgeSize + com.android.mixplorer.menu.Dimens.SPACING_S) : 0;
			com.android.mixplorer.menu.ThemeManager.getBookmarkFolderSign().setBounds(padding.left + cachedIconSize - p - badgeSize,
					padding.top, padding.left + cachedIconSize - p, badgeSize + padding.top);
			com.android.mixplorer.menu.ThemeManager.getBookmarkFolderSign().draw(canvas);
		}
	}

	/**
	 * Drops the icon, the folder border and a running fade left by the item this recycled view
	 * showed before.
	 */
	public void reset() {
		icon = null;
		folderBorder = null;
		fadeEnabled = false;
		cachedIconSize = 0;
	}

	/**
	 * The next getMAlpha call then jumps to full alpha.
	 */
	public void stopFade() {
		fadeEnabled = false;
	}

	/**
	 * A new width drops the cached name layout and icon size and rebuilds the layout params; the
	 * same width builds params only if none exist yet.
	 */
	public void setLayoutWidth(int width, boolean side, boolean noRightDivider) {
		this.noRightDivider = noRightDivider;
		if (itemWidth != width) {
			itemWidth = width;
			nameLayout = null;
			cachedIconSize = 0;
			updateLayoutParams();
		} else if (getLayoutParams() == null) {
			updateLayoutParams();
		}
	}

	public void setIconBitmap(Bitmap bitmap, boolean fade) {
		setIconWithFade(new BitmapDrawable(bitmap), fade);
	}

	public void setIconWithFade(Drawable drawable, boolean fade) {
		fadeEnabled = fade;

		// The fade flag is stored even for the same drawable; only a new drawable restarts alpha,
		// at 10 for a fade or at the maximum otherwise, and posts a redraw.
		if (drawable != icon) {
			icon = drawable;
			alpha = fade ? 10 : getAlphaMax();
			invalidateView(true);
			cachedIconSize = 0;
		}
	}

	/**
	 * Must run before drawing or sizing, since those methods read viewMode without a null check.
	 * Alignment is reset to left before updateTextAlign so a recycled view does not keep a grid
	 * mode's centring. Background padding is read only where the theme background applies;
	 * otherwise padding keeps its earlier values.
	 */
	public void bind(com.android.mixplorer.options.ViewMode viewMode, com.android.mixplorer.menu.MediaCategory category,
			Drawable newDivider) {
		this.viewMode = viewMode;
		this.thumbType = category;
		cachedIconSize = 0;

		textPaint.setTextAlign(Paint.Align.LEFT);
		updateTextAlign();

		divider = newDivider;
		if ((null != com.android.mixplorer.menu.ThemeManager.getGridItemBackground())
				&& this.viewMode.isAvailableFor(this.thumbType)) {
			com.android.mixplorer.menu.ThemeManager.getGridItemBackground().getPadding(padding);
		}

	}

	/**
	 * Null or unchanged text is ignored. The width is measured at the large size used for drawing
	 * so the info can be right-aligned; update clears the name layout so plain list names are
	 * refitted around the new width.
	 */
	public void setInfo(String text, boolean update) {
		if (text == null || text.equals(infoText))
			return;

		infoText = text;
		if (infoText.length() > 0) {
			textPaint.setTextSize(com.android.mixplorer.menu.Dimens.ICON_SIZE_LARGE);
			infoWidth = (int) textPaint.measureText(infoText);
		} else
			infoWidth = 0;
		if (update) {
			nameLayout = null;
		}
	}

	/**
	 * Calls the superclass methods directly, so it bypasses the invalidating guard in the
	 * overrides below.
	 */
	public void invalidateView(final boolean delay) {
		if (delay) {
			super.postInvalidate();
		} else {
			super.invalidate();
		}
	}

	/**
	 * Works only with a non-empty name, a measured width and no cached layout. textRect is placed
	 * below the picture in plain grids and after the icon elsewhere; in plain lists the info width
	 * and a gap are taken from the name's width.
	 */
	public void updateNameLayout() {
		if (name.length() <= 0) {
			return;
		}

		int width = getWidth();
		if (width > 0 && (nameLayout == null)) {
			textPaint.setTextSize(com.android.mixplorer.menu.Dimens.ICON_SIZE_SMALL);

			if (this.viewMode == com.android.mixplorer.options.ViewMode.GRID || this.viewMode == com.android.mixplorer.options.ViewMode.GRID_LARGE) {
				textRect.left = padding.left;
				textRect.top = width - infoHeight;
				textRect.right = width - padding.right - getDividerV();
			} else if (this.viewMode == com.android.mixplorer.options.ViewMode.LIST_CLEAR && !hasOverlay) {
				textRect.left = padding.left + getIconSize();
				textRect.top = padding.top;
				textRect.right = width - padding.right - getDividerV();
			} else {
				textRect.left = padding.left + getIconSize() + padding.top;
				textRect.top = padding.top;
				textRect.right = width - padding.right - getDividerV();
			}

			int availableWidth = textRect.width();

			if (this.viewMode == com.android.mixplorer.options.ViewMode.LIST) {
				availableWidth -= infoWidth + com.android.mixplorer.menu.Dimens.SPACING_XL;
			}

			if (availableWidth > 0) {
				String newName = "";
				if (!this.viewMode.isList()) {
					// Grid names are ellipsized to twice the available width, so the wrapped
					// layout carries about two lines of text at most.
					newName += TextUtils.ellipsize(name, textPaint, availableWidth * 2, TextUtils.TruncateAt.END);
				} else {
					newName = name;
				}

				nameLayout = new StaticLayout(newName, textPaint, availableWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);

				// List rows grow to fit the wrapped name through clampHeight and the name is
				// centred vertically; a 40 pixel layout with 8 pixel top and bottom padding asks
				// for 56 and, if 56 is kept, starts at (56 - 40) / 2 = 8.
				if (this.viewMode.isList()) {
					if (this.viewMode.isDetailedList()) {
						int h = clampHeight(nameLayout.getHeight() + padding.top + padding.top + padding.bottom
								+ com.android.mixplorer.menu.Dimens.ICON_SIZE_LARGE);
						textRect.top = (h - padding.bottom - com.android.mixplorer.menu.Dimens.ICON_SIZE_LARGE - nameLayout.getHeight()) / 2;
					} else {
						int h = clampHeight(nameLayout.getHeight() + padding.top + padding.bottom);
						textRect.top = (h - nameLayout.getHeight()) / 2;
					}
					textRect.bottom = textRect.top + nameLayout.getHeight();
				} else if (this.viewMode.isDetailedGrid()) {
					// Detailed grids reserve two lines centred on the icon height, and a single
					// line moves down half a line.
					int lineHeight = nameLayout.getHeight() / nameLayout.getLineCount();
					textRect.top += (getIconSize() - lineHeight * 2) / 2;
					if (nameLayout.getLineCount() == 1)
						textRect.top += lineHeight / 2;
					textRect.bottom = textRect.top + lineHeight * 2;
				} else {
					// Plain grids reserve two lines of the layout's line height; a single line
					// moves down half its height.
					textRect.bottom = textRect.top + nameLayout.getHeight() * 2 / nameLayout.getLineCount();
					if (nameLayout.getLineCount() == 1)
						textRect.top += nameLayout.getHeight() / 2;
				}
				textRect.top -= getDividerV();
			}
		}
	}

	/**
	 * The border's own padding becomes borderPadding; setting null keeps the previous
	 * borderPadding.
	 */
	public void setFolderBorder(Drawable folderBorder) {
		if (folderBorder != this.folderBorder) {
			if (folderBorder != null) {
				folderBorder.getPadding(borderPadding);
			}
			this.folderBorder = folderBorder;
		}
	}

	@Override
	protected void drawableStateChanged() {
		postInvalidate();
	}

	/**
	 * Tags are disabled: both getters return null and both setters below discard their value.
	 */
	@Override
	public Object getTag() {
		return null;
	}

	@Override
	public Object getTag(int key) {
		return null;
	}

	/**
	 * Ignored during onDraw so the drawing steps cannot schedule another frame; the fade's own
	 * request comes from the finally block after the flag is cleared.
	 */
	@Override
	public void invalidate() {
		if (!invalidating) {
			super.invalidate();
		}
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void onDraw(Canvas canvas) {
		try {
			invalidating = true;

			// A zero-sized view goes straight to the catch and finally blocks, so nothing is
			// drawn.
			if (getWidth() <= 0 || getHeight() <= 0) {
				throw new NullPointerException();
			}

			// Background and divider are drawn only where the theme background applies to this
			// mode and category; elsewhere a highlight gradient inside the padding shows the
			// pressed state.
			if (viewMode.isAvailableFor(thumbType)) {
				if (!forcePressed && !checked && !isPressed()) {
					drawNormalBackground(canvas);
				} else {
					drawPressedBackground(canvas);
				}
			}

			// Folder border
			drawFolderBorder(canvas);
			// Icon
			drawIcon(canvas);
			// Divider
			if (viewMode.isAvailableFor(thumbType)) {
				drawDivider(canvas);
			}
			// Texts
			drawText(canvas);
			// Lock Sign
			drawBadge(canvas);
			// Tag Sign
			drawTagBadge(canvas);

			// Selecting background
			if (!viewMode.isAvailableFor(thumbType)) {
				if (forcePressed || checked || isPressed()) {
					com.android.mixplorer.menu.ThemeManager.highlightGradient.setBounds((padding.left) + borderPadding.left, padding.top + borderPadding.top,
							getWidth() - padding.right - borderPadding.right, getHeight() - padding.bottom - borderPadding.bottom);

					com.android.mixplorer.menu.ThemeManager.highlightGradient.draw(canvas);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			invalidating = false;
			// While the icon is still fading, another frame is requested; each frame raises alpha
			// in drawIcon.
			if (alpha < getAlphaMax()) {
				invalidate();
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		inLayout = true;
		super.onLayout(changed, left, top, right, bottom);
		inLayout = false;
	}

	@Override
	public void postInvalidate() {
		if (!invalidating) {
			super.postInvalidate();
		}
	}

	@Override
	public void requestLayout() {
		if (!inLayout) {
			super.requestLayout();
		}
	}

	@Override
	public void setChecked(boolean checked) {
		// Only the flag changes and no redraw is requested, so callers must invalidate to show the
		// new state.
		if (this.checked != checked) {
			this.checked = checked;
		}
	}

	public void setIcon(Drawable drawable) {
		setIconWithFade(drawable, false);
	}

	public void setName(String name) {
		// Null is ignored; the stored copy gets one trailing space appended.
		if (name != null && !name.equals(this.name)) {
			this.name = name + " ";
			nameLayout = null;
		}
	}

	@Override
	public void setTag(int key, Object tag) {
	}

	@Override
	public void setTag(Object tag) {
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
