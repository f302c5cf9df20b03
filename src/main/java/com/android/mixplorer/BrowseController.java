/*
 * Sits between BrowseActivity and its widgets: it reads pages from the activity's MiPager, reaches
 * each page's FileListAdapter through adapterOf, and hands loading back to the activity through
 * browse and reload. File commands mostly become a task id in the activity's task manager, created
 * by createOperation and run later by runOperation, with dialogs and callback objects (built with
 * this controller) carrying the user's answers in between. The selecting flag is shared by all
 * pages, whose adapters enter and leave selection mode together. The drawer list is rebuilt from
 * the settings store's bookmarks or history whenever either changes.
 */
package com.android.mixplorer;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Icon;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.miwidgets.FileListView;
import com.android.miwidgets.MiDraggableListView;
import com.android.miwidgets.MiDrawer;
import com.android.miwidgets.MiPager;
import com.android.miwidgets.MiTabHost;
import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.archive.EncryptedArchiveFs;
import com.android.mixplorer.archive.FileSystemRegistry;
import com.android.mixplorer.archive.ProtocolHandler;
import com.android.mixplorer.archive.SearchMode;
import com.android.mixplorer.archive.SearchParam;
import com.android.mixplorer.dialogs.ArchiveDialog;
import com.android.mixplorer.dialogs.BaseDialog;
import com.android.mixplorer.dialogs.HashFragment;
import com.android.mixplorer.dialogs.ListDialog;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.dialogs.MessageDialog;
import com.android.mixplorer.dialogs.NetworkDialog;
import com.android.mixplorer.dialogs.OperationDialog;
import com.android.mixplorer.dialogs.PermissionCallback;
import com.android.mixplorer.dialogs.PermissionDialog;
import com.android.mixplorer.dialogs.SearchDialog;
import com.android.mixplorer.dialogs.TextInputDialog;
import com.android.mixplorer.listing.AdapterStyle;
import com.android.mixplorer.listing.BaseSelectAdapter;
import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.listing.ItemAdapter;
import com.android.mixplorer.menu.Dimens;
import com.android.mixplorer.menu.FileIcons;
import com.android.mixplorer.menu.FileOpener;
import com.android.mixplorer.menu.FileTypes;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.menu.OperationTask;
import com.android.mixplorer.menu.OperationType;
import com.android.mixplorer.menu.StorageVolume;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileType;
import com.android.mixplorer.options.BitmapUtils;
import com.android.mixplorer.options.FileUtils;
import com.android.mixplorer.options.PickMode;
import com.android.mixplorer.options.SortMode;
import com.android.mixplorer.options.ViewMode;
import com.android.util.EncodingList;
import com.android.util.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The controller of the browse screen: pages and tabs of the pager, selection, menus, drawer and
 * the hand-off of file commands. Created by BrowseActivity once its pages exist.
 */
public class BrowseController {
    /** Bookmark, history and tab entries keep at most this many history rows. */
    private static final int MAX_HISTORY = 50;

    /** The 18 cloud storages offered by addCloud, as icon id and name. */
    private static final int[] CLOUD_ICONS = { R.drawable.net_baidu, R.drawable.net_box, R.drawable.net_copy,
            R.drawable.net_dropbox, R.drawable.net_forsync, R.drawable.net_gdrive, R.drawable.net_hidrive,
            R.drawable.net_hubic, R.drawable.net_idrive, R.drawable.net_kanbox, R.drawable.net_kuaipan,
            R.drawable.net_mediafire, R.drawable.net_mega, R.drawable.net_meo, R.drawable.net_onedrive,
            R.drawable.net_rapid_share, R.drawable.net_sugarsync, R.drawable.net_vdisk };
    /**
     * Same order and length as CLOUD_ICONS; addCloud pairs the two arrays by index, so an entry
     * added to one must be added to the other at the same place.
     */
    private static final String[] CLOUD_NAMES = { "Baidu", "Box", "Copy", "Dropbox", "4shared", "Google Drive",
            "HiDrive", "hubiC", "IDrive", "Kanbox", "Kuaipan", "MediaFire", "MEGA", "MEO", "OneDrive",
            "RapidShare", "SugarSync", "VDisk" };
    /** The network storages offered by addCloud beside the clouds; a row's key is the handler's ordinal. */
    private static final ProtocolHandler[] NETWORK_TYPES = { ProtocolHandler.FTP, ProtocolHandler.FTPS,
            ProtocolHandler.FTPES, ProtocolHandler.SFTP, ProtocolHandler.SMB, ProtocolHandler.WEBDAV,
            ProtocolHandler.WEBDAVS, ProtocolHandler.MTP };

    final BrowseActivity activity;

    /**
     * A Handler for the thread that built the controller; destroy removes every callback and
     * message posted to it.
     */
    final Handler handler = new Handler();

    final ActionBarManager actionBar;

    final MediaTagEditor tagEditor;

    final RecentSearchSet recentSearches;

    private final FileTypes fileTypes = new FileTypes();

    /** The side drawer and its pane (drawer_left, which holds drawer_list). */
    MiDrawer drawer;
    View drawerView;
    /**
     * Set only by addDrawerHeader; they stay null when the drawer pane is not a ViewGroup, and
     * updateDrawerHeader then does nothing.
     */
    private TextView drawerTitle, drawerCount, drawerAction;

    /** Set by the cancel button of a list operation (ListOperationTask reads it per item). */
    boolean cancelled;
    /** Set by the cancel button of a tag save (SaveTagsTask reads it per file). */
    boolean pendingRefresh;
    boolean drawerOpen;
    /** History rows changed since the drawer last listed them. */
    boolean historyDirty = true;
    /**
     * Mirrors the lock passed to MiDrawer.setLocked; while it is set, toggleDrawer does nothing.
     */
    private boolean drawerLocked;
    /**
     * One flag for all pages: startSelection and endSelection switch every page's adapter
     * together, and toggleSelection ends the mode only when the selection across all pages is
     * empty.
     */
    private boolean selecting;

    /** Shared files that arrived before the listing; applied once it is loaded. */
    private Set pendingSelection;

    /** Progress of a list operation (share, pick of remote files). */
    OperationDialog progressDialog;
    /** Progress of a tag save (MediaTagEditor). */
    OperationDialog settings;

    /** Path of the last page browsed. */
    String currentPath;

    /** History rows as shown in the drawer, newest first. */
    final List historyItems = new ArrayList();

    /** Load state handed to the next AsyncLoader of a page, by page id. */
    private final Map<Integer, ListState> panelStates = new HashMap<Integer, ListState>();

    public BrowseController(BrowseActivity activity) {
        this.activity = activity;
        this.recentSearches = new RecentSearchSet(this);
        this.tagEditor = new MediaTagEditor(this);
        ((TaskHost) activity.getTaskManager().getListener()).controller = this;
        // actionBar is still null while initDrawer runs, so nothing reached from initDrawer may
        // use it.
        initDrawer();
        this.actionBar = new ActionBarManager(this);
    }

    // ---------------------------------------------------------------- accessors

    public BrowseActivity getActivity() {
        return activity;
    }

    public MiPager getPager() {
        return activity.getPager();
    }

    public FileListView getCurrentList() {
        return activity.getCurrentPage();
    }

    /** The MediaStore helper behind category listings, searches and the storage bar. */
    public FileTypes getFileTypes() {
        return fileTypes;
    }

    public List<OperationTask> getTasks() {
        return activity.getTaskManager().getTasks();
    }

    /** The progress dialog of the running file operation, or null. */
    public OperationDialog getProgressDialog() {
        return activity.getTaskManager().getQueue();
    }

    /** The selected items of every page. */
    public Set<FileItem> getSelection() {
        // A LinkedHashSet keeps page order and holds an item selected in two pages once, by
        // FileItem equality.
        Set<FileItem> selection = new LinkedHashSet<FileItem>();
        int count = getPager().getChildCount();
        for (int i = 0; i < count; i++) {
            selection.addAll(adapterOf(pageAt(i)).getSelectedItems());
        }
        return selection;
    }

    /** Files (x) and folders (y) selected in all pages. */
    public Point getSelectionCounts() {
        Point counts = new Point();
        int count = getPager().getChildCount();
        for (int i = 0; i < count; i++) {
            Point page = adapterOf(pageAt(i)).getCounts();
            counts.x += page.x;
            counts.y += page.y;
        }
        return counts;
    }

    /** The state the page's next load starts from; a stored one is handed over once. */
    public ListState getPanelState(FileListView list) {
        ListState state;
        synchronized (panelStates) {
            // Every use of panelStates locks the map itself; removing hands the state to this load
            // only, and a page with nothing stored gets a fresh ListState.
            state = panelStates.remove(list.getId());
        }
        return state != null ? state : new ListState(this);
    }

    static FileListAdapter adapterOf(FileListView list) {
        // Every page must carry a FileListAdapter; any other adapter fails the cast.
        return (FileListAdapter) list.getAdapter();
    }

    private FileListView pageAt(int index) {
        return (FileListView) getPager().getPageView(index);
    }

    private String homePath() {
        String home = AppImpl.appSettings.getPrimaryFolder();
        // An empty or unset primary-folder setting falls back to the primary storage volume's
        // path.
        return TextUtils.isEmpty(home) ? AppImpl.bookmarks.getPrimaryVolume().path : home;
    }

    // ---------------------------------------------------------------- lifecycle and keys

    public void destroy() {
        // null removes every pending callback and message at once; then the settings listener is
        // detached and the open tabs are saved.
        handler.removeCallbacksAndMessages(null);
        AppImpl.settings.setListener(null);
        storeTabs();
    }

    public void pause() {
        // Tabs are saved on every pause, not only in destroy, so they are stored even if destroy
        // never runs.
        storeTabs();
        int count = getPager().getChildCount();
        for (int i = 0; i < count; i++) {
            adapterOf(pageAt(i)).onPause();
        }
    }

    public void resume() {
        FileListView list = getCurrentList();
        if (list != null) {
            // Redraws the visible rows so marks and settings changed while away show up.
            list.invalidateViews();
        }
    }

