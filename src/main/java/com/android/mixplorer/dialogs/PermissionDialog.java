/*
 * Edits Unix permission bits and owner/group for a set of files. The checkboxes and combos start
 * from the first file in the set. Every checkbox change rebuilds the nine-character rwx string
 * through buildPermissions and shows it with its octal form. On OK the new string and the selected
 * owner and group are applied to each file through AppImpl.history, recursively when
 * apply-to-children is ticked. The callback then gets each refreshed file, followed by one
 * refresh. A static flag lets only one instance show at a time.
 */
package com.android.mixplorer.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.miwidgets.MiCombo;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.R;
import com.android.mixplorer.listing.AdapterStyle;
import com.android.mixplorer.listing.ItemAdapter;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

public class PermissionDialog extends BaseDialog implements View.OnClickListener {
    private static boolean showing = false;
    private boolean                 submitting = false;
    /**
     * Must hold at least one FileItem, since the constructor reads the first element.
     */
    private final Set               files;
    private PermissionCallback callback;
    /**
     * Values read from the first file: owner and group are truncated to 8 characters, and perms
     * holds the nine characters after the type character. onClick compares against them to skip
     * unchanged chmod and chown calls.
     */
    private String owner, group, perms;

    private final MiCombo ownerCombo;
    private final MiCombo groupCombo;

    private final CheckBox userRead;
    private final CheckBox userWrite;
    private final CheckBox userExec;

    private final CheckBox groupRead;
    private final CheckBox groupWrite;
    private final CheckBox groupExec;

    private final CheckBox otherRead;
    private final CheckBox otherWrite;
    private final CheckBox otherExec;

    private final CheckBox setUid;
    private final CheckBox setGid;
    private final CheckBox sticky;

    private final CheckBox applyChildren;

    private final TextView flagsView;

    public PermissionDialog(Context context, Set files1, PermissionCallback permissioncallback) {
        super(context, true);
        setContentView(R.layout.dialog_permission);

        files = files1;
        // The first file's permissions, owner, group and type set the starting state for the whole
        // set.
        FileItem vfile = (FileItem) files1.iterator().next();

        String title = vfile.getFileName();
        // For several files the heading lists at most the first four names, each followed by a
        // comma, then an ellipsis. With files a and b it reads "a, b,  ...".
        if (files1.size() > 1) {
            title = "";
            int i = 0;
            for (FileItem file1 : (Set<FileItem>) files1) {
                if (i > 3)
                    break;
                title = title + file1.getFileName() + ", ";
                i++;
            }

            title = title + " ...";
        }

        setHeading(title);
        // The file icon is shown only when there is a single file.
        if (files1.size() == 1) {
            setIcon(vfile);
        }

        callback = permissioncallback;

        ownerCombo = (MiCombo) findViewById(R.id.perm_owner);
        FileUtils.setBackground(ownerCombo, ThemeManager.createSpinnerBackground());

        groupCombo = (MiCombo) findViewById(R.id.perm_group);
        FileUtils.setBackground(groupCombo, ThemeManager.createSpinnerBackground());

        userRead = bindCheckBox(R.id.perm_user_r);
        userWrite = bindCheckBox(R.id.perm_user_w);
        userExec = bindCheckBox(R.id.perm_user_x);

        groupRead = bindCheckBox(R.id.perm_group_r);
        groupWrite = bindCheckBox(R.id.perm_group_w);
        groupExec = bindCheckBox(R.id.perm_group_x);

        otherRead = bindCheckBox(R.id.perm_all_r);
        otherWrite = bindCheckBox(R.id.perm_all_w);
        otherExec = bindCheckBox(R.id.perm_all_x);

        setUid = bindCheckBox(R.id.perm_sp_su);
        setGid = bindCheckBox(R.id.perm_sp_sg);
        sticky = bindCheckBox(R.id.perm_sp_t);

        flagsView = (TextView) findViewById(R.id.perm_flags);

        setViewText(R.id.label_perm_exec, R.string.perm_exec);
        setViewText(R.id.label_perm_gid, R.string.perm_gid);
        setViewText(R.id.label_perm_group, R.string.perm_group);
        setViewText(R.id.label_perm_group2, R.string.perm_group);
        setViewText(R.id.label_perm_others, R.string.perm_others);
        setViewText(R.id.label_perm_owner, R.string.perm_owner);
        setViewText(R.id.label_perm_owner2, R.string.perm_owner);
        setViewText(R.id.label_perm_read, R.string.perm_read);
        setViewText(R.id.label_perm_sticky, R.string.perm_sticky);
        setViewText(R.id.label_perm_uid, R.string.perm_uid);
        setViewText(R.id.label_perm_write, R.string.perm_write);

        applyChildren = (CheckBox) findViewById(R.id.perm_children);

        // Apply-to-children is offered only when the first file is a directory; otherwise it is
        // hidden.
        if (vfile.isDirectory()) {
            applyChildren.setButtonDrawable(ThemeManager.getCheckBackground());
            applyChildren.setText(StringResources.getPlainString(R.string.apply_to_children));
            applyChildren.setTextColor(ThemeManager.getColor(ThemeKey.TEXT_DIALOG_PRIMARY));
        } else {
            applyChildren.setVisibility(View.GONE);
        }

        // Called last because the setChecked calls fire flagsListener, and buildPermissions then
        // reads every checkbox bound above.
        loadPermissions(vfile);
    }

