/*
 * Caches app settings read from the default SharedPreferences and from the separate "Skins" and
 * "ServersConfig" preference files. Each getter loads its field on first use and keeps it until
 * clearCache resets the fields after an import. Each setter commits its value synchronously, then
 * updates the cached field or AtomicBoolean. Skin lists are comma-joined strings, padded to
 * listSize entries and stored as "#" plus the output of encryptSecret; decodeSkinList and
 * parseSkinList turn a stored string back into a list. exportAll and importAll move all three
 * preference files to and from one JSONObject keyed "main", "skins" and "servers".
 */
package com.android.mixplorer.options;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.BookmarkMode;
import com.android.mixplorer.activities.EditorOption;
import com.android.mixplorer.archive.SearchMode;
import com.android.mixplorer.menu.ThemeManager;
import com.android.util.EncodingList;
import com.android.util.HighlightType;
import com.android.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns a single shared editor, prefsEditor, which every setter for the main
 * preferences reuses; of those setters, only toggleHiddenFile is synchronized.
 */
public class SettingsStore {
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences preferences;
    private BookmarkMode drawerMode;
    private SearchMode searchAlign;
    /**
     * A list read from a stored entry, or passed to setSkinList, is padded with empty strings to
     * listSize entries; a list from createDefaultSkinList is kept exactly as built.
     */
    private List skinList;
    /**
     * Null means the value has not been read yet. A setter updates a holder in place only if it
     * already exists, so the next getter reads the committed value.
     */
    private AtomicBoolean swipeNewTab, dualPanel, bottomBar;

    /**
     * Minimum number of entries a stored skin list is padded to.
     */
    private int listSize = 100;
    private AtomicBoolean splitActionBar, autoFolderPreview;
    private AtomicBoolean onlyFolderName, autoUpdate;
    private AtomicBoolean showTabBar;
    private AtomicBoolean showBookmarkIcons, eventFlag;
    private String skinsName, langsName, website, startupPass;
    private String archiveEncoding, savedCustomized;
    private String primaryFolder, hiddenFiles;
    private Properties textEditorProps;

    {
        // Runs during construction, so AppImpl.appContext must already be set when a SettingsStore
        // is created.
        preferences = PreferenceManager.getDefaultSharedPreferences(AppImpl.appContext);
        prefsEditor = preferences.edit();
    }

    /**
     * The stored string lists selected ids, each followed by a comma, e.g. "3,7,"; the empty
     * default means nothing is hidden.
     */
    private String getHiddenFiles() {
        if (hiddenFiles == null) {
            hiddenFiles = preferences.getString("hidden_files", "");
        }
        return hiddenFiles;
    }

    public boolean isThumbnailsEnabled() {
        return true;
    }

    /**
     * Drops the cached values so the next getter rereads preferences; this is needed after
     * importSection writes keys behind the cached fields. savedCustomized and listSize keep their
     * values.
     */
    private void clearCache() {
        skinsName = null;
        langsName = null;
        website = null;
        searchAlign = null;
        primaryFolder = null;
        archiveEncoding = null;
        drawerMode = null;
        showBookmarkIcons = null;
        skinList = null;
        startupPass = null;
        autoUpdate = null;
        eventFlag = null;

        hiddenFiles = null;
        swipeNewTab = splitActionBar = autoFolderPreview = onlyFolderName = showTabBar = null;
        dualPanel = null;
        bottomBar = null;
        textEditorProps = null;
    }