    public void onConfigurationChanged(Configuration config) {
        // The page width changes with the configuration, so every page's column count is worked
        // out again.
        getPager().applyConfiguration(config);
        actionBar.onConfigChanged(config);
        int count = getPager().getChildCount();
        for (int i = 0; i < count; i++) {
            applyColumns(pageAt(i));
        }
    }

    /** Back: closes the drawer, ends the selection, clears a filter, goes up. True lets the activity finish. */
    public boolean handleBack() {
        // The checks run in this order and the first that applies takes the key; e.g. with a
        // filter active in a subfolder, Back clears the filter and the next Back goes up.
        if (drawer != null && drawer.isOpen()) {
            drawer.animateToState(true, false);
            return false;
        }
        if (selecting) {
            endSelection();
            return false;
        }
        FileListView list = getCurrentList();
        FileListAdapter adapter = adapterOf(list);
        if (!TextUtils.isEmpty(adapter.getSavedQuery())) {
            setFilter(null);
            return false;
        }
        String path = adapter.getPath();
        // Going up stops at virtual paths and at the home folder, where Back falls through to the
        // activity.
        if (!FileUtils.isVirtualPath(path) && !path.equals(homePath())) {
            String parent = FileUtils.getParent(path);
            // An empty parent, or one equal to the path as at a root, ends it too.
            if (!TextUtils.isEmpty(parent) && !parent.equals(path)) {
                // The folder just left is passed as selectPath so it is selected in the parent's
                // listing.
                browse(list, parent, path);
                return false;
            }
        }
        return true;
    }