    // execute flag combined with set-uid/set-gid: x, s, S or -
    private int userExecCode(CheckBox r, CheckBox s) {
        if (r.isChecked() && !s.isChecked())
            return 'x';
        if (s.isChecked() && r.isChecked())
            return 's';
        return s.isChecked() ? 'S' : '-';
    }

    /**
     * Called on each change of the twelve bound checkboxes, so the shown string and octal value
     * follow the current boxes.
     */
    void updateFlagsText() {
        String perm = buildPermissions();
        flagsView.setText(perm + " (" + AppImpl.history.toOctal(perm) + ")");
    }

    // execute flag combined with sticky bit: x, t, T or -
    private int otherExecCode(CheckBox r, CheckBox s) {
        if (r.isChecked() && !s.isChecked())
            return 'x';
        if (s.isChecked() && r.isChecked())
            return 't';
        return s.isChecked() ? 'T' : '-';
    }

    /**
     * Names are compared by their first 8 characters only, so a 12-character name matches any name
     * that shares those 8. Shorter names are kept whole.
     */
    private String truncateName(String name) {
        return name.substring(0, Math.min(name.length(), 8));
    }

    private void loadPermissions(FileItem vfile) {
        // Skips the first tooltip character and keeps the next nine, so drwxr-x--- gives
        // rwxr-x---. The indexes below rely on that nine-character layout.
        perms = vfile.getTooltip().substring(1, 10);
        // An empty owner or group is replaced by the text unknown.
        owner = !TextUtils.isEmpty(vfile.getGroupKey()) ? vfile.getGroupKey()
                : "unknown";
        group = !TextUtils.isEmpty(vfile.getGroupValue()) ? vfile.getGroupValue()
                : "unknown";

        Log.i("PermissionDialog", "Permission: " + perms + ", Owner-Group: " + owner + "-" + group);

        updateFlagsText();

        // One list of users, keyed by numeric id, backs both combos, so the group choices come
        // from the same list as the owner choices.
        SortedMap map = AppImpl.history.getUsers();
        List list = new ArrayList();
        for (Integer id : (Set<Integer>) map.keySet()) {
            String name = (String) map.get(id);
            // The name becomes the item's title and the id is also given as text. onClick reads
            // the title as the name and passes getSortKey to chown.
            list.add(new ListItem(id.intValue(), null, name, "" + id));
        }

        ItemAdapter adapter = new ItemAdapter(
                getContext(),
                list,
                R.dimen.spinner_item_height,
                AdapterStyle.POPUP);

        ownerCombo.setAdapter(adapter);
        groupCombo.setAdapter(adapter);

        owner = truncateName(owner);
        group = truncateName(group);

        boolean foundOwner = false;
        boolean foundGroup = false;
        int idx = 0;
        // values() of a SortedMap iterates in the same key order as keySet above, so idx matches
        // each name's position in the adapter. The loop stops once both names are found; a name
        // that is not found leaves that combo at its default selection.
        for (String name : (Collection<String>) map.values()) {
            if (foundOwner && foundGroup)
                break;
            String n = truncateName(name);
            if (n.equals(owner)) {
                ownerCombo.setSelection(idx);
                foundOwner = true;
            }
            if (n.equals(group)) {
                groupCombo.setSelection(idx);
                foundGroup = true;
            }
            idx++;
        }

        // Positions 0-2 are user, 3-5 group and 6-8 others. An s or t in an execute position means
        // the special bit is set together with execute; S or T means it is set without execute.
        byte[] p = perms.getBytes();

        userRead.setChecked(p[0] == 'r');
        userWrite.setChecked(p[1] == 'w');
        userExec.setChecked((p[2] == 'x') | (p[2] == 's'));

        groupRead.setChecked(p[3] == 'r');
        groupWrite.setChecked(p[4] == 'w');
        groupExec.setChecked((p[5] == 'x') | (p[5] == 's'));

        otherRead.setChecked(p[6] == 'r');
        otherWrite.setChecked(p[7] == 'w');
        otherExec.setChecked((p[8] == 'x') | (p[8] == 't'));

        // The special bits share the execute positions, so they are decoded from the same
        // characters.
        setUid.setChecked((p[2] == 's') | (p[2] == 'S'));
        setGid.setChecked((p[5] == 's') | (p[5] == 'S'));
        sticky.setChecked((p[8] == 't') | (p[8] == 'T'));
    }

