/*
 * Callback that receives the MenuType of a selected menu.
 */
package com.android.mixplorer.menu;

public interface MenuTypeListener {

	void onMenuSelected(MenuType menuType);

}
