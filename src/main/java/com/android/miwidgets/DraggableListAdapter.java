/*
 * Wraps the list's adapter and puts each row in a RelativeLayout, so height and visibility can
 * change during a drag without touching the wrapped views. getView reads the list's srcPosition,
 * dropPosition, dragState and floatViewHeight. Outside a SRC_ABOVE or SRC_BELOW drag, rows return
 * to wrap-content height; during one, the source row shrinks and the drop row grows by the float
 * height plus a divider.
 */
package com.android.miwidgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.android.mixplorer.R;

import java.util.ArrayList;

public class DraggableListAdapter extends HeaderViewListAdapter {
    final MiDraggableListView listView;
    private ListAdapter wrappedAdapter;

    public DraggableListAdapter(MiDraggableListView dlv, ArrayList headerViewInfos, ArrayList footerViewInfos, ListAdapter adapter) {
        super(headerViewInfos, footerViewInfos, adapter);
        this.listView = dlv;
        this.wrappedAdapter = adapter;
    }

    public ListAdapter getWrappedAdapter() {
        return this.wrappedAdapter;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        RelativeLayout relativeLayout;
        View wrappedView;
        // A recycled container hands its first child back to the wrapped adapter. If the adapter
        // returns a different view, the old child is swapped out and the tag is taken again from
        // the new row's file_image view.
        if (view != null) {
            relativeLayout = (RelativeLayout) view;
            View child = relativeLayout.getChildAt(0);
            wrappedView = this.wrappedAdapter.getView(i, child, relativeLayout);
            if (wrappedView != child) {
                relativeLayout.removeViewAt(0);
                relativeLayout.addView(wrappedView);
                relativeLayout.setTag(wrappedView.findViewById(R.id.file_image));
            }
        } else {
            // Width -1 is MATCH_PARENT and height -2 is WRAP_CONTENT.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(-1, -2);
            relativeLayout = new RelativeLayout(this.listView.getContext());
            relativeLayout.setLayoutParams(params);
            wrappedView = this.wrappedAdapter.getView(i, null, relativeLayout);
            relativeLayout.addView(wrappedView);
            relativeLayout.setTag(wrappedView.findViewById(R.id.file_image));
        }
        ViewGroup.LayoutParams parentParams = relativeLayout.getLayoutParams();
        int oldHeight = parentParams.height;
        int numHeaderViews = this.listView.getHeaderViewsCount();
        // Header rows are subtracted from the list's positions before they are compared with i.
        int srcPosition = this.listView.srcPosition - numHeaderViews;
        int dstPosition = this.listView.dropPosition - numHeaderViews;
        boolean otherViews = (i != srcPosition && i != dstPosition);
        boolean dragSource = this.listView.dragState == DragSource.SRC_ABOVE
                || this.listView.dragState == DragSource.SRC_BELOW;
        // The check on height avoids measuring again when the row is already wrap-content; this
        // branch also covers the source and drop rows whenever no source drag is active.
        if ((otherViews || !dragSource) && parentParams.height != -2) {
            parentParams.height = -2;
            this.listView.measureViewHeight(relativeLayout, this.listView.dragState == DragSource.SRC_ABOVE);
        } else if (dragSource) {
            // The source row collapses while the destination row makes room for the dragged item
            if (i == srcPosition && parentParams.height != 1) {
                parentParams.height = 1;
                this.listView.measureViewHeight(relativeLayout, this.listView.dragState == DragSource.SRC_ABOVE);
            } else if (i == dstPosition) {
                // An UNSPECIFIED spec gives the row's natural height, whatever size the container
                // has.
                int viewSize = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                assert wrappedView != null;
                wrappedView.measure(viewSize, viewSize);
                // For example, a 60 px row with a 60 px float view and a 2 px divider becomes 122
                // px tall.
                viewSize = ((wrappedView.getMeasuredHeight() + this.listView.floatViewHeight) + this.listView.getDividerHeight());
                if (parentParams.height != viewSize) {
                    parentParams.height = viewSize;
                }
                this.listView.measureViewHeight(relativeLayout, this.listView.dragState == DragSource.SRC_ABOVE);
            }
        }

        // New layout params are set only when the height changed, so layout is not requested for
        // nothing.
        if (parentParams.height != oldHeight) {
            relativeLayout.setLayoutParams(parentParams);
        }
        // oldHeight is reused for visibility: 0 is VISIBLE and 4 is INVISIBLE. The source row is
        // hidden during any state but NO_DRAG, other rows are made visible again, and GONE rows
        // are left as they are.
        oldHeight = relativeLayout.getVisibility();
        if (i == srcPosition && this.listView.dragState != DragSource.NO_DRAG) {
            if (oldHeight == 0) {
                oldHeight = 4;
            }
        } else if (oldHeight == 4) {
            oldHeight = 0;
        }

        if (oldHeight != relativeLayout.getVisibility()) {
            relativeLayout.setVisibility(oldHeight);
        }

        return relativeLayout;
    }
}
