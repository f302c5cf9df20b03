package com.android.mixplorer.menu;

/**
 * The operations on app backups.
 */
public enum BackupAction {
	BACKUP, RESTORE, DELETE, MOVE, RENAME
}
