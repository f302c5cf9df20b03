/*
 * A click listener that passes each click to the host's clickListener. When that field is null,
 * clicks are dropped. The field is read on every click, so it can be set or replaced after this
 * forwarder is created.
 */
package com.android.miwidgets;

import android.view.View;

class TabClickForwarder implements View.OnClickListener
{
    final MiTabHost host;

    TabClickForwarder(MiTabHost host)
    {
        this.host = host;
    }

    @Override
    public void onClick(View view)
    {
        if (host.clickListener != null)
            host.clickListener.onClick(view);
    }

}