    /** Menu and search keys open the main menu and the search; true lets the activity handle the key. */
    public boolean handleKey(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // While locked the menu key is swallowed without showing a menu.
            if (!isLocked()) {
                actionBar.showMainMenu(null);
            }
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            search(getCurrentList());
            return false;
        }
        return true;
    }

    /** The app lock is on until the startup key was given (or set empty). */
    public boolean isLocked() {
        String key = AppImpl.appSettings.getStartupPass();
        // Once AppImpl.running is set nothing is locked; before that a null key locks and an empty
        // one does not.
        return !AppImpl.running && (key == null || key.length() > 0);
    }

    public boolean isSelectionMode() {
        return selecting;
    }

    /** Hidden: a dot name or a name marked hidden, unless the folder shows hidden items. */
    public boolean isHidden(String path, boolean ignoreFolder) {
        String name = FileUtils.getName(path);
        // && binds tighter than ||: hidden is either a name starting with a dot, or a path whose
        // hashCode is in the hidden set.
        boolean hidden = name != null && name.startsWith(".") || AppImpl.appSettings.isHiddenFile(path.hashCode());
        // ignoreFolder asks only whether the item is hidden in itself; otherwise a folder set to
        // show hidden items makes its children count as not hidden.
        if (!hidden || ignoreFolder) {
            return hidden;
        }
        String folder = FileUtils.getParent(path);
        // Read from the parent's HIDDEN preference, or the path's own when it has no parent; only
        // an explicit TRUE shows hidden items.
        return !Boolean.TRUE.equals(AppImpl.settings.getPreference(folder != null ? folder : path, MenuType.HIDDEN));
    }

    /** True while a move task takes the path from its place. */
    public boolean canMoveTo(String path, boolean isDir) {
        return activity.getTaskManager().isBeingMoved(path, isDir);
    }

    // ---------------------------------------------------------------- browse and reload

    /** Shows path in the page; null means the home folder. */
    public void browse(FileListView list, String path) {
        browse(list, path, null);
    }

    private void browse(FileListView list, String path, String selectPath) {
        if (path == null) {
            path = homePath();
        }
        // Changing folder ends selection in all pages, since the selected items belong to the old
        // listing.
        if (selecting) {
            endSelection();
        }
        synchronized (panelStates) {
            // A scroll place stored for the page's old folder is dropped before the new folder
            // loads.
            panelStates.remove(list.getId());
        }
        // prepareAdapter points the page's adapter at path before reload reads it.
        activity.prepareAdapter(list, path);
        currentPath = path;
        // Every browse is recorded in history; addHistory leaves out search paths.
        addHistory(path);
        reload(list, selectPath);
        // Only the focused page drives the bar and the background refresh; a page in the
        // background just loads.
        if (list == getCurrentList()) {
            actionBar.bindList(list);
            activity.refreshInBackground(path, false);
        }
        updateTitle(list);
    }

    /** Lists the page's folder again; selectPath, when given, is selected after loading. */
    public void reload(FileListView list, String selectPath) {
        FileListAdapter adapter = adapterOf(list);
        // A changed path or an empty listing stores nothing, so getPanelState hands the next load
        // a fresh ListState.
        if (!adapter.isPathChanged() && adapter.getCount() > 0) {
            // The same folder listed again keeps its scroll place (SelectionRestorer reads it).
            synchronized (panelStates) {
                // The second value is the page's view-mode ordinal, 0 when it has none.
                panelStates.put(list.getId(), new ListState(this, list.getFirstVisiblePosition(),
                        adapter.getPrefs() == null ? 0 : adapter.getPrefs().ordinal(), null));
            }
        }
        // Columns follow the current view mode, which applyValue may have changed just before
        // calling reload.
        applyColumns(list);
        adapter.setNeedsQuery(false);
        activity.reloadPage(list, selectPath);
    }

    /**
     * The grid's columns for the page's view mode: a list mode takes one column the page wide,
     * a grid as many thumbnail cells (twice as wide for the large grid) as the page holds.
     */
    void applyColumns(FileListView list) {
        FileListAdapter adapter = adapterOf(list);
        ViewMode mode = adapter.getPrefs() != null ? adapter.getPrefs() : ViewMode.DEFAULT;
        int width = getPager().getPageWidth(list);
        // Example: with thumbSize 96 and SPACING_XL 8, a grid cell is 112 px, so a 720 px page
        // gets 6 columns; a GRID_LARGE cell is 208 px and gives 3.
        int cell = BitmapUtils.thumbSize * (mode == ViewMode.GRID_LARGE ? 2 : 1) + Dimens.SPACING_XL * 2;
        // Never below one column, even on a page narrower than one cell.
        int span = mode.isList() ? 1 : Math.max(1, width / cell);
        list.setNumColumns(span);
        adapter.setSpanCount(span);
        // setColumnCount receives the page width over the span, e.g. 720 / 6 = 120; integer
        // division drops any remainder.
        adapter.setColumnCount(width / span);
    }

    public void refresh() {
        refresh((String) null);
    }

    /** Reloads every page showing path, or the current page for null. */
    public void refresh(String path) {
        if (path == null) {
            reload(getCurrentList(), null);
            return;
        }
        int count = getPager().getChildCount();
        for (int i = 0; i < count; i++) {
            FileListView list = pageAt(i);
            // Several pages may show the same folder; each one is reloaded.
            if (path.equals(adapterOf(list).getPath())) {
                reload(list, null);
            }
        }
    }

    public void refreshAll() {
        int count = getPager().getChildCount();
        for (int i = 0; i < count; i++) {
            reload(pageAt(i), null);
        }
    }

    /** Reloads one page, keeping its scroll place unless resetScroll. */
    public void refreshList(FileListView list, boolean resetScroll) {
        if (resetScroll) {
            list.setSelection(0);
        }
        reload(list, null);
    }

    /** Runs on the loader's thread once all items are in: sorts and re-applies the filter. */
    public void refreshPanel(FileListView list, boolean keepFilter) {
        FileListAdapter adapter = adapterOf(list);
        // Only BaseSelectAdapter adapters sort; any other FileListAdapter keeps its load order.
        if (adapter instanceof BaseSelectAdapter) {
            ((BaseSelectAdapter) adapter).sortItems();
        }
        // The saved query is applied again so the fresh items still honour the active filter.
        if (keepFilter && !TextUtils.isEmpty(adapter.getSavedQuery())) {
            adapter.refreshQuery(adapter.getSavedQuery(), AppImpl.appSettings.getSearchAlign());
        }
    }

    /** Redraws the page and its empty text after its items changed. */
    public void updateView(FileListView list) {
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        // The empty text is worked out again right after the data change.
        activity.updateEmptyState(list);
        // Pages out of focus change silently; only the focused one updates the bar's counts.
        if (list == getCurrentList()) {
            actionBar.scheduleStatusUpdate(list, adapterOf(list).getCountPoint(), false, false);
        }
    }

    /** The counts of a page's listing: the bar shows them for the focused page. */
    public void updatePaneInfo(FileListView list, Point counts, boolean pathChanged) {
        if (list == getCurrentList()) {
            actionBar.scheduleStatusUpdate(list, counts, false, pathChanged);
        }
    }

    /** The current page's folder went away (moved): shows path, or the parent folder for null. */
    public void goToPath(String path) {
        FileListView list = getCurrentList();
        browse(list, path != null ? path : FileUtils.getParent(adapterOf(list).getPath()));
    }

    /** A copy or move ended: a finished move's task leaves the list (id -1 keeps all). */
    public void finishTask(int id, boolean remove) {
        if (remove && id >= 0) {
            activity.getTaskManager().removeTask(id);
        }
        actionBar.updateTaskBadge(-1, false);
    }

    /** The page's items changed (find filter): the bar shows the selection in it. */
    public void updateSelection(FileListView list, boolean changed) {
        if (selecting && changed) {
            actionBar.updateSelectionInfo(adapterOf(list));
        }
    }

    public void onPaneUpdated(FileListView list) {
        activity.updateEmptyState(list);
        // A selection waiting for the focused page is applied now; if another page finished first,
        // pendingSelection stays set.
        if (pendingSelection != null && list == getCurrentList()) {
            applySelection(pendingSelection, false);
        }
    }

    /** Shows or hides the page's progress circle. */
    public void showProgress(FileListView list, boolean visible) {
        activity.setProgressVisible(list, visible);
    }

    /** Scrolls the page to position.x (when not negative), smoothly if animate. */
    public void setScroll(FileListView list, Point position, boolean animate) {
        if (position == null || position.x < 0) {
            return;
        }
        if (animate) {
            list.smoothScrollToPosition(position.x);
        } else {
            list.setSelection(position.x);
        }
    }

    /** Selects and shows the item with path in the page. */
    public void selectPath(FileListView list, String path) {
        FileListAdapter adapter = adapterOf(list);
        int count = adapter.getCount();
        // Linear scan by path string: the first match wins, and a path not in the listing leaves
        // the page as it is.
        for (int i = 0; i < count; i++) {
            FileItem item = adapter.getItemAt(i);
            if (item != null && path.equals(item.getPath())) {
                list.setSelection(i);
                // The focus position marks the row in the adapter; the notify redraws it with the
                // mark.
                adapter.setFocusPosition(i);
                ((BaseAdapter) adapter).notifyDataSetChanged();
                return;
            }
        }
    }

    public void openPath(String path) {
        openPath(getCurrentList(), path);
    }

    /** Opens path in the page: a folder is browsed, a file opened from its folder. */
    public void openPath(FileListView list, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // A server bookmark opens at its start folder (remote=), "" when it has none.
        RemoteEntry server = FileUtils.isRemotePath(path) ? AppImpl.settings.getEntry(path, MenuType.BOOKMARK) : null;
        // Only paths saved as server bookmarks are extended; other remote paths are used as given.
        if (server != null) {
            path = path + server.getRemotePath();
        }
        // Anything that is not a plain local file (remote, virtual, a folder or a missing path) is
        // browsed; a local file is shown in its folder first.
        if (FileUtils.isRemotePath(path) || FileUtils.isVirtualPath(path) || !new File(path).isFile()) {
            browse(list, path);
        } else {
            browse(list, FileUtils.getParent(path), path);
            // openFile only selects path in the page, or reloads the still empty page selecting
            // it; it does not start another app.
            openFile(path);
        }
    }

    /** From the drawer: open in a new tab or in the current page. */
    public void navigateTo(String path, String selectPath, boolean newTab, boolean focus) {
        if (newTab) {
            openTab(path, selectPath, false, focus);
        } else {
            browse(getCurrentList(), path, selectPath);
        }
    }

    /** Loads the current page first time (selecting a file given by an intent) or opens the file. */
    public void openFile(String path) {
        FileListView list = getCurrentList();
        // An empty page has not loaded yet, so path goes to the load as its selectPath; otherwise
        // it is selected among the current items.
        if (adapterOf(list).getCount() == 0) {
            reload(list, path);
        } else if (path != null) {
            selectPath(list, path);
        }
        actionBar.bindList(list);
        updateTitle(list);
        activity.refreshInBackground(adapterOf(list).getPath(), false);
    }

    /** A tap on an item: folders and archives are browsed, files opened or picked. */
    public void openItem(FileListView list, FileItem item) {
        if (item == null) {
            return;
        }
        // && binds before ||: folders always browse, and zip archives browse unless the app is
        // picking, where they are picked like other files.
        if (item.isDirectory() || FileUtils.isZipFile(item.getPath()) && activity.getMode() != PickMode.PICK) {
            browse(list, item.getPath());
        } else if (activity.getMode() != PickMode.NORMAL) {
            Set<FileItem> files = new HashSet<FileItem>();
            files.add(item);
            pickFiles(files);
        } else {
            FileOpener.openFile(activity, item, false, false);
        }
    }

    /** Opens a drawer row: its first extra is the path. */
    public void openItem(ListItem item) {
        if (item != null) {
            openPath((String) item.getExtra(0));
        }
    }

    /** Edits a drawer row (a bookmark: rename); null clears the history. */
    public void editItem(ListItem item) {
        if (item == null) {
            clearHistory();
            return;
        }
        // Only bookmarks can be renamed; a history row without a bookmark does nothing.
        RemoteEntry entry = AppImpl.settings.getEntry((String) item.getExtra(0), MenuType.BOOKMARK);
        if (entry != null) {
            new TextInputDialog(activity, StringResources.getPlainString(R.string.rename), null, entry.getName(), "",
                    new BookmarkRenameCallback(this, entry), 0, entry.getName() == null ? 0 : entry.getName().length()).show();
        }
    }

    /** The action icon of a drawer row: a server is edited, a bookmark renamed or removed. */
    public void onItemAction(ListItem item) {
        String path = (String) item.getExtra(0);
        // Rows whose path is not a bookmark, such as history rows, have no action.
        if (!AppImpl.settings.containsUri(path, MenuType.BOOKMARK)) {
            return;
        }
        // A server reopens the server dialog for editing, with the protocol taken from its path.
        if (FileUtils.isRemotePath(path)) {
            addCloud(this, item, ProtocolHandler.fromPath(path), getCurrentList());
            return;
        }
        ListDialog dialog = new ListDialog(activity, String.valueOf(item.getTitle()), null);
        // Row keys 0 and 1 are the indexes BookmarkActionListener tests.
        dialog.setItems(new ListItem[] { new ListItem(0, null, StringResources.getPlainString(R.string.rename)),
                new ListItem(1, null, StringResources.getPlainString(R.string.remove)) },
                new BookmarkActionListener(this, dialog, item));
        dialog.show();
    }

    /** Opens the value picked from a view, sort or server list. */
    void applyValue(FileListView list, Object value) {
        // The popup closes before the change is applied.
        activity.contentHelper.dismiss();
        FileListAdapter adapter = adapterOf(list);
        if (value instanceof ViewMode) {
            ViewMode mode = (ViewMode) value;
            // Saved per folder as a properties line under the page's path, replacing any earlier
            // view record for it (savePreference).
            savePreference(MenuType.VIEW, adapter.getPath(), "view=" + mode.ordinal());
            adapter.setPrefs(mode);
            actionBar.setViewIcon(mode);
            reload(list, null);
        } else if (value instanceof SortMode) {
            SortMode mode = (SortMode) value;
            // Two lines: the sort ordinal and the folders-first flag taken from the mode's enabled
            // field.
            savePreference(MenuType.SORT, adapter.getPath(), "sort=" + mode.ordinal() + "\nsort_folders_first=" + mode.enabled);
            adapter.setFileManager(mode);
            actionBar.setSortIcon(mode);
            reload(list, null);
        } else if (value instanceof String) {
            openPath(list, (String) value);
        }
    }

    /** Stores a per-folder view, sort or hidden setting in place of the folder's old one. */
    private void savePreference(MenuType type, String path, String properties) {
        // Removing first keeps at most one record per folder and type; the three empty strings are
        // left empty for a plain folder record.
        AppImpl.settings.removeUri(path, type.ordinal());
        AppImpl.settings.addUri(type.ordinal(), path, "", "", "", properties);
    }

    // ---------------------------------------------------------------- pages and tabs

    /** The pager settled on another page (or the same one after an intent). */
    public void onPageChanged(String selectPath) {
        FileListView list = getCurrentList();
        FileListAdapter adapter = adapterOf(list);
        // currentPath follows the focused page, not only the last browse.
        currentPath = adapter.getPath();
        // Reloads a page that never loaded, or one whose folder changed when a file is to be
        // selected; otherwise the file is only selected.
        if (adapter.getCount() == 0 || selectPath != null && adapter.isPathChanged()) {
            reload(list, selectPath);
        } else if (selectPath != null) {
            selectPath(list, selectPath);
        }
        actionBar.bindList(list);
        updateTitle(list);
        activity.refreshInBackground(currentPath, false);
        // Keeps the tab strip's highlight on the focused page.
        activity.getTabHost().setTabIndex(getPager().getFocusedPage());
    }

    public void selectPage(String selectPath, int position) {
        // An out-of-range position keeps the current page, which still goes through the
        // page-change steps.
        if (position >= 0 && position < getPager().getChildCount()) {
            getPager().setPage(position, false);
        }
        onPageChanged(selectPath);
    }

    /** Swiped beyond the last page: a new tab when the setting asks for it. */
    public void onNextPage() {
        if (AppImpl.appSettings.isSwipeNewTab()) {
            openTab(homePath(), null, false, true);
        }
    }

    public void onLastPage() {
        onPageChanged(null);
    }

    /** Adds a page for path; first puts it in front, focus shows it. */
    public void openTab(String path, String selectPath, boolean first, boolean focus) {
        MiPager pager = getPager();
        activity.addPage(path);
        // addPage appends, so the new page is the last child.
        int index = pager.getChildCount() - 1;
        if (first) {
            // With first the page view moves to index 0 and the tabs are rebuilt, since every
            // later tab shifts by one.
            View page = pager.getChildAt(index);
            pager.removeViewAt(index);
            pager.addView(page, 0);
            index = 0;
            rebuildTabs();
        }
        FileListView list = (FileListView) pager.getPageView(index);
        // The new page loads even when it is not focused.
        reload(list, selectPath);
        if (focus) {
            pager.setPage(index, false);
            // Focusing runs the page-change steps at once: bar binding, title, background refresh
            // and tab highlight.
            onPageChanged(null);
        }
    }

    public void closeTab(int index) {
        activity.removePage(index);
    }

    /** Closes the tabs left (previous true) or right (false) of index, or all others (null). */
    public void closeTabs(int index, AtomicBoolean previous) {
        activity.removePagesFrom(index, previous);
    }

    /** Lists the tabs to jump to one. */
    public void jumpToTab() {
        int count = getPager().getChildCount();
        ListItem[] items = new ListItem[count];
        for (int i = 0; i < count; i++) {
            // Row keys are page indexes; the focused page is preselected.
            items[i] = new ListItem(i, null, formatPath(adapterOf(pageAt(i)).getPath(), true));
        }
        ListDialog dialog = new ListDialog(activity, StringResources.getPlainString(R.string.menu_jump_to), null);
        dialog.setItemsSelected(items, new ListItemClickListener(this), getPager().getFocusedPage());
        dialog.show();
    }

    /** Keeps the current tab only and shows the home folder in it. */
    public void resetTabs() {
        // null as the direction closes every page but the focused one (see closeTabs).
        activity.removePagesFrom(getPager().getFocusedPage(), null);
        browse(getCurrentList(), homePath());
    }

    public void saveTabs() {
        storeTabs();
        FileUtils.showToast(activity, R.string.done);
    }

    private void storeTabs() {
        // A LinkedHashSet keeps tab order and stores a folder open in two tabs only once.
        Set paths = new LinkedHashSet(getPager().getTabUris());
        // Replaces every TAB record at once with the current paths.
        AppImpl.settings.replaceUris(MenuType.TAB.ordinal(), paths);
    }

    /** The tab bar was shown, hidden or reordered: titles are set again. */
    public void onTabsChanged() {
        rebuildTabs();
        updateTitle(getCurrentList());
    }

    private void rebuildTabs() {
        MiTabHost tabHost = activity.getTabHost();
        // Tabs are rebuilt from scratch in page order, each titled from its page's path.
        tabHost.clearTabs();
        int count = getPager().getChildCount();
        for (int i = 0; i < count; i++) {
            tabHost.addTab(tabHost.newTab().setListener(activity)
                    .setTitle(FileUtils.getTabTitle(formatPath(adapterOf(pageAt(i)).getPath(), true))));
        }
        tabHost.setTabIndex(getPager().getFocusedPage());
    }

    public void showTabMenu(View anchor, int index, boolean isAnchor) {
        actionBar.showTabMenu(anchor, index, isAnchor);
    }

    public void updateTitle(FileListView list) {
        if (list != null) {
            updateTitle(list, adapterOf(list).getPath());
        }
    }

    /** The title of the focused page; null takes the current page's path. */
    public void updateTitle(String path) {
        updateTitle(getCurrentList(), path);
    }

    /** Shows path as the focused page's tab title and in the bar. */
    public void updateTitle(FileListView list, String path) {
        if (path == null) {
            path = adapterOf(list).getPath();
        }
        // Only the focused page's title is shown; calls for background pages do nothing.
        if (list == getCurrentList()) {
            activity.setTabPath(FileUtils.getTabTitle(formatPath(path, true)));
            updatePath(path, false);
        }
    }

    /** Shows path in the bar's path field. */
    public void updatePath(String path, boolean selectionChanged) {
        FileListView list = getCurrentList();
        actionBar.scheduleNavPath(list, formatPath(path, false));
        // The path counts as changed unless the update came from a selection change.
        actionBar.scheduleStatusUpdate(list, adapterOf(list).getCountPoint(), false, !selectionChanged);
    }

    /** A path as shown to the user; forTitle names a storage root by its label. */
    public static String formatPath(String path, boolean forTitle) {
        if (path == null) {
            // null gives an empty string, so a page without a path still gets a title.
            return "";
        }
        // Category pages show the category's name instead of a path.
        if (FileUtils.isCategoryPath(path)) {
            return StringResources.getPlainString(FileTypes.getCategory(UriUtils.rebuildUri(path)).getNameRes());
        }
        String display = FileUtils.getDisplayPath(path);
        if (forTitle && AppImpl.bookmarks != null) {
            StorageVolume volume = AppImpl.bookmarks.getVolumeOf(path);
            // Only a storage root itself takes its label; a folder inside it keeps the display
            // path.
            if (volume != null && volume.path.equals(path) && !TextUtils.isEmpty(volume.label)) {
                return volume.label;
            }
        }
        return display;
    }

    // ---------------------------------------------------------------- selection

    /** A tap in selection mode or a long press: toggles the item; the first one starts selecting. */
    public boolean toggleSelection(FileListView list, int position, boolean longPress) {
        FileListAdapter adapter = adapterOf(list);
        // Positions outside the listing are ignored and report false.
        if (position < 0 || position >= adapter.getCount()) {
            return false;
        }
        if (!selecting) {
            // The first toggle puts every page into selection mode.
            startSelection();
        }
        adapter.toggleItem(position);
        // The selection spans all pages, so the mode ends only when no page has anything selected.
        if (getSelection().isEmpty()) {
            endSelection();
        } else {
            actionBar.updateSelectionInfo(adapter);
        }
        return true;
    }

    private void startSelection() {
        selecting = true;
        int count = getPager().getChildCount();
        for (int i = 0; i < count; i++) {
            adapterOf(pageAt(i)).enterSelectionMode();
        }
        actionBar.enterNormalMode();
    }

    /**
     * Selects the given items (files shared to the app) where the current page lists them; files
     * listed elsewhere go into a copy task, to be pasted from the task list.
     */
    public void applySelection(Set items, boolean keepOthers) {
        if (items == null || items.isEmpty()) {
            return;
        }
        FileListView list = getCurrentList();
        FileListAdapter adapter = adapterOf(list);
        // The pendingSelection check lets the call from onPaneUpdated through even if the listing
        // came back empty, so a deferred selection is never deferred twice.
        if (adapter.getCount() == 0 && pendingSelection == null) {
            // Still loading: onPaneUpdated applies it to the finished listing.
            pendingSelection = items;
            return;
        }
        // Cleared before applying, so onPaneUpdated does not apply the same set again.
        pendingSelection = null;
        Set<FileItem> elsewhere = new HashSet<FileItem>();
        for (Object o : items) {
            // A negative index means this page does not list the item.
            if (adapter.indexOfItem((FileItem) o) < 0) {
                elsewhere.add((FileItem) o);
            }
        }
        if (!elsewhere.isEmpty()) {
            // Items not listed here go together into one copy task, with notify set.
            createOperation(elsewhere, OperationType.COPY, true);
            actionBar.updateTaskBadge(-1, false);
        }
        // Example: three items shared and one listed here gives a copy task for two and one
        // selected row; with none listed, selection mode is not started.
        if (elsewhere.size() == items.size()) {
            return;
        }
        // keepOthers false clears this page's earlier selection first; other pages keep theirs.
        if (!keepOthers) {
            adapter.deselectAll();
        }
        if (!selecting) {
            startSelection();
        }
        for (Object o : items) {
            int index = adapter.indexOfItem((FileItem) o);
            // toggleItem flips, so items already selected are skipped to keep them selected.
            if (index >= 0 && !adapter.getSelectedItems().contains(o)) {
                adapter.toggleItem(index);
            }
        }
        actionBar.updateSelectionInfo(adapter);
    }

    /** Select all starts selection mode first. */
    public void prepareSelectAll() {
        if (!selecting) {
            startSelection();
        }
    }

    public void endSelection() {
        selecting = false;
        int count = getPager().getChildCount();
        for (int i = 0; i < count; i++) {
            adapterOf(pageAt(i)).exitSelectionMode();
        }
        getPager().setDragContains(null);
        actionBar.leaveNormalMode();
        FileListView list = getCurrentList();
        actionBar.scheduleStatusUpdate(list, adapterOf(list).getCountPoint(), false, false);
    }

    /** Picks the files for the calling app; several ask first. */
    public void pickFiles(Set files) {
        // An empty pick only shows a zero count.
        if (files.isEmpty()) {
            FileUtils.showToast(activity, StringResources.getFormattedString(R.string.x_selected,
                    new Object[] { FileUtils.formatCount(new Point()) }));
            return;
        }
        // More than one file asks first; SelectionConfirmListener carries the set back to
        // confirmSelection.
        if (files.size() > 1) {
            MessageDialog dialog = new MessageDialog(activity, StringResources.getPlainString(R.string.pick),
                    StringResources.getFormattedString(R.string.x_selected,
                            new Object[] { StringResources.getQuantityString(R.plurals.num_items, files.size()) }));
            dialog.setOkListener(new SelectionConfirmListener(this, files));
            dialog.show();
        } else {
            confirmSelection(files, true);
        }
    }

    /** Remote files are fetched first; then the picked files go back to the caller. */
    void confirmSelection(Set files, boolean confirmed) {
        if (!confirmed) {
            return;
        }
        // One remote item sends the whole set to ListOperationTask on a new thread; only an
        // all-local set is handed over here at once.
        for (Object o : files) {
            if (FileUtils.isRemotePath(((FileItem) o).getPath())) {
                new Thread(new ListOperationTask(this, files, false)).start();
                return;
            }
        }
        handleFiles(files);
    }

    /** Files made ready (fetched or linked): returned to a picking caller, else shared. */
    public void handleFiles(Set files) {
        if (files == null || files.isEmpty()) {
            return;
        }
        // Outside pick mode the ready files are shared instead of returned.
        if (activity.getMode() == PickMode.NORMAL) {
            FileOpener.share(files, activity);
            return;
        }
        List<Uri> uris = new ArrayList<Uri>();
        for (Object o : files) {
            // Uri.fromFile builds a file URI from each local path.
            uris.add(Uri.fromFile(new File(((FileItem) o).getPath())));
        }
        Intent result = new Intent();
        if (activity.getMode() == PickMode.PICK_RINGTONE) {
            // A ringtone pick returns only the first URI, in the ringtone extra.
            result.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uris.get(0));
        } else {
            result.setData(uris.get(0));
            if (uris.size() > 1) {
                // With several files the first is the data and all of them, the first included, go
                // into the clip data.
                ClipData clip = ClipData.newRawUri(null, uris.get(0));
                for (int i = 1; i < uris.size(); i++) {
                    clip.addItem(new ClipData.Item(uris.get(i)));
                }
                result.setClipData(clip);
            }
        }
        // The caller is granted read access to the returned URIs before the activity finishes.
        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    /** The bar's confirm button: picks in pick mode, else ends the selection. */
    public void performAction() {
        if (activity.getMode() != PickMode.NORMAL) {
            pickFiles(getSelection());
        } else {
            endSelection();
        }
    }

    // ---------------------------------------------------------------- file commands

    /** Puts the files in a copy task; it is pasted from the task list. */
    public void copy(Set<FileItem> files, boolean notify) {
        createOperation(files, OperationType.COPY, notify);
        endSelection();
        actionBar.updateTaskBadge(-1, false);
    }

    public void move(Set<FileItem> files, boolean notify) {
        createOperation(files, OperationType.MOVE, notify);
        endSelection();
        actionBar.updateTaskBadge(-1, false);
    }

    public int createOperation(Set files, OperationType type) {
        return createOperation(files, type, false);
    }

    private int createOperation(Set files, OperationType type, boolean notify) {
        // The task gets its own copy of the set, so later changes to the caller's set or to the
        // selection do not alter it.
        return activity.getTaskManager().addTask(new HashSet<FileItem>(files), type, notify);
    }

    /** Copies or moves the files straight into path (drop, move/copy dialog). */
    public void executeOperationOnSet(Set files, String path, boolean move) {
        // Created and queued at once, unlike copy and move, which wait in the task list to be
        // pasted.
        int id = createOperation(files, move ? OperationType.MOVE : OperationType.COPY);
        runOperation(id, path, null);
        endSelection();
    }

    /** Runs task id into targetDir with options. */
    public void runOperation(int id, String targetDir, Properties properties) {
        runOperation(id, targetDir, null, null, 0, 0L, properties);
    }

    /** Runs task id (an archive: key, name, level and split size from the archive dialog). */
    public void runOperation(int id, String targetDir, String tag, String label, int level, long size) {
        runOperation(id, targetDir, tag, label, level, size, null);
    }

    private void runOperation(int id, String targetDir, String tag, String label, int level, long size,
            Properties properties) {
        // The last argument is a filter of type names (shouldSkip); none is chosen here, so every item goes.
        activity.getTaskManager().queueOperation(id, targetDir, tag, label, level, size, properties, null);
        endSelection();
        actionBar.updateTaskBadge(id, true);
    }

    /**
     * Runs task id into the folder typed (extract to): a full path, or a name inside basePath. A
     * protected archive asks for its key first, which the task then carries as its tag.
     */
    public void runNamedOperation(int id, String basePath, String name) {
        // Example: name "out" with basePath "/a" gives joinPath("/a", "out"); a name starting with
        // "/" or containing "://" is used as typed.
        String target = name.startsWith("/") || name.contains("://") ? name : FileUtils.joinPath(basePath, name);
        for (OperationTask task : getTasks()) {
            // Looks only at the first item of task id; the other tasks give null and are skipped.
            String path = task.sessionId == id ? task.items.iterator().next().getPath() : null;
            // An encrypted archive returns without running; ExtractKeyCallback holds id and target
            // for when the key is given.
            if (path != null && FileSystemRegistry.getFileSystem(path, true).isEncrypted(path)) {
                new TextInputDialog(activity, StringResources.getPlainString(R.string.encrypted),
                        StringResources.getPlainString(R.string.enter_key), "", "", new ExtractKeyCallback(this, id, target), -1, -1)
                        .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD).show();
                return;
            }
        }
        runOperation(id, target, null);
    }

    public void runCryptOperation(int id, String basePath, Properties properties) {
        runOperation(id, basePath, properties);
    }

    /** After an encrypted volume was made (or failed): shows the result in the page. */
    public void runFileTask(FileListView list, FileItem item, BaseDialog dialog) {
        applyResult(this, list, item, dialog);
    }

    public void delete(Set<FileItem> files) {
        MessageDialog dialog = new MessageDialog(activity, StringResources.getPlainString(R.string.delete),
                StringResources.getFormattedString(R.string.x_selected,
                        new Object[] { StringResources.getQuantityString(R.plurals.num_items, files.size()) }));
        // The four modes are radio ids; plain delete is preselected and DeleteClick reads the
        // choice.
        RadioGroup group = dialog.addRadioGroup("delete_mode", null, false, R.string.delete, R.string.trash,
                R.string.shredder, R.string.batch_delete);
        group.check(R.string.delete);
        dialog.setOkListener(new DeleteClick(this, group, files));
        dialog.show();
    }

    public void rename(Set<FileItem> files) {
        FileItem first = files.iterator().next();
        // Folders offer their full name, files the name without its extension.
        String stem = first.isDirectory() ? first.getFileName() : FileUtils.getStem(first.getFileName());
        MessageDialog dialog = new MessageDialog(activity, StringResources.getPlainString(R.string.rename), null);
        dialog.addInput(R.string.enter_name, InputType.TYPE_CLASS_TEXT, stem, 0, stem.length());
        dialog.addInput(R.string.regex, InputType.TYPE_CLASS_TEXT, "", 0, 0);
        // The regex input is hidden from the start; its view is found by the string id given to
        // addInput.
        dialog.findViewById(R.string.regex).setVisibility(View.GONE);
        RadioGroup group = dialog.addRadioGroup("rename_mode", new RenameRadioListener(this, stem, first), false,
                R.string.name, R.string.extension, R.string.full_name, R.string.regex, R.string.auto_rename);
        group.check(R.string.name);
        dialog.setOkListener(new RenameClick(this, group, files, dialog));
        dialog.show();
    }

    public void archive(Set<FileItem> files) {
        FileItem first = files.iterator().next();
        String basePath = FileUtils.getParent(first.getPath());
        int id = createOperation(files, OperationType.COMPRESS);
        // One file names the archive after its stem, several after their parent folder.
        String name = files.size() == 1 ? FileUtils.getStem(first.getFileName()) : FileUtils.getName(basePath);
        // The task exists before the dialog shows; ItemActionCallback gets its id and the folder.
        new ArchiveDialog(activity, name).setCallback(new ItemActionCallback(this, id, basePath)).show();
    }

    public void extract(Set<FileItem> files) {
        FileItem first = files.iterator().next();
        String basePath = FileUtils.getParent(first.getPath());
        int id = createOperation(files, OperationType.EXTRACT);
        // Each archive goes into a folder of its own name (OperationManager.decryptFile) inside the
        // folder typed here, the current one by default.
        new TextInputDialog(activity, StringResources.getPlainString(R.string.extract),
                StringResources.getPlainString(R.string.enter_path), basePath, "", new OpenPathCallback(this, id, basePath),
                0, basePath.length()).show();
    }

    public void encrypt(Set<FileItem> files) {
        promptCryptKey(files, OperationType.ENCRYPT);
    }

    public void decrypt(Set<FileItem> files) {
        promptCryptKey(files, OperationType.DECRYPT);
    }

    private void promptCryptKey(Set<FileItem> files, OperationType type) {
        // The first file's folder is the base; the task exists before the key is asked, and
        // PasswordCallback carries type, id and folder.
        String basePath = FileUtils.getParent(files.iterator().next().getPath());
        int id = createOperation(files, type);
        new TextInputDialog(activity, StringResources.getPlainString(type == OperationType.ENCRYPT ? R.string.encrypt
                : R.string.decrypt), StringResources.getPlainString(R.string.enter_key), "", "",
                new PasswordCallback(this, type, id, basePath), -1, -1)
                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD).show();
    }

    /** Backs up apps (or restores backups) into the current folder, or the primary storage when virtual. */
    public void backup(Set<FileItem> files) {
        runOperation(createOperation(files, OperationType.BACKUP), operationTarget(), null);
    }

    public void restore(Set<FileItem> files) {
        runOperation(createOperation(files, OperationType.RESTORE), operationTarget(), null);
    }

    private String operationTarget() {
        String path = adapterOf(getCurrentList()).getPath();
        // Backups from a virtual or remote page go to the primary storage root instead.
        return FileUtils.isVirtualPath(path) || FileUtils.isRemotePath(path) ? AppImpl.bookmarks.getPrimaryVolume().path : path;
    }

    public void toggleHiddenFlag(Set<FileItem> files) {
        for (FileItem item : files) {
            // Hidden marks are kept by path hash code; toggling twice restores the earlier state.
            AppImpl.appSettings.toggleHiddenFile(item.getPath().hashCode());
        }
        endSelection();
        // All pages reload, since the same folder may be shown in several.
        refreshAll();
    }

    public void toggleBookmarks(Set<FileItem> files) {
        for (FileItem item : files) {
            toggleBookmark(item.getPath());
        }
        endSelection();
        updateDrawer(drawerView);
    }

    /** Adds or removes the bookmark of path; true when it was added. */
    public boolean toggleBookmark(String path) {
        if (AppImpl.settings.containsUri(path, MenuType.BOOKMARK)) {
            AppImpl.settings.removeUri(path, MenuType.BOOKMARK.ordinal());
            return false;
        }
        // The stored name is the storage label when formatPath gives one, else the last path
        // segment.
        AppImpl.settings.addUri(MenuType.BOOKMARK.ordinal(), path, formatPath(path, true).equals(path)
                ? FileUtils.getName(path) : formatPath(path, true), "", "", "");
        return true;
    }

    /** A bookmark flag changed from the bar: the drawer and the pages show it. */
    public void updateMenuFlag(String path, boolean marked, MenuType type) {
        setMarked(path, marked, type);
    }

    public void setMarked(String path, boolean marked, MenuType type) {
        if (type == MenuType.BOOKMARK) {
            // Bookmarks rebuild the drawer at once; history is only marked stale for the next
            // listing.
            updateDrawer(drawerView);
        } else if (type == MenuType.HISTORY) {
            historyDirty = true;
        }
        int count = getPager().getChildCount();
        for (int i = 0; i < count; i++) {
            // Rows redraw in every page so the changed marks show.
            pageAt(i).invalidateViews();
        }
    }

    public void onBookmarkRemoved(String path) {
        historyDirty = true;
        setMarked(path, false, MenuType.BOOKMARK);
    }

    /** A file was added (removed false) or removed: a removed bookmarked folder loses its bookmark. */
    public void updateBookmarkState(FileItem item, boolean removed) {
        if (removed && AppImpl.settings.containsUri(item.getPath(), MenuType.BOOKMARK)) {
            AppImpl.settings.removeUri(item.getPath(), MenuType.BOOKMARK.ordinal());
            onBookmarkRemoved(item.getPath());
        }
    }

    public void createPlaylist(Set<FileItem> files) {
        // Folders are skipped; each file path becomes one line after the M3U header.
        StringBuilder content = new StringBuilder("#EXTM3U\n");
        for (FileItem item : files) {
            if (!item.isDirectory()) {
                content.append(item.getPath()).append('\n');
            }
        }
        new TextInputDialog(activity, StringResources.getPlainString(R.string.menu_create_playlist),
                StringResources.getPlainString(R.string.enter_name), "", "",
                new PlaylistCreateCallback(this, content.toString()), -1, -1).show();
        // Selection ends right away, before a name is given.
        endSelection();
    }

    public void editMetadata(Set<FileItem> files) {
        tagEditor.showFileInfo(files);
    }

    public void showProperties(Set<FileItem> files) {
        new HashFragment(activity, new ArrayList<FileItem>(files)).show();
    }

    public void editPermissions(final FileListView list, Set<FileItem> files) {
        new PermissionDialog(activity, files, new PermissionCallback() {
            @Override
            public void onRefresh() {
                refreshList(list, false);
            }

            @Override
            public void onSelect(FileItem fileItem) {
                selectPath(list, fileItem.getPath());
            }
        }).show();
        endSelection();
    }

    public void installPackages(FileListView list, Set<FileItem> files, boolean install) {
        // The thread gets its own copy of the set and the page's adapter, so ending the selection
        // right after does not affect it.
        new Thread(new PackageInstallRunnable(this, new HashSet<FileItem>(files), install, adapterOf(list), list)).start();
        endSelection();
    }

    public void setAsWallpaper(FileItem item) {
        new Thread(new SetWallpaperRunnable(this, item)).start();
    }

    public void setAsRingtone(String path) {
        try {
            // Any exception, a refused permission included, shows the failure toast.
            RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE,
                    Uri.fromFile(new File(path)));
            FileUtils.showToast(activity, R.string.done);
        } catch (Exception e) {
            FileUtils.showToast(activity, R.string.failed);
        }
    }

    /** A home-screen shortcut that opens path in this app. */
    public void createShortcut(String path, boolean isFolder) {
        Intent intent = new Intent(activity, BrowseActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // Absolute paths become file URIs; other paths are parsed as given.
        intent.setData(Uri.parse(path.startsWith("/") ? "file://" + path : path));
        intent.putExtra("cancel_view_file", isFolder);
        try {
            ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
            // The path is also the shortcut id, so pinning the same path again refers to the same
            // shortcut.
            ShortcutInfo info = new ShortcutInfo.Builder(activity, path)
                    .setShortLabel(FileUtils.getTabTitle(formatPath(path, true)))
                    .setIcon(Icon.createWithResource(activity, isFolder ? R.drawable.icon_folder : R.drawable.file_icon_default))
                    .setIntent(intent).build();
            // A null manager, a refused request or any exception above all end in the failure
            // toast.
            if (manager != null && manager.requestPinShortcut(info, null)) {
                FileUtils.showToast(activity, R.string.done);
                return;
            }
        } catch (Exception ignored) {
        }
        FileUtils.showToast(activity, R.string.failed);
    }

    public void openAs(FileItem item) {
        endSelection();
        FileOpener.openFile(activity, item, true, true);
    }

    /** The charset of an archive's names. */
    public void chooseCharset(String path) {
        Object[] items = new Object[EncodingList.ALL.length];
        for (int i = 0; i < items.length; i++) {
            // The rows are the Charset objects themselves; SelectSortListener receives the archive
            // path.
            items[i] = EncodingList.ALL[i].getCharset();
        }
        ListDialog dialog = new ListDialog(activity, StringResources.getPlainString(R.string.charset), null);
        dialog.setItems(items, new SelectSortListener(this, path));
        dialog.show();
    }

    public void clearCache(FileListAdapter adapter) {
        FileUtils.clearCaches();
        FileIcons.getInstance().onLowMemory();
        FileIcons.getInstance().bindActivity(activity);
        // The page's cached file system is dropped so the reload opens it anew.
        FileSystemRegistry.removeFileSystem(adapter.getPath());
        refresh((String) null);
        FileUtils.showToast(activity, R.string.done);
    }

    /** Runs a shell or server command in the page's folder. */
    public void execute(FileListView list) {
        MessageDialog dialog = new MessageDialog(activity, StringResources.getPlainString(R.string.execute), null);
        dialog.addInput(R.string.enter_command, InputType.TYPE_CLASS_TEXT, "", 0, 0);
        dialog.setOkListener(new RunCommandClickListener(this, adapterOf(list)));
        dialog.show();
    }

    /** The search dialog; the search runs in the page's folder. */
    public void search(FileListView list) {
        String path = adapterOf(list).getPath();
        // Category pages ask only for text within the category; other pages open the full search
        // dialog rooted at their folder, or at home for a virtual page.
        if (FileUtils.isCategoryPath(path)) {
            new TextInputDialog(activity, StringResources.getPlainString(R.string.find), null, "", "",
                    new SearchLauncher(this, FileTypes.getCategory(UriUtils.rebuildUri(path))), -1, -1).show();
            return;
        }
        new SearchDialog(activity, new SearchResultHandler(this, list, FileUtils.isVirtualPath(path) ? homePath() : path))
                .show();
    }

    /** Lists the search result of text in folder in the current page. */
    public void searchFiles(String folder, String text, boolean recursively, SearchMode mode, long before, long after,
            long bigger, long smaller) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // Recorded before the search runs; empty text returned above and is never recorded.
        recentSearches.add(text);
        // The search is a URI: the folder with a trailing slash plus one query parameter per
        // option, which browse then lists like a folder.
        Uri uri = UriUtils.rebuildUri(folder.endsWith("/") ? folder : folder + "/").buildUpon()
                .appendQueryParameter(SearchParam.TEXT.toString(), text)
                .appendQueryParameter(SearchParam.RECURSIVELY.toString(), String.valueOf(recursively))
                .appendQueryParameter(SearchParam.MODE.toString(), String.valueOf(mode.ordinal()))
                .appendQueryParameter(SearchParam.BEFORE.toString(), String.valueOf(before))
                .appendQueryParameter(SearchParam.AFTER.toString(), String.valueOf(after))
                .appendQueryParameter(SearchParam.BIGGER.toString(), String.valueOf(bigger))
                .appendQueryParameter(SearchParam.SMALLER.toString(), String.valueOf(smaller)).build();
        browse(getCurrentList(), uri.toString());
    }

    /** Shares the files; remote ones are fetched first, or their links shared, as the user picks. */
    public void share(Set files, String path) {
        endSelection();
        // A single remote file sends the whole set through the files-or-link choice; an all-local
        // set is shared directly.
        for (Object o : files) {
            if (FileUtils.isRemotePath(((FileItem) o).getPath())) {
                ListDialog dialog = new ListDialog(activity, StringResources.getPlainString(R.string.share), null);
                dialog.setItems(new ListItem[] { new ListItem(0, null, StringResources.getPlainString(R.string.files)),
                        new ListItem(1, null, StringResources.getPlainString(R.string.link)) }, new ShareTypeListener(this, files));
                dialog.show();
                return;
            }
        }
        FileOpener.share(files, activity);
    }

    public void removeTask(int id) {
        activity.getTaskManager().removeTask(id);
        actionBar.updateTaskBadge(-1, false);
    }

    /** A task of the list: a waiting copy or move is pasted here, a running one shows its progress. */
    public void showTask(FileListView list, int id) {
        final OperationTask task = activity.getTaskManager().findTask(id);
        if (task == null) {
            return;
        }
        // A task that is running or not yet stopped only brings up the progress dialog, if there
        // is one.
        if (task.isActive() || !task.isStopped()) {
            OperationDialog dialog = getProgressDialog();
            if (dialog != null) {
                dialog.show();
            }
            return;
        }
        String target = adapterOf(list).getPath();
        MessageDialog dialog = new MessageDialog(activity, StringResources.getPlainString(task.type == OperationType.MOVE
                ? R.string.move : R.string.copy), StringResources.getPlainString(R.string.paste_to) + "\n"
                + formatPath(target, false));
        // A stopped task is pasted into the page's folder after the user confirms.
        dialog.setOkListener(new PasteClick(this, id, target, dialog));
        dialog.show();
    }

    /** Drop of the selection on a folder: asks copy or move. */
    public boolean handleDrop(String target) {
        Set<FileItem> files = getSelection();
        // Nothing selected or no target returns false, so the drop is not taken.
        if (files.isEmpty() || TextUtils.isEmpty(target)) {
            return false;
        }
        MessageDialog dialog = new MessageDialog(activity, StringResources.getPlainString(R.string.paste_to),
                formatPath(target, false));
        RadioGroup group = dialog.addRadioGroup("drop_mode", null, false, R.string.copy, R.string.move);
        group.check(R.string.copy);
        dialog.setOkListener(new MoveCopyClick(this, group, files, target));
        dialog.show();
        return true;
    }

    // ---------------------------------------------------------------- menus

    public void showViewMenu(FileListView list, View anchor) {
        List<ListItem> items = new ArrayList<ListItem>();
        for (ViewMode mode : ViewMode.values()) {
            // The label is the enum name lower-cased with underscores as spaces, e.g. GRID_LARGE
            // gives "grid large" before capitalize.
            items.add(new ListItem(mode.ordinal(), ThemeManager.loadDrawable(mode.getIconRes(), false),
                    FileUtils.capitalize(mode.name().replace('_', ' ').toLowerCase()), "", new Object[] { mode }));
        }
        showPopup(anchor, items, new ItemClickListener(this, list, items));
    }

    public void showSortMenu(FileListView list, View anchor) {
        List<ListItem> items = new ArrayList<ListItem>();
        for (SortMode mode : SortMode.values()) {
            items.add(new ListItem(mode.ordinal(), ThemeManager.loadDrawable(mode.getIconRes(), false),
                    FileUtils.capitalize(mode.name().replace('_', ' ').toLowerCase()), "", new Object[] { mode }));
        }
        showPopup(anchor, items, new ListItemClickListener2(this, list, items));
    }

    /** New folder, new file, new item from a path, new encrypted volume, a server. */
    public void showAddMenu(FileListView list, View anchor) {
        List<ListItem> items = new ArrayList<ListItem>();
        // Row ids are the string ids, which selectItem switches on.
        items.add(new ListItem(R.string.dir_sign, null, StringResources.getPlainString(R.string.dir_sign)));
        items.add(new ListItem(R.string.file_text, null, StringResources.getPlainString(R.string.file_text)));
        items.add(new ListItem(R.string.path, null, StringResources.getPlainString(R.string.path)));
        // Encrypted volumes are offered only on real folders, not on virtual pages.
        if (!FileUtils.isVirtualPath(adapterOf(list).getPath())) {
            items.add(new ListItem(R.string.encfs, null, StringResources.getPlainString(R.string.encfs)));
        }
        items.add(new ListItem(R.string.servers, null, StringResources.getPlainString(R.string.servers)));
        showPopup(anchor, items, new ItemPickListener(this, list, items));
    }

    private void showPopup(View anchor, List<ListItem> items, android.widget.AdapterView.OnItemClickListener listener) {
        activity.contentHelper.setAdapter(new ItemAdapter(activity, items, R.dimen.popup_item_height, AdapterStyle.POPUP),
                listener);
        activity.contentHelper.showAsDropDown(anchor);
    }

    /** An entry of the add menu. */
    static void selectItem(BrowseController bc, FileListView list, int id) {
        // The popup closes before any dialog opens.
        bc.activity.contentHelper.dismiss();
        FileListAdapter adapter = adapterOf(list);
        switch (id) {
        case R.string.dir_sign:
            new TextInputDialog(bc.activity, StringResources.getPlainString(R.string.dir_sign),
                    StringResources.getPlainString(R.string.enter_name), "", "",
                    new ItemNameCallback(bc, adapter.getPath(), true, ""), -1, -1).show();
            break;
        case R.string.file_text: {
            MessageDialog dialog = new MessageDialog(bc.activity, StringResources.getPlainString(R.string.new1), null);
            String name = StringResources.getPlainString(R.string.new_file_name) + ".txt";
            // The default name is preselected without its ".txt" (length - 4), so typing replaces
            // only the stem.
            dialog.addInput(R.string.enter_name, InputType.TYPE_CLASS_TEXT, name, 0, name.length() - 4);
            RadioGroup group = dialog.addRadioGroup("file_type", new FileTypeCheckListener(bc), false,
                    R.string.file_text, R.string.file_doc, R.string.file_pdf, R.string.file_sheet, R.string.file_slide);
            dialog.setOkListener(new SaveClickListener(bc, group, list, dialog));
            dialog.show();
            break;
        }
        case R.string.path: {
            MessageDialog dialog = new MessageDialog(bc.activity, StringResources.getPlainString(R.string.new1), null);
            dialog.addInput(R.string.enter_path, InputType.TYPE_CLASS_TEXT, "", 0, 0);
            dialog.setOkListener(new PathEntryClickListener(bc, adapter, list, dialog));
            dialog.show();
            break;
        }
        case R.string.encfs: {
            MessageDialog dialog = new MessageDialog(bc.activity, StringResources.getPlainString(R.string.encfs), null);
            dialog.addInput(R.string.enter_name, InputType.TYPE_CLASS_TEXT, "", 0, 0);
            dialog.addInput(R.string.enter_key, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "", 0, 0);
            dialog.addInput(R.string.confirm, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "", 0, 0);
            dialog.setOkListener(new EncryptClick(bc, adapter, dialog, list));
            // The volume dialog stays open on OK; closing it is left to EncryptClick.
            dialog.setDismissOnOk(false);
            dialog.show();
            break;
        }
        case R.string.servers:
            bc.showServers(list, null, true);
            break;
        default:
            break;
        }
    }

    /** Creates file name of type in the page's folder off the UI thread. */
    static void saveFile(BrowseController bc, FileListView list, String name, FileType type, BaseDialog dialog) {
        // File creation runs on a new thread; applyResult brings the outcome back to the UI
        // thread.
        new Thread(new SaveRunnable(bc, adapterOf(list), name, type, list, dialog)).start();
    }

    /** Shows a create result on the UI thread. */
    static void applyResult(BrowseController bc, FileListView list, FileItem item, BaseDialog dialog) {
        bc.activity.runOnUiThread(new ApplyResultRunnable(bc, item, list, adapterOf(list), dialog));
    }

    /** The server bookmarks; one is opened, edited from the row icon, or a new one added. */
    public void showServers(FileListView list, View anchor, boolean withAdd) {
        List<ListItem> items = new ArrayList<ListItem>();
        int index = 0;
        // Only remote bookmarks are listed; keys count the listed rows from 0, skipping local
        // bookmarks.
        for (Object o : AppImpl.settings.getBookmarks()) {
            RemoteEntry entry = (RemoteEntry) o;
            String path = entry.getUri().toString();
            if (FileUtils.isRemotePath(path)) {
                items.add(new ListItem(index++, null, entry.getName(), formatPath(path, false), new Object[] { path }));
            }
        }
        ListDialog dialog = new ListDialog(activity, StringResources.getPlainString(R.string.servers), null);
        ListItem[] rows = items.toArray(new ListItem[items.size()]);
        dialog.setItems(rows, new ItemPickerListener(this, dialog, list, items));
        if (withAdd) {
            // Add reuses the dialog's OK button; without withAdd the list is only a choice.
            dialog.setOkText(R.string.add).setOkListener(new ClearClickListener(this));
        }
        dialog.show();
    }

    /** Without a type: the network types and cloud storages to choose from; with one: the server dialog (editing item when given). */
    static void addCloud(BrowseController bc, ListItem item, ProtocolHandler handler, FileListView list) {
        if (item == null && handler == null) {
            // Network types come first, keyed by their ordinals, then the clouds keyed by their
            // icon ids, as CloudTypeSelectListener receives them.
            ListItem[] items = new ListItem[NETWORK_TYPES.length + CLOUD_ICONS.length];
            for (int i = 0; i < NETWORK_TYPES.length; i++) {
                items[i] = new ListItem(NETWORK_TYPES[i].ordinal(), null, NETWORK_TYPES[i].toString().toUpperCase());
            }
            for (int i = 0; i < CLOUD_ICONS.length; i++) {
                items[NETWORK_TYPES.length + i] = new ListItem(CLOUD_ICONS[i], ThemeManager.loadDrawable(CLOUD_ICONS[i], false), CLOUD_NAMES[i]);
            }
            // Opened from the servers list's Add, which closes only after this shows.
            ListDialog dialog = new ListDialog(bc.activity, StringResources.getPlainString(R.string.add), null).setKeepOpen(true);
            dialog.setItems(items, new CloudTypeSelectListener(bc, items));
            dialog.show();
            return;
        }
        // Falls back to the focused page.
        if (list == null) {
            list = bc.getCurrentList();
        }
        // An item whose path is no longer a bookmark opens the empty dialog for a new server.
        RemoteEntry entry = item == null ? null : AppImpl.settings.getEntry((String) item.getExtra(0), MenuType.BOOKMARK);
        if (entry != null) {
            new NetworkDialog(bc.activity, true, entry.getUri(), handler, entry.getName(), entry.getUser(),
                    entry.getPassword(), entry.getSettings(), false, new BookmarkSaveCallback(bc, true, item, list)).show();
        } else {
            new NetworkDialog(bc.activity, false, null, handler, "", "", "", "", false,
                    new BookmarkSaveCallback(bc, false, null, list)).show();
        }
    }

    /** Asks before removing a bookmark. */
    static void removeBookmark(BrowseController bc, FileListView list, ListItem item, RemoteEntry entry) {
        MessageDialog dialog = new MessageDialog(bc.activity, StringResources.getPlainString(R.string.remove),
                String.valueOf(item.getTitle()));
        dialog.setOkListener(new BookmarkRemoveListener(bc, item, entry, adapterOf(list), list));
        dialog.show();
    }

    /** A task for the files, to be pasted by pasteItems. */
    static int collectItems(BrowseController bc, Set files, OperationType type) {
        return bc.createOperation(files, type);
    }

    /** Pastes task id into the current page's folder. */
    static void pasteItems(BrowseController bc, int id, String name, Properties properties) {
        bc.runOperation(id, adapterOf(bc.getCurrentList()).getPath(), properties);
    }

    /** The type filters of the listing, or none. */
    public void showFilter() {
        ListItem[] items = new ListItem[] { new ListItem(0, null, StringResources.getPlainString(R.string.media_image)),
                new ListItem(1, null, StringResources.getPlainString(R.string.media_audio)),
                new ListItem(2, null, StringResources.getPlainString(R.string.media_video)),
                new ListItem(3, null, StringResources.getPlainString(R.string.media_document)),
                new ListItem(4, null, StringResources.getPlainString(R.string.media_archive)),
                new ListItem(5, null, StringResources.getPlainString(R.string.media_apk)) };
        // The same rows are handed to CategoryListener as a list as well.
        List<ListItem> list = new ArrayList<ListItem>();
        for (ListItem item : items) {
            list.add(item);
        }
        ListDialog dialog = new ListDialog(activity, StringResources.getPlainString(R.string.menu_filter), null);
        dialog.setItemsWithListener(items, new CategoryListener(this, list), new ClearSelectionListener(this),
                R.drawable.button_clear, R.string.clear);
        dialog.show();
    }

    /** Filters the current page by name; null or empty shows all. */
    public void setFilter(String text) {
        FileListView list = getCurrentList();
        FileListAdapter adapter = adapterOf(list);
        // refreshQuery returns the new counts, which go straight to the bar.
        Point counts = adapter.refreshQuery(text, AppImpl.appSettings.getSearchAlign());
        ((BaseAdapter) adapter).notifyDataSetChanged();
        activity.updateEmptyState(list);
        actionBar.scheduleStatusUpdate(list, counts, false, false);
    }

    public void clearFind() {
        setFilter(null);
    }

    /** Hidden items shown or hidden in the page's folder. */
    public void toggleShowHidden(FileListView list) {
        String path = adapterOf(list).getPath();
        // A missing preference counts as hidden, so the first toggle shows hidden items.
        boolean shown = Boolean.TRUE.equals(AppImpl.settings.getPreference(path, MenuType.HIDDEN));
        savePreference(MenuType.HIDDEN, path, "hidden=" + !shown);
        reload(list, null);
    }

    public void logOut(FileListView list) {
        new Thread(new RefreshAfterDeleteRunnable(this, adapterOf(list))).start();
    }

    public void openSettings() {
        activity.startActivityForResult(new Intent(activity, com.android.mixplorer.activities.PreferenceActivity.class), 111);
    }

    // ---------------------------------------------------------------- drawer

    private void initDrawer() {
        View content = activity.findViewById(R.id.drawer_content);
        // The drawer exists only when drawer_content's parent is a MiDrawer; otherwise drawer
        // stays null and toggling does nothing.
        drawer = content != null && content.getParent() instanceof MiDrawer ? (MiDrawer) content.getParent() : null;
        drawerView = activity.findViewById(R.id.drawer_left);
        MiDraggableListView list = (MiDraggableListView) activity.findViewById(R.id.drawer_list);
        // Without drawer_list no listeners are set and the drawer is never filled.
        if (list == null) {
            return;
        }
        if (drawer != null) {
            drawer.setPager(activity.getPager());
            drawer.setDrawerListener(new DraggableCallback(this, list, drawerView));
        }
        if (drawerView instanceof ViewGroup) {
            addDrawerHeader((ViewGroup) drawerView);
        }
        list.setDragListener(new BookmarkSwapListener(this));
        list.setOnItemLongClickListener(new ListItemLongClickListener(this, list));
        // This is the listener destroy later clears.
        AppImpl.settings.setListener(new BookmarkChangeListener(this, list));
        updateDrawer(drawerView);
    }

    /** The drawer's top row: the list's name (tap switches bookmarks and history), its count and its action. */
    private void addDrawerHeader(ViewGroup pane) {
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        drawerTitle = new TextView(activity);
        drawerTitle.setOnClickListener(new DrawerModeClickListener(this));
        drawerTitle.setOnLongClickListener(new HeaderLongClickListener(this));
        // The title takes the spare width (weight 1); count and action wrap their text.
        header.addView(drawerTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        drawerCount = new TextView(activity);
        header.addView(drawerCount, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        drawerAction = new TextView(activity);
        header.addView(drawerAction, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Inserted at index 0, above the drawer list in the pane.
        pane.addView(header, 0);
    }

    private void updateDrawerHeader(BookmarkMode mode, int count) {
        if (drawerTitle == null) {
            return;
        }
        // History is titled from the mode's enum name; bookmarks use their string resource.
        drawerTitle.setText(mode == BookmarkMode.HISTORY ? FileUtils.capitalize(mode.name().toLowerCase())
                : StringResources.getPlainString(R.string.bookmarks));
        drawerCount.setText(String.valueOf(count));
        drawerAction.setText(StringResources.getPlainString(mode == BookmarkMode.HISTORY ? R.string.clear
                : R.string.add_storage));
        // Listeners are replaced on every update so they carry the current mode and count view.
        drawerAction.setOnClickListener(new HistoryClickListener(this, mode, drawerCount));
        drawerAction.setOnLongClickListener(new HistoryLongClickListener(this, mode));
    }

    public void toggleDrawer() {
        if (drawer != null && !drawerLocked) {
            // Flips from the drawer's real state, not from the last drawerOpen.
            drawerOpen = !drawer.isOpen();
            drawer.animateToState(true, drawerOpen);
        }
    }

    /** Locks the drawer where it is: it no longer opens or closes. */
    public void toggleDrawerLock() {
        drawerLocked = !drawerLocked;
        if (drawer != null) {
            drawer.setLocked(drawerLocked);
        }
        FileUtils.showToast(activity, drawerLocked ? R.string.lock : R.string.unlock);
    }

    /** Rows of the drawer list do not react while the drawer moves. */
    void setDragging(boolean dragging) {
        View list = activity.findViewById(R.id.drawer_list);
        if (list != null) {
            list.setEnabled(!dragging);
        }
    }

    /** Fills the drawer with the storages and bookmarks, or the history in history mode. */
    public void updateDrawer(View drawer) {
        // Callers pass drawerView; a null view, or one without drawer_list, leaves the drawer as
        // it is.
        MiDraggableListView list = drawer == null ? null : (MiDraggableListView) drawer.findViewById(R.id.drawer_list);
        if (list == null) {
            return;
        }
        // The drawer-mode setting decides which list shows; each branch also sets the header.
        if (AppImpl.appSettings.getDrawerMode() == BookmarkMode.HISTORY) {
            loadHistory(list);
            return;
        }
        refreshDrawer(list);
    }

    /** Storages first, then the bookmarks in their order. */
    void refreshDrawer(MiDraggableListView list) {
        List<ListItem> items = new ArrayList<ListItem>();
        int index = 0;
        // The storages are among the bookmarks (SettingsStore.insertDefaults saves each one).
        for (Object o : AppImpl.settings.getBookmarks()) {
            RemoteEntry entry = (RemoteEntry) o;
            String path = entry.getUri().toString();
            // A nameless bookmark shows the last segment of its path.
            items.add(new ListItem(index++, null, TextUtils.isEmpty(entry.getName()) ? FileUtils.getName(path)
                    : entry.getName(), formatPath(path, false), new Object[] { path }));
        }
        ItemAdapter adapter = new ItemAdapter(activity, items, 0, AdapterStyle.DRAWER);
        // Every row gets the delete icon; ItemTagClickListener receives the adapter.
        adapter.setIcon(new ItemTagClickListener(this, adapter), ThemeManager.loadDrawable(R.drawable.icon_delete, false), 0);
        // setAdapter wraps the adapter in a DraggableListAdapter, so bookmark rows can be dragged
        // to reorder.
        list.setAdapter(adapter);
        list.setOnItemClickListener(new DrawerItemClickListener(this, list));
        updateDrawerHeader(BookmarkMode.BOOKMARK, items.size());
    }

    /** The history, newest first. */
    public void loadHistory(MiDraggableListView list) {
        historyItems.clear();
        List paths = new ArrayList(AppImpl.settings.getHistoryUris());
        int index = 0;
        // Stored oldest first, so walking backwards lists the newest first, with keys counting
        // from 0.
        for (int i = paths.size() - 1; i >= 0; i--) {
            String path = (String) paths.get(i);
            historyItems.add(new ListItem(index++, null, FileUtils.getTabTitle(formatPath(path, true)),
                    formatPath(path, false), new Object[] { path }));
        }
        list.setAdapter(new ItemAdapter(activity, historyItems, 0, AdapterStyle.DRAWER));
        list.setOnItemClickListener(new ListItemClickOpener(this, list));
        updateDrawerHeader(BookmarkMode.HISTORY, historyItems.size());
        // The drawer now matches the store until addHistory or setMarked marks it stale.
        historyDirty = false;
    }

    private void addHistory(String path) {
        // Search result paths are never recorded.
        if (FileUtils.isSearchPath(path)) {
            return;
        }
        // Removing and adding again moves a revisited path to the newest end.
        AppImpl.settings.removeUri(path, MenuType.HISTORY.ordinal());
        AppImpl.settings.addUri(MenuType.HISTORY.ordinal(), path, "", "", "", "");
        Set uris = AppImpl.settings.getHistoryUris();
        // Example: with 52 entries the first two of the snapshot, the oldest, are removed, leaving
        // 50.
        if (uris.size() > MAX_HISTORY) {
            // The set is copied before the loop removes entries from the store.
            Iterator it = new ArrayList(uris).iterator();
            for (int n = uris.size() - MAX_HISTORY; n > 0 && it.hasNext(); n--) {
                AppImpl.settings.removeUri((String) it.next(), MenuType.HISTORY.ordinal());
            }
        }
        historyDirty = true;
    }

    public void clearHistory() {
        // The runnable runs right here on the calling thread, not on a new one.
        new ResetDrawerRunnable(this).run();
        historyDirty = true;
    }

    /** Adds a folder as a storage bookmark from a path typed by the user. */
    public void addStorage() {
        new TextInputDialog(activity, StringResources.getPlainString(R.string.add_storage),
                StringResources.getPlainString(R.string.enter_path), adapterOf(getCurrentList()).getPath(), "",
                new StorageAddCallback(this), -1, -1).show();
    }

    /** Storages were mounted or removed. */
    public void resetStorage() {
        AppImpl.bookmarks.invalidate();
        updateDrawer(drawerView);
    }

    /** The media store changed: local pages list again. */
    public void onLocalUpdated() {
        int count = getPager().getChildCount();
        for (int i = 0; i < count; i++) {
            FileListView list = pageAt(i);
            String path = adapterOf(list).getPath();
            // Only local and category pages reload; remote and other virtual pages stay as they
            // are.
            if (FileUtils.isLocalPath(path) || FileUtils.isCategoryPath(path)) {
                reload(list, null);
            }
        }
    }

    /** A file was written or removed (a settings export, a tag save): the pages listing its folder reload. */
    public void onServerUpdated(FileItem server, boolean remove) {
        refresh(FileUtils.getParent(server.getPath()));
    }

    /** Shows or hides a detail row of a dialog, marking the row's texts as open. */
    void toggleDetails(View view, View container, TextView primary, TextView secondary) {
        // The row shows when hidden and hides when shown; both texts' selected state follows it.
        boolean show = container.getVisibility() != View.VISIBLE;
        container.setVisibility(show ? View.VISIBLE : View.GONE);
        primary.setSelected(show);
        secondary.setSelected(show);
    }

    // ---------------------------------------------------------------- load errors

    public void showSessionError(FileListView list, String path) {
        // The cached file system for the path is dropped, so the next load opens a new session.
        FileSystemRegistry.removeFileSystem(path);
        FileUtils.showToast(activity, R.string.check_connection);
    }

    public void showCertificateError(FileListView list, String path) {
        activity.promptTrustCertificate(list, path);
    }

    /** A load refused while the app is locked asks for the key; other messages are shown. */
    public void showError(FileListView list, String message) {
        // While the app is locked the message goes to the activity's lock prompt; otherwise an
        // empty message shows the generic failure text.
        if (isLocked()) {
            activity.promptLockOrUnlock(list, message);
        } else {
            FileUtils.showToast(activity, TextUtils.isEmpty(message) ? StringResources.getPlainString(R.string.failed)
                    : message, 1);
        }
    }

    /** An encrypted volume (EncFS) that needs its key: the key is asked for. */
    public void showHttpError(FileListView list, EncryptedArchiveFs fs) {
        activity.promptEncryptionKey(list, fs);
    }

    public void showLogin(FileListView list) {
        activity.promptLogin(list);
    }

    public void showCredentials(FileListView list, String path) {
        activity.promptLoginForBookmark(list, path);
    }
}
