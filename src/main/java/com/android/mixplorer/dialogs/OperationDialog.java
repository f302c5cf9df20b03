/*
 * Shows a running file operation in two stages. show resets the dialog to a preparing stage with a
 * spinning MiCircleView and no OK button; setSizeText and setPercent feed the spinner during this
 * stage. The first accepted update call swaps to the progress box with bar, counts, speed,
 * remaining time and from/to paths. All of these updates do nothing until onStart sets started,
 * and onStop clears it again. setPaths and setType should be called before updates, because the
 * path rows and number formats depend on them. A static flag lets only one instance show at a
 * time.
 */
package com.android.mixplorer.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.miwidgets.MiCircleView;
import com.android.miwidgets.MiProgressBar;
import com.android.mixplorer.R;
import com.android.mixplorer.menu.OperationType;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;

public class OperationDialog extends BaseDialog {
    /**
     * Shared across instances: set in show and cleared in dismiss.
     */
    private static boolean showing = false;
    private LinearLayout   progressBox,
            preparingBox;
    private TextView       descrView,
            toView, speedView, currentView;
    private TextView       progressView,
            fromView, timeView;
    private MiProgressBar  progressBar;
    private ImageView      pauseButton;
    private MiCircleView   loadingView;
    /**
     * True between onStart and onStop, and false right after show. It guards every update method,
     * so progress posted before the window starts is dropped.
     */
    private boolean        started;
    /**
     * Time of the last accepted update in milliseconds. It starts at 0, so the first update always
     * passes the throttle.
     */
    private long lastUpdate;
    private String                  source, destination;
    /**
     * Decides whether item counts or byte sizes are shown (counts for DELETE, RENAME, BACKUP and
     * RESTORE) and which path rows appear.
     */
    private OperationType operationType = OperationType.NONE;

    public OperationDialog(Context context) {
        super(context, false);
        setupViews();
    }

    private void updateProgress(long totalSize, long currentSize, float speed) {

        // Percent of totalSize reached; for example, 250 of 1000 gives 25. The bar is updated only
        // when this value changes.
        int percent = (int) (currentSize * 100f / totalSize);
        if (progressBar.getProgress() != percent)
            progressBar.setProgress(percent);

        String value;
        // These four types report item counts, so the text is raw numbers such as 3 / 10. Other
        // types format bytes through FileUtils.formatSize.
        if (operationType == OperationType.DELETE
                || operationType == OperationType.RENAME
                || operationType == OperationType.BACKUP
                || operationType == OperationType.RESTORE) {
            value = currentSize + " / " + totalSize;
        } else {
            value = FileUtils.formatSize(currentSize) + " / "
                    + FileUtils.formatSize(totalSize);
        }

        if (!value.equals(progressView.getText()))
            progressView.setText(value);

        // With zero or negative speed the time and speed views keep their previous text, which
        // show clears to empty.
        if (speed > 0) {
            // Remaining amount divided by speed, plus one: 600 left at 200 per second gives 3 + 1
            // = 4. The result drops to zero or below only when currentSize exceeds totalSize by at
            // least speed, and then nothing is shown.
            int timeLeft = (int) ((totalSize - currentSize) / speed) + 1;
            if (timeLeft > 0) {
                value = FileUtils.formatDuration(timeLeft);
                if (!value.equals(timeView.getText())) {
                    timeView.setText(value);

                    if (operationType == OperationType.DELETE
                            || operationType == OperationType.RENAME
                            || operationType == OperationType.BACKUP
                            || operationType == OperationType.RESTORE) {
                        value = (long) speed + "/s";
                    } else {
                        value = FileUtils.formatSize((long) speed) + "/s";
                    }

                    // The speed text is refreshed only when the formatted time changes, so it can
                    // lag behind the actual speed.
                    speedView.setText(value);
                }
            }
        }
    }

    /**
     * Its body runs once per show. After the first switch the progress box is visible and later
     * calls return at once, so descr is set only from the first update.
     */
    private void showProgress(String descr) {
        if (started && progressBox.getVisibility() != View.VISIBLE) {
            // Pause is offered only when both source and destination are local paths.
            if (!FileUtils.isLocalPath(source)
                    || !FileUtils.isLocalPath(destination))
                pauseButton.setVisibility(View.GONE);

            progressBox.setVisibility(View.VISIBLE);
            preparingBox.setVisibility(View.GONE);
            loadingView.stop();

            // OK becomes visible only now, labelled background.
            setOkVisible(true);
            descrView.setText(descr);
        }
    }

    private void updatePathViews() {
        if (started) {
            // The same local-path rule for pause is re-checked on every update, because setPaths
            // can change the paths between calls.
            if (FileUtils.isLocalPath(source)
                    && FileUtils.isLocalPath(destination)) {
                if (pauseButton.getVisibility() != View.VISIBLE)
                    pauseButton.setVisibility(View.VISIBLE);
            } else if (pauseButton.getVisibility() != View.GONE)
                pauseButton.setVisibility(View.GONE);

            // The current-item line shows the destination's name; a null name leaves the previous
            // text in place.
            String path = FileUtils.getName(destination);
            if (path != null) {
                if (!path.equals(currentView.getText()))
                    currentView.setText(path);
            }

            path = FileUtils.getDisplayPath(source);
            if (!path.equals(fromView.getText()))
                fromView.setText(path);

            // Types without a target leave the to row untouched, because setType has hidden it for
            // them.
            if (operationType != OperationType.DELETE
                    && operationType != OperationType.RENAME
                    && operationType != OperationType.RESTORE) {
                path = FileUtils.getDisplayPath(destination);
                if (!path.equals(toView.getText()))
                    toView.setText(path);
            }
        }
    }

