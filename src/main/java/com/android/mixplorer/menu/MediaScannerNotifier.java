/*
 * Asks the platform media scanner to scan one path. The constructor connects using the application
 * context, the connect callback requests the scan, and completion disconnects, so each instance
 * serves a single file.
 */
package com.android.mixplorer.menu;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.android.mixplorer.AppImpl;

public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
    private String path;
    private MediaScannerConnection scanner;

    public MediaScannerNotifier(String path) {
        this.path = path;
        this.scanner = new MediaScannerConnection(AppImpl.appContext, this);
        this.scanner.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file.
        this.scanner.scanFile(this.path, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        this.scanner.disconnect();
    }
}
