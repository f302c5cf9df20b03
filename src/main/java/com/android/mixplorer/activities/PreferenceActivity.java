/*
 * Builds the settings screen and the dialogs behind each of its rows. setupViews inflates the
 * layout and turns each row into a clickable item whose text comes from setTitleAndSummary, and
 * onClick routes each row id to a dialog: themes, skins, languages, add-ons, boolean flags, or
 * reset/export actions. For skin customisation, showSkinsDialog lists saved skins with colour-grid
 * previews, and showCustomizeDialog stores the chosen value list in customValues and shows one
 * control per theme key. saveCustomTheme and applySkin then persist the skin, rebuild the views
 * and report result flags. The static importSettings and exportSettings move the "db" and "pref"
 * JSON sections between the settings stores and a .micfg file.
 */
package com.android.mixplorer.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.miwidgets.AnimationState;
import com.android.miwidgets.ColorWheelView;
import com.android.miwidgets.MiScrollView;
import com.android.miwidgets.MiTextView;
import com.android.miwidgets.MiToggleView;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.ServerBroadcaster;
import com.android.mixplorer.dialogs.ListDialog;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.dialogs.MessageDialog;
import com.android.mixplorer.menu.Dimens;
import com.android.mixplorer.menu.PackageUtils;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.BitmapUtils;
import com.android.mixplorer.options.FileUtils;
import com.android.util.IoUtils;
import com.android.util.UriUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every setting row and the social button, so onClick tells them
 * apart only by view id. The listener objects are built with this activity and call back into its
 * package-visible members.
 */
