/*
 * Collects the server page's fields into settings through putSetting, encoding the password and
 * blanking fixed port values. It then hands off to toggleServer or to the widget result path,
 * depending on which button was tapped.
 */
package com.android.mixplorer.activities;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.android.util.Base64Utils;
import com.android.util.HashUtils;
import com.android.mixplorer.R;
import com.android.mixplorer.options.FileUtils;
import com.android.mixplorer.services.FTPServerService;
import com.android.mixplorer.services.HTTPServerService;

/**
 * Shared by the save and stop buttons. Both first store every field. The stop button then toggles
 * the server, and the save button returns RESULT_OK with the widget's id.
 */
class ServerSaveClickListener implements View.OnClickListener {
    final ServerConfigActivity activity;

    ServerSaveClickListener(ServerConfigActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        String pass = "";
        assert this.activity.homeField.getText() != null;
        assert this.activity.usernameField.getText() != null;
        assert this.activity.passwordField.getText() != null;
        assert this.activity.portField.getText() != null;
        // Home and username are stored as typed, even when empty.
        ServerConfigActivity.putSetting("home", this.activity.homeField.getText().toString(), this.activity.serverType);
        ServerConfigActivity.putSetting("username", this.activity.usernameField.getText().toString(), this.activity.serverType);
        if (!TextUtils.isEmpty(this.activity.passwordField.getText())) {
            // FTP stores a hash of the password and the other types a Base64 encoding; an empty
            // field leaves pass as "".
            pass = this.activity.serverType == ServerType.FTP ? HashUtils.hash(this.activity.passwordField.getText().toString().getBytes()) : Base64Utils.encode(this.activity.passwordField.getText().toString().getBytes());
        }
        // While the masked hint is still set, the stored password stays as it is; resetting the
        // field and mask below makes the next save behave the same way.
        if (TextUtils.isEmpty(this.activity.passwordField.getHint())) {
            ServerConfigActivity.putSetting("password", pass, this.activity.serverType);
        }
        this.activity.passwordField.setText("");
        this.activity.passwordField.setHint("*******");
        // pass is reused here to hold the typed port.
        pass = this.activity.portField.getText().toString();
        String port;
        if (this.activity.serverType == ServerType.FTP) {
            // A port equal to the type's fixed value is stored as "": for FTP, "2121" stores ""
            // and "2100" stores "2100".
            port = "2121".equals(pass) ? "" : pass;
            ServerConfigActivity.putSetting("port", port, this.activity.serverType);
        } else if (this.activity.serverType == ServerType.HTTP) {
            // For HTTP the fixed value depends on the SSL box: 8080 without it and 8181 with it,
            // so 8181 without SSL is kept as typed.
            port = ("8080".equals(pass) && !this.activity.sslCheckBox.isChecked()) || ("8181".equals(pass) && this.activity.sslCheckBox.isChecked()) ? "" : pass;
            ServerConfigActivity.putSetting("port", port, this.activity.serverType);
        } else if (this.activity.serverType == ServerType.SFTP) {
            port = "2222".equals(pass) ? "" : pass;
            ServerConfigActivity.putSetting("port", port, this.activity.serverType);
        } else {
            // SFTP compares against 2222, and any other type, BT included, against 4357.
            port = "4357".equals(pass) ? "" : pass;
            ServerConfigActivity.putSetting("port", port, this.activity.serverType);
        }
        ServerConfigActivity.putSetting("ssl", this.activity.sslCheckBox.isChecked() ? "true" : "false", this.activity.serverType);
        // The stop button toggles the server and returns, so it sets no result.
        if (view.getId() == R.id.stop_button) {
            ServerConfigActivity.toggleServer(this.activity, view);
            return;
        }
        Intent cancelResultValue = new Intent();
        // The widget id comes from the launching intent, and is 0 when absent.
        int widgetId = this.activity.getIntent().getIntExtra("appWidgetId", 0);
        cancelResultValue.putExtra("appWidgetId", widgetId);
        // The system sends a widget placed with this page as its configure activity no update, so
        // its state and tap action are set here.
        if (this.activity.serverType == ServerType.FTP) {
            FTPServerService.updateWidget(this.activity, AppWidgetManager.getInstance(this.activity), widgetId, FTPServerService.isRunning());
        } else if (this.activity.serverType == ServerType.HTTP) {
            HTTPServerService.updateWidget(this.activity, AppWidgetManager.getInstance(this.activity), widgetId, HTTPServerService.isRunning());
        }
        FileUtils.showToast(this.activity, Integer.valueOf(R.string.done));
        // -1 is RESULT_OK; the extra tells the launcher which widget was configured.
        this.activity.setResult(-1, cancelResultValue);
    }
}
