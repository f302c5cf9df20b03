/*
 * Shows a dialog for choosing an archive's name, format, compression level, key and split size,
 * then reports the choices to an OnResultListener. Picking a format in the type combo rebuilds the
 * compression combo. The same step shows the key and split fields only for zip. On OK with a
 * non-empty name, the dialog closes and the callback receives the name with extensions appended,
 * the compression index, the split length in bytes and the trimmed key. A static flag keeps a
 * second instance from showing while one is open.
 */
package com.android.mixplorer.dialogs;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.android.miwidgets.MiCombo;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.listing.AdapterStyle;
import com.android.mixplorer.listing.ItemAdapter;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class ArchiveDialog extends BaseDialog implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private final EditText archiveName;
    private final EditText keyEdit;
    private final EditText splitLengthEdit;
    private final MiCombo typeCombo;
    private final MiCombo comprCombo;

    private OnResultListener callback;

    /**
     * Shared by all instances. show sets it and dismiss clears it, so while one ArchiveDialog is
     * open, show on any other instance does nothing.
     */
    private static boolean showing;

    public ArchiveDialog(Context context, String srcName) {
        super(context, true);
        setContentView(R.layout.dialog_archive);
        setHeading(R.string.archive);
        archiveName = (EditText) findViewById(R.id.archive_name);
        archiveName.setText(srcName);
        archiveName.setHint(StringResources.getPlainString(R.string.enter_name));

        archiveName.setFilters(new InputFilter[]{TextInputDialog.fileNameFilter});
        keyEdit = (EditText) findViewById(R.id.archive_key);
        keyEdit.setHint(StringResources.getPlainString(R.string.enter_key));
        splitLengthEdit = (EditText) findViewById(R.id.archive_split_length);
        splitLengthEdit.setHint(StringResources.getPlainString(R.string.archive_split_length));

        typeCombo = (MiCombo) findViewById(R.id.archive_type);
        FileUtils.setBackground(typeCombo, ThemeManager.createSpinnerBackground());
        // The list positions are the type codes that populateCompression and buildArchiveName
        // switch on: 0 zip, 1 tar, 2 gzip, 3 bzip2.
        List<ListItem> types = new ArrayList<ListItem>();
        types.add(new ListItem(0, null, "zip"));
        types.add(new ListItem(1, null, "tar"));
        types.add(new ListItem(2, null, "gzip"));
        types.add(new ListItem(3, null, "bzip2"));

        typeCombo.setAdapter(new ItemAdapter(getContext(), types, R.dimen.spinner_item_height, AdapterStyle.POPUP));
        typeCombo.setSelection(0);
        typeCombo.setOnItemSelectedListener(this);

        comprCombo = (MiCombo) findViewById(R.id.archive_compr);
        FileUtils.setBackground(comprCombo, ThemeManager.createSpinnerBackground());
        // Fills the compression combo for zip directly, matching the type selection of 0 made
        // above.
        populateCompression(0);
    }

    /**
     * Appends extensions chosen by the type and compression indices. Tar gets .tar plus .gz or
     * .bz2 for compression 1 or 2, so "docs", 1, 2 gives "docs.tar.bz2". Zip ignores compression
     * and gives "docs.zip". An unknown type returns the name unchanged.
     */
    private String buildArchiveName(String name, int type, int compression) {
        switch (type) {
            case 0:
                return name + ".zip";
            case 1:
                name += ".tar";
                switch (compression) {
                    case 1:
                        name += ".gz";
                        break;
                    case 2:
                        name += ".bz2";
                        break;
                }
                return name;
            case 2:
                return name + ".gz";
            case 3:
                return name + ".bz2";
        }

        return name;
    }

    /**
     * Hides the key and split fields, then rebuilds the compression options for the given type
     * index. Only zip shows those fields again, offers six levels and preselects index 3, the
     * normal level. Every other type starts at index 0, and an unknown type gets a single "none"
     * entry.
     */
    private void populateCompression(int type) {
        keyEdit.setVisibility(View.GONE);
        splitLengthEdit.setVisibility(View.GONE);
        List<ListItem> compression = new ArrayList<ListItem>();
        int selectedItem = 0;
        switch (type) {
            case 0:
                keyEdit.setVisibility(View.VISIBLE);
                splitLengthEdit.setVisibility(View.VISIBLE);
                compression.add(new ListItem(0, null, StringResources.getPlainString(R.string.level_store)));
                compression.add(new ListItem(1, null, StringResources.getPlainString(R.string.level_fastest)));
                compression.add(new ListItem(2, null, StringResources.getPlainString(R.string.level_fast)));
                compression.add(new ListItem(3, null, StringResources.getPlainString(R.string.level_normal)));
                compression.add(new ListItem(4, null, StringResources.getPlainString(R.string.level_maximum)));
                compression.add(new ListItem(5, null, StringResources.getPlainString(R.string.level_ultra)));
                selectedItem = 3;
                break;
            case 1:
                compression.add(new ListItem(0, null, StringResources.getPlainString(R.string.none)));
                compression.add(new ListItem(1, null, "gz"));
                compression.add(new ListItem(2, null, "bz2"));
                break;
            case 2:
                compression.add(new ListItem(0, null, "GZIP"));
                break;
            case 3:
                compression.add(new ListItem(0, null, "BZIP2"));
                break;
            default:
                compression.add(new ListItem(0, null, StringResources.getPlainString(R.string.none)));
                break;
        }
        comprCombo.setAdapter(new ItemAdapter(getContext(), compression, R.dimen.spinner_item_height, AdapterStyle.POPUP));
        comprCombo.setSelection(selectedItem);
    }

    /**
     * Returns this dialog so calls can be chained. It must be called before OK is pressed, because
     * onClick invokes the listener directly.
     */
    public BaseDialog setCallback(OnResultListener callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void dismiss() {
        // Clears the shared flag before closing, so another ArchiveDialog can show afterwards.
        showing = false;
        super.dismiss();
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden on every click, including clicks passed on to the base class.
        FileUtils.setKeyboardVisible(AppImpl.getActivity(), archiveName, false);

        if (view.getId() == R.id.ok) {
            CharSequence name = archiveName.getText();
            assert name != null;
            // An empty name does nothing, so the dialog stays open.
            if (name.length() > 0) {
                Editable key = keyEdit.getText();
                assert key != null;
                int type = typeCombo.getSelectedIndex();
                int compression = comprCombo.getSelectedIndex();
                // -1 means no split. It stays -1 when the field is empty or its text does not
                // parse. Input is read as kilobytes, so "10" gives 10240 bytes.
                long split = -1;
                try {
                    Editable edit = splitLengthEdit.getText();
                    if (!TextUtils.isEmpty(edit)) {
                        assert edit != null;
                        split = Long.parseLong(edit.toString()) * 1024;
                    }
                } catch (Exception e) {
                }
                // Dismissing before the callback runs clears the static flag, so the callback may
                // open another ArchiveDialog.
                dismiss();
                callback.onResult(buildArchiveName(name.toString().trim(), type, compression),
                        compression, split, key.toString().trim());
            }
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // The type combo's position is the type code, so each format change rebuilds the
        // compression list and resets its selection.
        populateCompression(position);
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }

    @Override
    public void show() {
        if (!showing) {
            showing = true;
            super.show();
        }
    }
}
