/*
 * A Runnable that calls invalidate on the held tab each time it runs.
 */
package com.android.miwidgets;

class TabViewInvalidator implements Runnable
{
    final MiTab view;

    TabViewInvalidator(MiTab view)
    {
        this.view = view;
    }
    
    @Override
    public void run()
    {
        view.invalidate();
    }
}