    /**
     * Called by the constructor. It loads the layout, finds and themes the views, and labels OK as
     * background and cancel as abort.
     */
    public void setupViews() {
        setContentView(R.layout.dialog_operation);
        setHeading(R.string.file_operation);

        progressBox =  findViewById(R.id.operation_progress_box);
        preparingBox = findViewById(R.id.operation_prepare_box);

        int textPrimaryColor = ThemeManager.getColor(ThemeKey.TEXT_DIALOG_PRIMARY);
        int textSecondaryColor = ThemeManager.getColor(ThemeKey.TEXT_DIALOG_SECONDARY);

        descrView =  findViewById(R.id.operation_descr);
        currentView =  findViewById(R.id.operation_current);

        progressBar =  findViewById(R.id.operation_progress_bar);
        progressBar.setDrawables(
                ThemeManager.loadDrawable(
                        R.drawable.progress_track, true),
                ThemeManager.loadDrawable(
                        R.drawable.progress_front, false));

        progressView = findViewById(R.id.operation_progress);
        progressView.setTextColor(textSecondaryColor);

        speedView = findViewById(R.id.operation_speed);
        speedView.setTextColor(textSecondaryColor);

        timeView = findViewById(R.id.operation_time);
        timeView.setTextColor(textSecondaryColor);

        fromView = findViewById(R.id.operation_from);
        fromView.setTextColor(textSecondaryColor);

        toView = findViewById(R.id.operation_to);
        toView.setTextColor(textSecondaryColor);

        pauseButton = findViewById(R.id.operation_pause);

        loadingView =  findViewById(R.id.loading_progress);
        loadingView.setTextColor(textPrimaryColor);
        loadingView.setTextSize(com.android.mixplorer.menu.Dimens.ICON_SIZE_TINY);

        setViewText(R.id.operation_from_text, R.string.from);
        setViewText(R.id.operation_to_text, R.string.to);

        setOkText(StringResources.getPlainString(R.string.background));
        setCancelText(R.string.abort);
    }

    /**
     * Shows a formatted byte size inside the spinner during the preparing stage.
     */
    public void setSizeText(long sizeText) {
        if (started) {
            String total = FileUtils.formatSize(sizeText);
            loadingView.setText(total);
            loadingView.invalidate();
        }
    }

    public void setPercent(long current, long total) {
        if (started) {
            // The percent, kept with its fraction, is turned into a sweep angle: 50% gives 180
            // degrees, and 12.5% gives round(45.0) = 45.
            float per = current * 100f / total;
            loadingView.setText(((int) per) + "%");
            loadingView.setProgress(Math.round(per * 360f / 100));
            loadingView.invalidate();
        }
    }

    /**
     * Throttled to one refresh per 10 ms. Calls in between are dropped, so a value sent just
     * before a pause is not shown until the next accepted call.
     */
    public void update(long totalSize, long currentSize, float speed, String descr) {
        if (started) {
            long time = System.currentTimeMillis();
            if (time >= lastUpdate + 10) {
                lastUpdate = time;
                showProgress(descr);
                updatePathViews();
                updateProgress(totalSize, currentSize, speed);
            }
        }
    }

    /**
     * Hides the to row and its value for types that have no target. show applies it again, so a
     * type set before showing takes effect.
     */
    public void setType(OperationType type) {
        operationType = type;
        if (operationType == OperationType.DELETE
                || operationType == OperationType.RENAME
                || operationType == OperationType.RESTORE) {
            progressBox.findViewById(R.id.to_row).setVisibility(View.GONE);
            toView.setVisibility(View.GONE);
        } else {
            progressBox.findViewById(R.id.to_row).setVisibility(View.VISIBLE);
            toView.setVisibility(View.VISIBLE);
        }
    }

    public void setPaused(boolean paused) {
        pauseButton.setImageDrawable(ThemeManager.loadDrawable(
                paused ? R.drawable.icon_resume : R.drawable.icon_pause, false));
    }

    /**
     * Returns the dialog so calls can be chained.
     */
    public BaseDialog setPauseListener(View.OnClickListener clicker) {
        pauseButton.setOnClickListener(clicker);
        return this;
    }

    public void setPaths(String from, String to) {
        source = from;
        destination = to;
    }

    /**
     * Stops the spinner animation before closing and frees the static flag for the next instance.
     */
    public void dismiss() {
        showing = false;
        loadingView.stop();
        super.dismiss();
    }

    public void onStart() {
        super.onStart();
        started = true;
    }

    protected void onStop() {
        super.onStop();
        started = false;
    }

    /**
     * Each show resets the dialog to the preparing stage: started is cleared, the progress box
     * hidden, pause shown, OK hidden, the spinner started, and the old speed and time text
     * cleared.
     */
    public void show() {
        if (!showing) {
            started = false;

            progressBox.findViewById(R.id.to_row).setVisibility(View.VISIBLE);
            setType(operationType);
            progressBox.setVisibility(View.GONE);
            preparingBox.setVisibility(View.VISIBLE);

            pauseButton.setVisibility(View.VISIBLE);
            setOkVisible(false);
            loadingView.start();

            speedView.setText("");
            timeView.setText("");

            showing = true;
            super.show();
        }
    }
}
