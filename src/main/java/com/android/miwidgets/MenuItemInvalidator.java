/*
 * Runnable that invalidates one MiMenuItem, so the invalidation can be posted and run later.
 */
package com.android.miwidgets;

class MenuItemInvalidator implements Runnable
{
	final MiMenuItem	menuItem;

	MenuItemInvalidator(MiMenuItem paramMiMenuItem)
	{
		this.menuItem = paramMiMenuItem;
	}

	@Override
	public void run()
	{
		this.menuItem.invalidate();
	}
}
