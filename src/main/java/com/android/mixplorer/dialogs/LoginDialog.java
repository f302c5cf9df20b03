/*
 * Shows a username and password form for a cloud account and logs in on a background LoginThread.
 * Clicking the cancel-id button starts the login when both fields are filled. The ok-id button
 * opens the account host through a view intent, and any other button dismisses the dialog.
 * LoginThread and LoginResultRunnable read account, callback, passwordField and busy and call
 * setLoading. A static flag keeps a second LoginDialog from showing while one is open.
 */
package com.android.mixplorer.dialogs;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.cloud.CloudClient;
import com.android.cloud.TokenListener;
import com.android.miwidgets.MiCircleView;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.options.FileUtils;
import com.android.util.UriUtils;

import java.util.Locale;

public class LoginDialog extends BaseDialog implements View.OnClickListener {
    private static boolean showing;

    private String host;
    private MiCircleView progressView;
    private EditText usernameField;
    private TextView errorView;

    public LoginDialog(Context cxt, CloudClient account, TokenListener callback) {
        super(cxt, true);
        setContentView(R.layout.dialog_auth);
        setHeading(account.getBaseUrl());

        this.account = account;
        this.callback = callback;
        // The account id is kept as the host that updateButtonSeparator opens.
        host = account.getAccountId();

        usernameField = (EditText) findViewById(R.id.username);
        usernameField.setHint(StringResources.getPlainString(R.string.username));
        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setHint(StringResources.getPlainString(R.string.password));
        errorView = (TextView) findViewById(R.id.txt_error);
        errorView.setText(StringResources.getPlainString(R.string.wrong_user_pass));

        progressView = (MiCircleView) findViewById(R.id.auth_progress);

    }

    /**
     * Opens host with an ACTION_VIEW intent, started from the app's current activity.
     */
    private void updateButtonSeparator() {
        Intent web = new Intent(Intent.ACTION_VIEW);
        web.setData(UriUtils.rebuildUri(host));
        web.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        AppImpl.getActivity().startActivity(web);
    }

    /**
     * true shows the form and error text and stops the spinner; false hides them and shows and
     * starts the spinner.
     */
    void setLoading(boolean b) {
        findViewById(R.id.auth_form).setVisibility(b ? View.VISIBLE : View.GONE);
        progressView.setVisibility(b ? View.GONE : View.VISIBLE);
        if (b) {
            progressView.stop();
        } else {
            progressView.start();
        }
        errorView.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    CloudClient account;
    TokenListener callback;
    EditText passwordField;
    /**
     * Set while a login may be running so repeated clicks do not start another; cleared when a
     * field is empty or the login fails.
     */
    boolean busy = false;

    private void login(String un, String pw) {
        new LoginThread(this, un, pw).start();
    }

    @Override
    public void dismiss() {
        showing = false;
        super.dismiss();
    }

    @Override
    public void onClick(View view) {
        FileUtils.setBusy(AppImpl.getActivity(), false);
        if (R.id.cancel == view.getId()) {
            if (!busy) {
                busy = true;
                Editable un = usernameField.getText();
                Editable pw = passwordField.getText();
                if (!TextUtils.isEmpty(un) && !TextUtils.isEmpty(pw)) {
                    // TextUtils.isEmpty is true for null, so both values are non-null here.
                    assert un != null;
                    assert pw != null;
                    // The username is lowercased with the root locale before it is sent, and
                    // the password is sent as typed.
                    login(un.toString().toLowerCase(Locale.ROOT), pw.toString());
                } else {
                    busy = false;
                }
            }
        } else {
            if (R.id.ok == view.getId()) {
                updateButtonSeparator();
            } else {
                dismiss();
            }
            // The base click handling runs for every button except the cancel id.
            super.onClick(view);
        }
    }

    @Override
    public void show() {
        if (showing) {
            return;
        }

        showing = true;
        super.show();
    }
}