    /**
     * Reverses the decoding in loadPermissions. For example, user read, write, exec and set-uid,
     * group read only, and others read and exec with sticky gives rwsr--r-t.
     */
    private String buildPermissions() {
        byte[] p = new byte[]{
                userRead.isChecked() ? (byte) 'r' : (byte) '-',
                userWrite.isChecked() ? (byte) 'w' : (byte) '-',
                (byte) userExecCode(userExec, setUid),
                groupRead.isChecked() ? (byte) 'r' : (byte) '-',
                groupWrite.isChecked() ? (byte) 'w' : (byte) '-',
                (byte) userExecCode(groupExec, setGid),
                otherRead.isChecked() ? (byte) 'r' : (byte) '-',
                otherWrite.isChecked() ? (byte) 'w' : (byte) '-',
                (byte) otherExecCode(otherExec, sticky)
        };
        return new String(p);
    }

    /**
     * The listener makes each box update the flags text as soon as it toggles, including during
     * the setChecked calls made while loading.
     */
    private CheckBox bindCheckBox(int resId) {
        CheckBox cb = (CheckBox) findViewById(resId);
        cb.setButtonDrawable(ThemeManager.getCheckBackground());
        cb.setOnCheckedChangeListener(flagsListener);
        return cb;
    }

    public void dismiss() {
        showing = false;
        super.dismiss();
    }

    /**
     * Any click ends in dismiss, but only OK applies changes. submitting is never reset, so a
     * second OK on the same instance does nothing.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.ok && !submitting) {
            submitting = true;

            String newPerms = buildPermissions();

            ListItem newOwner = (ListItem) ownerCombo.getSelectedItem();
            ListItem newGroup = (ListItem) groupCombo.getSelectedItem();

            String no = truncateName(newOwner.getTitle().toString());
            String ng = truncateName(newGroup.getTitle().toString());

            // r tracks chmod results and ro tracks chown results. Each stays true unless a call on
            // some file returns false, and both stay true when no call is made.
            boolean r = true;
            boolean ro = true;

            Iterator iter = files.iterator();
            while (iter.hasNext()) {
                FileItem file = (FileItem) iter.next();
                // With apply-to-children ticked, chmod always runs recursively, even if the string
                // is unchanged. Otherwise it runs only when the string differs from the first
                // file's original.
                if (this.applyChildren.isChecked()) {
                    r &= AppImpl.history.chmod(file.getPath(), newPerms, true);
                } else if (!perms.equals(newPerms)) {
                    r &= AppImpl.history.chmod(file.getPath(), newPerms, false);
                }

                // chown is skipped when either selected name reads unknown. Otherwise it runs
                // recursively when apply-to-children is ticked, or only when the selection differs
                // from the first file's owner or group, compared by the 8-character names.
                if (no.equals("unknown") || ng.equals("unknown")) {

                } else if (this.applyChildren.isChecked()) {
                    ro &= AppImpl.history.chown(file.getPath(), newOwner.getSortKey() + "", newGroup.getSortKey()
                            + "", true);
                } else if (!owner.equals(no) || !group.equals(ng)) {
                    ro &= AppImpl.history.chown(file.getPath(), newOwner.getSortKey() + "", newGroup.getSortKey()
                            + "", false);
                }

                // Re-reads each file after the change and passes the fresh item to the callback,
                // one call per file.
                FileItem vfile = AppImpl.history.getFile(new File(file.getPath()));
                callback.onSelect(vfile);
            }

            // r and ro are false if the operation failed on any file. Both true shows "done", one failure
            // names what failed, and both failing shows a generic failure.
            if (r || ro) {
                if (r && ro) {
                    FileUtils.showToast(getContext(), Integer.valueOf(R.string.done));
                }
                if (!r)
                    FileUtils.showToast(getContext(), newPerms + " - "
                            + StringResources.getPlainString(R.string.failed));
                else if (!ro)
                    FileUtils.showToast(getContext(), no + "/"
                            + ng
                            + " - " + StringResources.getPlainString(R.string.failed));

            } else {
                FileUtils.showToast(getContext(), Integer.valueOf(R.string.failed));
            }

            // One refresh, after all files are handled and the result toast is shown.
            callback.onRefresh();
        }
        dismiss();
    }

    /**
     * Field initialisers run before the constructor body, so this listener already exists when
     * bindCheckBox attaches it.
     */
    private final CompoundButton.OnCheckedChangeListener flagsListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
            updateFlagsText();
        }
    };

    /**
     * Does nothing while any PermissionDialog is open; dismiss clears the flag.
     */
    public void show() {
        if (!showing) {
            showing = true;
            super.show();
        }
    }
}
