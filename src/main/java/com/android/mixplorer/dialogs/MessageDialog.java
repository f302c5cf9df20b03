/*
 * Shows a heading and a message, with the text after the first line break in a secondary style.
 * show and dismiss share a static flag across every MessageDialog so only one is shown at a time.
 * setForceShow lets a dialog bypass that flag but limits forced shows to one per 700 ms.
 */
package com.android.mixplorer.dialogs;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.android.miwidgets.MiScrollView;
import com.android.mixplorer.R;
import com.android.mixplorer.menu.Dimens;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;

public class MessageDialog extends BaseDialog {
    private static boolean showing;
    private static long lastShowTime;
    /**
     * Set by setForceShow; when true, show ignores the showing flag and applies the 700 ms limit
     * instead.
     */
    private boolean cancelable2;

    public MessageDialog(Context cxt, String title, String msg) {
        super(cxt, true);
        setContentView(R.layout.dialog_alert);

        setHeading(title);

        TextView message = (TextView) findViewById(R.id.message);
        if (!TextUtils.isEmpty(msg)) {
            message.setGravity(ThemeManager.dialogCloseInHeader ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL);

            // Text from the first line break on gets the secondary style
            int color = ThemeManager.getColor(ThemeKey.TEXT_DIALOG_SECONDARY);
            // For "Name\nDetails", t is 5 and "\nDetails" is styled. For "\nDetails", the break is
            // dropped, t stays 0 and the whole text is styled.
            int t = msg.indexOf("\n");
            if (t >= 0) {
                if (t == 0) {
                    msg = msg.substring(1);
                }
                SpannableStringBuilder sb = new SpannableStringBuilder(msg);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
                AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(Dimens.ICON_SIZE_MEDIUM);
                AlignmentSpan.Standard alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
                sb.setSpan(colorSpan, t, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(sizeSpan, t, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(alignmentSpan, t, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                message.setText(sb);
            } else {
                message.setText(msg);
            }

        } else {
            message.setVisibility(View.GONE);
        }
    }

    public MessageDialog setForceShow(boolean f) {
        cancelable2 = f;
        return this;
    }

    /**
     * Requires the content view's parent to be a MiScrollView; any other parent makes the cast
     * throw.
     */
    public void updateButtonSeparator() {
        ((MiScrollView) contentView.getParent()).refreshScrollbars();
    }

    @Override
    public void dismiss() {
        showing = false;
        super.dismiss();
    }

    @Override
    public void show() {
        if (showing && !cancelable2) {
            return;
        }

        if (cancelable2) {
            long msNow = System.currentTimeMillis();
            // lastShowTime is static and updated only by forced shows. A forced show at 1000 ms
            // blocks another at 1500 and allows one at 1800.
            if ((msNow - lastShowTime) < 700) {

                return;
            } else {
                lastShowTime = msNow;
            }
        }

        showing = true;
        super.show();
    }
}
