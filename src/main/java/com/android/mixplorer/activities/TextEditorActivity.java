/*
 * Shows and edits a text file through a sliding window of characters read by a TextCountingReader,
 * so a large file is shown a part at a time. loadFromIntent picks the file, its charset and its
 * BOM, and initEditorBuffer sizes the buffer. navigate reads chunks and hands each window's text
 * to loadHandler, and checkPageBoundary calls it with BACK or NEXT when scrolling reaches an edge.
 * saveFile splices the edited window between the file's untouched text before and after it.
 * Highlighting and search refreshes run as short debounced posts on handler, and busy keeps
 * navigate from overlapping itself.
 */
package com.android.mixplorer.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.miwidgets.ActionType;
import com.android.miwidgets.AnimationState;
import com.android.miwidgets.IconState;
import com.android.miwidgets.MiEditor;
import com.android.miwidgets.MiScrollView;
import com.android.miwidgets.MiToggleView;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.R;
import com.android.mixplorer.archive.FileSystemRegistry;
import com.android.mixplorer.archive.LocalFileSystem;
import com.android.mixplorer.listing.AdapterStyle;
import com.android.mixplorer.listing.ItemAdapter;
import com.android.mixplorer.dialogs.BaseDialog;
import com.android.mixplorer.dialogs.ListDialog;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.dialogs.MessageDialog;
import com.android.mixplorer.menu.Dimens;
import com.android.mixplorer.menu.FileOpener;
import com.android.mixplorer.menu.FileTypes;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;
import com.android.util.Bom;
import com.android.util.EncodingList;
import com.android.util.HighlightType;
import com.android.util.InterruptibleThread;
import com.android.util.IoUtils;
import com.android.util.SyntaxPatterns;
import com.android.util.TextCountingReader;
import com.android.util.XmlUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The editor view carries the paging state these methods share. readPosition counts characters
 * read from the start of the file, and readPosition - loadedLength is used throughout as the file
 * offset of the first shown character. buffer, windowSize, pageText and endReached drive navigate.
 */
public class TextEditorActivity extends BaseActivity {

	/**
	 * Char count of the read buffer for files no larger than the max_size resource. It is 102400
	 * chars, which gives a window of three buffers, 307200 chars.
	 */
	static final int MAX_BUFFER_SIZE = 100 * 1024;
	/**
	 * The running FindTask thread; startSearch interrupts it before replacing it.
	 */
	private InterruptibleThread worker;

	/**
	 * Whole-file counts, filled once by loadStats and reset to null when a new file is opened. The
	 * field names do not match their content: offset holds characters, endPos letters, line words,
	 * startPos lines plus one and column whitespace, as showDetails labels them.
	 */
	EditorSelection stats = null;
	MiEditor editor;

	boolean editable;
	/**
	 * Guard for navigate, which returns at once while it is true. saveFile clears it in its
	 * finally block, and navigate clears it on its early returns.
	 */
	boolean busy;

	final Handler handler = new Handler();
	/**
	 * Each of these runnables is posted with a 30 ms delay after any pending copy is removed, so a
	 * burst of calls runs it once.
	 */
	private final Runnable searchRunnable = new EditorRefreshRunnable(this);
	private final Runnable highlightRunnable = new HighlightApplyTask(this);
	final Runnable reloadRunnable = new SelectionRestoreTask(this);
	private final Runnable contentRunnable = new HighlightClearTask(this);

	HighlightType highlightMode;

	private ViewGroup container;
	/**
	 * Target read position chosen by checkPageBoundary. It is either handed to the save-confirm
	 * dialog or applied straight to readPosition.
	 */
	private long pendingPosition;
	/**
	 * Syntax colours cached from the theme by highlightPatterns on first use; 0 in keywordColor
	 * marks them as not yet loaded.
	 */
	private int keywordColor;
	private int commentColor;
	private int stringColor;
	private int symbolColor;
	private int attrColor;
	private int attrValueColor;
	private int linkColor;
	private ImageView undoButton;
	private ImageView redoButton;
	private ImageView overflowButton;
	ImageView saveButton;
	private MiToggleView toggleButton;
	private TextView titleView;
	private TextView detailsView;
	/**
	 * Percent shown on the go-to seek bar, computed in showGoToDialog.
	 */
	int lineOffset;

	/**
	 * Writes a new copy of the file in which the edited window replaces the characters it was
	 * loaded from, while the text before and after it is copied unchanged through the current
	 * charset. With returnTempFile the copy is left beside the file and its path is returned.
	 * Otherwise the original is deleted and the copy renamed into its place, and an IOException is
	 * thrown if either step fails. busy is cleared whatever the outcome.
	 */
	String saveFile(String contents, boolean returnTempFile) throws IOException {
		String fileName = editor.filePath;
		BufferedReader reader = null;
		BufferedWriter writer = null;

		try {
			// The copy sits next to the file and is named with a millisecond suffix, so writing it
			// never touches the original.
			String tempFilePath = fileName + "." + System.currentTimeMillis();
			OutputStream outputStream = LocalFileSystem.openOutput(LocalFileSystem.toFileItem(new File(tempFilePath)), false);
			// The BOM written comes from the chosen encoding, while the file's old BOM is skipped
			// on input below, so a charset change in the editor also changes the BOM.
			if (editor.encoding.getBom() != Bom.NONE) {
				EncodingList.writeBom(outputStream, editor.encoding.getBom());
			}

			FileInputStream inputStream = new FileInputStream(fileName);
			if (editor.bom != Bom.NONE) {
				EncodingList.skipBom(inputStream, editor.bom);
			}

			// Both sides decode and encode with the same charset, so every count below is in
			// characters, not bytes, matching readPosition.
			reader = new BufferedReader(new InputStreamReader(inputStream, editor.encoding.getCharset()), 65536);
			writer = new BufferedWriter(new OutputStreamWriter(outputStream, editor.encoding.getCharset()), 65536);
			char[] buffer = new char[65536];

			long bufferSize = 0;

			boolean writeContentDone = false;
			// File offset of the first character shown in the editor; everything before it is
			// copied as is.
			final long startWritePosition = editor.readPosition - editor.loadedLength;
			while (true) {
				// Whole 64K-char blocks are copied until the next block would reach the window
				// start, and then only the remaining gap is read. Example: with the window at
				// 150000, two blocks bring bufferSize to 131072. Since 196608 >= 150000, an
				// 18928-char read then ends exactly at the window start.
				if (!writeContentDone && buffer.length + bufferSize >= startWritePosition) {
					writeContentDone = true;
					char[] startBuffer = new char[(int) (startWritePosition - bufferSize)];
					int bytesRead = reader.read(startBuffer);
					if (bytesRead >= 0) {
						long written = bufferSize + bytesRead;
						writer.write(startBuffer, 0, bytesRead);
						// The edited window goes in place of the original characters it came from.
						writer.write(contents.toCharArray());

						// The original characters from the window start up to readPosition are the
						// ones the window replaced. Skipping them resumes copying at the first
						// character past the window. When nothing is left to skip, or the gap read
						// hit end of stream, the loop ends here.
						long skip = editor.readPosition - written;
						if (skip > 0) {
							reader.skip(skip);
							bufferSize = written + skip;
							continue;
						}
					}
				} else {
					int bytesRead = reader.read(buffer);
					if (bytesRead >= 0) {
						bufferSize += bytesRead;
						writer.write(buffer, 0, bytesRead);
						continue;
					}
				}
				break;
			}

			// Used by shareFile: the copy's path is returned and the original file stays as it
			// was.
			if (returnTempFile) {
				return tempFilePath;
			}

			// The original is removed first, and the copy is then renamed to the original's path.
			File originalFile = new File(fileName);
			boolean isOriginalDeleted = originalFile.delete();

			if (!isOriginalDeleted) {
				throw new IOException("Orig temp file not Deleted!");
			}

			originalFile = new File(fileName);
			File newFile = new File(tempFilePath);
			boolean isRenamed = newFile.renameTo(originalFile);

			if (!isRenamed) {
				throw new IOException("Temp file not Saved!");
			}

			Log.i("TextEditorActivity", "Temp file Saved.");
			return fileName;
		} finally {
			IoUtils.closeQuietly(writer);
			IoUtils.closeQuietly(reader);
			busy = false;
		}
	}

