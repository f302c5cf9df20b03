/*
 * Shows the properties of one file or folder at a time from a list, with arrows to step through
 * the list when it holds more than one entry. updateCloseButton rebuilds every row for the entry
 * at index: path, size or folder content count, dates, permissions or read/write flags, link
 * target, owner, group and, for files, MD5 and SHA-1. Folder counts and hashes run on threads
 * (FileCountTask, HashTask, WaitingHashTask) that share this object's fields, handler and lock.
 * updateButtonSeparator interrupts them before each refresh and on dismiss. Tapping the path or a
 * hash copies it, and long-pressing a hash compares it with the clipboard.
 */
package com.android.mixplorer.dialogs;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.mixplorer.BrowseController;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.R;
import com.android.mixplorer.menu.MediaCategory;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;

import java.util.List;

public class HashFragment extends BaseDialog implements View.OnClickListener {
    /**
     * Shared by all instances: show sets it and dismiss clears it, so only one HashFragment is
     * shown at a time.
     */
    private static boolean showing = false;
    /**
     * Created on the constructing thread, so anything posted to it runs on that thread's looper.
     */
    final Handler handler = new Handler();
    final Object lock = new Object();
    /** Set under lock once the first hash is known, so the second hash task need not wait. */
    boolean firstHashDone;
    /**
     * The entries to display, read as FileItem; the list must not be empty because the constructor
     * reads element 0.
     */
    List files;
    private Thread sha1Thread;
    private Thread md5Thread;
    /**
     * Position of the shown entry in files; the arrow listeners wrap it around and then call
     * updateCloseButton.
     */
    int index = 0;
    FileItem current;
    /**
     * Background thread counting a folder's contents; startComputingContents replaces it and
     * updateButtonSeparator interrupts it.
     */
    Thread sizeThread;
    long totalSize;
    // Files (x) and folders (y) the size count has found.
    Point counts;
    TextView countView;
    Point dialogSize;
    TextView locationView;
    TextView sizeView;
    private TextView md5View;
    private TextView sha1View;

    public HashFragment(Context context, List files) {
        super(context, true);
        setContentView(R.layout.dialog_info);

        this.files = files;
        // index is 0 here, so this reads the first entry; updateCloseButton sets current again at
        // the end of the constructor.
        current = (FileItem) files.get(index);
        setHeading(current.getFileName());

        // The arrows appear only for two or more entries; with a single entry they keep their
        // layout visibility.
        if (files.size() > 1) {
            ImageView prevButton = (ImageView) findViewById(R.id.arrow_prev);
            prevButton.setVisibility(View.VISIBLE);
            FileUtils.setBackground(prevButton, ThemeManager.createHighlightDrawable());
            prevButton.setImageDrawable(ThemeManager.loadDrawable(R.drawable.icon_arrow_left, false));
            prevButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            View.OnClickListener prevAction = new PrevClickListener(this);
            prevButton.setOnClickListener(prevAction);

            ImageView nextButton = (ImageView) findViewById(R.id.arrow_next);
            nextButton.setVisibility(View.VISIBLE);
            FileUtils.setBackground(nextButton, ThemeManager.createHighlightDrawable());
            nextButton.setImageDrawable(ThemeManager.loadDrawable(R.drawable.icon_arrow_right, false));
            nextButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            View.OnClickListener nextAction = new NextClickListener(this);
            nextButton.setOnClickListener(nextAction);
        }

        sizeView = (TextView) findViewById(R.id.info_size);
        locationView = (TextView) findViewById(R.id.info_location);
        locationView.setOnClickListener(new CopyTextClickListener(this));
        setViewText(R.id.file_info_location, StringResources.getPlainString(R.string.path) + ":");
        setViewText(R.id.file_info_size, StringResources.getPlainString(R.string.size) + ":");
        setViewText(R.id.file_info_contains, StringResources.getPlainString(R.string.contains) + ":");
        setViewText(R.id.file_info_modified, StringResources.getPlainString(R.string.modified) + ":");
        setViewText(R.id.file_info_hidden, StringResources.getPlainString(R.string.hidden) + ":");
        setViewText(R.id.file_info_can_read, StringResources.getPlainString(R.string.can_read) + ":");
        setViewText(R.id.file_info_can_write, StringResources.getPlainString(R.string.can_write) + ":");
        setViewText(R.id.file_info_owner, StringResources.getPlainString(R.string.owner) + ":");
        setViewText(R.id.file_info_group, StringResources.getPlainString(R.string.group) + ":");
        setViewText(R.id.file_info_permission, StringResources.getPlainString(R.string.permissions) + ":");
        setViewText(R.id.file_info_linkTo, StringResources.getPlainString(R.string.linkTo) + ":");
        setViewText(R.id.file_info_md5, StringResources.getPlainString(R.string.md5) + ":");
        setViewText(R.id.file_info_sha1, StringResources.getPlainString(R.string.sha1) + ":");
        // Dismissing the dialog interrupts any running count or hash thread.
        setOnDismissListener(new DismissListener(this));
        updateCloseButton();
    }

