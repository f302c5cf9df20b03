/*
 * Edits or creates a network server entry. The constructor fills the fields from the given values;
 * OK then checks the typed address, builds a key from its scheme and authority, and hands
 * everything to the NetworkListener. The search link fills the server and name fields from a
 * ScannerDialog pick through BookmarkClickListener. In read-only mode the address is locked, the
 * user and password fields are hidden, and a new entry gets a numbered key when its plain key is
 * already a bookmark. A static flag stops a second instance from showing while one is open.
 */
package com.android.mixplorer.dialogs;

import android.content.Context;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.util.UriUtils;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.archive.ProtocolHandler;
import com.android.mixplorer.options.FileUtils;

public class NetworkDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Shared by every NetworkDialog instance: show sets it and dismiss clears it, so show does
     * nothing while any instance is open.
     */
    private static boolean showing = false;
    EditText             nameEdit;
    EditText             serverEdit;
    private EditText     userEdit,
            passEdit, advancedEdit;
    /**
     * Set while OK is being handled so that a repeated OK click is ignored. It is reset on each
     * validation failure so the user can correct the input and try again.
     */
    private boolean      submitting = false;
    private NetworkListener listener;
    private Uri          uri;
    /**
     * Marks an existing entry. It enables the remove link, keeps the given uri as the key in
     * read-only mode, and skips the duplicate-bookmark check.
     */
    private boolean      removable;
    private boolean      readOnly;

    public NetworkDialog(Context context,
                         boolean removableServer,
                         Uri uri,
                         ProtocolHandler defaultServer,
                         String name,
                         String user,
                         String password,
                         String advanced,
                         boolean readOnly,
                         NetworkListener listener) {
        super(context, true, false);
        setContentView(R.layout.dialog_network);
        // A null uri means a new entry, so the heading reads custom instead of modify.
        setHeading(uri == null ? R.string.custom : R.string.modify);
        this.listener = listener;
        this.uri = uri;
        this.removable = removableServer;
        this.readOnly = readOnly;

        {
            TextView ob = (TextView) findViewById(R.id.network_search_local);
            ob.setTextColor(ThemeManager.getColor(ThemeKey.TEXT_LINK));
            ob.setText(StringResources.getPlainString(R.string.search_local) + " >>");
            ob.setPaintFlags(ob.getPaintFlags()
                    | Paint.UNDERLINE_TEXT_FLAG);
        }

        serverEdit = (EditText) findViewById(R.id.network_server);
        // In read-only mode the address comes from defaultServer, which must then be non-null;
        // otherwise an existing uri is shown, or the picked type's scheme for a new entry.
        String editServer = readOnly || this.uri == null && defaultServer != null ? defaultServer.uri.toString() :
                (this.uri == null ? "" : this.uri.toString());
        serverEdit.setText(editServer);
        serverEdit.setHint(StringResources.getPlainString(R.string.server_address));

        // Focus goes to the address when it is editable and to the display name when the address
        // is locked.
        if (!readOnly) {
            serverEdit.requestFocus();
        }

        nameEdit = (EditText) findViewById(R.id.network_display_name);
        nameEdit.setText(name);
        nameEdit.setHint(StringResources.getPlainString(R.string.name_display) + " ("
                + StringResources.getPlainString(R.string.optional) + ")");

        if (readOnly)
            nameEdit.requestFocus();

        userEdit = (EditText) findViewById(R.id.network_username);
        userEdit.setText(user);
        userEdit.setHint(StringResources.getPlainString(R.string.username));

        passEdit = (EditText) findViewById(R.id.network_password);
        passEdit.setText(password);
        passEdit.setHint(StringResources.getPlainString(R.string.password));

        advancedEdit = findViewById(R.id.network_advanced);
        advancedEdit.setText(advanced);
        advancedEdit.setHint(StringResources.getPlainString(R.string.advanced_settings));

        // The remove link is wired and shown only for removable entries; otherwise it keeps the
        // visibility set in the layout.
        if (removableServer) {
            TextView removeLink = (TextView) findViewById(R.id.network_remove);
            removeLink.setOnClickListener(this);

            removeLink.setTextColor(ThemeManager.getColor(ThemeKey.TEXT_LINK));
            removeLink.setText(StringResources.getPlainString(R.string.remove));
            removeLink.setVisibility(View.VISIBLE);
        }

        updateFieldVisibility();

        findViewById(R.id.network_search_local)
                .setOnClickListener(new BookmarkClickListener(this, context));

        setOkText(R.string.save);
    }

    /**
     * In read-only mode the address stays visible but disabled, so the locked value can still be
     * read. The advanced field is not touched in that branch, so it keeps whatever visibility it
     * already had.
     */
    private void updateFieldVisibility() {
        serverEdit.setEnabled(!readOnly);

        if (readOnly) {
            findViewById(R.id.network_search_local).setVisibility(View.GONE);
            userEdit.setVisibility(View.GONE);
            passEdit.setVisibility(View.GONE);
        } else {
            findViewById(R.id.network_server).setVisibility(View.VISIBLE);
            findViewById(R.id.network_search_local).setVisibility(View.VISIBLE);
            userEdit.setVisibility(View.VISIBLE);
            passEdit.setVisibility(View.VISIBLE);
            advancedEdit.setVisibility(View.VISIBLE);
        }
    }

    public void dismiss() {
        showing = false;
        super.dismiss();
    }

    /**
     * Every click hides the keyboard first. Remove and a saved OK both end in dismiss at the
     * bottom, while validation failures return early and leave the dialog open.
     */
    public void onClick(View v) {
        FileUtils.setKeyboardVisible(AppImpl.getActivity(), serverEdit, false);
        if (v.getId() == R.id.network_remove) {
            listener.removeServer(this.uri);
        } else if (v.getId() == R.id.ok && !submitting) {
            submitting = true;

            assert serverEdit.getText() != null;
            String serverName = serverEdit.getText().toString().trim();
            if (serverName.endsWith("/")) {
                serverName = serverName.substring(0, serverName.length() - 1);
            }
            Uri serverUrl = UriUtils.rebuildUri(serverName);

            String server = serverUrl.getAuthority();
            // An address without an authority, such as a bare path, is rejected. The
            // server-address text is shown as a toast and focus returns to the field.
            if (TextUtils.isEmpty(server)) {
                submitting = false;
                FileUtils.showToast(getContext(), Integer.valueOf(R.string.server_address));
                serverEdit.requestFocus();
                return;
            }
            String scheme = serverUrl.getScheme();
            // The scheme must be one that ProtocolHandler recognises; otherwise nothing is saved.
            if (TextUtils.isEmpty(scheme) || ProtocolHandler.fromUri(serverUrl) == null) {
                submitting = false;
                FileUtils.showToast(getContext(), Integer.valueOf(R.string.scheme_not_valid));
                return;
            }

            String remote = serverUrl.getPath();

            assert userEdit.getText() != null;
            String username = userEdit.getText().toString().trim();

            assert passEdit.getText() != null;
            String password = passEdit.getText().toString();

            assert nameEdit.getText() != null;
            String displayName = nameEdit.getText().toString().trim();

            assert advancedEdit.getText() != null;
            String adv = advancedEdit.getText().toString().trim();

            String key = scheme.toLowerCase() + "://" + server.toLowerCase();
            if (readOnly) {
                if (removable) {
                    key = uri.toString();
                } else {
                    int i = 1;
                    // number the entry until its key is not taken by a bookmark
                    while (AppImpl.settings.getEntry(
                            FileUtils.getRootPath(key), MenuType.BOOKMARK) != null) {
                        i++;
                        key = scheme + "://" + i + "@" + server;
                    }
                }
            }

            // For read-only new entries the loop above has already found a free key. So this check
            // can only reject an editable new entry whose scheme and authority are already
            // bookmarked.
            if (!removable && AppImpl.settings.getEntry(FileUtils.getRootPath(key),
                    MenuType.BOOKMARK) != null) {
                submitting = false;
                FileUtils.showToast(getContext(), Integer.valueOf(R.string.server_exists_prompt));
                return;
            }

            // A path other than / becomes the first advanced line and replaces the first existing
            // remote= line. For example, path /share with advanced text remote=/old followed by
            // x=1 on the next line gives remote=/share followed by x=1.
            if (!TextUtils.isEmpty(remote) && !"/".equals(remote)) {
                adv = "remote=" + remote + "\n"
                        + adv.replaceFirst("remote\\=[^\n]*\n?", "");
            }

            Uri baseUri = UriUtils.rebuildUri(key);
            if (listener.saveServer(baseUri, displayName, username,
                    password, adv)) {
            }
        }

        // Reached after remove, after an accepted OK and after any other click, so each of these
        // closes the dialog.
        FileUtils.setKeyboardVisible(AppImpl.getActivity(), false);
        dismiss();
    }

    /**
     * Ignored while any NetworkDialog is showing, so a second dialog cannot stack on top.
     */
    public void show() {
        if (!showing) {
            showing = true;
            super.show();
        }
    }
}
