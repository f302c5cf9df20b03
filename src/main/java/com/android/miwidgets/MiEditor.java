/*
 * Text editor view that draws a line-number gutter and a current-line highlight beside the text,
 * records edits for undo and redo, and turns two-finger pinches into text size requests for a zoom
 * listener. Drawing depends on the scroll container given to setScrollView. onDraw uses its scroll
 * offsets and height to find the visible text lines and caches their offsets in lineStarts. It
 * then places each number and the highlight box from lineState, which updateLineState fills from
 * the selection. applyTheme must run before setTextSize or drawing, since it creates the paint
 * used for numbers, and installSpanWatcher must run before undo or redo, since it creates the undo
 * stack. The applyingSpans flag drops the overridden invalidation calls while spans change or a
 * frame is drawn.
 */
package com.android.miwidgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.MovementMethod;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.android.mixplorer.activities.TextSearch;
import com.android.mixplorer.menu.Dimens;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileType;
import com.android.mixplorer.options.FileUtils;
import com.android.util.Bom;
import com.android.util.EncodingList;
import com.android.util.TextCountingReader;

import java.util.Iterator;
import java.util.List;

public class MiEditor extends MiEditText
{
    /**
     * When true, onDraw skips the current-line highlight box even while the view is focused.
     */
    public boolean viewMode;
    /**
     * Character offset where the first visible layout line starts; line-break entries more than
     * one before it are skipped when numbers are drawn.
     */
    private int firstVisibleOffset;
    /**
     * Added to every drawn line number and to the count used to size the gutter.
     */
    public int lineNumberBase;
    public boolean paddingRightEnabled;
    /**
     * Base spacing: the gutter width before the number text, and the top, bottom and optional
     * right padding.
     */
    private int gutterPadding;
    public boolean wrap;
    public long lastEditTime;
    /**
     * Last seen bottom and right edges; a change triggers the pre-draw listener, and -1 forces a
     * first call.
     */
    private int lastBottom;
    private int lastRight;
    public long cursorPosition = -1;
    /**
     * Height of one layout line, taken from lineBounds on the first draw and zeroed by setTextSize
     * so it is measured again; lineTextOffset is 70% of it and places each number's baseline.
     */
    private int lineHeight;
    private int lineTextOffset;
    public EncodingList encoding;
    private boolean lineNumbersVisible;
    public Bom bom;
    UndoStack undoManager;
    private EditorTextWatcher spanWatcher;
    private Rect lineBounds;
    private Paint linePaint;
    ChangeListener layoutListener;
    private OnPositionChangeListener zoomListener;
    private ScrollListener selectionListener;
    public int lastSelectionLine = -1;
    private ActionCallback preDrawListener;
    /**
     * Pinch zoom level, where the requested text size is 12 plus its integer part; -1 until the
     * first pinch seeds it from the current size.
     */
    private float zoomScale;
    /**
     * Finger distance and zoom level at the start of a pinch; each move scales relative to these.
     */
    private int startDistance;
    private float startZoom;
    public MovementMethod savedMovementMethod;
    /**
     * Current left padding: gutterPadding plus the width of the widest line number when numbers
     * are shown.
     */
    public int gutterWidth;
    public TextSearch search;
    public TextCountingReader reader;
    public boolean autoIndent;
    public boolean tabExpanded;
    public int loadedLength;

    public StringBuilder pageText = new StringBuilder();
    public int pendingLength;
    public char[] buffer;
    public boolean replacing;
    public String searchTerm;
    public String replaceTerm;
    public long lastInvalidateTime;
    /**
     * When true, onDraw skips the number pass and keeps lineBounds as getLineBounds left it.
     */
    public boolean skipLineNumbers;
    public MiScrollView scrollContainer;
    public ActionType mode = ActionType.NEXT;
    /**
     * Filled by updateLineState: start is the layout line of the selection start, end the size of
     * the split of the text before it, lineStart its column and lineEnd the lines a selection
     * spans.
     */
    public SelectionState lineState = new SelectionState(this);
    public Point cursorPoint;
    /**
     * Treated as line-break offsets up to the last visible line, with 0 first for line one; built
     * by updateVisibleLines only while null.
     */
    public List lineStarts;
    public String languageName;

