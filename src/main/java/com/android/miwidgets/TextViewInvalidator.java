/*
 * A Runnable that calls invalidate on the held text view each time it runs.
 */
package com.android.miwidgets;

class TextViewInvalidator implements Runnable
{
    final MiTextView view;

    TextViewInvalidator(MiTextView view)
    {
        this.view = view;
    }
    
    @Override
    public void run()
    {
        view.invalidate();
    }
}