	/**
	 * Collects the start and length of every regex match in the shown window and selects the
	 * match nearest the cursor.
	 */
	void findAll() {
		// Old matches are dropped first. Matching runs over the shown window only, not the whole
		// file, so every offset is window-relative.
		editor.search.clear();
		Pattern pattern = Pattern.compile(editor.search.query, editor.search.flags);
		Matcher matcher = pattern.matcher(editor.getText().toString());
		while (matcher.find()) {
			int match = matcher.start();
			editor.search.add(match, matcher.end() - match);
		}
		editor.search.seekAfter(editor.getSelectionStart());
	}

	/**
	 * Lays the text out at the view's content width, which is the width minus left and right
	 * padding. It returns the widest line, and the height less the bottom padding, the first
	 * baseline and Dimens.SPACING_L. navigate stores the result in editor.cursorPoint.
	 */
	private Point measureText(TextView textView, String text) {
		Layout textLayout = new StaticLayout(text, textView.getPaint(), textView.getWidth() - textView.getPaddingLeft()
				- textView.getPaddingRight(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

		int lines = textLayout.getLineCount();
		int width = 0;
		for (int i = 0; i < lines; i++) {
			width = Math.max(width, (int) textLayout.getLineWidth(i));
		}

		int height = textLayout.getHeight() - textLayout.getBottomPadding() - textLayout.getLineBaseline(0) - Dimens.SPACING_L;
		Point result = new Point(width, height);
		return result;
	}

	/**
	 * The size is in pixels. It is saved to settings at once, and the scrollbars are refreshed
	 * because the content size changes.
	 */
	void setFontSize(int fontSize) {
		editor.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		saveSettings();
		editor.scrollContainer.refreshScrollbars();
	}

	/**
	 * Builds the status line from window-relative selection offsets, shown 1-based; a negative
	 * selection does nothing. Lines get lineNumberBase added while a reader is open, and Ch adds
	 * the window's file offset. Example: readPosition 300000 and loadedLength 100000 put the
	 * window at 200000, so selection 49 shows Ch: 200050. Sel shows the length and, only for a
	 * non-empty selection, lineState.lineEnd.
	 */
	void updateStatus(int selection, int selectionEnd) {
		if (selection < 0) {
			return;
		}
		editor.updateLineState(selection, selectionEnd);
		if (editor.reader != null) {
			editor.lineState.end += editor.lineNumberBase;
		}

		detailsView.setText("  " + "Ln: " + (editor.lineState.end + 1) + "  Col: " + (editor.lineState.lineStart + 1) + "  Ch: "
				+ (selection + (editor.readPosition - editor.loadedLength) + 1) + "  Sel: "
				+ (selectionEnd - selection) + "|" + (selection != selectionEnd ? editor.lineState.lineEnd : 0) + "   "
				+ editor.encoding.getDisplayName());

		editor.invalidate();
	}

	/**
	 * Decides whether a scroll has reached the edge of the window so that another window must
	 * load. Horizontal edges are checked when the container can scroll sideways and diffX differs
	 * from pageWidth; otherwise vertical edges are checked when diffY differs from pageHeight. At
	 * the left or top with text before the window, BACK targets one buffer before the window
	 * start, clamped to 0. At the right or bottom before end of file, NEXT continues from
	 * readPosition.
	 */
	void checkPageBoundary(int diffX, int diffY, int pageWidth, int pageHeight) {
		ActionType action = ActionType.NONE;
		if (editor.scrollContainer.canScrollHorizontal() && diffX != pageWidth) {
			if (editor.scrollContainer.getHScrollX() == 0 && editor.readPosition > editor.loadedLength) {
				// Example: readPosition 400000, loadedLength 300000 and a 102400-char buffer put
				// the window at 100000, so the target is max(0, -2400) = 0.
				pendingPosition = Math.max(0, editor.readPosition - editor.loadedLength - editor.buffer.length);
				action = ActionType.BACK;
			} else if (!editor.endReached && editor.getRight() == editor.scrollContainer.getHScrollX() + editor.scrollContainer.getWidth()) {
				pendingPosition = editor.readPosition;
				action = ActionType.NEXT;
			}
		} else if (diffY != pageHeight) {
			if (editor.scrollContainer.getScrollY() == 0 && editor.readPosition > editor.loadedLength) {
				pendingPosition = Math.max(0, editor.readPosition - editor.loadedLength - editor.buffer.length);
				action = ActionType.BACK;
			} else if (!editor.endReached && editor.getBottom() == editor.scrollContainer.getScrollY() + editor.scrollContainer.getHeight()) {
				pendingPosition = editor.readPosition;
				action = ActionType.NEXT;
			}
		}
		if (action != ActionType.NONE) {
			// Unsaved edits go through the save dialog first, since loading replaces the shown
			// text.
			if (editor.isModified()) {
				showSaveConfirm(false, pendingPosition, action, R.string.save);
			} else {
				editor.readPosition = pendingPosition;
				navigate(action);
			}
		}
	}

	/**
	 * Re-arms the editor after a load. Then, unless action is NONE, it moves readPosition to
	 * position and navigates.
	 */
	void reloadAt(long position, ActionType action) {
		busy = true;
		editor.installSpanWatcher();
		editor.scrollContainer.refreshScrollbars();
		// busy must be false again before navigate, which does nothing while it is set.
		busy = false;
		if (action != ActionType.NONE) {
			editor.readPosition = position;
			navigate(action);
		}
	}

	/**
	 * Colours every match of each pattern that overlaps [start, end] and clips each span to that
	 * range. Matching still runs over the whole text, so a construct that begins above the range
	 * is found from its real start. Only the visible part gets spans.
	 */
	private void highlightPatterns(Spannable text, Pattern[] patterns, int start, int end) {
		int keywordColor = this.keywordColor;
		int commentColor = this.commentColor;
		int stringColor = this.stringColor;
		int symbolColor = this.symbolColor;
		int attrColor = this.attrColor;
		int attrValueColor = this.attrValueColor;
		int linkColor = this.linkColor;

		// A zero keywordColor means the cache is empty. All seven colours are then read from the
		// theme together, with the hex string as the fallback.
		if (keywordColor == 0) {
			keywordColor = this.keywordColor = ThemeManager.getColor(ThemeKey.SYNTAX_KEYWORD, "#8c1984");
			commentColor = this.commentColor = ThemeManager.getColor(ThemeKey.SYNTAX_COMMENT, "#777777");
			stringColor = this.stringColor = ThemeManager.getColor(ThemeKey.SYNTAX_STRING, "#3c3cb3");
			symbolColor = this.symbolColor = ThemeManager.getColor(ThemeKey.SYNTAX_SYMBOL, "#ff0000");
			attrColor = this.attrColor = ThemeManager.getColor(ThemeKey.SYNTAX_ATTR, "#9d4d0b");
			attrValueColor = this.attrValueColor = ThemeManager.getColor(ThemeKey.SYNTAX_ATTR_VALUE, "#3c3cb3");
			linkColor = this.linkColor = ThemeManager.getColor(ThemeKey.TEXT_LINK, "#112387");
		}

		for (Pattern pattern : patterns) {
			int color = 0;
			boolean isLink = false;
			// Pattern does not override equals, so these tests are identity checks against the
			// shared SyntaxPatterns constants. A pattern not listed here keeps color 0.
			if (pattern.equals(SyntaxPatterns.STRINGS) || pattern.equals(SyntaxPatterns.PROP_VALUES)) {
				color = stringColor;
			} else if (pattern.equals(SyntaxPatterns.SYMBOLS)) {
				color = symbolColor;
			} else if (pattern.equals(SyntaxPatterns.MARKUP_TAGS) || pattern.equals(SyntaxPatterns.JAVA_KEYWORDS)
					|| pattern.equals(SyntaxPatterns.SHELL_KEYWORDS) || pattern.equals(SyntaxPatterns.C_KEYWORDS)
					|| pattern.equals(SyntaxPatterns.PY_KEYWORDS) || pattern.equals(SyntaxPatterns.PHP_KEYWORDS)
					|| pattern.equals(SyntaxPatterns.SQL_KEYWORDS)) {
				color = keywordColor;
			} else if (pattern.equals(SyntaxPatterns.MARKUP_COMMENTS) || pattern.equals(SyntaxPatterns.CODE_COMMENTS)
					|| pattern.equals(SyntaxPatterns.SHELL_COMMENTS) || pattern.equals(SyntaxPatterns.PROP_COMMENTS)) {
				color = commentColor;
			} else if (pattern.equals(SyntaxPatterns.CSS_PROPERTIES) || pattern.equals(SyntaxPatterns.MARKUP_ATTRS)
					|| pattern.equals(SyntaxPatterns.JSON_KEYS)) {
				color = attrColor;
			} else if (pattern.equals(SyntaxPatterns.CSS_VALUES)) {
				color = attrValueColor;
			} else if (pattern.equals(SyntaxPatterns.LINKS)) {
				color = linkColor;
				isLink = true;
			}
			Matcher matcher = pattern.matcher(text);
			while (matcher.find()) {
				// Both comparisons are inclusive. A match ending exactly at start, or starting
				// exactly at end, passes, and clipping then gives it an empty span.
				if (matcher.end() >= start && matcher.start() <= end) {
					editor.applySpans(text, Math.max(start, matcher.start()), Math.min(end, matcher.end()),
							isLink && editor.viewMode ? new CharacterStyle[] { new ForegroundColorSpan(color), new UnderlineSpan(),
									new UrlSpan(this) } : new CharacterStyle[] { new ForegroundColorSpan(color) });
				}
			}
		}
		// The selection span is laid again over the colour spans. The applyingSpans flag set by
		// applyHighlight is cleared here once every pattern is done.
		editor.applySelectionSpan(editor.getSelectionStart(), editor.getSelectionEnd());
		editor.applyingSpans = false;
	}

	void applyHighlight(HighlightType highlightMode) {
		Spannable text = editor.getText();
		// applyingSpans stays true for the whole pass. Each path below clears it: the two early
		// returns in this method, and highlightPatterns otherwise.
		editor.applyingSpans = true;
		editor.clearSpans(text);

		// Nothing can be coloured without text or before a layout exists, since line positions
		// come from the layout.
		if (text.length() == 0 || editor.getLayout() == null) {
			editor.applyingSpans = false;
			return;
		}

		int startLine, endLine;
		startLine = editor.getLayout().getLineForVertical(editor.scrollContainer.getScrollY());
		endLine = editor.getLayout().getLineForVertical(editor.scrollContainer.getScrollY() + editor.scrollContainer.getHeight());

		startLine = Math.max(0, startLine - 1);
		endLine = Math.min(editor.getLineCount() - 1, endLine + 1);

		int end = Math.min(text.length(), editor.getLayout().getLineEnd(endLine));
		// start is bounded by end, so an empty range skips highlighting instead of passing
		// inverted bounds on.
		int start = Math.max(0, Math.min(end, editor.getLayout().getLineStart(startLine)));

		if (start >= 0 && end > start) {

			if (highlightMode == HighlightType.MARKUP) {
				highlightPatterns(text, new Pattern[] { SyntaxPatterns.MARKUP_TAGS, SyntaxPatterns.MARKUP_ATTRS, SyntaxPatterns.STRINGS,
						SyntaxPatterns.MARKUP_COMMENTS, SyntaxPatterns.LINKS }, start, end);
			} else if (highlightMode == HighlightType.CSS) {
				highlightPatterns(text, new Pattern[] { SyntaxPatterns.CSS_PROPERTIES, SyntaxPatterns.CSS_VALUES, SyntaxPatterns.SYMBOLS,
						SyntaxPatterns.CODE_COMMENTS, SyntaxPatterns.LINKS }, start, end);
			} else if (highlightMode == HighlightType.JAVA) {
				highlightPatterns(text, new Pattern[] { SyntaxPatterns.JAVA_KEYWORDS, SyntaxPatterns.SYMBOLS, SyntaxPatterns.STRINGS,
						SyntaxPatterns.CODE_COMMENTS, SyntaxPatterns.LINKS }, start, end);
			} else if (highlightMode == HighlightType.C) {
				highlightPatterns(text, new Pattern[] { SyntaxPatterns.C_KEYWORDS, SyntaxPatterns.SYMBOLS, SyntaxPatterns.STRINGS,
						SyntaxPatterns.CODE_COMMENTS, SyntaxPatterns.LINKS }, start, end);
			} else if (highlightMode == HighlightType.PHP) {
				highlightPatterns(text, new Pattern[] { SyntaxPatterns.PHP_KEYWORDS, SyntaxPatterns.SYMBOLS, SyntaxPatterns.STRINGS,
						SyntaxPatterns.CODE_COMMENTS, SyntaxPatterns.LINKS }, start, end);
			} else if (highlightMode == HighlightType.PY) {
				highlightPatterns(text, new Pattern[] { SyntaxPatterns.PY_KEYWORDS, SyntaxPatterns.SYMBOLS, SyntaxPatterns.STRINGS,
						SyntaxPatterns.CODE_COMMENTS, SyntaxPatterns.LINKS }, start, end);
			} else if (highlightMode == HighlightType.SQL) {
				highlightPatterns(text, new Pattern[] { SyntaxPatterns.SYMBOLS, SyntaxPatterns.STRINGS, SyntaxPatterns.SQL_KEYWORDS,
						SyntaxPatterns.LINKS }, start, end);
			} else if (highlightMode == HighlightType.PROP) {
				highlightPatterns(text, new Pattern[] { SyntaxPatterns.SYMBOLS, SyntaxPatterns.PROP_VALUES, SyntaxPatterns.PROP_COMMENTS,
						SyntaxPatterns.LINKS }, start, end);
			} else if (highlightMode == HighlightType.SHELL) {
				highlightPatterns(text, new Pattern[] { SyntaxPatterns.SYMBOLS, SyntaxPatterns.SHELL_KEYWORDS, SyntaxPatterns.STRINGS,
						SyntaxPatterns.SHELL_COMMENTS, SyntaxPatterns.LINKS }, start, end);
			} else if (highlightMode == HighlightType.JSON) {
				highlightPatterns(text, new Pattern[] { SyntaxPatterns.SYMBOLS, SyntaxPatterns.JSON_KEYS, SyntaxPatterns.LINKS }, start, end);
			} else {
				highlightPatterns(text, new Pattern[] { SyntaxPatterns.SYMBOLS, SyntaxPatterns.STRINGS, SyntaxPatterns.LINKS }, start, end);
			}
		} else {
			editor.applyingSpans = false;
		}
	}

	/**
	 * View mode uses LinkMovementMethod so link spans react to taps, and it drops the key
	 * listener. Edit mode restores the saved movement method and accepts keys only when editable.
	 * Focusability follows editable even in view mode, while clicks and touch focus also need edit
	 * mode.
	 */
	void setEditable(MiEditor view, boolean editable) {
		view.setMovementMethod(view.viewMode ? LinkMovementMethod.getInstance() : view.savedMovementMethod);
		this.editable = editable;
		view.setClickable(!view.viewMode && editable);
		view.setKeyListener(view.viewMode ? null : editable ? view.defaultKeyListener : null);
		view.setFocusableInTouchMode(!view.viewMode && editable);
		view.setFocusable(editable);
	}

	/**
	 * Loads a window for action and posts it to loadHandler. BACK and RELOAD reopen the reader,
	 * skip to lastSelectionLine when one is set and to readPosition otherwise, and start pageText
	 * with one buffer. While pageText holds at most two buffers it is filled further and sent
	 * whole. Once it is larger, a NEXT step reads one more buffer and drops one buffer's worth
	 * from the front. It sends the remainder and only then appends the new chunk, so that chunk
	 * shows on the following step.
	 */
	void navigate(ActionType action) {
		if (action == ActionType.NONE || busy) {
			return;
		}
		busy = true;
		editor.mode = action;
		try {
			if (editor.mode == ActionType.BACK || editor.mode == ActionType.RELOAD) {
				editor.pageText = new StringBuilder();
				IoUtils.closeQuietly(editor.reader);
				reopenStream();

				editor.endReached = false;

				if (editor.lastSelectionLine >= 0) {
					// skipToLine takes stats.offset, the total character count, so stats must
					// already be loaded whenever a line is remembered.
					editor.readPosition = editor.reader.skipToLine(editor.lastSelectionLine, stats.offset, editor.windowSize);
				} else {
					editor.readPosition = editor.reader.skipChars(editor.readPosition, editor.windowSize);
				}

				int read = editor.reader.read(editor.buffer);

				// An empty read means nothing lies at or past the target. No window is sent, and
				// busy is freed.
				if (read <= 0) {
					editor.endReached = true;
					busy = false;
					return;
				}

				editor.readPosition += read;
				editor.pageText.append(editor.buffer, 0, read);
				// cursorPoint keeps the laid-out size of the first chunk; restoreCursor clears it.
				editor.cursorPoint = measureText(editor, editor.pageText.toString());
			}

			// Example: with a 102400-char buffer the loop stops once pageText passes 204800 chars.
			// A window therefore holds at most 307200 chars, three buffers, matching windowSize.
			if (editor.pageText.length() <= editor.buffer.length * 2) {
				while (editor.pageText.length() <= editor.buffer.length * 2) {
					int read = editor.reader.read(editor.buffer);
					// Only -1 marks end of stream here, and the text read so far is still sent.
					if (read == -1) {
						editor.endReached = true;
						break;
					}
					editor.readPosition += read;
					editor.pageText.append(editor.buffer, 0, read);
				}
				sendLoadMessage(editor.pageText.toString());
				return;
			}

			// The next chunk is read before trimming. At end of file the window stays unchanged,
			// and endReached stops further NEXT steps in checkPageBoundary.
			int read = editor.reader.read(editor.buffer);
			if (read <= 0) {
				editor.endReached = true;
				busy = false;
				return;
			}
			editor.pageText.delete(0, editor.buffer.length);

			sendLoadMessage(editor.pageText.toString());

			editor.readPosition += read;
			editor.pageText.append(editor.buffer, 0, read);

			editor.skipLineNumbers = true;
		} catch (Exception e1) {
			e1.printStackTrace();
			FileUtils.showToast(R.string.failed);
		}
	}

	/**
	 * The message's what is the ordinal of editor.mode, so the handler can tell how the window was
	 * reached; obj carries the window text.
	 */
	void sendLoadMessage(String text) {
		Message message = loadHandler.obtainMessage(editor.mode.ordinal());
		message.obj = text;
		loadHandler.sendMessage(message);
	}

	/**
	 * Asks whether to save before exiting or moving the window. Confirm saves through
	 * SaveClickListener, and No runs the deferred move or exit with position and action.
	 * Dismissing the dialog goes to DismissRetryListener with the same position and action.
	 */
	void showSaveConfirm(boolean exit, long position, ActionType action, int titleRes) {
		BaseDialog dialog = new MessageDialog(this, StringResources.getPlainString(titleRes), StringResources.getPlainString(R.string.save_msg));

		dialog.setOkListener(new SaveClickListener(this, exit, action)).setCancelListener(new DeferredActionClickListener(this, exit, position, action))
				.setOkText(R.string.confirm).setCancelText(R.string.no);
		dialog.setOnDismissListener(new DismissRetryListener(this, position, action));

		dialog.show();
	}

	void saveInBackground(final boolean exit, final ActionType action, final boolean createTemp, final boolean detach) {
		// The save button is disabled before the thread starts, so a second tap cannot start
		// another SaveFileTask while one runs.
		saveButton.setEnabled(false);
		new Thread(new SaveFileTask(this, createTemp, exit, detach, action)).start();
	}

	/**
	 * Replaces the current match in the shown text. It then moves to the next match or, when none
	 * remain, reports done and leaves search mode; found is appended in brackets only when it is
	 * positive.
	 */
	final void replaceCurrentMatch(int found) {
		editor.getText().replace(editor.search.current(), editor.search.current() + editor.search.currentLength(), editor.search.replacement);
		// Drops any rescan that scheduleSearch has queued. The replaced entry is removed from the
		// match list directly instead.
		handler.removeCallbacks(searchRunnable);
		editor.search.removeCurrent();
		if (editor.search.size() > 0) {
			findNext();
		} else {
			FileUtils.showToast(this, StringResources.getPlainString(R.string.done) + ((found > 0) ? " (" + found + ")" : ""));
			endSearch();
		}
	}

	final void findNext() {
		editor.search.next();
		selectMatch();
	}

	/**
	 * The editor is focused first so the selection shows. Then the current match's range is
	 * selected and the count in the title is refreshed.
	 */
	final void selectMatch() {
		editor.focusInput();
		editor.setSelection(editor.search.current(), editor.search.current() + editor.search.currentLength());
		updateSearchCount();
	}

	final void updateSearchCount() {
		// The index is 0-based in the search state and shown 1-based, so the third of seven
		// matches reads (3/7).
		titleView.setText("(" + (editor.search.getIndex() + 1) + "/" + editor.search.size() + ") " + editor.search.query);
	}

	final void findPrevious() {
		editor.search.previous();
		selectMatch();
	}

	final void endSearch() {
		// updateToolbarMode checks search for null, so clearing it first makes the normal buttons
		// return.
		editor.search = null;
		updateToolbarMode();
	}

	/**
	 * The open find or replace dialog; each show method overwrites it.
	 */
	MessageDialog dialog;

	final void showFindDialog() {
		dialog = new MessageDialog(this, StringResources.getPlainString(R.string.find), null);
		// One input and three unticked checkboxes. setDismissOnOk(false) means Go does not close
		// the dialog by itself.
		dialog.addInput(R.string.enter_text).addCheckBox(R.string.match_case, false, (CompoundButton.OnCheckedChangeListener) null)
				.addCheckBox(R.string.regex, false, (CompoundButton.OnCheckedChangeListener) null)
				.addCheckBox(R.string.words, false, (CompoundButton.OnCheckedChangeListener) null).setDismissOnOk(false)
				.setOkListener(new FindClickListener(this)).setOkText(R.string.go)
				.setCancelListener(new PanelToggleClickListener(this));
		dialog.show();
	}

	final void showReplaceDialog() {
		dialog = new MessageDialog(this, StringResources.getPlainString(R.string.replace), null);
		// Same as the find dialog, plus a second input for the replacement and a replace-all
		// checkbox.
		dialog.addInput(R.string.enter_text).addInput(R.string.replace)
				.addCheckBox(R.string.match_case, false, (CompoundButton.OnCheckedChangeListener) null)
				.addCheckBox(R.string.regex, false, (CompoundButton.OnCheckedChangeListener) null)
				.addCheckBox(R.string.words, false, (CompoundButton.OnCheckedChangeListener) null)
				.addCheckBox(R.string.replace_all, false, (CompoundButton.OnCheckedChangeListener) null).setDismissOnOk(false)
				.setOkListener(new ReplaceClickListener(this)).setOkText(R.string.go).setCancelListener(new PanelHideClickListener(this));
		dialog.show();
	}

	/**
	 * Only interrupts the thread; it does not wait for it to end.
	 */
	final void stopSearch() {
		if (worker != null && !worker.isInterrupted()) {
			worker.interrupt();
		}
	}

	final void startSearch() {
		// Any earlier search thread is interrupted first, so one worker field tracks the latest
		// FindTask.
		stopSearch();
		worker = new InterruptibleThread(new FindTask(this));
		worker.start();
	}

	/**
	 * Binds and themes the title-bar views. Each button's tag holds its label string, and the
	 * buttons share the click and long-click listeners. Save, undo and redo start disabled at
	 * alpha 150, the same dimmed value updateButtons uses, against 255 when enabled.
	 */
	private void setupToolbar() {
		toggleButton = (MiToggleView) findViewById(R.id.toggle);

		toggleButton.setIconLevel(ThemeManager.getColor(ThemeKey.TINT_BAR_MAIN_ICONS, "#ffffff"));
		toggleButton.setAnimationState(AnimationState.ARROW_CHECK);
		toggleButton.setTag(StringResources.getPlainString(R.string.exit));

		FileUtils.setBackground(toggleButton, ThemeManager.getActionButtonBackground());
		toggleButton.setImageDrawable(ThemeManager.getPressableDrawable(R.drawable.button_drawer_toggle));
		toggleButton.setScaleType(ImageView.ScaleType.CENTER);
		toggleButton.setOnClickListener(clickListener);
		toggleButton.setOnLongClickListener(longClickListener);

		overflowButton = (ImageView) findViewById(R.id.overflow);
		overflowButton.setTag(StringResources.getPlainString(R.string.menu));

		FileUtils.setBackground(overflowButton, ThemeManager.getActionButtonBackground());
		overflowButton.setImageDrawable(ThemeManager.getPressableDrawable(R.drawable.button_overflow_main));
		overflowButton.setScaleType(ImageView.ScaleType.CENTER);
		overflowButton.setOnClickListener(clickListener);
		overflowButton.setOnLongClickListener(longClickListener);

		saveButton = (ImageView) findViewById(R.id.save);
		saveButton.setTag(StringResources.getPlainString(R.string.save));

		FileUtils.setBackground(saveButton, ThemeManager.getActionButtonBackground());
		saveButton.setImageDrawable(ThemeManager.getPressableDrawable(R.drawable.button_save));
		saveButton.setScaleType(ImageView.ScaleType.CENTER);
		saveButton.setOnClickListener(clickListener);
		saveButton.setOnLongClickListener(longClickListener);
		saveButton.setEnabled(false);
		saveButton.getDrawable().setAlpha(150);

		undoButton = (ImageView) findViewById(R.id.undo);
		undoButton.setTag(StringResources.getPlainString(R.string.undo));

		FileUtils.setBackground(undoButton, ThemeManager.getActionButtonBackground());
		undoButton.setImageDrawable(ThemeManager.getPressableDrawable(R.drawable.button_undo));
		undoButton.setScaleType(ImageView.ScaleType.CENTER);
		undoButton.setOnClickListener(clickListener);
		undoButton.setOnLongClickListener(longClickListener);
		undoButton.setEnabled(false);
		undoButton.getDrawable().setAlpha(150);

		redoButton = (ImageView) findViewById(R.id.redo);
		redoButton.setTag(StringResources.getPlainString(R.string.redo));

		FileUtils.setBackground(redoButton, ThemeManager.getActionButtonBackground());
		redoButton.setImageDrawable(ThemeManager.getPressableDrawable(R.drawable.button_redo));
		redoButton.setScaleType(ImageView.ScaleType.CENTER);
		redoButton.setOnClickListener(clickListener);
		redoButton.setOnLongClickListener(longClickListener);
		redoButton.setEnabled(false);
		redoButton.getDrawable().setAlpha(150);

		FileUtils.setBackground(findViewById(R.id.status_bg), ThemeManager.loadDrawable(R.drawable.bg_page, true));

		detailsView = (TextView) findViewById(R.id.details);
		FileUtils.setBackground(detailsView, ThemeManager.getBarToolsBackground());
		detailsView.setTextColor(ThemeManager.getColor(ThemeKey.TEXT_FILTER_BOX));
		detailsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dimens.ICON_SIZE_SMALL);

		titleView = (TextView) findViewById(R.id.title);
		titleView.setTextColor(ThemeManager.getColor(ThemeKey.TEXT_BAR_MAIN_PRIMARY));
		titleView.setText(FileUtils.getName(editor.filePath));

		ImageView lockEditing = (ImageView) findViewById(R.id.lock_editing);
		lockEditing.setTag(StringResources.getPlainString(R.string.toggle_view_mode));
		// The lock button's background shows whether view mode is on.
		FileUtils.setBackground(lockEditing, ThemeManager.loadDrawable(editor.viewMode ? R.drawable.toggle_pressed : R.drawable.toggle_default, false));

		lockEditing.setOnClickListener(new ToggleImageClickListener(this, lockEditing));
		lockEditing.setOnLongClickListener(longClickListener);
	}

	/**
	 * Removing the pending post before posting again means the task runs 30 ms after the last call
	 * in a burst.
	 */
	final void scheduleHighlight() {
		handler.removeCallbacks(contentRunnable);
		handler.postDelayed(contentRunnable, 30);
	}

	final void scheduleSearch() {
		// Refreshes are queued only while a search is active.
		if (editor.search != null) {
			handler.removeCallbacks(searchRunnable);
			handler.postDelayed(searchRunnable, 30);
		}
	}

	/**
	 * Inflates the scroll container and takes its first child as the editor. View mode, font size
	 * in pixels and line numbers are restored from settings. All listeners for touch, layout,
	 * selection, zoom, pre-draw and scrolling are attached here, and the editor starts
	 * non-editable.
	 */
	private MiEditor createEditor() {
		final MiScrollView view = (MiScrollView) getLayoutInflater().inflate(R.layout.editor, null);
		view.setFillViewport(true);
		view.setDrawShadow(true);
		container.addView(view);
		MiEditor editor = (MiEditor) view.getChildAt(0);
		editor.setScrollView(view);
		editor.viewMode = Boolean.valueOf(getSetting(EditorOption.VIEW_MODE.toString(), "false"));

		editor.setTextSize(TypedValue.COMPLEX_UNIT_PX, Integer.parseInt(getSetting(EditorOption.FONTSIZE.toString(), String.valueOf(Dimens.ICON_SIZE_SMALL))));
		if (!Boolean.valueOf(getSetting(EditorOption.LINE_NUMBERS.toString(), "true"))) {
			// Toggled once, only when the stored setting is false; the default is "true".
			editor.toggleLineNumbers();
		}
		editor.setOnTouchListener(new EditorTouchListener(this));

		editor.setLayoutListener(new EditorChangeListener(this));
		editor.setSelectionListener(new EditorScrollListener(this));
		editor.setOnZoomListener(new EditorIndexListener(this));

		editor.setOnPreDrawListener(new EditorIdleListener(this, editor));
		setEditable(editor, false);

		final Drawable handle = ThemeManager.loadDrawable(R.drawable.scroll_thumb_editor, false);
		// The horizontal thumb is the same drawable turned 90 degrees.
		editor.scrollContainer.setScrollbarDrawables(handle, ThemeManager.rotateDrawable(handle, R.drawable.scroll_thumb_editor, 90));
		editor.scrollContainer.setPadding(0, 0, 0, 0);
		editor.scrollContainer.setOnScrollChanged(new EditorSelectionListener(this, editor));
		return editor;
	}

	private String getSetting(String key, String defValue) {
		return AppImpl.appSettings.getTextEditorProps().getProperty(key, defValue);
	}

	/**
	 * Resolves the intent's URI to a file and prepares the editor for it. It returns false for a
	 * missing, non-file or protected URI and for any failure while copying. realPath from the
	 * extras names the file the user sees, and remote is true when that path is protected or not
	 * local.
	 */
	private boolean loadFromIntent() {
		boolean result = false;
		Intent intent = getIntent();
		Uri uri = intent.getData();

		if (uri != null) {
			uri = FileUtils.resolveUri(uri);

			if (FileUtils.isFileUri(uri) && !FileUtils.isProtectedPath(uri.getPath())) {
				editor.filePath = FileUtils.getPath(uri);

				if (intent.hasExtra("realPath")) {
					assert intent.getExtras() != null;
					editor.realPath = intent.getExtras().getString("realPath");
					editor.remote = (!TextUtils.isEmpty(editor.realPath)
							&& (FileUtils.isProtectedPath(editor.realPath) || !FileUtils.isLocalPath(editor.realPath)));
				}

				// Without a distinct realPath, the file is copied into the temp dir. The copy is
				// then what gets read and saved through filePath, while realPath keeps the
				// original location for details and finish.
				if (editor.realPath == null || editor.realPath.equals(editor.filePath)) {
					editor.realPath = editor.filePath;
					try {
						File dest = new File(FileUtils.getTempDir(), FileUtils.getName(editor.realPath));

						// A leftover temp file of the same name is deleted before copying.
						if (dest.exists()) {
							dest.delete();
						}

						File src = new File(editor.filePath);
						FileItem file = FileSystemRegistry.findFileSystem(src.getPath()).getItemInfo(src.getPath());

						if (file == null) {
							return result;
						}

						final FileItem copy = FileSystemRegistry.findFileSystem(src.getPath()).createFileWithProperties(file, dest.getPath(), null, null);

						if (copy == null) {
							return result;
						}

						editor.filePath = copy.getPath();
					} catch (Exception e) {
						return result;
					}
				}

				// The returned name selects the charset. When it is empty, the saved ENCODING
				// setting is used, with UTF-8 as the default.
				String charset = IoUtils.hashFile(editor.filePath);

				if (TextUtils.isEmpty(charset)) {
					charset = getSetting(EditorOption.ENCODING.toString(), "UTF-8");
				}
				editor.encoding = EncodingList.forName(charset);

				// The BOM found in the file is recorded on the editor, so readers can skip it. It
				// is also folded into the encoding, which decides the BOM that saveFile writes.
				editor.bom = EncodingList.detectBom(editor.filePath);
				editor.encoding.setBom(editor.bom);
				editor.encoding = EncodingList.withBom(editor.encoding, editor.bom);

				editor.fileType = FileUtils.getFileType(FileUtils.getName(editor.filePath));
				result = true;
			}
		}
		return result;
	}

	/**
	 * Counts the whole file once by reading it to the end through a fresh reader, and later calls
	 * reuse stats until it is reset to null. A failure is printed and leaves stats with whatever
	 * had been set.
	 */
	private void loadStats() {
		if (stats == null) {
			stats = new EditorSelection(this);
			TextCountingReader reader = null;
			try {
				reader = openReader();
				// Long.MAX_VALUE skips to end of file, so every counter covers all of it.
				reader.skipChars(Long.MAX_VALUE, editor.windowSize);
				stats.offset = reader.getCharCount();
				stats.endPos = reader.getLetterCount();
				stats.line = reader.getWordCount();
				stats.startPos = reader.getLineCount() + 1;
				stats.column = reader.getSpaceCount();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				IoUtils.closeQuietly(reader);
			}
		}
	}

	/**
	 * Sizes the buffer from the file's byte length. Above the max_size resource only a partial
	 * window is kept, with a buffer of text_editor_buffer kilo-chars and a toast saying so;
	 * otherwise a 102400-char buffer is used. windowSize is three buffers in both cases. The wrap
	 * and highlight settings are applied, the view is emptied and re-added with a width that
	 * depends on wrap, and reading restarts at 0.
	 */
	final void initEditorBuffer() {
		File tempFile = new File(editor.filePath);
		int maxBuffer = getResources().getInteger(R.integer.max_size);
		if (tempFile.length() > maxBuffer) {
			editor.fullyLoaded = false;
			editor.buffer = new char[getResources().getInteger(R.integer.text_editor_buffer) * 1024];
			editor.windowSize = editor.buffer.length * 3;
			FileUtils.showToast(this, StringResources.getFormattedString(R.string.loading_x_chars, editor.buffer.length), Toast.LENGTH_LONG);
		} else {
			editor.fullyLoaded = true;
			editor.buffer = new char[MAX_BUFFER_SIZE * 1];
			editor.windowSize = editor.buffer.length * 3;
		}

		editor.wrap = Boolean.valueOf(getSetting(EditorOption.WRAP.toString(), "true"));
		highlightMode = HighlightType.fromString(getSetting(EditorOption.HIGHLIGHT.toString(), HighlightType.EXTENSION.toString()));
		editor.setText("");
		editor.scrollContainer.scrollTo(-1, 0);
		editor.scrollContainer.scrollTo(0, -1);

		editor.scrollContainer.removeAllViews();
		editor.scrollContainer.addView(editor, new FrameLayout.LayoutParams(editor.wrap ? FrameLayout.LayoutParams.MATCH_PARENT : -3,
				FrameLayout.LayoutParams.MATCH_PARENT));

		editor.readPosition = 0;
		updateStatus(0, 0);
	}

	/**
	 * The activity finishes if the file cannot be opened.
	 */
	private void reopenStream() {
		try {
			editor.reader = openReader();
		} catch (IOException e) {
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * Opens a reader at the start of the file with any BOM bytes skipped, so counting starts at
	 * the first real character.
	 */
	private TextCountingReader openReader() throws IOException {
		FileInputStream inputStream = new FileInputStream(editor.filePath);
		if (editor.bom != Bom.NONE) {
			EncodingList.skipBom(inputStream, editor.bom);
		}
		return new TextCountingReader(new InputStreamReader(inputStream, editor.encoding.getCharset()), 65536, editor.encoding.getCharset());
	}

	final void showOverflowMenu() {
		List<ListItem> items = XmlUtils.readMenuItems(this, R.menu.editor_menu);
		Iterator<ListItem> iterator = items.iterator();
		while (iterator.hasNext()) {
			ListItem item = iterator.next();
			// The sort key holds the menu item id. Wrap, line numbers and details keep their
			// titles, and execute stays only for a non-remote file ending in .sh, matched
			// case-insensitively. Every other item gets "..." appended.
			int id = item.getSortKey();
			switch (id) {
			case R.id.toggle_wrap:
			case R.id.toggle_line_numbers:
			case R.id.details:
				break;
			case R.id.execute:
				if (!editor.remote && editor.filePath.toLowerCase().endsWith(".sh")) {
					break;
				}
				iterator.remove();
				break;
			default:
				item.setTitle(item.getTitle() + "...");
				break;
			}
		}

		ItemAdapter adapter = new ItemAdapter(this, items, R.dimen.popup_item_height, AdapterStyle.POPUP);
		contentHelper.setAdapter(adapter, menuItemClickListener);
		contentHelper.showAsDropDown(findViewById(R.id.overflow));
	}

	/**
	 * Radio-style list of every highlight mode with the current one marked; item ids are enum
	 * ordinals.
	 */
	final void showHighlightMenu() {
		List<ListItem> items = new ArrayList<ListItem>();
		Drawable on = ThemeManager.loadDrawable(R.drawable.btn_radio_on, false);
		Drawable off = ThemeManager.loadDrawable(R.drawable.btn_radio_off, false);
		for (HighlightType item : HighlightType.values()) {
			items.add(new ListItem(item.ordinal(), highlightMode == item ? on : off, item.toString()));
		}

		new ListDialog(this, StringResources.getPlainString(R.string.highlight_as), "").setItems(items.toArray(new ListItem[items.size()]),
				new HighlightItemClickListener(this)).setOkVisible(false).show();
	}

	final void showDetails() {
		// The counts come from loadStats; see the stats field for which field holds which count.
		loadStats();
		new MessageDialog(this, StringResources.getPlainString(R.string.details), null)
				.addMessage(R.string.path, StringResources.getPlainString(R.string.path) + ": " + editor.realPath)
				.addMessage(R.string.chars, StringResources.getPlainString(R.string.chars) + ": " + stats.offset)
				.addMessage(R.string.letters, StringResources.getPlainString(R.string.letters) + ": " + stats.endPos)
				.addMessage(R.string.words, StringResources.getPlainString(R.string.words) + ": " + stats.line)
				.addMessage(R.string.lines, StringResources.getPlainString(R.string.lines) + ": " + stats.startPos)
				.addMessage(R.string.whitespace, StringResources.getPlainString(R.string.whitespace) + ": " + stats.column).setCancelVisible(false)
				.show();
	}

	/**
	 * Lists every encoding in EncodingList.ALL by array index and marks the one whose name equals
	 * the current encoding's.
	 */
	final void showCharsetMenu() {
		ListItem[] items = new ListItem[EncodingList.ALL.length];
		int index = 0;
		Drawable on = ThemeManager.loadDrawable(R.drawable.btn_radio_on, false);
		Drawable off = ThemeManager.loadDrawable(R.drawable.btn_radio_off, false);
		String selected = editor.encoding.toString();
		for (EncodingList item : EncodingList.ALL) {
			String charset = item.toString();
			items[index] = new ListItem(index, selected.equals(charset) ? on : off, charset);
			index++;
		}
		new ListDialog(this, StringResources.getPlainString(R.string.charset), null).setItems(items, new ModeSelectListener(this)).setOkVisible(false)
				.show();
	}

	/**
	 * The initial value comes from the saved setting, not from the editor's current text size; the
	 * seek bar runs to 100.
	 */
	final void showFontSizeDialog() {
		int fontSize = Integer.parseInt(getSetting(EditorOption.FONTSIZE.toString(), String.valueOf(Dimens.ICON_SIZE_SMALL)));
		new MessageDialog(this, StringResources.getPlainString(R.string.font_size), null).setOkListener(new FontSizeApplyClickListener(this))
				.addMessage(R.string.font_size, "" + fontSize).addSeekBar(R.string.enter_key, 100, fontSize, new FontSizeSeekListener(this)).setOkText(R.string.save)
				.show();
	}

	/**
	 * Shows the caret position, 1-based, in characters or lines according to the radio group's
	 * checked button. It also shows that position's share of the file as the initial seek-bar
	 * percent. Example: character 2500 of a 10000-character file gives 25.
	 */
	final void showGoToDialog() {
		loadStats();
		BaseDialog dialog = new MessageDialog(this, StringResources.getPlainString(R.string.go_to), null);
		final RadioGroup mode = dialog.addRadioGroup("RADIO_GO_TO", new GoToPercentModeListener(this), true, new int[] { R.string.chars, R.string.lines });
		long value;
		if (mode.getCheckedRadioButtonId() == R.string.chars) {
			// The window offset plus the window's file offset gives the absolute character
			// position.
			value = editor.getSelectionStart() + (editor.readPosition - editor.loadedLength) + 1 /* Start from 1*/;
			lineOffset = (int) ((value * 100f) / stats.offset);
		} else {
			// lineNumberBase turns the window line into a file line.
			value = editor.getCurrentLine() + editor.lineNumberBase + 1 /* Start from 1*/;
			lineOffset = (int) ((value * 100f) / stats.startPos);
		}
		dialog.addMessage(1234, "" + value)
				.addSeekBar(R.string.enter_key, 100, lineOffset, new GoToPercentSeekListener(this, mode))
				.setOkListener(new GoToLineClickListener(this, mode)).setOkText(R.string.go).show();
	}

	/**
	 * Unlike onCreate, a failed load here only shows a toast and does not finish, and the toolbar
	 * is not set up again.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new file is loaded into a fresh editor in place of the old one, as onCreate does.
		setIntent(intent);
		IoUtils.closeQuietly(editor.reader);
		container.removeAllViews();
		editor = createEditor();
		// stats is cleared so the counts are redone for the new file.
		stats = null;
		if (!loadFromIntent()) {
			FileUtils.showToast(AppImpl.appContext, R.string.failed);
		} else {
			initEditorBuffer();
			reopenStream();
			editor.endReached = false;
			handler.postDelayed(new FindNextTask(this), 100);
		}
	}

	/**
	 * cursorPosition is an absolute file offset. Subtracting its distance from readPosition from
	 * the text length maps it into the window. Example: text length 100000, readPosition 300000
	 * and cursorPosition 250000 give 50000. Both saved cursor fields are cleared even when setting
	 * the selection fails.
	 */
	final void restoreCursor() {
		try {
			editor.focusInput();
			editor.setSelection((int) (editor.getText().toString().length() - (editor.readPosition - editor.cursorPosition)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		editor.cursorPosition = -1;
		editor.cursorPoint = null;
	}

	/**
	 * Reopens the reader and skips it forward to readPosition, so later reads continue after the
	 * window; an IOException is ignored.
	 */
	final void reloadFile() {
		try {
			reopenStream();
			editor.readPosition = editor.reader.skipChars(editor.readPosition, editor.windowSize);
		} catch (IOException e) {
		}
	}

	/**
	 * Saves the shown window into a temp copy through saveFile(..., true), which leaves the file
	 * unchanged, and shares that copy.
	 */
	final void shareFile() {
		assert editor.getText() != null;
		String content = editor.getText().toString();
		try {
			String tempFile = saveFile(content, true);
			Set<FileItem> set = new HashSet<FileItem>();
			set.add(LocalFileSystem.toFileItem(new File(tempFile)));
			FileOpener.share(set, this);
		} catch (Exception e) {
			e.printStackTrace();
			FileUtils.showToast(StringResources.getPlainString(R.string.failed));
			return;
		}
	}

	/**
	 * Outside search, syncs undo, redo and save with the editor state. Undo and redo are touched
	 * only when their state flips, while save is set every time. During search these buttons mean
	 * previous, next and replace, so nothing here changes them.
	 */
	final void updateButtons() {
		if (editor.search != null) {
			return;
		}

		boolean canRedo = editor.canRedo();
		if (canRedo) {
			if (!redoButton.isEnabled()) {
				redoButton.setEnabled(true);
				redoButton.getDrawable().setAlpha(255);
			}
		} else if (redoButton.isEnabled()) {
			redoButton.setEnabled(false);
			redoButton.getDrawable().setAlpha(150);
		}

		boolean canUndo = editor.canUndo();
		if (canUndo) {
			if (!undoButton.isEnabled()) {
				undoButton.setEnabled(true);
				undoButton.getDrawable().setAlpha(255);
			}
		} else if (undoButton.isEnabled()) {
			undoButton.setEnabled(false);
			undoButton.getDrawable().setAlpha(150);
		}

		boolean canSave = editor.isModified();
		if (canSave) {
			saveButton.setEnabled(true);
			saveButton.getDrawable().setAlpha(255);
		} else {
			saveButton.setEnabled(false);
			saveButton.getDrawable().setAlpha(150);
		}
	}

	@Override
	protected void onResume() {
		// The reader closed in onPause is reopened at readPosition before resuming.
		reloadFile();
		super.onResume();
	}

	@Override
	protected void onPause() {
		IoUtils.closeQuietly(editor.reader);
		super.onPause();
	}

	/**
	 * Stores every editor option at once, taken from the live view state.
	 */
	final void saveSettings() {
		AppImpl.appSettings.setTextEditorOptions(editor.encoding.getCharset(), editor.wrap, (int) editor.getTextSize(), editor.showsLineNumbers(),
				highlightMode, editor.viewMode);
	}

	final void scheduleSyntaxRefresh() {
		if (highlightMode != HighlightType.NONE) {
			handler.removeCallbacks(highlightRunnable);
			handler.postDelayed(highlightRunnable, 30);
		}
	}

	/**
	 * Closes the reader and, for a local, unprotected realPath, refreshes that file's entry before
	 * finishBase.
	 */
	@Override
	public void finish() {
		IoUtils.closeQuietly(editor.reader);
		if (FileUtils.isLocalPath(editor.realPath) && !FileUtils.isProtectedPath(editor.realPath)) {
			FileTypes.refreshFile(LocalFileSystem.toFileItem(new File(editor.realPath)), false);
		}
		super.finishBase();
	}

	public void executeScript() {
		// ScriptExecuteTask runs on a new thread, off the main thread.
		new Thread(new ScriptExecuteTask(this)).start();
	}

	/**
	 * Switches the title bar between the edit and search layouts. In search, the toggle becomes
	 * cancel with a check icon, save becomes replace, and undo and redo become previous and next,
	 * with all three enabled at full alpha. The overflow button is hidden, and so is replace
	 * unless the search is case-sensitive. Leaving search restores the bar, title and buttons,
	 * clears search and collapses the selection to its start.
	 */
	final void updateToolbarMode() {
		int cancel = R.string.exit;
		int save = R.string.save;
		int prev = R.string.undo;
		int next = R.string.redo;
		IconState state = IconState.ARROW;
		ThemeKey key = ThemeKey.TINT_BAR_MAIN_ICONS;
		int saveIcon = R.drawable.button_save;
		int backIcon = R.drawable.button_undo;
		int nextIcon = R.drawable.button_redo;
		if (editor.search != null) {
			undoButton.getDrawable().setAlpha(255);
			redoButton.getDrawable().setAlpha(255);
			saveButton.getDrawable().setAlpha(255);
			undoButton.setEnabled(true);
			redoButton.setEnabled(true);
			saveButton.setEnabled(true);
			cancel = R.string.cancel;
			save = R.string.replace;
			prev = R.string.previous;
			next = R.string.next;
			state = IconState.CHECK;
			key = ThemeKey.TINT_BAR_ACTION_ICONS;
			saveIcon = R.drawable.button_replace;
			backIcon = R.drawable.button_up;
			nextIcon = R.drawable.button_down;
			if (!editor.search.caseSensitive) {
				saveButton.setVisibility(View.GONE);
			}
			overflowButton.setVisibility(View.GONE);

			FileUtils.setBackground(topBar, ThemeManager.getBarMainActionsBackground());

			// The toggle slides in from the left over 200 ms.
			TranslateAnimation anim = new TranslateAnimation(-Dimens.MARGIN_LARGE, 0, 0, 0);
			anim.setDuration(200);
			toggleButton.startAnimation(anim);
		} else {
			FileUtils.setBackground(topBar, ThemeManager.getBarMainBackground());
			overflowButton.setVisibility(View.VISIBLE);
			titleView.setText(FileUtils.getName(editor.filePath));
			saveButton.setVisibility(View.VISIBLE);
			editor.search = null;
			editor.setSelection(editor.getSelectionStart());
		}
		toggleButton.setTag(StringResources.getPlainString(cancel));
		toggleButton.setIconState(state);
		toggleButton.setIconLevel(ThemeManager.getColor(key, "#ffffff"));
		saveButton.setTag(StringResources.getPlainString(save));
		saveButton.setImageDrawable(ThemeManager.getPressableDrawable(saveIcon));
		undoButton.setTag(StringResources.getPlainString(prev));
		undoButton.setImageDrawable(ThemeManager.getPressableDrawable(backIcon));
		redoButton.setTag(StringResources.getPlainString(next));
		redoButton.setImageDrawable(ThemeManager.getPressableDrawable(nextIcon));
		// Normal button states are recomputed only outside search.
		if (editor.search == null) {
			updateButtons();
		}
	}

	@Override
	public void onIntentAction(String key, Intent result) {

	}

	/**
	 * Field initialisers run at construction, before onCreate, so these listeners already exist
	 * when setupToolbar and showOverflowMenu attach them.
	 */
	private View.OnLongClickListener longClickListener = new EditorTagLongClickListener(this);
	private View.OnClickListener clickListener = new EditorToolbarClickListener(this);
	private AdapterView.OnItemClickListener menuItemClickListener = new EditorMenuClickListener(this);

	/**
	 * Receives the window text posted by sendLoadMessage.
	 */
	private final Handler loadHandler = new EditorLoadHandler(this);

	/**
	 * A failed load finishes the activity. Otherwise the toolbar is built, the buffer sized and
	 * the reader opened, and FindNextTask is posted 100 ms later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_text_editor);

		setTitle(StringResources.getPlainString(R.string.editor));
		container = (ViewGroup) findViewById(R.id.page1);
		editor = createEditor();
		if (!loadFromIntent()) {
			FileUtils.showToast(AppImpl.appContext, R.string.failed);
			TextEditorActivity.this.finish();
		} else {
			try {
				// A toolbar failure is only logged, so the file still loads.
				setupToolbar();
			} catch (Exception e) {
				Log.e("TextEditorActivity", e.toString());
			}
			initEditorBuffer();
			reopenStream();

			editor.endReached = false;
			handler.postDelayed(new FindNextTask(this), 100);
		}
	}

	/**
	 * Back first leaves search, then closes an open popup, and asks to save before exiting when
	 * the text is modified; only a plain back with no edits reaches super. Keys handled here
	 * return false without calling super.onKeyDown, so its default handling is skipped. Menu
	 * toggles the popup and does nothing during search. Search and Camera open the find dialog, or
	 * close a popup that is showing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isTopLevel()) {
				return false;
			}
			if (editor.search != null) {
				endSearch();
				return false;
			} else if (contentHelper != null && contentHelper.isShowing()) {
				contentHelper.dismiss();
				return false;
			}
			FileUtils.setKeyboardVisible(this, false);
			if (editor.isModified()) {
				showSaveConfirm(true, 0, ActionType.NONE, R.string.save);
				return false;
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (contentHelper != null && contentHelper.isShowing()) {
				contentHelper.dismiss();
			} else if (editor.search == null) {
				showOverflowMenu();
			}
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_CAMERA) {
			FileUtils.setKeyboardVisible(this, false);
			if (contentHelper != null && contentHelper.isShowing()) {
				contentHelper.dismiss();
			} else {
				showFindDialog();
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The action background on the top bar is reapplied while search is active.
		if (editor.search != null) {
			FileUtils.setBackground(topBar, ThemeManager.getBarMainActionsBackground());
		}
	}
}
