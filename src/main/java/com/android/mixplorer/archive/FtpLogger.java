/*
 * Logs each FTP control line under the "FTPExplorer" tag, with "> " before lines sent and "< "
 * before lines received.
 */
package com.android.mixplorer.archive;

import android.util.Log;

import ftp.FtpListener;

/**
 * Writes the FTP control traffic of an FtpFileSystem connection to the log under "FTPExplorer".
 * Passwords are not written.
 */
class FtpLogger implements FtpListener {
	final FtpFileSystem owner;

	FtpLogger(FtpFileSystem owner) {
		this.owner = owner;
	}

	@Override
	public void sent(String line) {
		// The prefix test ignores case, so "pass secret" is masked too and the whole argument is
		// hidden; a line shorter than five characters does not match.
		Log.d("FTPExplorer", "> " + (line.regionMatches(true, 0, "PASS ", 0, 5) ? "PASS ****" : line));
	}

	@Override
	public void received(String line) {
		Log.d("FTPExplorer", "< " + line);
	}
}
