/*
 * Server configuration screen fixed to FTP. serverType is set before super.onCreate and
 * super.onNewIntent run, so the shared base logic already sees FTP, and the title names the FTP
 * server.
 */
package com.android.mixplorer.activities;

import android.content.Intent;
import android.os.Bundle;

import com.android.mixplorer.R;
import com.android.mixplorer.menu.StringResources;

public class FtpWidgetConfig extends ServerConfigActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		serverType = ServerType.FTP;
		setTitle(StringResources.getPlainString(R.string.ftp_server));
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		serverType = ServerType.FTP;
		super.onNewIntent(intent);
	}
}
