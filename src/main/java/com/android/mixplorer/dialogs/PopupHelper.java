/*
 * Wraps a ListPopupController as a themed, focusable menu whose width fits its content. setAdapter
 * measures every item's natural width and installs the adapter and click listener, so call it
 * before showAsDropDown. showAsDropDown keeps that width between the anchor's width and the screen
 * width less margins, centres the popup on the anchor and shows it. An ImageView anchor stays
 * selected until PopupDismissListener clears it.
 */
package com.android.mixplorer.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.listing.ItemAdapter;
import com.android.mixplorer.menu.Dimens;
import com.android.mixplorer.menu.ThemeManager;

public class PopupHelper {

    private int width;
    final ListPopupController popup;
    private ViewGroup container;

    public PopupHelper(Context context) {
        popup = new ListPopupController(context);
        // The background is set before any setWidth call, so its padding is counted in the popup
        // width.
        popup.setBackground(ThemeManager.loadDrawable(R.drawable.popup_bg, false));
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popup.setFocusable(true);
        popup.setOnDismissListener(new PopupDismissListener(this));
    }

    /**
     * Measures every item unconstrained and returns the widest. A view is reused while consecutive
     * items share a view type and dropped when the type changes. A FrameLayout is created once to
     * act as the items' parent. An empty adapter gives 0.
     */
    private int measureContentWidth(Context context, ItemAdapter adapter) {
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int lastItemType = 0;
        View itemView = null;
        int retVal = 0;
        for (int i = 0, count = adapter.getCount(); i < count; i++) {
            int itemType = adapter.getItemViewType(i);
            if (itemType != lastItemType) {
                lastItemType = itemType;
                itemView = null;
            }
            if (container == null) {
                container = new FrameLayout(context);
            }
            itemView = adapter.getView(i, itemView, container);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);
            retVal = Math.max(retVal, itemView.getMeasuredWidth());
        }
        return retVal;
    }

    public void dismiss() {
        popup.dismiss();
    }

    /**
     * Example: content 300 wide and an anchor 100 wide give a width of 300 (if under the screen
     * cap). delta is (300 - 100) / 2 = 100, so the offset is -(100 + horizontalPadding). The popup
     * is then centred on the anchor. A null view does nothing.
     */
    public void showAsDropDown(View view) {
        if (view != null) {
            width = Math.min(width, AppImpl.getScreenSize().x - Dimens.SPACING_XL * 2);
            width = Math.max(view.getWidth(), width);
            popup.setWidth(width);
            int delta = (width - view.getWidth()) / 2;
            final int hOffset = delta + ListPopupController.horizontalPadding;
            popup.setHorizontalOffset(-hOffset);
            if (ThemeManager.lollipopMenuStyle) {
                popup.setVerticalOffset(-view.getHeight());
            }
            popup.showAnchored(view);
            if (view instanceof ImageView) {
                view.setSelected(true);
            }
        }
    }

    public void setAdapter(ItemAdapter adapter, AdapterView.OnItemClickListener listener) {
        width = measureContentWidth(popup.getContext(), adapter);
        popup.setListAdapter(adapter);
        popup.setOnItemClickListener(listener);
    }

    public View getAnchorView() {
        return popup.getAnchorView();
    }

    public boolean isShowing() {
        return popup.isPopupShowing();
    }
}
