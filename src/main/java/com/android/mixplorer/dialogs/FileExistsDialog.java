/*
 * Asks how to resolve a name conflict during a file operation: overwrite (or merge), resume, skip,
 * keep both or abort, with an optional remember box. The constructor themes the option rows and
 * starts a one-second countdown, and showConflict fills both file panes and hides options that do
 * not fit the pair. The choice reaches the OnChoiceListener through onClick, either from a tapped
 * row or from CountdownTick forcing keep-both or skip when the counter hits zero. A static flag
 * allows only one such dialog on screen, and dismiss stops the countdown timer.
 */
package com.android.mixplorer.dialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.mixplorer.FileItem;
import com.android.mixplorer.R;
import com.android.mixplorer.menu.ConflictAction;
import com.android.mixplorer.menu.FileIcons;
import com.android.mixplorer.menu.OperationType;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;

import java.util.Timer;

public class FileExistsDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Shared by all instances: show sets it and dismiss clears it, so a second dialog's show is
     * ignored while one is up.
     */
    private static boolean showing = false;
    private Timer countdownTimer;
    private CheckBox rememberCheck;
    private LinearLayout overwriteButton;
    private LinearLayout resumeButton;
    private OnChoiceListener listener;
    private OperationType operation;
    /**
     * Seconds left before the automatic choice; CountdownTick decrements it once per tick and
     * reads it for the title.
     */
    int countdown = 30;
    /**
     * Package-visible so that CountdownTick can check whether keep-both is offered before choosing
     * it automatically.
     */
    LinearLayout keepBothButton;

    public FileExistsDialog(Context context, OperationType type) {
        super(context, false);
        setContentView(R.layout.dialog_file_exists);
        setHeading(R.string.file_exists);
        this.operation = type;
        setOkVisible(false);


        Drawable sep = ThemeManager.loadDrawable(R.drawable.dialog_list_divider, true);

        LinearLayout founded = (LinearLayout) findViewById(R.id.founded);
        View v = founded.findViewWithTag("line");
        FileUtils.setBackground(v, sep);

        overwriteButton = (LinearLayout) findViewById(R.id.overwrite);
        FileUtils.setBackground(overwriteButton, ThemeManager.createHighlightDrawable());
        overwriteButton.setOnClickListener(this);

        v = overwriteButton.findViewWithTag("line");
        FileUtils.setBackground(v, sep);


        resumeButton = (LinearLayout) findViewById(R.id.resume);
        FileUtils.setBackground(resumeButton, ThemeManager.createHighlightDrawable());
        resumeButton.setOnClickListener(this);

        v = resumeButton.findViewWithTag("line");
        FileUtils.setBackground(v, sep);


        LinearLayout skip = (LinearLayout) findViewById(R.id.skip);
        FileUtils.setBackground(skip, ThemeManager.createHighlightDrawable());
        skip.setOnClickListener(this);

        v = skip.findViewWithTag("line");
        FileUtils.setBackground(v, sep);


        keepBothButton = (LinearLayout) findViewById(R.id.keep_both);
        FileUtils.setBackground(keepBothButton, ThemeManager.createHighlightDrawable());
        keepBothButton.setOnClickListener(this);

        v = keepBothButton.findViewWithTag("line");
        FileUtils.setBackground(v, sep);

        rememberCheck = (CheckBox) findViewById(R.id.remember);
        rememberCheck.setButtonDrawable(ThemeManager.getCheckBackground());
        rememberCheck.setText(StringResources.getPlainString(R.string.remember));

        setViewText(R.id.skip_text, R.string.skip);
        setViewText(R.id.skip_desc_text, R.string.skip_desc);
        setViewText(R.id.keep_both_text, R.string.keep_both);
        setViewText(R.id.keep_both_desc_text, R.string.keep_both_desc);
        setCancelText(R.string.abort);

        // The countdown starts here, at construction, so it runs from creation rather than from
        // show.
        updateButtonSeparator();
    }

    // Ticks once a second to drive the automatic choice countdown
    private void updateButtonSeparator() {
        // The no-argument Handler binds to the constructing thread's looper, so ticks posted from
        // the Timer thread run there; the constructor must run on a looper thread such as the UI
        // thread.
        final Handler handler = new Handler();
        // A non-daemon timer whose first run comes after 0 ms and then every 1000 ms; it is kept
        // in countdownTimer so dismiss can cancel it.
        Timer t = new Timer(false);
        countdownTimer = t;
        CountdownTask c = new CountdownTask(this, handler);
        t.schedule(c, 0, 1000);
    }

    private void showIcon(FileItem file, int resId) {
        FileIcons.getInstance().loadIcon((ImageView) findViewById(resId), file.getPath(),
                file.isDirectory(), file.typeName);
    }

    /**
     * Fills the found pane with the name, the given path and, for files only, date and size; for
     * folders the info line is hidden.
     */
    private void showFoundFile(FileItem file, String path) {
        setViewText(R.id.name_found, file.getFileName());
        setViewText(R.id.path_found, path);
        if (file.isDirectory()) {
            findViewById(R.id.info_found).setVisibility(View.GONE);
        } else {
            setViewText(R.id.info_found,
                    FileUtils.formatDate(file.getModifiedTime(), true) + "\n"
                            + FileUtils.formatSize(file.getSize()))
                            .setTextColor(
                                    ThemeManager.getColor(ThemeKey.TEXT_DIALOG_SECONDARY));
        }
        showIcon(file, R.id.icon_found);
    }

    private void showOverwriteFile(FileItem file, String path) {
        setViewText(R.id.path_overwrite, FileUtils.joinPath(path, file.getFileName()));
        if (file.isDirectory()) {
            findViewById(R.id.info_overwrite).setVisibility(View.GONE);
        } else {
            setViewText(R.id.info_overwrite,
                    FileUtils.formatDate(file.getModifiedTime(), true) + "\n"
                            + FileUtils.formatSize(file.getSize()))
                            .setTextColor(
                                    ThemeManager.getColor(ThemeKey.TEXT_DIALOG_SECONDARY));
        }
    }

    /**
     * Shows the two entries and hides options that do not apply; it only ever hides rows, so a row
     * hidden here stays hidden.
     */
    public void showConflict(FileItem file, FileItem fileExists, String path,
            String pathExists) {
        showFoundFile(file, path);
        showOverwriteFile(fileExists, pathExists);
        boolean samePath = file.getPath().equals(fileExists.getPath());
        // Overwrite and resume are hidden when one side is a folder and the other a file, or when
        // both paths are exactly equal.
        if ((file.isDirectory() != fileExists.isDirectory()) || samePath) {
            overwriteButton.setVisibility(View.GONE);
            resumeButton.setVisibility(View.GONE);
        }
        // Resume stays only for two files where the incoming one is smaller than the existing one:
        // 40 B onto 100 B keeps it, while 100 B onto 40 B or equal sizes hide it.
        if (file.isDirectory() || fileExists.isDirectory()
                || file.getSize() >= fileExists.getSize()) {
            resumeButton.setVisibility(View.GONE);
        }
        // Keep-both is dropped only for a MOVE onto the same path; a same-path copy still offers
        // it.
        if (samePath && operation == OperationType.MOVE) {
            keepBothButton.setVisibility(View.GONE);
        }
        setViewText(R.id.dialog_title,
                file.isDirectory() ? R.string.folder_exists : R.string.file_exists);
        // Descriptions are set only on rows still visible after the hiding above; for a folder,
        // overwrite reads as a merge.
        if (overwriteButton.getVisibility() == View.VISIBLE) {
            setViewText(R.id.overwrite_descr,
                    file.isDirectory() ? R.string.merge_with : R.string.replace_with);
        }
        if (resumeButton.getVisibility() == View.VISIBLE) {
            setViewText(R.id.resume_text, R.string.resume);
            setViewText(R.id.resume_desc_text, R.string.resume_desc);
        }
    }

    public void setListener(OnChoiceListener listener) {
        this.listener = listener;
    }

    /**
     * Cancels the countdown Timer so it schedules no more ticks once the dialog closes, and frees
     * the static show guard.
     */
    @Override
    public void dismiss() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        showing = false;
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Any id not matched below falls back to SKIP, and cancel maps to NONE.
        ConflictAction choice = ConflictAction.SKIP;
        if (R.id.overwrite == id) {
            choice = ConflictAction.OVERWRITE;
        } else if (R.id.resume == id) {
            choice = ConflictAction.RESUME;
        } else if (R.id.ok == id || R.id.skip == id) {
            choice = ConflictAction.SKIP;
        } else if (R.id.keep_both == id) {
            choice = ConflictAction.KEEP_BOTH;
        } else if (R.id.cancel == id) {
            choice = ConflictAction.NONE;
        }

        // The listener is cleared after its first call, so a tap and the countdown's synthetic
        // click cannot both deliver a choice.
        if (listener != null) {
            listener.onChoice(choice, rememberCheck.isChecked());
            listener = null;
        }
        super.onClick(v);
    }

    @Override
    public void show() {
        if (!showing) {
            showing = true;
            super.show();
        }
    }
}
