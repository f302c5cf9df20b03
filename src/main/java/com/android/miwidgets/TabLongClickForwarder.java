/*
 * A long-click listener that passes the clicked view's tag to FileUtils.showToast. It always
 * returns true, so the long click is consumed and no other long-click handling runs.
 */
package com.android.miwidgets;

import android.view.View;

import com.android.mixplorer.options.FileUtils;

class TabLongClickForwarder implements View.OnLongClickListener
{
    final MiTabHost host;

    TabLongClickForwarder(MiTabHost host)
    {
        this.host = host;
    }

    @Override
    public boolean onLongClick(View view)
    {
        FileUtils.showToast(view.getTag());
        return true;
    }
}