    /**
     * Copies each key of one JSON section into the given editor, choosing the put method by the
     * value's runtime type. Values of other types, such as Double, nested objects or arrays, are
     * not written but still count as the last key seen. Returns that last key, or null when json
     * is null or has no keys; importAll uses it to pick a skin entry.
     */
    private String importSection(JSONObject json, Editor edit) throws JSONException {

        String data = null;
        if (json != null) {

            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                Object val = json.get(key);
                if (val != null) {
                    if (val instanceof Integer) {
                        edit.putInt(key, Integer.parseInt(val.toString()));
                    } else if (val instanceof Long) {
                        edit.putLong(key, Long.parseLong(val.toString()));
                    } else if (val instanceof Float) {
                        edit.putFloat(key, Float.parseFloat(val.toString()));
                    } else if (val instanceof String) {
                        edit.putString(key, val.toString());
                    } else if (val instanceof Boolean) {
                        edit.putBoolean(key, Boolean.parseBoolean(val.toString()));
                    }
                    data = key;
                }
            }
            // Commits once after all puts, then clears the caches so getters pick up the imported
            // values.
            commitEditor(edit);
            clearCache();
        }
        return data;

    }

    /**
     * A null pref, or an empty store, yields an empty JSONObject; values are put unconverted.
     */
    private JSONObject exportPreferences(SharedPreferences pref) throws JSONException {
        JSONObject json = new JSONObject();
        if (pref != null) {
            Map<String, ?> map = pref.getAll();
            if (map != null) {
                Set<String> keys = map.keySet();
                for (String key : keys) {
                    json.put(key, map.get(key));
                }

            }
        }
        return json;
    }

    private void commitEditor(Editor edit) {
        // commit writes synchronously, and its boolean result is ignored.
        edit.commit();
    }

    /**
     * Builds a fresh mutable list whose first entry is the current time in milliseconds, followed
     * by the fixed values. The ArrayList wrapper lets callers append padding.
     */
    public List createDefaultSkinList() {
        String str = "" + System.currentTimeMillis()
                + ",100,false,true,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,false,false,,,,,,,,,,,,,,,,,,,,,,,,,,,,,true,true,,,,true,,,,,,,,,,,,false,,,,,,,,,,,,";
        return new ArrayList(Arrays.asList(FileUtils.split(str, ",")));
    }

    /**
     * Values are the encoded strings written by setSkinList, keyed by skin name.
     */
    public Map getSkins() {
        return AppImpl.appContext.getSharedPreferences("Skins", 0).getAll();
    }

    public JSONObject exportAll() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("main", exportPreferences(preferences));
        json.put("skins",
                exportPreferences(AppImpl.appContext.getSharedPreferences("Skins", 0)));
        json.put("servers", exportPreferences(AppImpl.appContext
                .getSharedPreferences("ServersConfig", 0)));
        return json;
    }

    public String getSkinsName() {
        if (skinsName == null) {
            // Defaults to the app's own package name, which importAll passes to
            // ThemeManager.setThemePackage.
            skinsName = preferences.getString("settings_skins", AppImpl.appContext.getPackageName());
        }
        return skinsName;
    }

    /**
     * Accepts text only if it starts with "#" after trimming, the marker setSkinList adds; the
     * whole string, marker included, goes to decodeSkinList. Empty or unmarked input returns null,
     * and getSkinList then uses the default list.
     */
    public List parseSkinList(final CharSequence data) {
        List list = null;
        if (!TextUtils.isEmpty(data)) {
            String str = data.toString().trim();
            if (str.startsWith("#")) {
                list = new ArrayList(Arrays.asList(FileUtils.split(decodeSkinList(str), ",")));
            }
        }
        return list;
    }

    public void setSearchAlign(SearchMode val) {
        // Stores the enum ordinal, so reordering SearchMode constants changes what stored values
        // mean.
        prefsEditor.putInt("search_align", val.ordinal());
        commitEditor(prefsEditor);
        searchAlign = val;
    }

    public void setDrawerMode(BookmarkMode bm) {
        prefsEditor.putInt("drawer_mode", bm.ordinal());
        commitEditor(prefsEditor);
        drawerMode = bm;
    }

    public void setSkinsName(String val) {
        prefsEditor.putString("settings_skins", val);
        commitEditor(prefsEditor);
        skinsName = val;
    }

    /**
     * Not cached; getIntPreference reads the key directly with default 0.
     */
    public void setIntPreference(String key, int value) {
        prefsEditor.putInt(key, value);
        commitEditor(prefsEditor);
    }

    /**
     * Pads the caller's list in place, joins it with commas and stores "#" plus encryptSecret(str,
     * true) under key in the Skins file. For example, a 3-entry list grows to 100 entries joined
     * by 99 commas. A null list stores a null string and resets the cache to a default list.
     */
    public void setSkinList(String key, List list) {

        if (list != null) {
            while (list.size() < listSize) {// fill
                list.add("");
            }
        }

        Editor edit = AppImpl.appContext.getSharedPreferences("Skins", 0).edit();
        String str = list == null ? null : TextUtils.join(",", list);
        edit.putString(key, !TextUtils.isEmpty(str) ? "#" + AppImpl.settings.encryptSecret(str, true) : str);

        commitEditor(edit);
        // Replaces the cache even when key is not the saved customized name.
        skinList = list == null ? createDefaultSkinList() : list;
    }

    /**
     * Writes the six options twice: into a Properties object that becomes the cache, and as
     * newline-separated key=value lines stored under "text_editor". getTextEditorProps later
     * parses those lines with Properties.load. encoding and highlightType must be non-null,
     * because setProperty and toString reject null.
     */
    public void setTextEditorOptions(String encoding, boolean wrap, int fontSizeDelta,
                                     boolean showLineNumbers, HighlightType highlightType, boolean readOnly) {
        Properties p = new Properties();
        p.setProperty(EditorOption.ENCODING.toString(), encoding);
        p.setProperty(EditorOption.WRAP.toString(), String.valueOf(wrap));
        p.setProperty(EditorOption.FONTSIZE.toString(), String.valueOf(fontSizeDelta));
        p.setProperty(EditorOption.LINE_NUMBERS.toString(), String.valueOf(showLineNumbers));
        p.setProperty(EditorOption.HIGHLIGHT.toString(), highlightType.toString());
        p.setProperty(EditorOption.VIEW_MODE.toString(), String.valueOf(readOnly));

        String edit = EditorOption.ENCODING.toString() + "="
                + encoding + "\n" + EditorOption.WRAP.toString() + "=" + String.valueOf(wrap)
                + "\n" + EditorOption.FONTSIZE.toString() + "=" + fontSizeDelta + "\n"
                + EditorOption.LINE_NUMBERS.toString() + "=" + String.valueOf(showLineNumbers)
                + "\n" + EditorOption.HIGHLIGHT.toString() + "=" + highlightType
                + "\n" + EditorOption.VIEW_MODE.toString() + "=" + String.valueOf(readOnly);
        prefsEditor.putString("text_editor", edit);
        commitEditor(prefsEditor);

        textEditorProps = p;
    }

    /**
     * Imports main, then skins, then servers. Each importSection commits and clears the caches.
     */
    public void importAll(JSONObject json) throws JSONException {
        if (json != null) {
            String s1 = importSection(json.optJSONObject("main"), prefsEditor);
            JSONObject skins = json.optJSONObject("skins");
            String s2 = importSection(skins,
                    AppImpl.appContext.getSharedPreferences("Skins", 0).edit());

            // When main gave no key but skins did, the last skin entry is decoded. If the result
            // is non-empty, that entry becomes the saved customized skin, and the theme package is
            // set to the current skins name. Any exception here is swallowed, so the servers
            // section is still imported.
            if (s1 == null && !TextUtils.isEmpty(s2)) {
                try {
                    if (!TextUtils.isEmpty(decodeSkinList("" + skins.get(s2)))) {
                        setSavedCustomized(s2);
                        ThemeManager.setThemePackage(getSkinsName());
                    }

                } catch (Exception e) {
                }
            }

            importSection(json.optJSONObject("servers"), AppImpl.appContext
                    .getSharedPreferences("ServersConfig", 0).edit());

        }
    }

    public void setSwipeNewTab(boolean val) {
        prefsEditor.putBoolean("swipe_new_tab", val);
        commitEditor(prefsEditor);
        // An uncached holder stays null; isSwipeNewTab reads the committed value on first use.
        if (swipeNewTab != null) {
            swipeNewTab.set(val);
        }
    }

    public boolean isHiddenFile(int selected) {
        // The leading comma delimits every id on both sides. With "13,7,", the string becomes
        // ",13,7,", which contains ",7," but not ",3,", so 3 is not falsely matched inside 13.
        return (("," + getHiddenFiles()).contains("," + selected + ","));
    }

    public String getLangs() {
        if (langsName == null) {
            langsName = preferences.getString("settings_langs", AppImpl.appContext.getPackageName());
        }
        return langsName;
    }

    public void setLangs(String val) {
        prefsEditor.putString("settings_langs", val);
        commitEditor(prefsEditor);
        langsName = val;
    }

    public void setDualPanel(boolean val) {
        prefsEditor.putBoolean("dual_panel", val);
        commitEditor(prefsEditor);
        if (dualPanel != null) {
            dualPanel.set(val);
        }
    }

    /**
     * Returns the new hidden state; synchronized so two toggles cannot both start from the same
     * old string.
     */
    public synchronized boolean toggleHiddenFile(int selected) {
        String hidden = getHiddenFiles();
        boolean was = isHiddenFile(selected);
        // Example: with "3,7,", toggling 3 gives ",3,7," then ",7," then "7,", and the method
        // returns false. Toggling 9 instead appends to give "3,7,9," and returns true.
        hidden = was ? ("," + hidden).replace("," + selected + ",", ",").substring(1) : hidden + selected + ",";

        prefsEditor.putString("hidden_files", hidden);
        commitEditor(prefsEditor);
        hiddenFiles = hidden;

        return !was;
    }

    public String getWebsite() {
        if (website == null) {
            // A stored "website" value replaces this built-in default.
            website = preferences.getString("website",
                    "http://forum.example/showthread.php?t=1000001");
        }
        return website;
    }

    public void setPrimaryFolder(String path) {
        prefsEditor.putString("settings_primary_Folder", path);
        commitEditor(prefsEditor);
        primaryFolder = path;
    }

    public void setBottomBar(boolean val) {
        prefsEditor.putBoolean("bottom_bar", val);
        commitEditor(prefsEditor);
        if (bottomBar != null) {
            bottomBar.set(val);
        }
    }

    public void setArchiveEncoding(String val) {
        prefsEditor.putString("archive_encoding", val);
        commitEditor(prefsEditor);
        archiveEncoding = val;
    }

    public void setAutoFolderPreview(boolean val) {
        prefsEditor.putBoolean("auto_folder_preview", val);
        commitEditor(prefsEditor);
        if (autoFolderPreview != null) {
            autoFolderPreview.set(val);
        }
    }

    public boolean isSwipeNewTab() {
        if (swipeNewTab == null) {
            // Defaults to true when never stored.
            swipeNewTab = new AtomicBoolean(preferences.getBoolean("swipe_new_tab", true));
        }
        return swipeNewTab.get();
    }

    public boolean isReadOnly() {
        return false;
    }

    public SearchMode getSearchAlign() {
        if (searchAlign == null) {
            // Indexes values() with the stored ordinal, default 0, the first constant. A stored
            // number outside the enum range throws ArrayIndexOutOfBoundsException.
            searchAlign = SearchMode.values()[preferences.getInt("search_align", 0)];
        }
        return searchAlign;
    }

    public void setStartupPass(String val) {
        prefsEditor.putString("startup_pass", val);
        commitEditor(prefsEditor);
        startupPass = val;
    }

    public void setOnlyFolderName(boolean val) {
        prefsEditor.putBoolean("only_folder_name", val);
        commitEditor(prefsEditor);
        if (onlyFolderName != null) {
            onlyFolderName.set(val);
        }
    }

    /**
     * Read on every call with default 0; nothing is cached.
     */
    public int getIntPreference(String key) {
        return preferences.getInt(key, 0);
    }

    public void setShowTabBar(boolean val) {
        prefsEditor.putBoolean("show_tab_bar", val);
        commitEditor(prefsEditor);
        if (showTabBar != null) {
            showTabBar.set(val);
        }
    }

    public boolean isDualPanel() {
        if (dualPanel == null) {
            dualPanel = new AtomicBoolean(preferences.getBoolean("dual_panel", false));
        }
        return dualPanel.get();
    }

    /**
     * Names the Skins entry that getSkinList loads. The cached skinList is left unchanged until
     * clearCache, setSkinList or a new instance.
     */
    public void setSavedCustomized(String val) {
        prefsEditor.putString("saved_customized", val);
        commitEditor(prefsEditor);
        savedCustomized = val;
    }

    public void setSplitActionBar(boolean val) {
        prefsEditor.putBoolean("split_action_bar", val);
        commitEditor(prefsEditor);
        if (splitActionBar != null) {
            splitActionBar.set(val);
        }
    }

    public boolean isBottomBar() {
        if (bottomBar == null) {
            bottomBar = new AtomicBoolean(preferences.getBoolean("bottom_bar", false));
        }
        return bottomBar.get();
    }

    /**
     * Tries decryptSecret(skin, true) first, the mode setSkinList writes, and retries with false
     * if the first result fails the shape check. The check reads charAt(13), so a first result
     * that is shorter than 14 characters and does not start with a comma throws
     * StringIndexOutOfBoundsException; importAll catches it.
     */
    public String decodeSkinList(String skin) {
        String s = AppImpl.settings.decryptSecret(skin, true);
        // fall back to the other decoding when the result does not look like a skin list
        if (!(s.startsWith(",") || (s.charAt(13) == ','))) {
            s = AppImpl.settings.decryptSecret(skin, false);
        }
        return s;
    }

    public void setAutoUpdate(boolean val) {
        prefsEditor.putBoolean("auto_update", val);
        commitEditor(prefsEditor);
        if (autoUpdate != null) {
            autoUpdate.set(val);
        }
    }

    public boolean isAutoFolderPreview() {
        if (autoFolderPreview == null) {
            autoFolderPreview = new AtomicBoolean(preferences.getBoolean("auto_folder_preview", true));
        }
        return autoFolderPreview.get();
    }

    public ViewMode getSortMode() {
        // Fixed values; no stored setting is consulted.
        return ViewMode.DEFAULT;
    }

    public SortMode getSortOrder() {
        return SortMode.NAME_ASC;
    }

    /**
     * Leaves the cached skinList and saved_customized unchanged. If the removed name was the saved
     * one, a later fresh load falls back to the default list.
     */
    public void removeSkin(String name) {
        Editor edit = AppImpl.appContext.getSharedPreferences("Skins", 0).edit();
        edit.remove(name);
        commitEditor(edit);
    }

    /**
     * Kept only in memory: the flag is never written to preferences, starts false and returns to
     * false after clearCache. Calling getEventFlag first creates the holder.
     */
    public void setEventFlag(boolean val) {
        getEventFlag();
        eventFlag.set(val);
    }

    public boolean isOnlyFolderName() {
        if (onlyFolderName == null) {
            onlyFolderName = new AtomicBoolean(preferences.getBoolean("only_folder_name", false));
        }
        return onlyFolderName.get();
    }

    public void setShowBookmarkIcons(boolean val) {
        prefsEditor.putBoolean("show_bookmark_icons", val);
        commitEditor(prefsEditor);
        if (showBookmarkIcons != null) {
            showBookmarkIcons.set(val);
        }
    }

    public boolean isShowSizes() {
        return true;
    }

    public boolean isShowTabBar() {
        if (showTabBar == null) {
            showTabBar = new AtomicBoolean(preferences.getBoolean("show_tab_bar", true));
        }
        return showTabBar.get();
    }

    public boolean isSplitActionBar() {
        if (splitActionBar == null) {
            splitActionBar = new AtomicBoolean(preferences.getBoolean("split_action_bar", false));
        }
        return splitActionBar.get();
    }

    public String getPrimaryFolder() {
        if (primaryFolder == null) {
            primaryFolder = preferences.getString("settings_primary_Folder", null);
        }
        return primaryFolder;
    }

    public String getArchiveEncoding() {
        if (archiveEncoding == null) {
            // Defaults to the charset of the first EncodingList entry.
            archiveEncoding = preferences.getString("archive_encoding", EncodingList.ALL[0].getCharset());
        }
        return archiveEncoding;
    }

    public BookmarkMode getDrawerMode() {
        if (drawerMode == null) {
            // Decodes the stored ordinal the same way as getSearchAlign, with the same range rule.
            drawerMode = BookmarkMode.values()[preferences.getInt("drawer_mode", 0)];
        }
        return drawerMode;
    }

    public String getStartupPass() {
        if (startupPass == null) {
            startupPass = preferences.getString("startup_pass", null);
        }
        return startupPass;
    }

    /**
     * Creates the holder lazily with false, because no stored value exists.
     */
    public boolean getEventFlag() {
        if (eventFlag == null) {
            eventFlag = new AtomicBoolean(false);
        }
        return eventFlag.get();
    }

    public boolean isShowBookmarkIcons() {
        if (showBookmarkIcons == null) {
            showBookmarkIcons = new AtomicBoolean(preferences.getBoolean("show_bookmark_icons", false));
        }
        return showBookmarkIcons.get();
    }

    public boolean isExternalEditor() {
        return false;
    }

    /**
     * Parses the "text_editor" string with Properties.load. The empty default yields empty
     * Properties, so callers need their own defaults for missing keys. An IOException is ignored,
     * and whatever had been loaded is kept.
     */
    public Properties getTextEditorProps() {
        if (textEditorProps == null) {
            Properties p = new Properties();
            ByteArrayInputStream stream = null;
            try {
                stream = new ByteArrayInputStream(preferences.getString("text_editor", "")
                        .getBytes());
                p.load(stream);
            } catch (IOException e) {
            } finally {
                IoUtils.closeQuietly(stream);
            }
            textEditorProps = p;

        }
        return textEditorProps;
    }

    public String getSavedCustomized() {
        if (savedCustomized == null) {
            savedCustomized = preferences.getString("saved_customized", null);
        }
        return savedCustomized;
    }

    /**
     * Falls back to createDefaultSkinList when no customized name is saved, when its Skins entry
     * is missing or empty, or when the entry lacks the "#" marker. Only in the stored-entry branch
     * is the result, parsed or substituted, padded to listSize.
     */
    public List getSkinList() {
        if (skinList == null) {
            String key = getSavedCustomized();
            if (TextUtils.isEmpty(key)) {
                skinList = createDefaultSkinList();
            } else {
                SharedPreferences pref = AppImpl.appContext.getSharedPreferences("Skins", 0);
                String str = pref.getString(key, null);
                if (TextUtils.isEmpty(str)) {
                    skinList = createDefaultSkinList();
                } else {
                    skinList = parseSkinList(str);
                    if (skinList == null) {
                        skinList = createDefaultSkinList();
                    }
                    while (skinList.size() < listSize) {// fill
                        skinList.add("");
                    }
                }

            }

        }
        return skinList;
    }

    public boolean isOverflowOnTop() {
        // These flags are read from preferences on every call and never cached, so clearCache does
        // not affect them.
        return preferences.getBoolean("overflow_on_top", false);
    }

    public boolean isTabIndicatorHidden() {
        return preferences.getBoolean("hide_tab_indicator", false);
    }

    // Loading of details and thumbnails normally pauses while a list is flung.
    public boolean isScrollPauseDisabled() {
        return preferences.getBoolean("no_scroll_pause", false);
    }

    // Whether folders without their own setting show hidden files.
    public boolean isHiddenByDefault() {
        return preferences.getBoolean("show_hidden", false);
    }

    // The "folder name in tabs" setting of More, read the other way round.
    public boolean isFullPathTitle() {
        return !isOnlyFolderName();
    }

    public boolean isCompactPaths() {
        // Defaults to false when never stored.
        return preferences.getBoolean("compact_paths", false);
    }

    // A folder's ".preview" file is normally shown as its thumbnail.
    public boolean ignorePreviewFiles() {
        return preferences.getBoolean("ignore_preview_files", false);
    }

    // Whether media lists include hidden files and files in hidden folders.
    public boolean getMediaOptions() {
        return preferences.getBoolean("media_show_hidden", false);
    }

}