    /**
     * Always shows the exact byte count, and from 1024 bytes up puts FileUtils' formatted size in
     * front: 500 gives 500 B, while 2048 gives the formatted value followed by (2048 B).
     */
    String formatSize(long size) {
        String res = size + " B";
        if (size >= 1024) {
            res = FileUtils.formatSize(size) + " (" + res + ")";
        }
        return res;
    }

    /**
     * Interrupts and drops the MD5, SHA-1 and size threads; it runs before each refresh and on
     * dismiss, so threads for an earlier entry are told to stop before new ones start.
     */
    void updateButtonSeparator() {
        if (md5Thread != null) {
            md5Thread.interrupt();
            md5Thread = null;
        }
        if (sha1Thread != null) {
            sha1Thread.interrupt();
            sha1Thread = null;
        }
        if (sizeThread != null) {
            sizeThread.interrupt();
            sizeThread = null;
        }
    }

    /**
     * Starts a FileCountTask for the folder on a new thread after interrupting any earlier count,
     * so only one count thread is referenced at a time.
     */
    private void startComputingContents(FileItem item) {
        if (sizeThread != null) {
            if (!sizeThread.isInterrupted()) {
                sizeThread.interrupt();
            }
            sizeThread = null;
        }
        sizeThread = new Thread(new FileCountTask(this, item));
        sizeThread.start();
    }

    /**
     * Shows a computed MD5 and rebinds the tap and long-press listeners to that value, replacing
     * any listeners bound for an earlier entry.
     */
    void setMd5(String md5) {
        md5View.setText(md5);
        md5View.setOnClickListener(new CopyHashClickListener(this, md5));
        md5View.setOnLongClickListener(new CompareHashLongClickListener(this, md5));
    }

    /**
     * Same as setMd5 but for SHA-1, with its own copy and compare listeners.
     */
    void setSha1(String sha1) {
        sha1View.setText(sha1);
        sha1View.setOnClickListener(new CopyChecksumClickListener(this,sha1));
        sha1View.setOnLongClickListener(new HashLongClickListener(this, sha1));
    }