    // The open file: filePath is the local copy that is read and written, realPath the file it
    // stands for (uploaded to when remote, copied over otherwise).
    public String filePath;
    public String realPath;
    public boolean remote;
    public FileType fileType;
    public EncodingList savedCharset;
    // The window of a large file: readPosition is the file offset read up to, windowSize the
    // chars kept; fullyLoaded when the whole file fits, endReached once the reader hit the end.
    public long readPosition;
    public int windowSize;
    public boolean fullyLoaded;
    public boolean endReached;

    public MiEditor(Context context)
    {
        this(context, null);
    }

    public MiEditor(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public MiEditor(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Straight-line distance in pixels between the first two pointers, truncated to an int; it is
     * only called with exactly two pointers down.
     */
    private int pointerDistance(MotionEvent event)
    {
        int xDiff = (int) (event.getX(0) - event.getX(1));
        int yDiff = (int) (event.getY(0) - event.getY(1));

        return (int) Math.sqrt((xDiff * xDiff) + (yDiff * yDiff));
    }

    /**
     * Does nothing while lineStarts holds a result, so the cached offsets stay until other code
     * clears the list. Otherwise it maps the container's top and bottom to layout lines and splits
     * only the text before the last visible line.
     */
    private void updateVisibleLines(Layout layout, String text)
    {
        if (lineStarts == null)
        {
            int firstVisibleLine = layout.getLineForVertical(scrollContainer.getScrollY());
            int lastVisibleLine = layout.getLineForVertical(scrollContainer.getScrollY() + scrollContainer.getHeight());
            int lastVisibleOffset = layout.getLineStart(lastVisibleLine);
            int firstVisibleOffset = layout.getLineStart(firstVisibleLine);

            lastVisibleOffset = Math.min(text.length(), lastVisibleOffset);
            // Keeps the first offset between 0 and the clamped last offset, so the substring and
            // the skip test stay in range.
            firstVisibleOffset = Math.max(0, Math.min(lastVisibleOffset, firstVisibleOffset));

            this.firstVisibleOffset = firstVisibleOffset;

            lineStarts = FileUtils.splitLines(text.substring(0, lastVisibleOffset), '\n');

            // Offset 0 is put in front so the first text line, which has no break before it, also
            // gets a number.
            lineStarts.add(0, 0);
            // A new line list may come with a new line count, and so a new number width.
            updateGutterPadding();
        }
    }

    /**
     * Sizes the gutter for the largest number that can appear: with base 0 and 250 lines it
     * measures "250". Padding is reset only when the width changes.
     */
    private void updateGutterPadding()
    {
        int width = gutterPadding;
        if (lineNumbersVisible)
        {
            width += (int) linePaint.measureText("" + (lineNumberBase + this.getLineCount()));
        }
        if (gutterWidth != width)
        {
            gutterWidth = width;
            // The right padding is gutterPadding only while paddingRightEnabled is set, otherwise
            // zero.
            setPadding(gutterWidth, gutterPadding, paddingRightEnabled ? gutterPadding : 0, gutterPadding);
        }
    }

    public int lineStartOffset(int line)
    {
        int result = 0;
        if (line > 0)
        {
            char[] text = getText().toString().toCharArray();
            int lineStart = 0;
            int lastOffset = -1;
            for (char c : text)
            {
                if (c == '\n')
                {
                    if (line == lineStart)
                    {
                        break;
                    }
                    lineStart += 1;
                    lastOffset = result;
                }
                result++;
            }
            result = lastOffset + 1;

        }
        return result;
    }

    @Override
    protected void applyTheme()
    {
        // -1 marks zoom as not seeded and forces the pre-draw listener on the first frame.
        zoomScale = -1f;
	lastBottom = -1;
	lastRight = -1;
	gutterPadding = Dimens.SPACING_XXL;
	lineBounds = new Rect();
	// The paint must exist before updateGutterPadding measures with it and before the overridden
	// setTextSize below sizes it.
	linePaint = new Paint();

        int gridTextColor = ThemeManager.getColor(ThemeKey.TEXT_GRID_SECONDARY);
        lineNumbersVisible = true;
        updateGutterPadding();

        linePaint.setColor(gridTextColor);
        linePaint.setTypeface(Typeface.MONOSPACE);
        linePaint.setAntiAlias(true);

        // The inherited typeface is kept when the theme's editor font is the default one.
        if (ThemeManager.editorFont != Typeface.DEFAULT)
        {
            setTypeface(ThemeManager.editorFont);
        }

        setIncludeFontPadding(false);
        setHorizontallyScrolling(false);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        FileUtils.applyEditorStyle(this, null);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Dimens.ICON_SIZE_SMALL);

        setClickable(false);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setSelectAllOnFocus(false);

        setTextColor(ThemeManager.getColor(ThemeKey.TEXT_EDITOR_FOREGROUND));
        setHintTextColor(gridTextColor);
        setHighlightColor(ThemeManager.getColor(ThemeKey.TEXT_EDIT_SELECTION_BACKGROUND));

        // Captured after all styling, so these hold the key listener and movement method the
        // configured view ended up with.
        defaultKeyListener = getKeyListener();
        savedMovementMethod = getMovementMethod();
    }

    /**
     * Removes every CharacterStyle span; applyingSpans makes the overrides drop the invalidation
     * from each removal, and one invalidate runs at the end.
     */
    public void clearSpans(Spannable span)
    {
        this.applyingSpans = true;
        CharacterStyle[] foregroundSpans = span.getSpans(0, span.length(), CharacterStyle.class);
        for (CharacterStyle foregroundSpan : foregroundSpans)
            span.removeSpan(foregroundSpan);
        this.applyingSpans = false;
        this.invalidate();
    }

    public void setLayoutListener(ChangeListener listener)
    {
        layoutListener = listener;
    }

    public void setSelectionListener(ScrollListener listener)
    {
        this.selectionListener = listener;
    }

    /**
     * All four fields are zeroed first, so a missing layout, a negative offset, a start past the
     * text or a thrown exception leaves them at 0.
     */
    public void updateLineState(int start, int end)
    {
        this.applyingSpans = true;

        lineState.start = 0;
        lineState.end = 0;
        lineState.lineStart = 0;
        lineState.lineEnd = 0;

        if (getLayout() != null && start >= 0 && end >= 0)
        {
            Editable editable = getText();
            if (editable != null)
            {
                try
                {
                    String text = editable.toString();
                    if (start <= text.length())
                    {
                        lineState.start = getLayout().getLineForOffset(start);

                        List lineStarts = FileUtils.splitLines(text.substring(0, start), '\n');
                        lineState.end = lineStarts.size();

                        // Column of start within its line, counted from the last break before it.
                        // With no break the -1 default makes the column equal start; for "ab\ncd"
                        // and start 4, the break at 2 gives 4 - 2 - 1 = 1.
                        lineState.lineStart = start - (lineStarts.size() > 0 ? (Integer) lineStarts.get(lineStarts.size() - 1) : -1) - 1;
                        if (start != end && end <= text.length())
                        {
                            // Only a non-empty selection gets a span: the size of the split of the
                            // selected text plus one.
                            lineState.lineEnd = FileUtils.splitLines(text.substring(start, end), '\n').size() + 1;
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        this.applyingSpans = false;
    }

    public void toggleLineNumbers()
    {
        lineNumbersVisible = !lineNumbersVisible;
        updateGutterPadding();
    }

    public boolean showsLineNumbers()
    {
	return lineNumbersVisible;
    }

    /**
     * Creates a fresh UndoStack on every call, dropping earlier history, but reuses one watcher.
     * The span covers the whole text and is inclusive at both ends so it grows over text typed at
     * either end; priority 100 orders it ahead of default-priority spans.
     */
    public void installSpanWatcher()
    {
        undoManager = new UndoStack(this);
        if (spanWatcher == null)
        {
            spanWatcher = new EditorTextWatcher(this);
        }
        Editable text = getText();
        text.setSpan(spanWatcher, 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE | (100 << Spanned.SPAN_PRIORITY_SHIFT));
    }

    /**
     * Swaps the action's new text back to its old text. For start 5, old "ab" and new "xyz", it
     * replaces 5..8 with "ab" and puts the caret at 7; a null text counts as empty for the range
     * and the caret. replacing is true only during the replace call.
     */
    public void undo()
    {
        EditAction action = undoManager.undo();
        if (action != null)
        {
            int start = action.start;
            int end = start + (action.newText != null ? action.newText.length() : 0);
            replacing = true;
            getText().replace(start, end, action.oldText);
            replacing = false;
            clearSpans(getText());
            focusInput();
            setSelection(action.oldText == null ? start : start + action.oldText.length());
        }
    }

    /**
     * Mirror of undo: for the same action it replaces 5..7 with "xyz" and puts the caret at 8.
     */
    public void redo()
    {
        EditAction action = undoManager.redo();
        if (action != null)
        {
            int start = action.start;
            int end = start + (action.oldText != null ? action.oldText.length() : 0);
            replacing = true;
            getText().replace(start, end, action.newText);
            replacing = false;
            clearSpans(getText());
            focusInput();
            setSelection(action.newText == null ? start : start + action.newText.length());
        }
    }

    /**
     * Counted the same way as lineState.end: the size of the split of the text before the
     * selection start.
     */
    public int getCurrentLine()
    {
        return FileUtils.splitLines(getText().toString().substring(0, getSelectionStart()), '\n').size();
    }

    /**
     * Like commitHistory, isModified, canUndo and canRedo, this does nothing or reports false
     * until installSpanWatcher has created the undo stack.
     */
    public void clearModified()
    {
        if (undoManager != null)
        {
            undoManager.markSavePoint();
        }
    }

    public boolean isModified()
    {
        return undoManager != null && undoManager.hasUnsavedChanges();
    }

    /**
     * Drops the request while applyingSpans is set and within 10 ms after lastInvalidateTime;
     * postInvalidate and postInvalidateOnAnimation apply the same rule.
     */
    @Override
    public void invalidate()
    {
        if (!applyingSpans && System.currentTimeMillis() - lastInvalidateTime > 10)
        {
            super.invalidate();
        }
    }

    public void commitHistory()
    {
        if (undoManager != null)
        {
            undoManager.moveToSavePoint();
        }
    }

    public boolean canUndo()
    {
        return undoManager != null && undoManager.canUndo();
    }

    public boolean canRedo()
    {
        return undoManager != null && undoManager.canRedo();
    }

    /**
     * Draws in order: line numbers, the gutter background, the current-line box, then the text
     * clipped right of the gutter. applyingSpans stays set for the whole frame so invalidations
     * raised while drawing are dropped, and the finally block clears it even when drawing throws.
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        try
        {
            this.applyingSpans = true;

            // A changed bottom or right edge means a new size, so the pre-draw listener runs once
            // per size.
            if (lastBottom != getBottom() || lastRight != getRight())
            {
                lastBottom = getBottom();
                lastRight = getRight();
                if (preDrawListener != null)
                {
                    preDrawListener.onAction();
                }
            }

            linePaint.setAlpha(255);

            try
            {
                // lineBounds starts as the bounds of the cursor's layout line; the number pass may
                // replace its top and bottom.
                getLineBounds(lineState.start, lineBounds);
            }
            catch (Exception e)
            {
                // If that line is out of range, it is recomputed from the selection start, and a
                // second failure is ignored.
                Log.d("MiX", "ERROR >> Line: " + lineState.start);

                try
                {
                    lineState.start = getLayout().getLineForOffset(getSelectionStart());
                    getLineBounds(lineState.start, lineBounds);
                }
                catch (Exception ee)
                {

                }
            }

            if (!skipLineNumbers)
            {
                Layout layout = getLayout();
                if (layout != null)
                {
                    final String text = getText().toString();

                    if (text.length() > 0)
                    {
                        float lastTextWidth = 0;
                        updateVisibleLines(layout, text);

                        int baseline = 0;
                        baseline = getPaddingTop();

                        // Numbers are right-aligned here, one and a half SPACING_XL left of the
                        // gutter edge.
                        int right = gutterWidth - Dimens.SPACING_XL - Dimens.SPACING_XL / 2;
                        int firstLine = 0;

                        boolean foundLine = false;
                        int lineIndex = 0;
                        int lastTextSize = 0;
                        for (Iterator iterator = lineStarts.iterator(); iterator.hasNext();)
                        {
                            int lineOffset = (Integer) iterator.next();
                            int currentOffset;
                            if (lineOffset >= this.firstVisibleOffset - 1)
                            {
                                currentOffset = layout.getLineForOffset(lineOffset);

                                if (lineHeight == 0)
                                {
                                    lineHeight = lineBounds.bottom - lineBounds.top;
                                    lineTextOffset = (int) (lineHeight * .7f);
                                }

                                // height of the screen lines between the previous text line and this one
                                int lineSpan = (currentOffset - firstLine) * lineHeight;
                                baseline += lineSpan;

                                // While focused, entry lineState.end + 1 is the break that ends
                                // the cursor's text line, so the box ends one line below baseline
                                // and reaches up over all its wrapped rows.
                                if (isFocused())
                                    if (lineState.end + 1 == lineIndex)
                                    {
                                        lineBounds.bottom = lineHeight+baseline;
                                        lineBounds.top = lineIndex == 1 ? getPaddingTop() : lineBounds.bottom - Math.max(lineSpan, lineHeight);
                                    }
                                    else
                                        if (lineIndex == lineStarts.size() - 1 && lineState.end + 1 > lineIndex)
                                        {
                                            // The cursor is at or past the last entry, as on the
                                            // last line or below the visible text, so the box
                                            // starts below the last break and is one screen tall.
                                            lineBounds.top = lineIndex == 0 ? getPaddingTop() : lineHeight+baseline;
                                            lineBounds.bottom = lineBounds.top + scrollContainer.getHeight();
                                        }
                                if (lineNumbersVisible)
                                {
                                    String textLine = "" + (lineNumberBase + lineIndex + 1);
                                    // The paint is monospace, so widths change only with digit
                                    // count and measuring is skipped for numbers of the same
                                    // length.
                                    if (lastTextSize != textLine.length())
                                    {
                                        lastTextSize = textLine.length();
                                        lastTextWidth = linePaint.measureText(textLine);
                                    }
                                    // x follows the horizontal scroll so numbers stay in the
                                    // gutter while text scrolls sideways; entries after the first
                                    // are breaks that end the line above, so y adds one line
                                    // height.
                                    canvas.drawText(textLine, scrollContainer.getHScrollX() + right - lastTextWidth, baseline + lineTextOffset + (lineIndex == 0 ? 0 : lineHeight), linePaint);
                                }
                                foundLine = true;
                            }
                            else
                            {
                                currentOffset = firstLine;
                            }
                            lineIndex++;
                            firstLine = currentOffset;
                        }
                        if (!foundLine && isFocused())// when no visible line is found, highlight the whole view
                        {
                            lineBounds.top = scrollContainer.getScrollY();
                            lineBounds.bottom = lineBounds.top + scrollContainer.getHeight();
                        }

                    }

                }
            }

            // The gutter background and the current-line box are drawn faint in the number paint's
            // color.
            linePaint.setAlpha(30);
            //draw background box behind the line numbers
            if (lineNumbersVisible)
            {
                canvas.drawRect(scrollContainer.getHScrollX(), this.getTop(), scrollContainer.getHScrollX() + gutterWidth - Dimens.SPACING_XL, this.getBottom(), linePaint);
            }
            
            if (!viewMode)
            {
                if (isFocused())
                {
                    try
                    {
                        // The highlight covers only the gutter, not the text.
                        lineBounds.left = scrollContainer.getHScrollX();
                        lineBounds.right = scrollContainer.getHScrollX() + gutterWidth - Dimens.SPACING_XL;
                        canvas.drawRect(lineBounds, linePaint);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            
            // save and restore keep the clip from outliving the text draw.
            canvas.save();
            //clip the text to the area right of the line number gutter
            canvas.clipRect(scrollContainer.getHScrollX() + gutterWidth - Dimens.SPACING_XL, this.getTop(), scrollContainer.getHScrollX() + this.getWidth(), this.getBottom());
            super.onDraw(canvas);
            canvas.restore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            this.applyingSpans = false;
        }
    }

    /**
     * Always forwards changed as true, then notifies the layout listener after every layout pass.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(true, left, top, right, bottom);
        if (layoutListener != null)
        {
            layoutListener.onRefresh();
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd)
    {
        super.onSelectionChanged(selStart, selEnd);
        if (selectionListener != null)
        {
            selectionListener.onRangeChanged(selStart, selEnd);
        }
    }

    /**
     * With a zoom listener and exactly two pointers, every event is consumed as a pinch; otherwise
     * default handling runs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (zoomListener != null && event.getPointerCount() == 2)
        {
            int action = event.getAction();
            int pureAction = action & MotionEvent.ACTION_MASK;
            if (pureAction == MotionEvent.ACTION_POINTER_DOWN || pureAction == MotionEvent.ACTION_DOWN)
            {
                startDistance = pointerDistance(event);
                if (zoomScale == -1f)
                {
                    // The first pinch seeds the level from the text size: size 20 gives 20 - 12 +
                    // 1 = 9.
                    zoomScale = (int) getTextSize() - 12 + 1;
                }
                startZoom = zoomScale;
            }
            else
            {
                int currentDistance = pointerDistance(event);
                // The level doubles per 100 px the fingers spread and halves per 100 px they
                // close, clamped to 0.1..1024: from 9, a 100 px spread gives 18, requested as size
                // 30.
                zoomScale = Math.min(1024.0f, Math.max(0.1f, startZoom * (float) Math.pow(2.0, (currentDistance - startDistance) / 100.f)));
                int newAbsoluteZoom = 12 + (int) zoomScale;
                // Only sizes from 11 to 60 that differ from the current size go to the listener;
                // the view does not resize itself here.
                if (newAbsoluteZoom <= 60 && newAbsoluteZoom >= 11)
                {
                    if (newAbsoluteZoom != (int) getTextSize())
                    {
                        zoomListener.onPositionChanged(newAbsoluteZoom);
                    }
                }
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void postInvalidate()
    {
	if (!this.applyingSpans && System.currentTimeMillis() - lastInvalidateTime  > 10)
        {
            super.postInvalidate();
        }
    }

    @Override
    public void postInvalidateOnAnimation()
    {
        if (!this.applyingSpans && System.currentTimeMillis() - lastInvalidateTime > 10)
        {
            super.postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean requestRectangleOnScreen(Rect rectangle)
    {
        // On SDK 8 or lower a plain caret never asks parents to scroll it into view; a selection
        // range still does.
        return FileUtils.getSdkVersion() <= 8 && getSelectionStart() == getSelectionEnd() ? false : super.requestRectangleOnScreen(rectangle);
    }

    @Override
    public boolean requestRectangleOnScreen(Rect rectangle, boolean immediate)
    {
        return super.requestRectangleOnScreen(rectangle, immediate);
    }

    public void setOnPreDrawListener(ActionCallback listener)
    {
        preDrawListener = listener;
    }

    public void setOnZoomListener(OnPositionChangeListener listener)
    {
        zoomListener = listener;
    }

    public void setScrollView(MiScrollView editorScrollView)
    {
        scrollContainer = editorScrollView;
    }

    /**
     * Numbers are drawn at 70% of the text size, and lineHeight is cleared so the next draw
     * measures it again.
     */
    @Override
    public void setTextSize(int unit, float size)
    {
        super.setTextSize(unit, size);
        linePaint.setTextSize(.7f * size);
        lineHeight = 0;
    }
}