public class PreferenceActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Kept so a new showCustomizeDialog call can dismiss one that is still showing, and so
     * showNameDialog can close it before asking for a name.
     */
    private MessageDialog customizeDialog;
    /**
     * Text sizes of the setting item title and summary
     */
    private AbsoluteSizeSpan titleSpan, subtitleSpan;

    /**
     * Current working dialog
     */
    ListDialog themesDialog;

    /**
     * Used to read current theme from this list
     */
    List customValues;

    boolean isModified;
    /**
     * Accumulated bits passed to setResult; applySkin ORs in 0x4, so bits set earlier stay in the
     * result.
     */
    int resultFlags;
    /**
     * Shared by the menu toggle and the social button, both of which carry a tag string set in
     * setupViews.
     */
    private View.OnLongClickListener longClickListener = new TagLongClickListener(this);

    /**
     * A skin value list is indexed by ThemeKey ordinal, so key.ordinal() selects that key's colour
     * string. A parsable string such as "#FF2196F3" is returned as its ARGB int. An empty or
     * unparsable entry falls through to the current theme's property for the key, with "#00000000"
     * passed as its default.
     */
    private int readColor(List values, ThemeKey key) {
        String colorStr = (String) values.get(key.ordinal());
        if (!TextUtils.isEmpty(colorStr)) {
            try {
                return Color.parseColor(colorStr);
            } catch (Exception e) {

            }
        }
        return ThemeManager.getColorProperty(key, "#00000000");
    }


    /**
     * Intrinsic width and height are both ICON_SIZE_SMALL, so
     * setCompoundDrawablesWithIntrinsicBounds draws a circle rather than an oval.
     */
    private ShapeDrawable createColorCircle(int color) {
        final ShapeDrawable d = new ShapeDrawable(new OvalShape());
        d.setIntrinsicWidth(Dimens.ICON_SIZE_SMALL);
        d.setIntrinsicHeight(Dimens.ICON_SIZE_SMALL);
        d.getPaint().setColor(color);
        return d;
    }

    /**
     * The view must already exist in the inflated layout as a MiTextView, or the cast throws. The
     * activity is registered as click listener, so onClick must have a case for this id. The
     * padding is 2×XXL on the left, XXL+XS at the top and bottom, and XXL+XL on the right. The
     * item is returned so callers can chain a trailing arrow drawable.
     */
    private android.widget.TextView createSettingItem(int id, String title, String summary) {
        final MiTextView item = (MiTextView) findViewById(id);
        item.initRipple();
        FileUtils.setBackground(item, ThemeManager.createHighlightDrawable());
        item.setPadding(Dimens.SPACING_XXL + Dimens.SPACING_XXL, Dimens.SPACING_XXL + Dimens.SPACING_XS,
                Dimens.SPACING_XXL + Dimens.SPACING_XL, Dimens.SPACING_XXL
                + Dimens.SPACING_XS);
        item.setClickable(true);
        item.setOnClickListener(this);
        setTitleAndSummary(item, title, summary);
        item.setTextColor(ThemeManager.getGridPrimaryTextColors());
        return item;

    }

    /**
     * Turns a package name into display text of the form "label\ndescription". When packageName is
     * empty or equals this app's package, def is returned unchanged, because appLabel stays null
     * and the emptiness check skips it.
     */
    private String getPackageLabel(String packageName, String def) {
        String summary = null;
        if (!TextUtils.isEmpty(packageName)) {
            try {
                String appLabel = null;
                // Our own package gets no label here
                if (!AppImpl.appContext.getPackageName().equals(packageName)) {

                    final PackageInfo p = AppImpl.pkgManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
                    assert p.applicationInfo != null;
                    // Special case for Localization pack
                    appLabel = def.endsWith("English") ? StringResources.getLocaleDisplayName(packageName)
                            : (String) p.applicationInfo.loadLabel(AppImpl.pkgManager());
                    summary = (String) p.applicationInfo.loadDescription(AppImpl.pkgManager());
                }
                assert appLabel != null;
                if (!TextUtils.isEmpty(appLabel)) {
                    // Strips "MiSkin" and trims the label, then appends the description as a
                    // second line. For example, label "MiSkin Dark" with description "Night
                    // colours" gives "Dark\nNight colours".
                    def = appLabel.replace("MiSkin", "").trim()
                            + (TextUtils.isEmpty(summary) ? "" : "\n" + summary);
                }
            } catch (Exception e) {
                // Any failure, such as a package that is no longer installed, shows the raw
                // package name instead.
                def = packageName;
            }
        }
        return def;
    }

    void setColorIcon(TextView text, int color) {
        // Places the circle on the leading side of the text, separated from it by SPACING_XL.
        text.setCompoundDrawablesWithIntrinsicBounds(createColorCircle(color), null, null, null);
        text.setCompoundDrawablePadding(Dimens.SPACING_XL);
    }

    /**
     * Opens a colour dialog titled with the upper-case key name. The wheel and the hex field are
     * linked through their listeners. The hex field accepts at most 6 characters. The alpha field
     * shows a percentage from 0 to 100.
     */
    void showColorPicker(TextView text, int color, ThemeKey key) {
        final MessageDialog dialog = new MessageDialog(this, key.toString().toUpperCase(), "");
        final ColorWheelView colorPicker = new ColorWheelView(AppImpl.appContext);
        colorPicker.setOnColorChangedListener(new ColorPickerListener(this, colorPicker));
        colorPicker.setColor(color);
        dialog.setForceShow(true)
                .addView(
                        colorPicker,
                        getResources().getDimensionPixelSize(R.dimen.color_picker_width),
                        getResources().getDimensionPixelSize(R.dimen.color_picker_height))
                .beginGroup()
                .addInput(R.string.color, InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
                        FileUtils.colorToHex(color, false, false), new InputFilter[]{new InputFilter.LengthFilter(6)},
                        null, -1, -1, true, false, new ColorHexListener(this, colorPicker))
                .addInput(R.string.alpha, InputType.TYPE_CLASS_NUMBER,
                        String.valueOf(Math.round(Color.alpha(color) * 100 / 255f)), new InputFilter[]{new InputFilter.LengthFilter(3)},
                        "0123456789", -1, -1, false, false, null).endGroup()
                .setOkText(R.string.save).setCancelText(R.string.def).setDismissOnOk(false)
                .setOkListener(new ApplyColorClickListener(this, colorPicker, key, text, dialog))
                .setCancelListener(new ResetColorClickListener(this, key, text))
                .show();
    }

    /**
     * Renders "TITLE\nsummary" into one TextView. The upper-cased title is bold at ICON_SIZE_SMALL
     * pixels, and the summary is at ICON_SIZE_MEDIUM pixels. A null or empty summary leaves only
     * the title.
     */
    void setTitleAndSummary(TextView view, CharSequence title, CharSequence summary) {
        title = title.toString().toUpperCase();
        summary = (!TextUtils.isEmpty(summary) ? summary.toString() : "");
        // Both spans are created together, so checking one of them is enough. setupViews nulls
        // them so they are rebuilt with the current Dimens after a theme change.
        if (subtitleSpan == null) {
            titleSpan = new AbsoluteSizeSpan(Dimens.ICON_SIZE_SMALL);
            subtitleSpan = new AbsoluteSizeSpan(Dimens.ICON_SIZE_MEDIUM);
        }
        Spannable wordtoSpan = new SpannableStringBuilder(title + (summary.length() > 0 ? "\n" + summary : ""));
        wordtoSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordtoSpan.setSpan(titleSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!TextUtils.isEmpty(summary))
            wordtoSpan.setSpan(subtitleSpan, title.length(), title.length() + summary.length() + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(wordtoSpan);
    }

    void copyToClipboard(CharSequence text) {
        FileUtils.copyToClipboard(text);
        FileUtils.showToast(this, R.string.text_copied);
    }

    /**
     * Imports the "db" and "pref" sections of a settings file
     *
     * @param path settings file path
     */
    public static void importSettings(String path) {
        try {
            File db = new File(path);
            if (db.exists()) {
                // The whole file is read into one string before parsing, so the file must hold a
                // single JSON object.
                final String json = IoUtils.readString(new FileInputStream(db), 4096);
                final JSONObject all = new JSONObject(json);
                AppImpl.settings.importJson(all.optJSONObject("db"));
                AppImpl.appSettings.importAll(all.optJSONObject("pref"));
                FileUtils.showToast(StringResources.getPlainString(R.string.done));
                // Returning here keeps the failure toast below for the cases where the file is
                // missing or any step throws.
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        FileUtils.showToast(R.string.failed);
    }

    /**
     * Replaces any visible customize dialog with a new one built from values. values must be
     * indexed by ThemeKey ordinal and hold at least 100 entries, because entry 99 is read. The
     * list is stored in customValues, where the check listeners and showNameDialog read it.
     */
    void showCustomizeDialog(String name, List values) {
        if (customizeDialog != null && customizeDialog.isShowing())
            customizeDialog.dismiss();
        customValues = values;
        customizeDialog = new MessageDialog(this, StringResources.getPlainString(R.string.customize)
                + (!TextUtils.isEmpty(name) ? "\n" + name : ""), null);
        customizeDialog.updateButtonSeparator();
        // Index of the author entry in the skin values
        String author = (String) customValues.get(99);

        if (!TextUtils.isEmpty(author))
            customizeDialog.addMessage(R.string.author, StringResources.getPlainString(R.string.author) + ": "
                    + (author.length() > 40 ? author.substring(0, 40) + "..." : author));
        // Flags are stored as strings, so Boolean.parseBoolean treats anything other than "true"
        // (ignoring case) as unchecked. The numbers 11, 12, 14 and 15 are the control ids given to
        // the dialog.
        customizeDialog.addCheckBox(11, ThemeKey.LOLLIPOP_MENU_STYLE.toString().toUpperCase(), Boolean.parseBoolean((String) customValues.get(ThemeKey.LOLLIPOP_MENU_STYLE.ordinal())), true, new LollipopMenuCheckListener(this));
        customizeDialog.addCheckBox(12, ThemeKey.BOLD_GRID_PRIMARY_TEXT.toString().toUpperCase(), Boolean.parseBoolean((String) customValues.get(ThemeKey.BOLD_GRID_PRIMARY_TEXT.ordinal())), true, new BoldGridCheckListener(this));
        // The translucent status bar option is offered only on API level 19 and above.
        if (FileUtils.getSdkVersion() >= 19) {
            customizeDialog.addCheckBox(14, ThemeKey.TRANSLUCENT_STATUS_BAR.toString().toUpperCase(), Boolean.parseBoolean((String) customValues.get(ThemeKey.TRANSLUCENT_STATUS_BAR.ordinal())), true, new TranslucentBarCheckListener(this));
        }
        customizeDialog.addInput(15, ThemeKey.EDITOR_FONT_PATH.name().toUpperCase(), true, -1, (String) customValues.get(ThemeKey.EDITOR_FONT_PATH.ordinal()), null, null, -1, -1, false, true, new FontPathListener(this));
        // The stored dim value is shown as-is with a "%" suffix, next to the seek bar that edits
        // it.
        customizeDialog.addMessage(R.string.background_dim, new String[]{customValues.get(ThemeKey.BACKGROUND_DIM.ordinal()) + "%"});
        // The seek bar runs 0..100 as a percentage.
        customizeDialog.addSeekBar(R.string.enter_key, 100, ThemeManager.parseBackgroundDim((String) customValues.get(ThemeKey.BACKGROUND_DIM.ordinal())), new BackgroundDimSeekListener(this));

        // Used for keys that are only tintable and have no stored colour.
        int defaultColor = ThemeManager.getColorProperty(ThemeKey.TEXT_DIALOG_PRIMARY, "#000000");
        int color = 0;
        // Adds one row per key that is enabled or tintable, in sortedValues order. The row id is
        // the key's ordinal, so the shared colorClickListener can map a row back to its key. A
        // stored string is parsed; an empty one falls back to the theme's value for enabled keys,
        // or to the dialog text colour otherwise.
        for (ThemeKey key : ThemeKey.sortedValues()) {
            if (key.enabled || key.tintable) {
                String s = (String) customValues.get(key.ordinal());
                try {
                    if (s.length() > 0) {
                        color = Color.parseColor(s);
                    } else if (key.enabled) {
                        color = ThemeManager.getColorProperty(key, "#000000");
                    } else
                        color = defaultColor;
                } catch (Exception e) {
                }
                customizeDialog.addText(key.ordinal(), key.toString().toUpperCase(), 1001,
                        -1, colorClickListener, createColorCircle(color));
            }
        }
        // Saving is handed to NameOrDefaultClickListener together with the name the dialog was
        // opened with.
        customizeDialog.setOkText(R.string.save).setOkListener(new NameOrDefaultClickListener(this, name));
        // Launch dialog
        customizeDialog.show();
    }

    /**
     * Field initialisers run before onCreate, so these listeners exist when setupViews first
     * attaches them.
     */
    private View.OnClickListener toggleClickListener = new ToggleClickListener(this);

    /**
     * One instance serves every colour row built in showCustomizeDialog.
     */
    private View.OnClickListener colorClickListener = new ColorTextClickListener(this);

    /**
     * Parses text as a skin value list and opens the customize dialog on success, returning true.
     * A null result or any exception shows the clipboard toast and returns false.
     */
    boolean importFromClipboard(String name, CharSequence text) {
        try {
            final List values = AppImpl.appSettings.parseSkinList(text);
            if (values != null) {
                showCustomizeDialog(name, values);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        FileUtils.showToast(this, R.string.cannot_get_clipboard);
        return false;
    }

    final void openUrl(String url) {
        // startActivity throws when no app handles the URI. Callers catch that; onClick uses it to
        // fall back from the app link to the web link.
        startActivity(new Intent(Intent.ACTION_VIEW, UriUtils.rebuildUri(url)));
    }

    /**
     * The name is recorded as the saved customisation even when it is empty. Values are stored
     * only under a non-empty name. The current skin package is then reapplied so the change shows
     * at once.
     */
    final void saveCustomTheme(String name, List values) {
        AppImpl.appSettings.setSavedCustomized(name);
        if (!TextUtils.isEmpty(name)) {
            AppImpl.appSettings.setSkinList(name, values);
        }
        applySkin(AppImpl.appSettings.getSkinsName());
    }

    /**
     * Switching the theme package needs a full setupViews because every row and drawable takes its
     * colours while being built.
     */
    final void applySkin(String skin) {
        ThemeManager.setThemePackage(skin);
        setupViews();
        // The 0x4 bit is ORed in and the whole accumulated value is sent, so the caller also sees
        // bits set before this call.
        resultFlags |= 0x4;
        setResult(resultFlags);
    }

    /**
     * Export current settings to a .micfg file
     */
    public static void exportSettings() throws FileNotFoundException, UnsupportedEncodingException, JSONException {
        final JSONObject all = new JSONObject();
        // One timestamp is used both for the "date" field and for the file name.
        final String d = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()).toString();
        all.put("title", "MiXplorer");
        all.put("package", AppImpl.appContext.getPackageName());
        all.put("date", d);
        all.put("db", AppImpl.settings.exportJson());
        all.put("pref", AppImpl.appSettings.exportAll());
        final String dir = AppImpl.bookmarks.getPrimaryVolume().path;
        // If the primary volume is not writable, only the failure toast is shown and nothing is
        // written.
        if (!new File(dir).canWrite()) {
            FileUtils.showToast(R.string.failed);
            return;
        }
        // The timestamp is made usable in a file name: "yyyy-MM-dd HH:mm:ss" becomes
        // "yyyy-MM-dd_HH-mm-ss", with a "MiXplorer_" prefix and a ".micfg" suffix.
        final File db = new File(dir, "MiXplorer_" + d.replace(" ", "_").replace(":", "-") + ".micfg");
        // The JSON is encoded as UTF-8 bytes and streamed into the file, which is then announced
        // as added and its path shown.
        IoUtils.copyStreamToFile(new ByteArrayInputStream(all.toString().getBytes("UTF-8")), db, 4096, null);
        ServerBroadcaster.notifyAdded(db.getAbsolutePath());
        FileUtils.showToast(db.getAbsolutePath());
    }

    /**
     * Rebuilds the whole screen; it is called from onCreate and again from applySkin after a theme
     * change. Any exception is printed and the remaining setup steps are skipped, leaving the
     * screen partly built.
     */
    @SuppressWarnings("deprecation")
    final void setupViews() {
        try {
            // Forces setTitleAndSummary to recreate its spans with the sizes of the new theme.
            subtitleSpan = titleSpan = null;
            setContentView(R.layout.page_settings);
            this.setTitle(StringResources.getPlainString(R.string.settings));
            final MiScrollView sv = (MiScrollView) findViewById(R.id.page1);
            sv.setDrawShadow(true);
            MiToggleView showMenu = (MiToggleView) findViewById(R.id.toggle);
            showMenu.setIconLevel(ThemeManager.getColor(ThemeKey.TINT_BAR_MAIN_ICONS, "#ffffff"));
            showMenu.setAnimationState(AnimationState.ARROW_CHECK);
            // The tag text is what the shared long-click listener receives for this button.
            showMenu.setTag(StringResources.getPlainString(R.string.exit));
            FileUtils.setBackground(showMenu, ThemeManager.getActionButtonBackground());
            showMenu.setImageDrawable(ThemeManager.getPressableDrawable(R.drawable.button_drawer_toggle));
            showMenu.setScaleType(ImageView.ScaleType.CENTER);
            showMenu.setOnClickListener(toggleClickListener);
            showMenu.setOnLongClickListener(longClickListener);
            ImageView tw = (ImageView) findViewById(R.id.settings_twitter);
            tw.setTag("Twitter");
            FileUtils.setBackground(tw, ThemeManager.getActionButtonBackground());
            tw.setImageDrawable(ThemeManager.getPressableDrawable(R.drawable.twitter));
            tw.setScaleType(ImageView.ScaleType.CENTER);
            tw.setOnClickListener(this);
            tw.setOnLongClickListener(longClickListener);
            TextView tv = ((TextView) findViewById(R.id.title));
            tv.setTextColor(ThemeManager.getColor(ThemeKey.TEXT_BAR_MAIN_PRIMARY));
            tv.setText(getTitle());
            // Page1
            final Drawable arrow = ThemeManager.loadDrawable(R.drawable.icon_arrow_down, false);
            // The summaries of the themes, skins and languages rows come from getPackageLabel,
            // which falls back to the default label or "English" when nothing is set.
            createSettingItem(R.id.settings_themes, StringResources.getPlainString(R.string.settings_themes),
                    getPackageLabel(AppImpl.appSettings.getSkinsName(), StringResources.getPlainString(R.string.def)))
                    .setCompoundDrawablesWithIntrinsicBounds(null, null,
                            arrow, null);
            createSettingItem(R.id.settings_skins, StringResources.getPlainString(R.string.settings_skins),
                    getPackageLabel(AppImpl.appSettings.getSavedCustomized(), StringResources.getPlainString(R.string.def)))
                    .setCompoundDrawablesWithIntrinsicBounds(null, null,
                            arrow, null);
            createSettingItem(R.id.settings_langs, StringResources.getPlainString(R.string.settings_localization),
                    getPackageLabel(AppImpl.appSettings.getLangs(), "English"))
                    .setCompoundDrawablesWithIntrinsicBounds(null, null,
                            arrow, null);
            createSettingItem(R.id.settings_add_on, StringResources.getPlainString(R.string.settings_add_on),
                    StringResources.getPlainString(R.string.summary_click_to_see_list)).setCompoundDrawablesWithIntrinsicBounds(
                    null, null, arrow, null);
            createSettingItem(R.id.settings_more, StringResources.getPlainString(R.string.settings_more),
                    StringResources.getPlainString(R.string.summary_click_to_see_list)).setCompoundDrawablesWithIntrinsicBounds(
                    null, null, arrow, null);
            createSettingItem(R.id.settings_modify, StringResources.getPlainString(R.string.settings_modify),
                    StringResources.getPlainString(R.string.summary_click_to_see_list)).setCompoundDrawablesWithIntrinsicBounds(
                    null, null, arrow, null);
            // The about row shows the version name, "-B" with the version code, an author line and
            // an update prompt; clicking it opens the website.
            createSettingItem(
                    R.id.settings_about,
                    StringResources.getPlainString(R.string.settings_about),
                    StringResources.getPlainString(R.string.version) + ": " + PackageUtils.getAppVersionName() + "-B"
                            + PackageUtils.getVersionCode() + "\n" + StringResources.getPlainString(R.string.author)
                            + ": Jordan Reyes" + "\n" + StringResources.getPlainString(R.string.click_to_update) + " >>");
            final Drawable divider = ThemeManager.loadDrawable(R.drawable.page_section_divider, true);
            final ViewGroup lp = (ViewGroup) findViewById(R.id.settings_list);
            final int size = lp.getChildCount();
            // Only children tagged "line" in the settings list get the themed section divider as
            // background.
            for (int i = 0; i < size; i++) {
                final View c = lp.getChildAt(i);
                assert c != null;
                if ("line".equals(c.getTag()))
                    FileUtils.setBackground(c, divider);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each item has a long-press action shown with a delete icon and labelled uninstall. The OK
     * button is labelled add and goes to AddOnSaveListener.
     */
    private void showAddOnsDialog() {
        final List list = new ArrayList();
        final ListDialog listDialog = new ListDialog(this, StringResources.getPlainString(R.string.settings_add_on), null);
        final ListItem items[] = (ListItem[]) list.toArray(new ListItem[list.size()]);
        listDialog.setItemsWithListener(items, new AddOnItemClickListener(this),
                new AddOnItemLongClickListener(this), R.drawable.icon_delete, R.string.uninstall).setOkText(R.string.add).setOkListener(new AddOnSaveListener(this)).show();
    }

    /**
     * Item ids 0..6 cover reset all, startup lock, bookmarks, servers, associations, clearing the
     * thumbnail cache, and export. The items array is passed to the listener, and OK is hidden so
     * only a tap on an item acts.
     */
    private void showModifyDialog() {
        final ListItem items[] = {
                new ListItem(0,
                        null,
                        StringResources.getFormattedString(R.string.reset, new Object[]{StringResources.getPlainString(R.string.all)}),
                        ""),
                new ListItem(1,
                        null,
                        StringResources.getFormattedString(R.string.reset, new Object[]{StringResources.getPlainString(R.string.startup_lock)}),
                        ""),
                new ListItem(2,
                        null,
                        StringResources.getFormattedString(R.string.reset, new Object[]{StringResources.getPlainString(R.string.bookmarks)}),
                        ""),
                new ListItem(3,
                        null,
                        StringResources.getFormattedString(R.string.reset, new Object[]{StringResources.getPlainString(R.string.servers)}),
                        ""),
                new ListItem(4,
                        null,
                        StringResources.getFormattedString(R.string.reset,
                                new Object[]{StringResources.getPlainString(R.string.associations)}), ""),
                new ListItem(5,
                        null,
                        StringResources.getPlainString(R.string.clear_thumbs_cache),
                        ""),
                new ListItem(6,
                        null,
                        StringResources.getPlainString(R.string.export),
                        "")};
        final ListDialog listDialog = new ListDialog(this, StringResources.getPlainString(R.string.settings_modify), null);
        listDialog.setItems(items, new ModifyItemClickListener(this, items)).setOkVisible(false).show();
    }

    /*
         * Shows a dialog having flags for many minor (boolean) options
         */
    private void showMoreDialog() {
        // The icons are loaded once and passed to the listener, so it can swap an item's icon
        // between on and off when tapped.
        Drawable dOn = ThemeManager.loadDrawable(R.drawable.btn_check_on, false), dOff = ThemeManager.loadDrawable(R.drawable.btn_check_off, false);
        // Each icon reflects the current stored flag. The ids run 1 and 3..8, with no 2.
        final ListItem items[] = {
                new ListItem(1, AppImpl.appSettings.isSwipeNewTab() ? dOn : dOff,
                        StringResources.getPlainString(R.string.settings_swipe_new_tab),
                        StringResources.getPlainString(R.string.summary_swipe_new_tab)),
                new ListItem(3, AppImpl.appSettings.isAutoFolderPreview() ? dOn : dOff,
                        StringResources.getPlainString(R.string.settings_folder_preview),
                        StringResources.getPlainString(R.string.summary_folder_preview)),
                new ListItem(4, AppImpl.appSettings.isOnlyFolderName() ? dOn : dOff,
                        StringResources.getPlainString(R.string.settings_folder_name),
                        StringResources.getPlainString(R.string.summary_folder_name)),
                new ListItem(5, AppImpl.appSettings.isSplitActionBar() ? dOn : dOff,
                        StringResources.getPlainString(R.string.settings_split_action_bar),
                        StringResources.getPlainString(R.string.summary_split_action_bar)),
                new ListItem(6, AppImpl.appSettings.isDualPanel() ? dOn : dOff,
                        StringResources.getPlainString(R.string.settings_dual_panel),
                        StringResources.getPlainString(R.string.summary_dual_panel)),
                new ListItem(7, AppImpl.appSettings.isBottomBar() ? dOn : dOff,
                        StringResources.getPlainString(R.string.settings_bottom_bar),
                        StringResources.getPlainString(R.string.summary_bottom_bar)),
                new ListItem(8, AppImpl.appSettings.isShowTabBar() ? dOn : dOff,
                        StringResources.getPlainString(R.string.settings_show_tab_bar),
                        StringResources.getPlainString(R.string.summary_show_tab_bar))};
        final ListDialog listDialog = new ListDialog(this, StringResources.getPlainString(R.string.settings_more), null);
        // setDismissOnClick(false) keeps the dialog open, so several flags can be toggled in one
        // visit.
        listDialog.setItems(items, new MoreItemClickListener(this, items, dOn, dOff)).setDismissOnClick(false)
                .setOkVisible(false).show();
    }

    /**
     * The first language entry gets fixed sort key 13657, the same value set on the first item of
     * the themes and skins dialogs. An empty language list would make items[0] throw.
     */
    private void showLanguagesDialog() {
        final List list = StringResources.getLanguageList();
        final ListDialog listDialog = new ListDialog(this, StringResources.getPlainString(R.string.settings_localization), null);
        final ListItem items[] = (ListItem[]) list.toArray(new ListItem[list.size()]);
        items[0].setSortKey(13657);
        listDialog
                .setItemsWithListener(items, new LanguageItemClickListener(this, list), new ChoiceClickListener(this, items, listDialog),
                        R.drawable.icon_delete, R.string.uninstall)
                .setOkText(R.string.add)
                .setOkListener(new LanguagesSaveListener(this)).show();
    }

    /**
     * The dialog is stored in themesDialog rather than a local variable. Cancel is hidden, and OK,
     * labelled add, goes to OpenDriveLinkListener.
     */
    private void showThemesDialog() {
        final List list = ThemeManager.loadSkins();
        themesDialog = new ListDialog(this, StringResources.getPlainString(R.string.settings_themes), null);
        final ListItem items[] = (ListItem[]) list.toArray(new ListItem[list.size()]);
        items[0].setSortKey(13657);
        themesDialog.setItemsWithListener(items, new ThemeItemClickListener(this, list),
                new ItemChoiceClickListener(this, items), R.drawable.icon_delete, R.string.uninstall).setOkText(R.string.add)
                .setOkListener(new OpenDriveLinkListener(this)).setCancelVisible(false)
                .show();
    }

    /**
     * Must run after showCustomizeDialog, which sets customizeDialog and customValues. The author
     * field is prefilled from entry 99. The dialog stays open on OK and ignores touches outside,
     * so only its buttons close it.
     */
    final void showNameDialog() {
        customizeDialog.dismiss();
        final String author = (String) customValues.get(99);
        final MessageDialog showNameDialog = new MessageDialog(this, StringResources.getPlainString(R.string.name_display), null);
        showNameDialog.addInput(R.string.enter_name, true, null, true).addInput(R.string.author, TextUtils.isEmpty(author), author, false)
                .setOkListener(new NameInputClickListener(this, showNameDialog)).setDismissOnOk(false)
                .setCanceledOnTouchOutsideOption(false).setCancelText(R.string.cancel).show();
    }

    /**
     * Builds the list of saved skins. Entry 0 is the default skin with a null payload; saved skins
     * follow, sorted case-insensitively, each carrying its name as payload.
     */
    void showSkinsDialog() {
        final List list = new ArrayList();
        list.add(new ListItem(0, ThemeManager.loadDrawable(R.drawable.skin, false), StringResources.getPlainString(R.string.def), "", new Object[]{null}));
        final String currModule = AppImpl.appSettings.getSavedCustomized();
        Map currModules;
        if ((currModules = AppImpl.appSettings.getSkins()) != null) {
            final Set p = currModules.keySet();
            final String names[] = (String[]) currModules.keySet().toArray(new String[p.size()]);
            Arrays.sort(names, new CaseInsensitiveComparator(this));
            int index = 1;
            for (String name : names) {
                final Object pth = currModules.get(name);
                // The stored value is parsed as a skin list. Unparsable entries are skipped, and
                // index only advances for accepted ones, so item ids stay contiguous.
                final List values = AppImpl.appSettings.parseSkinList("" + pth);
                if (values != null) {
                    final List<Integer> colors = new ArrayList<Integer>();
                    // The preview is a grid of four colours in this order: main bar, tools bar,
                    // page and drawer. If the grid cannot be built, preview stays null.
                    colors.add(readColor(values, ThemeKey.BG_BAR_MAIN));
                    colors.add(readColor(values, ThemeKey.BG_BAR_TOOLS));
                    colors.add(readColor(values, ThemeKey.BG_PAGE));
                    colors.add(readColor(values, ThemeKey.BG_DRAWER));
                    Bitmap preview = null;
                    try {
                        preview = BitmapUtils.createColorGrid(colors.toArray(new Integer[colors.size()]), 255,
                                BitmapUtils.thumbSize, Dimens.SPACING_M);
                    } catch (Exception e) {
                    }
                    // Only the skin whose name matches the saved customisation gets the
                    // upper-cased "selected" summary.
                    list.add(new ListItem(index, new BitmapDrawable(preview), name,
                            name.equals(currModule) ? StringResources.getFormattedString(R.string.x_selected, new Object[]{""})
                                    .toUpperCase() : "", new Object[]{name}));
                    index++;
                }
            }
        }
        final ListDialog dialog = new ListDialog(this, StringResources.getPlainString(R.string.settings_skins),
                list.size() <= 0 ? StringResources.getFormattedString(R.string.no_item, new Object[]{false}) : null);
        ((ListItem) list.get(0)).setSortKey(13657);
        // currModules is passed as-is and is null when no skins are stored. OK does not dismiss
        // the list, so ShowChoiceDialogListener gets the dialog to manage.
        dialog.setItemsWithListener((ListItem[]) list.toArray(new ListItem[list.size()]), new EntryItemClickListener(this, list, currModules),
                new EntryOptionsClickListener(this, list, currModules, dialog), R.drawable.icon_edit, R.string.edit)
                .setOkText(R.string.add).setOkListener(new ShowChoiceDialogListener(this, dialog)).setDismissOnOk(false);
        dialog.show();

    }

    @Override
    public void onClick(View v) {
        // Every row built by createSettingItem and the social button land here, and the view id
        // picks the action. The social case tries the app URI first, then the web URL, and shows a
        // toast only if both fail.
        switch (v.getId()) {
            case R.id.settings_twitter:
                try {
                    openUrl("twitter://user?screen_name=SampleFilesApp");
                } catch (Exception e) {
                    try {
                        openUrl("https://twitter.com/SampleFilesApp");
                    } catch (Exception e1) {
                        FileUtils.showToast(this, R.string.failed);
                    }
                }
                break;
            case R.id.settings_themes:
                showThemesDialog();
                break;
            case R.id.settings_skins:
                showSkinsDialog();
                break;
            case R.id.settings_langs:
                showLanguagesDialog();
                break;
            case R.id.settings_add_on:
                showAddOnsDialog();
                break;
            case R.id.settings_more:
                showMoreDialog();
                break;
            case R.id.settings_modify:
                showModifyDialog();
                break;
            case R.id.settings_about:
                try {
                    // The website URL comes from the app settings; a failure to open it shows the
                    // failure toast.
                    openUrl(AppImpl.appSettings.getWebsite());
                } catch (Exception e) {
                    FileUtils.showToast(this, R.string.failed);
                }
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole UI is built here, after super.onCreate.
        setupViews();
    }
}
