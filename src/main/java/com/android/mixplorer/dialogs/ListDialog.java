/*
 * Builds a dialog with a heading, an optional message and an optional list of items, and reports
 * row clicks to an ItemClickListener. The constructor lays out and styles the message, and each
 * setItems variant fills the list through setItemsFull. show and dismiss keep a static flag shared
 * by every ListDialog, so a second one is not shown while one is open unless keepOpen is set.
 * Depending on dismissOnClick, a row click either closes the dialog or marks the row selected.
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
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.miwidgets.MiListView;
import com.android.mixplorer.R;
import com.android.mixplorer.listing.AdapterStyle;
import com.android.mixplorer.listing.ItemAdapter;
import com.android.mixplorer.menu.Dimens;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;

public class ListDialog extends BaseDialog implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Shared by all ListDialog instances: set in show and cleared in dismiss.
     */
    private static boolean showing;

    private MiListView listView;
    private ItemClickListener listener;
    /**
     * When true, a row click closes the dialog; when false, it marks the row's ListItem selected
     * and keeps the dialog open.
     */
    private boolean dismissOnClick = true;
    /**
     * Lets show go ahead even when another ListDialog is flagged as showing.
     */
    private boolean keepOpen;

    public ListDialog(Context cxt, String title, CharSequence msg) {
        this(cxt, title, msg, false);
    }

    public ListDialog(Context cxt, String title, CharSequence msg, boolean plainMsg) {
        super(cxt, true);

        setContentView(R.layout.dialog_list);
        setHeading(title);

        TextView message = (TextView) findViewById(R.id.txt_message);

        if (!TextUtils.isEmpty(msg)) {
            message.setGravity(ThemeManager.dialogCloseInHeader ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL);
            message.setVisibility(View.VISIBLE);
            // Unless plainMsg is set, text from the first line break onward gets the secondary
            // color, a medium size and normal alignment. For "Name\nDetails" the break is at 5, so
            // "\nDetails" is styled. A leading break is dropped, and since t stays 0, the whole
            // remaining text is styled.
            if (!plainMsg) {
                String messageStr = msg.toString();

                int t = messageStr.indexOf("\n");
                if (t >= 0) {
                    if (t == 0) {
                        messageStr = messageStr.substring(1);
                    }
                    int color = ThemeManager.getColor(ThemeKey.TEXT_DIALOG_SECONDARY);

                    SpannableStringBuilder sb = new SpannableStringBuilder(messageStr);
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
                    AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(Dimens.ICON_SIZE_MEDIUM);
                    AlignmentSpan.Standard alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);

                    sb.setSpan(colorSpan, t, messageStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(sizeSpan, t, messageStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(alignmentSpan, t, messageStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    message.setText(sb);
                    // Returns early so the plain setText below does not replace the styled text.
                    return;
                }
            }
            message.setText(msg);
        } else {
            message.setVisibility(View.GONE);
        }
    }

    public ListDialog setDismissOnClick(boolean b) {
        dismissOnClick = b;
        return this;
    }

    public ListDialog setItems(Object[] items, ItemClickListener listener) {
        return setItemsFull(items, listener, 0, null, 0, 0);
    }

    public ListDialog setItemsFull(Object[] items, ItemClickListener listener, int checkIndex, View.OnClickListener clickListener, int messageId, int imageId) {
        // An empty array leaves the list hidden and the listener unset, so no clicks are reported.
        if (items.length > 0) {
            listView = (MiListView) findViewById(R.id.list_alert);

            listView.setDivider(ThemeManager.loadDrawable(R.drawable.dialog_list_divider, true));
            listView.setVisibility(View.VISIBLE);

            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);

            ItemAdapter adapter = new ItemAdapter(getContext(), items, checkIndex, AdapterStyle.DIALOG);
            // Icon click handling is set on the adapter only when a click listener is given.
            if (clickListener != null) {
                adapter.setIconResource(clickListener, messageId, imageId);
            }

            listView.setAdapter(adapter);

            listView.enableAdapterMeasure();
            this.listener = listener;
        }

        return this;
    }

    public BaseDialog setItemsSelected(Object[] items, ItemClickListener listener, int checkIndex) {
        return setItemsFull(items, listener, checkIndex, null, 0, 0);
    }

    public BaseDialog setItemsWithListener(Object[] items, ItemClickListener listener, View.OnClickListener iListener, int messageId, int imageId) {
        return setItemsFull(items, listener, 0, iListener, messageId, imageId);
    }

    @Override
    public void dismiss() {
        showing = false;
        super.dismiss();
    }

    public ListDialog setKeepOpen(boolean b) {
        keepOpen = b;
        return this;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        if (listener != null) {
            // The listener receives the dialog's OK button, not the row view, together with the
            // row position.
            listener.onItemClick(okButton, pos);
        }

        if (dismissOnClick) {
            dismiss();
        } else {
            // Earlier selections are not cleared here, so several rows can end up marked;
            // invalidateViews redraws them.
            Object obj = listView.getAdapter().getItem(pos);
            if (obj instanceof ListItem) {
                ((ListItem) obj).selected = true;
            }
            listView.invalidateViews();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
        if (listener != null) {
            // Returns the listener's answer, which tells the list whether the long click was
            // consumed.
            return listener.onItemLongClick(okButton, pos);
        }
        return false;
    }

    @Override
    public void show() {
        if (showing && !keepOpen) {
            return;
        }

        showing = true;
        super.show();
    }
}
