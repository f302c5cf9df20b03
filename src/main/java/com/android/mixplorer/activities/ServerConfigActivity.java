/*
 * Shows and edits the settings page of one server type and starts or stops that type's service.
 * Settings live in the private SharedPreferences file "ServersConfig" under keys prefixed by type.
 * They are read through getSetting when the page is built and written through putSetting by the
 * save listener. The static shown field points at the page on screen so that showState can relabel
 * its start/stop button; onDestroy clears it.
 */
package com.android.mixplorer.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.miwidgets.AnimationState;
import com.android.miwidgets.MiButton;
import com.android.miwidgets.MiScrollView;
import com.android.miwidgets.MiToggleView;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;
import com.android.mixplorer.services.FTPServerService;
import com.android.mixplorer.services.HTTPServerService;

public class ServerConfigActivity extends BaseActivity {
    /**
     * Read from onCreate onward, so its value at that point decides which settings load; left
     * null, the key prefix falls through to "btserver_".
     */
    protected ServerType serverType;
    protected View.OnClickListener buttonClickListener;
    private View.OnLongClickListener longClickListener;
    private View.OnClickListener toggleClickListener;
    EditText usernameField;
    EditText portField;
    EditText passwordField;
    EditText homeField;
    CheckBox sslCheckBox;
    /**
     * The page on screen, set when its layout is built and read by showState.
     */
    private static ServerConfigActivity shown;

    /**
     * Returns the stored value, or "" when the key is missing, so callers never get null; e.g.
     * ("port", HTTP) reads "httpserver_port".
     */
    public static String getSetting(String key, ServerType serverType) {
        SharedPreferences prefs = AppImpl.appContext.getSharedPreferences("ServersConfig", 0);
        // Prefix per type: ftpserver_, sftpserver_, httpserver_, and btserver_ for any other
        // value, BT included.
        key = (serverType == ServerType.FTP ? "ftpserver_" : (serverType == ServerType.SFTP ? "sftpserver_" : (serverType == ServerType.HTTP ? "httpserver_" : (serverType == ServerType.SFTP ? "sftpserver_" : "btserver_")))) + key;
        key = prefs.getString(key, null);
        return key == null ? "" : key;
    }

    /**
     * Each listener is created once; buttonClickListener serves both the save and the stop button.
     */
    public ServerConfigActivity() {
        this.buttonClickListener = new ServerSaveClickListener(this);
        this.longClickListener = new TagLongClickListener2(this);
        this.toggleClickListener = new ToggleBackClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent rebuilds the whole page from it, just as onCreate does.
        loadFromIntent(intent);
    }

