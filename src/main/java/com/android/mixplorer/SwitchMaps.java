/*
 * Lookup tables that map enum constants to fixed case numbers starting at 1, in the order written
 * here. There is one table each for view modes, backup actions and menu types, sized by the enum's
 * constant count.
 */
package com.android.mixplorer;

import com.android.mixplorer.menu.BackupAction;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.options.ViewMode;

class SwitchMaps {
	static final int[] $SwitchMap$com$android$mixplorer$options$ViewMode = new int[ViewMode.values().length];
	static final int[] $SwitchMap$com$android$mixplorer$menu$BackupAction;
	static final int[] $SwitchMap$com$android$mixplorer$menu$MenuType;

	static {
		// Each write has its own try, so a constant missing at run time only leaves its slot at
		// the default 0 and the others still fill in.
		try {
			$SwitchMap$com$android$mixplorer$options$ViewMode[ViewMode.LIST_CLEAR.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$android$mixplorer$options$ViewMode[ViewMode.LIST.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$android$mixplorer$options$ViewMode[ViewMode.LIST_DETAILED.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$android$mixplorer$options$ViewMode[ViewMode.LIST_ANALYZED.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$android$mixplorer$options$ViewMode[ViewMode.GRID.ordinal()] = 5;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$android$mixplorer$options$ViewMode[ViewMode.GRID_LARGE.ordinal()] = 6;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$android$mixplorer$options$ViewMode[ViewMode.GRID_DETAILED.ordinal()] = 7;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$android$mixplorer$options$ViewMode[ViewMode.GRID_ANALYZED.ordinal()] = 8;
		} catch (NoSuchFieldError e) {
		}
		// The numbers follow the order written here, not the ordinals: GRID always maps to 5
		// whatever its ordinal is.
		$SwitchMap$com$android$mixplorer$menu$BackupAction = new int[BackupAction.values().length];
		try {
			$SwitchMap$com$android$mixplorer$menu$BackupAction[BackupAction.BACKUP.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$android$mixplorer$menu$BackupAction[BackupAction.RESTORE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$android$mixplorer$menu$BackupAction[BackupAction.DELETE.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$android$mixplorer$menu$BackupAction[BackupAction.MOVE.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$android$mixplorer$menu$BackupAction[BackupAction.RENAME.ordinal()] = 5;
		} catch (NoSuchFieldError e) {
		}
		// Only three menu types get numbers; every other menu type stays 0.
		$SwitchMap$com$android$mixplorer$menu$MenuType = new int[MenuType.values().length];
		try {
			$SwitchMap$com$android$mixplorer$menu$MenuType[MenuType.BOOKMARK.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$android$mixplorer$menu$MenuType[MenuType.LOCK111.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$android$mixplorer$menu$MenuType[MenuType.HIDDEN.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
	}
}
