/*
 * A Runnable that calls invalidate on the held spinner every time it runs.
 */
package com.android.miwidgets;

class SpinnerInvalidator implements Runnable
{
    final MiSpinner spinner;

    SpinnerInvalidator(MiSpinner spin)
    {
        spinner = spin;
    }

    @Override
    public void run()
    {
        spinner.invalidate();
    }
}