    /**
     * Rebuilds the whole dialog for files[index]; the constructor and both arrow listeners call
     * it, and it stops the previous entry's threads first.
     */
    final void updateCloseButton() {
        updateButtonSeparator();
        current = (FileItem) files.get(index);
        setupHeader(current.getFileName(), null);
        // Cancel is hidden; when the theme puts close in the header, OK is hidden as well.
        setCancelVisible(false);
        if (ThemeManager.dialogCloseInHeader) {
            setOkVisible(false);
        }
        setIcon(current);
        String computing = StringResources.getPlainString(R.string.computing);
        // A folder with a non-empty alias, which is shown below as the link target, gets no size
        // or content rows and no count thread.
        if (current.isDirectory() && current.getAlias().length() > 0) {
            findViewById(R.id.info_sizeRow).setVisibility(View.GONE);
            findViewById(R.id.info_containsRow).setVisibility(View.GONE);
        } else if (current.isDirectory()) {
            findViewById(R.id.info_sizeRow).setVisibility(View.VISIBLE);
            findViewById(R.id.info_containsRow).setVisibility(View.VISIBLE);
            countView = (TextView) findViewById(R.id.info_contains);
            sizeView.setText(computing);
            startComputingContents(current);
        } else {
            findViewById(R.id.info_sizeRow).setVisibility(View.VISIBLE);
            findViewById(R.id.info_containsRow).setVisibility(View.GONE);
            sizeView.setText(formatSize(current.getSize()));
        }
        String path = BrowseController.formatPath(current.getPath(), false);
        locationView.setText(path);
        final TextView modifiedView = (TextView) findViewById(R.id.info_modified);
        // A second, elapsed form of the date is added on a new line only when FileUtils returns a
        // non-empty one.
        String elapsed = FileUtils.formatDate(current.getModifiedTime());
        modifiedView
                .setText(FileUtils.formatDate(current.getModifiedTime(), true) + (!TextUtils.isEmpty(elapsed) ? "\n" + elapsed : ""));
        // Without a tooltip the read, write and hidden rows are shown; with one, the permission
        // row shows its characters 1 to 9 instead.
        if (TextUtils.isEmpty(current.getTooltip())) {
            TextView readView = (TextView) findViewById(R.id.info_canread);
            TextView writeView = (TextView) findViewById(R.id.info_can_write);
            readView.setText(StringResources.getPlainString(current.canRead() ? R.string.yes : R.string.no));
            writeView.setText(StringResources.getPlainString(current.canWrite() ? R.string.yes : R.string.no));
            findViewById(R.id.info_permRow).setVisibility(View.GONE);
            findViewById(R.id.info_canreadRow).setVisibility(View.VISIBLE);
            findViewById(R.id.info_can_writeRow).setVisibility(View.VISIBLE);
            findViewById(R.id.info_ishiddenRow).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.info_permission)).setText(current.getTooltip().substring(1, 10));
            findViewById(R.id.info_permRow).setVisibility(View.VISIBLE);
            findViewById(R.id.info_canreadRow).setVisibility(View.GONE);
            findViewById(R.id.info_can_writeRow).setVisibility(View.GONE);
            findViewById(R.id.info_ishiddenRow).setVisibility(View.GONE);
        }
        // The link, owner and group rows are each hidden when their value is an empty string and
        // filled otherwise.
        if (current.getAlias().length() <= 0) {
            findViewById(R.id.info_linkToRow).setVisibility(View.GONE);
        } else {
            findViewById(R.id.info_linkToRow).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.info_linkTo)).setText(current.getAlias());
        }
        if (current.getGroupKey().length() <= 0) {
            findViewById(R.id.info_ownerRow).setVisibility(View.GONE);
        } else {
            findViewById(R.id.info_ownerRow).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.info_owner)).setText(current.getGroupKey());
        }
        if (current.getGroupValue().length() <= 0) {
            findViewById(R.id.info_groupRow).setVisibility(View.GONE);
        } else {
            findViewById(R.id.info_groupRow).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.info_group)).setText(current.getGroupValue());
        }
        ((TextView) findViewById(R.id.info_ishidden))
                .setText(StringResources.getPlainString(current.isHidden() ? R.string.yes : R.string.no));
        // Runs after all values are set, so every row's value column gets the secondary text
        // color.
        tintTableRows();
        locationView.setTextColor(ThemeManager.getLinkTextColors());
        if (current.isDirectory()) {
            findViewById(R.id.info_md5Row).setVisibility(View.GONE);
            findViewById(R.id.info_sha1Row).setVisibility(View.GONE);
        } else {
            findViewById(R.id.info_md5Row).setVisibility(View.VISIBLE);
            findViewById(R.id.info_sha1Row).setVisibility(View.VISIBLE);
            md5View = (TextView) findViewById(R.id.info_md5);
            md5View.setTextColor(ThemeManager.getLinkTextColors());
            // When the entry already carries a non-empty extension value, that value is shown in
            // the MD5 row and firstHashDone starts true; otherwise the MD5 is computed on a
            // thread, with firstHashDone false.
            firstHashDone = !TextUtils.isEmpty(current.getExtension());
            if (!TextUtils.isEmpty(current.getExtension())) {
                md5View.setText(current.getExtension());
            } else {
                md5View.setText(computing);
                computeMd5();
            }
            sha1View = (TextView) findViewById(R.id.info_sha1);
            sha1View.setTextColor(ThemeManager.getLinkTextColors());
            // The SHA-1 row likewise shows a non-empty MIME type value as it is, and otherwise
            // computes the hash on a WaitingHashTask thread.
            if (!TextUtils.isEmpty(current.getMimeType())) {
                sha1View.setText(current.getMimeType());
            } else {
                sha1View.setText(computing);
                computeSha1();
            }
        }

        View divider = findViewById(R.id.info_extra_row);
        final String extra = null;
        if (!current.isDirectory()) {
            if (current.category == MediaCategory.IMAGE) {

            } else if (current.category == MediaCategory.VIDEO) {

            } else if ("mp3".equals(current.typeName)) {

            } else if ("zip".equals(current.typeName)) {
            } else if ("apk".equals(current.typeName)) {

            }
            if (extra != null) {
                if (divider.getVisibility() != View.VISIBLE) {
                    divider.setVisibility(View.VISIBLE);
                }
                ((TextView) findViewById(R.id.info_extra)).setText(extra);
            } else if (divider.getVisibility() != View.GONE) {
                divider.setVisibility(View.GONE);
            }
        } else if (divider.getVisibility() != View.GONE) {
            divider.setVisibility(View.GONE);
        }
    }

    /**
     * Colors column 1, the value column, of every TableRow in the info table with the secondary
     * dialog color; other children, and rows without a second child, are left alone.
     */
    private void tintTableRows() {
        int color = ThemeManager.getColor(ThemeKey.TEXT_DIALOG_SECONDARY);
        TableLayout tableLayout = (TableLayout) findViewById(R.id.info_table);
        int rowCount = tableLayout.getChildCount();
        for (int i = 0; i < rowCount; i++) {
            View view = tableLayout.getChildAt(i);
            if (view instanceof TableRow) {
                TableRow tableRow = (TableRow) view;
                TextView element = (TextView) tableRow.getChildAt(1);
                if (element != null) {
                    element.setTextColor(color);
                }
            }
        }
    }

    /**
     * Starts HashTask on a new thread after interrupting any earlier MD5 thread.
     */
    private void computeMd5() {
        if (md5Thread != null) {
            if (!md5Thread.isInterrupted()) {
                md5Thread.interrupt();
            }
            md5Thread = null;
        }
        md5Thread = new Thread(new HashTask(this));
        md5Thread.start();
    }

    /**
     * Starts WaitingHashTask on a new thread after interrupting any earlier SHA-1 thread.
     */
    private void computeSha1() {
        if (sha1Thread != null) {
            if (!sha1Thread.isInterrupted()) {
                sha1Thread.interrupt();
            }
            sha1Thread = null;
        }
        sha1Thread = new Thread(new WaitingHashTask(this));
        sha1Thread.start();
    }

    @Override
    public void dismiss() {
        // Frees the static show guard; the threads are stopped by the dismiss listener.
        showing = false;
        super.dismiss();
    }

    @Override
    public void show() {
        if (!showing) {
            showing = true;
            super.show();
        }
    }
}
