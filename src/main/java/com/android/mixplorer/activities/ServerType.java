/*
 * Picks key prefix, service and fixed port for server pages.
 */
package com.android.mixplorer.activities;

public enum ServerType {
    FTP,
    HTTP,
    SFTP,
    BT
}