    private void loadFromIntent(Intent intent) {
        String username;
        String root;
        String port;
        boolean ssl;

        Bundle extras = intent.getExtras();
        // The page is built only for an intent without extras or with a positive appWidgetId;
        // extras with a missing or zero id go straight to finishBase.
        if (extras == null || extras.getInt("appWidgetId", 0) > 0) {
            // 0 is RESULT_CANCELED, so leaving without saving reports cancel; the save listener
            // replaces it with RESULT_OK.
            setResult(0);
            setContentView(R.layout.page_config_server);
            shown = this;
            ((MiScrollView) findViewById(R.id.page1)).setDrawShadow(true);
            MiToggleView toggleView = (MiToggleView) findViewById(R.id.toggle);
            toggleView.setIconLevel(ThemeManager.getColor(ThemeKey.TINT_BAR_MAIN_ICONS, "#ffffff"));
            toggleView.setAnimationState(AnimationState.ARROW_CHECK);
            toggleView.setTag(StringResources.getPlainString(R.string.exit));
            FileUtils.setBackground(toggleView, ThemeManager.getActionButtonBackground());
            toggleView.setImageDrawable(ThemeManager.getPressableDrawable(R.drawable.button_drawer_toggle));
            toggleView.setScaleType(ImageView.ScaleType.CENTER);
            toggleView.setOnClickListener(this.toggleClickListener);
            toggleView.setOnLongClickListener(this.longClickListener);
            TextView titleView = (TextView) findViewById(R.id.title);
            titleView.setTextColor(ThemeManager.getColor(ThemeKey.TEXT_BAR_MAIN_PRIMARY));
            titleView.setText(getTitle());
            int color = ThemeManager.getColor(ThemeKey.TEXT_GRID_PRIMARY);
            root = getSetting("home", this.serverType);
            // With no stored home, the external storage root is shown instead.
            if (TextUtils.isEmpty(root)) {
                root = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            username = getSetting("username", this.serverType);
            getSetting("password", this.serverType);
            port = getSetting("port", this.serverType);
            ssl = getSetting("ssl", this.serverType).equals("true");
            this.homeField = (EditText) findViewById(R.id.home);
            this.homeField.setText(root);
            this.usernameField = (EditText) findViewById(R.id.username);
            this.usernameField.setText(username);
            this.passwordField = (EditText) findViewById(R.id.password);
            this.passwordField.addTextChangedListener(new PasswordWatcher(this));
            // The field starts empty with a masked hint, so the stored password is never put on
            // screen; the save listener writes a password only while the hint is empty.
            this.passwordField.setText("");
            this.passwordField.setHint("*******");
            this.portField = (EditText) findViewById(R.id.port);
            this.portField.setText(port);
            this.sslCheckBox = (CheckBox) findViewById(R.id.ssl);
            this.sslCheckBox.setButtonDrawable(ThemeManager.getCheckBackground());
            this.sslCheckBox.setText(StringResources.getPlainString(R.string.secure));
            this.sslCheckBox.setTextColor(color);
            this.sslCheckBox.setChecked(ssl);
            // The SSL box is hidden, yet its loaded state is still saved back and decides the HTTP
            // port check on save.
            this.sslCheckBox.setVisibility(View.GONE);
            MiButton buttonSave = (MiButton) findViewById(R.id.save_button);
            FileUtils.setBackground(buttonSave, ThemeManager.getDialogButtonBackground());
            buttonSave.setTextColor(ThemeManager.getDialogButtonTextColors());
            buttonSave.setOnClickListener(this.buttonClickListener);
            buttonSave.setText(StringResources.getPlainString(R.string.save));
            MiButton buttonStop = (MiButton) findViewById(R.id.stop_button);
            FileUtils.setBackground(buttonStop, ThemeManager.getDialogButtonBackground());
            buttonStop.setTextColor(ThemeManager.getDialogButtonTextColors());
            buttonStop.setOnClickListener(this.buttonClickListener);
            buttonStop.requestFocus();
            // The label follows the service's running state; types other than FTP and HTTP always
            // show as stopped.
            updateButtonState(buttonStop, this.serverType == ServerType.FTP ? FTPServerService.isRunning() : (this.serverType == ServerType.HTTP ? HTTPServerService.isRunning() : false));
            TextView rootLabel = (TextView) findViewById(R.id.root_text);
            rootLabel.setTextColor(color);
            rootLabel.setText(StringResources.getPlainString(R.string.root));
            TextView usernameLabel = (TextView) findViewById(R.id.username_text);
            usernameLabel.setTextColor(color);
            usernameLabel.setText(StringResources.getPlainString(R.string.username));
            TextView passwordLabel = (TextView) findViewById(R.id.password_text);
            passwordLabel.setTextColor(color);
            passwordLabel.setText(StringResources.getPlainString(R.string.password));
            TextView portLabel = (TextView) findViewById(R.id.port_text);
            portLabel.setTextColor(color);
            portLabel.setText(StringResources.getPlainString(R.string.port));
            return;
        }
        finishBase();
    }

    /**
     * Starts the type's service when it is not running and stops it when it is, sending the type's
     * widget id as an extra.
     */
    private void toggleServer(View button) {
        Intent i = new Intent();
        Class<?> s = null;
        if (this.serverType == ServerType.FTP) {
            s = FTPServerService.class;
        } else if (this.serverType == ServerType.HTTP) {
            s = HTTPServerService.class;
        }
        i.setClass(this, s);
        // Each type sends its own fixed appWidgetId, the value its service acts on.
        i.putExtra("appWidgetId", this.serverType == ServerType.FTP ? 132465 : (this.serverType == ServerType.SFTP ? 132469 : (this.serverType == ServerType.HTTP ? 132466 : 132468)));
        boolean state = this.serverType == ServerType.FTP ? FTPServerService.isRunning() : (this.serverType == ServerType.HTTP ? HTTPServerService.isRunning() : false);
        // The button stays disabled until updateButtonState re-enables it with the expected new
        // label; showState can correct that label later.
        button.setEnabled(false);
        if (state) {
            stopService(i);
            updateButtonState((MiButton) button, false);
            return;
        }
        startService(i);
        updateButtonState((MiButton) button, true);
    }

    /**
     * Static bridge so ServerSaveClickListener can reach the private toggle.
     */
    static void toggleServer(ServerConfigActivity activity, View button) {
        activity.toggleServer(button);
    }

    /**
     * Writes one value under the type-prefixed key; commit writes synchronously, so a getSetting
     * right after sees the new value.
     */
    public static void putSetting(String key, String value, ServerType serverType) {
        SharedPreferences prefs = AppImpl.appContext.getSharedPreferences("ServersConfig", 0);
        key = (serverType == ServerType.FTP ? "ftpserver_" : (serverType == ServerType.SFTP ? "sftpserver_" : (serverType == ServerType.HTTP ? "httpserver_" : (serverType == ServerType.SFTP ? "sftpserver_" : "btserver_")))) + key;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Removes the stored settings of every server type at once, since all of them share one
     * preferences file.
     */
    public static void clearSettings() {
        SharedPreferences prefs = AppImpl.appContext.getSharedPreferences("ServersConfig", 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.clear();
            prefsEditor.commit();
        }
    }

    /**
     * Maps FTP and HTTP to their display names for the button label.
     */
    private String getServerName() {
        Integer str = null;
        if (this.serverType == ServerType.FTP) {
            str = Integer.valueOf(R.string.ftp_server);
        } else if (this.serverType == ServerType.HTTP) {
            str = Integer.valueOf(R.string.http_server);
        }
        return StringResources.getPlainString(str.intValue());
    }

    /**
     * Formats the start or stop text with the server name and re-enables the button; e.g. running
     * true picks the stop text.
     */
    protected void updateButtonState(MiButton button, boolean running) {
        button.setText(StringResources.getFormattedString(running ? R.string.stop_x : R.string.start_x, new Object[]{getServerName()}));
        button.setEnabled(true);
    }

    /**
     * Called by the services as a server starts or stops (or fails to start), so the page on
     * screen labels its button with the real state.
     */
    public static void showState(ServerType type, boolean running) {
        if (shown != null && shown.serverType == type) {
            shown.updateButtonState((MiButton) shown.findViewById(R.id.stop_button), running);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only while it still refers to this page, so destroying an older page does not
        // unregister a newer one.
        if (shown == this) {
            shown = null;
        }
    }

    /**
     * Intent actions are ignored by this page.
     */
    @Override
    public void onIntentAction(String action, Intent intent) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent decides whether the page is built or closed.
        loadFromIntent(getIntent());
    }
}
