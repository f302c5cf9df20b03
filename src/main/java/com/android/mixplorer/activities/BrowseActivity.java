/*
 * Hosts the file browser screen: a pager of file-list pages kept in step with a tab strip, plus
 * the dialogs that pages raise while loading. Every incoming intent goes through handleIntent. It
 * picks the starting path, the pick mode with its static allowed-set filter, and any shared files,
 * which are then loaded by loadSelectedFiles. Each page is a FrameLayout holding the list at index
 * 0, a progress circle at 1 and an empty-text view at 2. Page loaders run on threads named
 * "browse_thread_<list id>" inside one shared group, so they can be cancelled by name or all at
 * once. onCreate must create the task manager before handling the intent, and onPathAction must
 * build the views before the BrowseController exists.
 */
package com.android.mixplorer.activities;

import android.app.SearchManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.cloud.TokenListener;
import com.android.cloud.net.stream.ConnectionManager;
import com.android.miwidgets.FileListView;
import com.android.miwidgets.MiCircleView;
import com.android.miwidgets.MiPager;
import com.android.miwidgets.MiTab;
import com.android.miwidgets.MiTabHost;
import com.android.miwidgets.OnTabActionListener;
import com.android.miwidgets.DirectionChangeListener;
import com.android.mixplorer.ActionBarManager;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.AsyncLoader;
import com.android.mixplorer.BrowseController;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.R;
import com.android.mixplorer.RemoteEntry;
import com.android.mixplorer.listing.AdapterCache;
import com.android.mixplorer.listing.BaseSelectAdapter;
import com.android.mixplorer.listing.CursorListAdapter;
import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.archive.EncryptedArchiveFs;
import com.android.mixplorer.archive.FileSystemApi;
import com.android.mixplorer.archive.FileSystemRegistry;
import com.android.mixplorer.archive.LocalFileSystem;
import com.android.mixplorer.archive.ProtocolHandler;
import com.android.mixplorer.archive.SearchMode;
import com.android.mixplorer.archive.SearchParam;
import com.android.mixplorer.dialogs.LoginDialog;
import com.android.mixplorer.dialogs.MessageDialog;
import com.android.mixplorer.dialogs.TextInputDialog;
import com.android.mixplorer.dialogs.WebLoginDialog;
import com.android.mixplorer.menu.Dimens;
import com.android.mixplorer.menu.FileIcons;
import com.android.mixplorer.menu.FileOpener;
import com.android.mixplorer.menu.FileTypes;
import com.android.mixplorer.menu.MediaCategory;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.menu.OperationManager;
import com.android.mixplorer.menu.StorageType;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;
import com.android.mixplorer.options.PickMode;
import com.android.mixplorer.services.FTPServerService;
import com.android.mixplorer.services.HTTPServerService;
import com.android.util.InterruptibleThread;
import com.android.util.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BrowseActivity extends BaseActivity implements OnTabActionListener {

    /**
     * Every page loader started by reloadPage joins this group, so onDestroy can interrupt all of
     * them with one call.
     */
    public static final ThreadGroup browseThreadGroup = new ThreadGroup("MiBrowseGroup");

    /**
     * Source of unique list view ids. The first page gets 1112 because incrementAndGet runs before
     * the value is read. These ids also name the loader threads.
     */
    private static final AtomicInteger viewIdCounter = new AtomicInteger(1111);

    /**
     * The single background stats loader; refreshInBackground interrupts the previous one before
     * starting a new one.
     */
    private InterruptibleThread loadThread;

    MiTabHost tabHost;

    /**
     * Path of a file opened from an intent, so its folder page can point at it; onNewIntent passes
     * it to the controller and then clears it.
     */
    String pendingFile;

    OperationManager taskManager;

    MiPager pager;

    /**
     * FileItems gathered from share intents; loadSelectedFiles hands them to LoadFilesThread when
     * the set is non-empty.
     */
    Set selectedFiles;

    BrowseController browseController;

    private PickMode mode;

    private ActionBarManager toolbar;

    private DirectionChangeListener directionListener = new BrowseCallback(this);

    /**
     * Static filter of accepted type names, shared by every instance through isPathAllowed. Null
     * means no filtering, and onDestroy clears it.
     */
    private static Set allowedPaths;

    /**
     * Returns the path to browse, or null. Mode and filter are reset first, so an intent without a
     * pick action always leaves the screen in plain browsing.
     */
    private String handleIntent(Intent intent, boolean newIntent) {
        String browseTo = null;
        mode = PickMode.NORMAL;
        allowedPaths = null;
        final String action = intent.getAction();
        final Uri data = intent.getData();

        if ("android.intent.action.SEARCH".equals(action) || "android.intent.action.SEARCH_LONG_PRESS".equals(action)) {
            final Bundle bd = intent.getBundleExtra(SearchManager.APP_DATA);
            // The caller's APP_DATA bundle carries the category ordinal under "fc"; with no bundle
            // the search covers all categories.
            final MediaCategory category = bd != null ? MediaCategory.values()[bd.getInt("fc")] : MediaCategory.ALL;
            browseTo = buildSearchUrl(intent.getStringExtra(SearchManager.QUERY), category);

        } else if (data != null) {
            // Search intents take the branch above, so a data URI is only read for non-search
            // actions.
            final String path = FileUtils.getPath(FileUtils.resolveUri(data));
            // A settings file is imported instead of browsed, and browseTo stays null. Only a
            // repeated intent triggers the result handler.
            if (path.endsWith(".micfg")) {
                PreferenceActivity.importSettings(path);
                if (newIntent) {
                    onActivityResult(111, 6, null);
                }
            } else {
                final File file = new File(path);
                // A plain local file, as opposed to a folder or a search, virtual or remote path,
                // is viewed from its parent. Readable files are checked on disk; unreadable ones
                // are checked through the history. For example, /sdcard/a.txt browses /sdcard and
                // keeps /sdcard/a.txt as pendingFile.
                final boolean fileForView = FileUtils.isLocalPath(path) && !FileUtils.isSearchPath(path) && !FileUtils.isVirtualPath(path)
                        && !FileUtils.isRemotePath(path)
                        && !(file.canRead() ? LocalFileSystem.toFileItem(file) : AppImpl.history.getFile(file)).isDirectory();
                browseTo = fileForView ? FileUtils.getParent(path) : path;
                pendingFile = fileForView ? path : null;
                // The file also opens directly unless the caller set cancel_view_file.
                if (!intent.getBooleanExtra("cancel_view_file", false) && fileForView) {
                    FileOpener.openFile(BrowseActivity.this, FileSystemRegistry.findFileSystem(path).getItemInfo(path), false, false);
                }
            }
        }

        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            List<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // Senders that fill only ClipData are read from it. getClipData exists from API 16,
            // hence the version check.
            if (uris == null && FileUtils.getSdkVersion() >= 16) {
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    uris = new ArrayList<Uri>();
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        if (item != null) {
                            Uri uri = item.getUri();
                            // Items that carry only text are tried as URIs; text that fails to
                            // parse is dropped silently.
                            if (uri == null) {
                                CharSequence text = item.getText();
                                if (!TextUtils.isEmpty(text)) {
                                    try {
                                        uri = UriUtils.rebuildUri(text.toString());
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                            if (uri != null) {
                                uris.add(uri);
                            }
                        }
                    }
                }
            }

            if (uris != null) {
                for (Uri uri : uris) {
                    FileItem fi = FileUtils.toFileItem(uri);
                    if (fi != null) {
                        // The set is only added to here, so files from an earlier share that were
                        // not yet cleared stay in it.
                        if (selectedFiles == null) {
                            selectedFiles = new HashSet();
                        }
                        selectedFiles.add(fi);
                    }
                }
            }
            // Shows a toast when nothing usable arrived, such as when every URI failed to map to a
            // FileItem.
            if (selectedFiles == null || selectedFiles.size() <= 0) {
                FileUtils.showToast(this, R.string.only_files, 1);
            }
        }

        // Single share: only the first ClipData item counts, and a resolved file replaces the set
        // rather than adding to it.
        if (Intent.ACTION_SEND.equals(action)) {
            Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri == null && FileUtils.getSdkVersion() >= 16) {
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    ClipData.Item item = clipData.getItemAt(0);
                    if (item != null) {
                        uri = item.getUri();
                        if (uri == null) {
                            CharSequence text = item.getText();
                            if (!TextUtils.isEmpty(text)) {
                                try {
                                    uri = UriUtils.rebuildUri(text.toString());
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                }
            }
            if (uri != null) {
                FileItem fi = FileUtils.toFileItem(uri);
                if (fi != null) {
                    selectedFiles = new HashSet();
                    selectedFiles.add(fi);
                }
            }
            if (selectedFiles == null || selectedFiles.size() <= 0) {
                FileUtils.showToast(this, R.string.only_files, 1);
            }
        }

        // Both notifications send this action: a progress tap carries the id only, a file-exists tap also the paths.
        if ("thread_file_exists".equals(action) && !intent.hasExtra("thread_src")) {
            assert intent.getExtras() != null;
            // The intent action names a thread id; -1 is passed when the extra is missing.
            taskManager.startTaskThread(intent.getIntExtra("thread_id", -1));
        } else if ("thread_file_exists".equals(action)) {
            assert intent.getExtras() != null;
            taskManager.startThread(intent.getIntExtra("thread_id", -1), intent.getStringExtra("thread_src"),
                    intent.getStringExtra("thread_dst"));
        } else if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
            if (intent.getBooleanExtra("pick_folder", false)) {
                // An empty allowed set makes isPathAllowed reject every non-directory, so only
                // folders can be chosen.
                mode = PickMode.PICK_FOLDER;
                setAllowedPaths(new HashSet());
            } else {
                mode = PickMode.PICK;
                // Extension filters take precedence; the MIME type list is used only when no
                // extension filter is given. With neither, the filter stays null and everything is
                // shown.
                String[] paths = intent.getStringArrayExtra("ext_filter");
                if (paths != null && paths.length > 0) {
                    setAllowedPaths(new HashSet(Arrays.asList(paths)));
                } else {
                    paths = intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
                    if (paths != null && paths.length > 0) {
                        setAllowedPaths(new HashSet(Arrays.asList(paths)));
                    }
                }
            }
        } else if ("android.intent.action.RINGTONE_PICKER".equals(action) || "android.intent.action.HTC_RINGTONE_PICKER".equals(action)) {
            mode = PickMode.PICK_RINGTONE;
            // Ringtone pickers are limited to the fixed set of ringtone types.
            final Set paths = FileTypes.RINGTONE_TYPES;
            setAllowedPaths(paths);
        }
        return browseTo;
    }

    // Builds the path of a recursive search for the given query
    private String buildSearchUrl(final String query, final MediaCategory category) {
        // Returns null for an empty or null query, so the intent then browses nothing new.
        String result = null;
        if (!TextUtils.isEmpty(query)) {
            // A search from a category page searches that category.
            if (FileUtils.isMediaStoreMode() || FileUtils.isLimitedMode() || category != MediaCategory.ALL) {
                // Category searches query the content URI of that category on external storage,
                // with only the text parameter.
                result = Uri.parse(FileTypes.buildContentUri(category, StorageType.EXTERNAL)).buildUpon()
                        .appendQueryParameter(SearchParam.TEXT.toString(), query).build().toString();
            } else {
                // A full search starts at the root of the primary volume: it is recursive, uses
                // contains matching, and sets the before, after, bigger and smaller parameters to
                // 0.
                Uri uri = UriUtils.rebuildUri(AppImpl.bookmarks.getPrimaryVolume().path + "/");
                uri = uri.buildUpon()
                        .appendQueryParameter(SearchParam.TEXT.toString(), query)
                        .appendQueryParameter(SearchParam.RECURSIVELY.toString(), String.valueOf(true))
                        .appendQueryParameter(SearchParam.MODE.toString(), String.valueOf(SearchMode.CONTAINS.ordinal()))
                        .appendQueryParameter(SearchParam.BEFORE.toString(), String.valueOf(0))
                        .appendQueryParameter(SearchParam.AFTER.toString(), String.valueOf(0))
                        .appendQueryParameter(SearchParam.BIGGER.toString(), String.valueOf(0))
                        .appendQueryParameter(SearchParam.SMALLER.toString(), String.valueOf(0))
                        .build();
                if (uri != null) {
                    result = uri.toString();
                }
            }
        }
        return result;
    }

    /**
     * Static forwarder that other classes use to cancel a page's loader thread.
     */
    static void access$300(BrowseActivity activity, int viewId) {
        activity.cancelBrowseThread(viewId);
    }

    /**
     * Static forwarder that other classes use to start the account connection flow.
     */
    static void access$400(BrowseActivity activity, ProtocolHandler protocolHandler, String bookmarkPath, TokenListener listener) {
        activity.connectAccount(protocolHandler, bookmarkPath, listener);
    }

    /**
     * The adapter must be a CursorListAdapter or the cast throws; prepareAdapter calls this only
     * right after creating one.
     */
    private void setupSearchFilter(FileListAdapter adapter) {
        ((CursorListAdapter) adapter).setFilterQueryProvider(new BrowseFilterProvider(this, adapter));
    }

    void connectAccount(ProtocolHandler protocolHandler, String bookmarkPath, TokenListener listener) {
        // Picks one of three flows: a login dialog for account-based protocols, a ConnectThread
        // for direct connections, or a web login otherwise.
        FileSystemApi fs = FileSystemRegistry.getFileSystem(bookmarkPath, true);
        if (protocolHandler.hasAccountLogin) {
            // A client without a sign-up page (IDrive) offers no Sign up button.
            new LoginDialog(this, fs.getAccountInfo(), listener).setCancelText(R.string.login).setOkText(R.string.signup)
                    .setOkVisible(fs.getAccountInfo().getAccountId() != null).show();
        } else if (protocolHandler.directConnect) {
            new ConnectThread(this, fs).start();
        } else {
            new WebLoginDialog(this, fs.getAccountInfo(), listener).show();
        }
    }

    public static boolean isPathAllowed(boolean isDirectory, String path) {
        // Directories always pass, and a null filter passes everything. Otherwise the non-empty
        // type name must be in the set: with {"mp3"}, "mp3" passes while "txt" and "" are
        // rejected.
        return isDirectory || allowedPaths == null || !TextUtils.isEmpty(path) && allowedPaths.contains(path);
    }

    private void setTopMargin(View view, int margin) {
        // Only reassigns the params when the margin differs, because setLayoutParams requests a
        // new layout.
        if (((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin != margin) {
            FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) view.getLayoutParams());
            params.topMargin = margin;
            view.setLayoutParams(params);
        }
    }

    private void updateSiblingVisibility(final FileListView list, boolean checkEmpty) {
        if (list.getParent() != null) {
            // Relies on addPage's layout: child 1 is the progress circle and child 2 is the empty
            // text.
            View siblingView = ((ViewGroup) list.getParent()).getChildAt(1);
            boolean progressShown = siblingView != null && siblingView.getVisibility() == View.VISIBLE;

            View emptyText = ((ViewGroup) list.getParent()).getChildAt(2);
            if (emptyText != null) {
                // The empty text shows only when the list is empty and no load is running; a
                // visible progress circle always hides it. Checking visibility first skips
                // redundant changes.
                if (!progressShown && checkEmpty && emptyText.getVisibility() != View.VISIBLE) {
                    emptyText.setVisibility(View.VISIBLE);
                } else if ((progressShown || !checkEmpty) && emptyText.getVisibility() != View.GONE) {
                    emptyText.setVisibility(View.GONE);
                }
            }
        }
    }

    void cancelBrowseThread(int viewId) {
        final String targetThreadName = "browse_thread_" + viewId;
        // Scans all live threads by name. Only one matching thread that is not already interrupted
        // gets interrupted, and the loop stops there.
        Set<Thread> allThreads = Thread.getAllStackTraces().keySet();
        for (Thread thread : allThreads) {
            String threadName = thread.getName();
            if (targetThreadName.equals(threadName) && !thread.isInterrupted()) {
                thread.interrupt();
                break;
            }
        }
    }

    /**
     * Focuses the first page whose adapter path exactly equals the given one. A false result tells
     * onNewIntent to add a new page instead.
     */
    private boolean focusPageFor(final String path) {
        boolean focused = false;
        final int cnt = pager.getChildCount();
        for (int i = 0; i < cnt; i++) {
            FileListView lv = (FileListView) pager.getPageView(i);
            FileListAdapter adapter = (FileListAdapter) lv.getAdapter();
            if (adapter.getPath().equals(path)) {
                pager.setPage(i, false);
                focused = true;
                break;
            }
        }
        return focused;
    }

    private void loadSelectedFiles() {
        if (selectedFiles != null && selectedFiles.size() > 0) {
            new LoadFilesThread(this).start();
        }
    }

    private void initViews() {
        pager = (MiPager) findViewById(R.id.pager);
        pager.init();
        // Page swipe, state change and drop events all go to listeners that hold this activity.
        pager.setOnPageSwipeListener(new PageSwipeListener(this));
        pager.setOnChangeStateListener(new ChangeStateListener(this));
        pager.setDropListener(new DropListener(this));

        tabHost = (MiTabHost) findViewById(R.id.tabHost);
        tabHost.refreshStyle();
        tabHost.setOnClickListener(new TabClickListener(this));
        updateTabVisibility();
    }

    private void updateTabVisibility() {
        // Without the tab bar, the pager's top margin drops to 0 so pages fill the space the tab
        // strip used.
        setTopMargin(pager, AppImpl.appSettings.isShowTabBar() ? Dimens.TEXT_SIZE_LARGE : 0);
        tabHost.setVisibility(AppImpl.appSettings.isShowTabBar() ? View.VISIBLE : View.GONE);
    }

    private FileListView createPage() {
        FileListView list = new FileListView(this);
        FileUtils.setBackground(list, ThemeManager.getGridBackground());
        // Starts invisible; the loader reveals it later. The unique id ties the list to its loader
        // thread name and to setFocusedList.
        list.setVisibility(View.INVISIBLE);
        list.setId(viewIdCounter.incrementAndGet());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.NO_GRAVITY;
        // Leaves room for the pager's top padding.
        lp.setMargins(0, pager.getTopPadding(), 0, 0);
        list.setLayoutParams(lp);
        list.setDirectionChanged(directionListener);
        list.setOnItemLongClickListener(new BrowseLongClickListener(this, list));
        list.setOnItemClickListener(new BrowseItemClickListener(this, list));
        return list;
    }

    private View createProgressView() {
        MiCircleView progressView = new MiCircleView(this);
        final int dim = getResources().getDimensionPixelSize(R.dimen.progress_circle_height);
        progressView.setLayoutParams(new FrameLayout.LayoutParams(dim, dim, Gravity.CENTER));
        progressView.setVisibility(View.GONE);
        // Tapping the spinner goes to CancelClickListener.
        progressView.setOnClickListener(new CancelClickListener(this));
        return progressView;
    }

    private View createEmptyView() {
        TextView emptyTextView = new TextView(this);
        emptyTextView.setVisibility(View.GONE);
        emptyTextView.setGravity(Gravity.CENTER);
        emptyTextView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        emptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.no_file_text_size));
        emptyTextView.setText(StringResources.getPlainString(R.string.no_item));
        emptyTextView.setTextColor(ThemeManager.getColor(ThemeKey.TEXT_GRID_SECONDARY));
        emptyTextView.setCompoundDrawablesWithIntrinsicBounds(null, ThemeManager.loadDrawable(R.drawable.icon_empty, false), null, null);
        // Tapping the empty message goes to ClearFilterClickListener.
        emptyTextView.setOnClickListener(new ClearFilterClickListener(this));
        return emptyTextView;
    }

    public FileListAdapter prepareAdapter(FileListView list, String path) {
        // Category paths are listed through a cursor-backed adapter with a search filter, and all
        // other paths through a selection adapter.
        final boolean forSearch = FileUtils.isCategoryPath(path);
        FileListAdapter adapter = (FileListAdapter) list.getAdapter();
        if (adapter == null) {
            if (forSearch) {
                adapter = new CursorListAdapter();
                setupSearchFilter(adapter);
            } else {
                adapter = new BaseSelectAdapter();
            }
            list.setAdapter((BaseAdapter) adapter);
        } else {
            // An existing adapter is replaced only when its kind does not match the path; a
            // matching one is reused and just gets the new path.
            if (forSearch && adapter instanceof BaseSelectAdapter) {
                adapter = new CursorListAdapter();
                setupSearchFilter(adapter);
                list.setAdapter((BaseAdapter) adapter);
            } else if (!forSearch && adapter instanceof CursorListAdapter) {
                adapter = new BaseSelectAdapter();
                list.setAdapter((BaseAdapter) adapter);
            }
        }
        adapter.setPath(path);
        return adapter;
    }

    @Override
    public void onTabSelected(final int position) {
        pager.setPage(position, false);
        browseController.onPageChanged((String) null);
    }

    /**
     * With previous null, it keeps only the page at position, plus the next one in landscape. With
     * previous true it removes the pages before position; with false it removes the pages after
     * it.
     */
    public synchronized void removePagesFrom(int position, final AtomicBoolean previous) {
        // In landscape, a touch on the right half belongs to the second visible page, so the kept
        // pair starts one page earlier.
        if (pager.isLandscape() && pager.isTouchOnRightHalf()) {
            position--;
        }
        final int cnt = pager.getChildCount();
        // i walks the original indices while jindex tracks the same page in the shrinking pager.
        // Removals leave jindex unchanged. For example, 5 portrait pages with position 2 and
        // previous null: indices 0, 1, 3 and 4 are removed at jindex 0, 0, 1 and 1, leaving one
        // page.
        for (int i = 0, jindex = 0; i < cnt; i++) {
            if (previous != null && (previous.get() && i > position || !previous.get() && i <= position)) {
                jindex++;
            } else if (i == position) {
                i += pager.isLandscape() ? 1 : 0;
                jindex += pager.isLandscape() ? 2 : 1;
            } else {
                // The page's loader is cancelled before its view is removed, and the tab at the
                // same index goes too.
                cancelBrowseThread(((FileListView) pager.getPageView(jindex)).getId());
                pager.removeViewAt(jindex);
                tabHost.removeTab(jindex);
            }
        }

        // After removing the following pages, focus goes to the last page that remains; in every
        // other case it goes to the first.
        int finalPosition = previous != null && !previous.get() ? pager.getChildCount() - 1 : 0;
        pager.setPage(finalPosition, false);
        browseController.onPageChanged((String) null);
    }

    @Override
    public void onTabLongClicked(View view, int position) {
        browseController.showTabMenu(view, position, false);
    }

    public void updateEmptyState(FileListView fileList) {
        // An adapter count of zero asks for the empty text, which still stays hidden while the
        // progress circle shows.
        boolean showEmpty = fileList.getAdapter().getCount() == 0;
        updateSiblingVisibility(fileList, showEmpty);
    }

    public void finishLoading(FileListView fileList, FileListAdapter adapter) {
        // Interrupts the page's named loader thread, if one is still marked active, before showing
        // the results.
        cancelBrowseThread(fileList.getId());
        setProgressVisible(fileList, false);
        updateEmptyState(fileList);

        // Restores the list to the panel's saved selected index, or -1 when none is saved.
        Integer firstVisible = browseController.getPanelState(fileList).selectedIndex;
        browseController.setScroll(fileList, new Point(firstVisible != null ? firstVisible : -1, 0), false);
    }

    public void promptEncryptionKey(FileListView fileList, EncryptedArchiveFs efs) {
        // Collects the archive key, limited to 32 characters. The listener gets the encrypted
        // filesystem and the page, and cancelling goes to KeyCancelListener.
        new TextInputDialog(this, StringResources.getPlainString(R.string.encrypted), StringResources.getPlainString(R.string.encfs), "",
                StringResources.getPlainString(R.string.enter_key), new EncryptionKeyListener(this, efs, fileList), -1, -1).setFilters(
                new InputFilter[] { new InputFilter.LengthFilter(32) }).setInputType(129).setCancelListener(new KeyCancelListener(this, fileList)).show();
    }

    public void setProgressVisible(FileListView fileList, boolean pendingVisible) {
        assert fileList.getParent() != null;
        // Child 1 must be the MiCircleView that addPage inserts; the animation starts and stops
        // with its visibility.
        View siblingView = ((FrameLayout) fileList.getParent()).getChildAt(1);
        assert siblingView != null;
        if (pendingVisible && siblingView.getVisibility() != View.VISIBLE) {
            siblingView.setVisibility(View.VISIBLE);
            ((MiCircleView) siblingView).start();
        } else if (!pendingVisible && siblingView.getVisibility() != View.GONE) {
            siblingView.setVisibility(View.GONE);
            ((MiCircleView) siblingView).stop();
        }
    }

    @Override
    public synchronized void onPathAction(TabAction action, String path) {
        // TAB re-applies the tab-bar setting, SHARE shares a single local file from its parent
        // folder, UPDATE_TITLE refreshes the focused page's title, and every other action rebuilds
        // the whole screen.
        if (action == TabAction.TAB) {
            updateTabVisibility();
            browseController.onTabsChanged();
        } else if (action == TabAction.SHARE) {
            Set files = new HashSet();
            files.add(LocalFileSystem.toFileItem(new File(path)));
            browseController.share(files, FileUtils.getParent(path));
        } else if (action == TabAction.UPDATE_TITLE) {
            browseController.updateTitle(getCurrentPage());
        } else {

            // Starts the rebuild by refreshing the bookmarks and reattaching the task queue's
            // views.
            AppImpl.bookmarks.invalidate();

            if (taskManager.getQueue() != null) {
                taskManager.getQueue().setupViews();
            }

            List paths = null;
            int position = 0;
            // A rebuild keeps the open tabs and the focused index. On first creation there are no
            // pages yet, so the saved tab URIs are used and focus goes to index 0.
            if (pager != null && pager.getChildCount() > 0) {
                paths = pager.getTabUris();
                position = pager.getFocusedPage();
                pager.removeAllViews();
                tabHost.clearTabs();
            } else {
                paths = new ArrayList(AppImpl.settings.getTabUris());
            }

            // Replaces the layout. initViews then rebinds pager and tabHost to the new views, so
            // both must run before restoreTabs.
            setContentView(R.layout.page_browse);
            setTitle("MiXplorer");
            initViews();
            restoreTabs(path, paths, position);
            // The controller is created only after the pages exist. Methods that use
            // browseController before this point would find it null on first start.
            browseController = new BrowseController(this);

            final FileListView fileList = getCurrentPage();
            // The first refresh of the focused page is posted 50 ms later on that list's handler.
            fileList.handler.postDelayed(new DelayedRefreshRunnable(this), 50);
        }
    }

    public synchronized void addPage(String path) {
        // The order in which views are added fixes the child indices that updateSiblingVisibility
        // and setProgressVisible read: list 0, progress 1, empty text 2.
        FrameLayout page = new FrameLayout(this);

        FileListView fileList = createPage();
        FileListAdapter adapter = prepareAdapter(fileList, path);
        page.addView(fileList, 0);
        page.addView(createProgressView(), 1);
        page.addView(createEmptyView(), 2);
        pager.addView(page, pager.getChildCount());

        // The tab title comes from the path stored in the adapter, formatted, and the activity
        // listens to the tab's actions.
        tabHost.addTab(tabHost.newTab().setListener(this).setTitle(FileUtils.getTabTitle(BrowseController.formatPath(adapter.getPath(), true))));
    }

    @Override
    public void onIntentAction(String action, Intent data) {
        if ("LOCAL_UPDATED".equals(action)) {
            browseController.onLocalUpdated();
        } else if ("SERVER_UPDATED".equals(action) && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                final boolean root = data.getBooleanExtra("dir", false);
                final boolean remove = data.getBooleanExtra("remove", false);
                final boolean add = data.getBooleanExtra("add", false);

                String path = FileUtils.getPath(uri);
                FileSystemApi fs = FileSystemRegistry.findFileSystem(path);
                FileItem file = fs.getItemInfo(path);
                if (root) {
                    file.setRoot(true);
                }
                if (remove || add) {
                    browseController.onServerUpdated(file, remove);
                }
            }
        } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action) || Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            // After a mount change, every local page whose path no longer belongs to a volume
            // resets storage and browses null; remote pages are skipped.
            final int cnt = getPager().getChildCount();
            for (int i = 0; i < cnt; i++) {
                final FileListView lv = (FileListView) getPager().getPageView(i);
                final FileListAdapter adapter = (FileListAdapter) lv.getAdapter();
                if (!FileUtils.isLocalPath(adapter.getPath())) {
                    continue;
                }
                AppImpl.bookmarks.invalidate();
                if (AppImpl.bookmarks.getVolumeOf(adapter.getPath()) == null) {
                    browseController.resetStorage();
                    browseController.browse(lv, null);
                }
            }
        } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
        }
    }

    /**
     * The browse path, when given, becomes page 0. Saved paths follow, except one that equals it.
     */
    public void restoreTabs(String browsePath, List<String> paths, int position) {
        pager.removeAllViews();
        tabHost.clearTabs();
        if (browsePath != null) {
            addPage(browsePath);
        }
        // Falls back to the primary volume when no primary folder is set.
        String mainBookmark = AppImpl.appSettings.getPrimaryFolder();
        if (TextUtils.isEmpty(mainBookmark)) {
            mainBookmark = AppImpl.bookmarks.getPrimaryVolume().path;
        }
        if (paths.size() > 0) {
            int index = 0;
            for (String path : paths) {
                if (!path.equals(browsePath)) {
                    addPage(path);
                }
                // Without a browse path and with position 0, focus goes to the main bookmark's
                // index. For example, [/a, /sd, /b] with main /sd gives position 1.
                if (position == 0 && browsePath == null && path.equals(mainBookmark)) {
                    position = index;
                }
                index++;
            }
        } else if (browsePath == null) {
            addPage(mainBookmark);
        }

        pager.setPage(position, false);
    }

    public void refreshInBackground(final String targetPath, boolean hardRefresh) {
        // Nothing starts until the pager is ready. Only one stats loader runs at a time: the
        // previous one is interrupted first.
        if (pager.isReady()) {
            if (loadThread != null && !loadThread.isInterrupted()) {
                loadThread.interrupt();
            }
            loadThread = new InterruptibleThread(new PathStatsLoader(BrowseActivity.this, targetPath, hardRefresh));
            loadThread.start();
        }
    }

    public void setAllowedPaths(Set paths) {
        // Static, so the filter applies to every instance and to the static isPathAllowed.
        BrowseActivity.allowedPaths = paths;
    }

    public boolean shouldShowItem(FileListAdapter adapter, FileItem fi, boolean fastScan) {
        // Besides filtering, it records the adapter's display category: the first file sets it,
        // and any file of another category switches it to MISC. For example, a jpg followed by an
        // mp3 gives MISC. Directories do not count, and files that are later hidden still count.
        if (!fi.isDirectory()) {
            if (adapter.getDisplayOptions() == null) {
                adapter.setDisplayOptions(fi.category);
            } else if (fi.category != adapter.getDisplayOptions()) {
                adapter.setDisplayOptions(MediaCategory.MISC);
            }
        }
        // An item is shown only if it is not hidden, its type name passes the allowed filter, and
        // FileUtils accepts it for this scan mode.
        return !browseController.isHidden(fi.getPath(), false) && isPathAllowed(fi.isDirectory(), fi.typeName) && FileUtils.acceptsFile(fi, fastScan);
    }

    public synchronized void removePage(int pagePosition) {
        final int cnt = pager.getChildCount();
        // Landscape keeps at least two pages, for its two panes, and portrait keeps at least one;
        // below that, the call does nothing.
        int minPagesCount = pager.isLandscape() ? 2 : 1;
        if (cnt > minPagesCount) {
            FileListView curPage = getCurrentPage();
            // Cancels the loader of the page that is focused now.
            cancelBrowseThread(curPage.getId());

            pager.removeViewAt(pagePosition);
            tabHost.removeTab(pagePosition);
            // Removing one of the last pages moves focus back by the minimum count. For example,
            // with 3 portrait pages, removing index 2 focuses index 1, while removing index 0
            // keeps 0.
            int newPagePosition = pagePosition >= cnt - minPagesCount ? pagePosition - minPagesCount : pagePosition;
            pager.setPage(newPagePosition, false);
            browseController.onPageChanged((String) null);
        }
    }

    public void promptLogin(FileListView fileList) {
        // Confirming goes to LoginClickListener together with the page that needs the login.
        new MessageDialog(this, StringResources.getPlainString(R.string.login),
                StringResources.getPlainString(R.string.login_prompt)).setOkListener(new LoginClickListener(this, fileList)).setOkText(R.string.ok)
                .show();
    }

    public void reloadPage(final FileListView fileList, String path) {
        // Stops the old loader, pending handler posts and scrolling, so stale callbacks cannot
        // touch the list before it is reset.
        cancelBrowseThread(fileList.getId());

        fileList.handler.removeCallbacksAndMessages(null);
        fileList.stopScroll();

        updateSiblingVisibility(fileList, false);
        browseController.setScroll(fileList, new Point(-1, -1), false);
        // ReloadRunnable runs 100 ms later, while the loader thread below starts at once.
        fileList.handler.postDelayed(new ReloadRunnable(this, fileList), 100);

        FileListAdapter adapter = (FileListAdapter) fileList.getAdapter();
        // Refreshing the same path keeps the first visible row; a new path starts at row 0. The
        // adapter is then emptied so the old rows disappear at once.
        fileList.lastPosition = adapter.isPathChanged() == false ? fileList.getFirstVisiblePosition() : 0;
        adapter.reset();
        ((BaseAdapter) adapter).notifyDataSetChanged();
        // The name and group let cancelBrowseThread and onDestroy reach this loader.
        InterruptibleThread t = new InterruptibleThread(browseThreadGroup, new AsyncLoader(this, fileList, path), "browse_thread_" + fileList.getId());
        t.start();
    }

    public void setTabPath(String path) {
        // Does nothing before the views exist or when no tab is current.
        if (tabHost != null) {
            MiTab targetTab = tabHost.getCurrentTab();
            if (targetTab != null) {
                targetTab.setTitle(path);
            }
        }
    }

    public void promptDecrypt(FileListView fileList, String decryptPath) {
        // Collects a key for decryptPath, and DecryptCancelListener handles cancelling.
        new TextInputDialog(this, StringResources.getPlainString(R.string.encrypted), StringResources.getPlainString(R.string.enter_key), "", "",
                new DecryptKeyListener(this, fileList, decryptPath), -1, -1).setInputType(129).setCancelListener(
                new DecryptCancelListener(BrowseActivity.this)).show();
    }

    public ActionBarManager getToolbar() {
        return toolbar;
    }

    public void promptLockOrUnlock(FileListView fileList, String lockPath) {
        // With no startup password set, the dialog offers to lock: Lock title, explanation text,
        // key hint and Yes. With one set, it asks for the key to unlock with OK. Keys are limited
        // to 32 characters.
        new TextInputDialog(this, AppImpl.appSettings.getStartupPass() == null ? StringResources.getPlainString(R.string.lock)
                : StringResources.getPlainString(R.string.unlock),
                AppImpl.appSettings.getStartupPass() == null ? StringResources.getPlainString(R.string.startup_lock_msg)
                        : StringResources.getPlainString(R.string.enter_key),
                "", AppImpl.appSettings.getStartupPass() == null ? StringResources.getPlainString(R.string.enter_key) : "", new LockListener(this, fileList,
                lockPath), -1, -1).setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) }).setInputType(129).setCancelListener(
                new UnlockCancelListener(this, fileList, lockPath)).setOkText(AppImpl.appSettings.getStartupPass() == null ? R.string.yes : R.string.ok)
                .setCancelText(R.string.no).setCancelableOption(false).setCanceledOnTouchOutsideOption(false).show();
    }

    public MiTabHost getTabHost() {
        return tabHost;
    }

    public void promptTrustCertificate(FileListView fileList, String serverPath) {
        // The bookmark is looked up by the server's root path; with no saved bookmark, only a
        // failure toast appears.
        String path = FileUtils.getRootPath(serverPath);
        RemoteEntry item = AppImpl.settings.getEntry(path, MenuType.BOOKMARK);
        if (item == null) {
            FileUtils.showToast(this, R.string.failed);
        } else {
            // The Remember checkbox starts unchecked, and SslTrustListener receives the path and
            // the bookmark entry.
            new MessageDialog(this, StringResources.getPlainString(R.string.error), StringResources.getPlainString(R.string.ssl_not_trusted)).addCheckBox(
                    R.string.remember, false, (CompoundButton.OnCheckedChangeListener) null).setOkListener(new SslTrustListener(this, serverPath, item)).show();
        }
    }

    public MiPager getPager() {
        return pager;
    }

    public void promptLoginForBookmark(FileListView fileList, String bookmarkPath) {
        String path = FileUtils.getRootPath(bookmarkPath);
        RemoteEntry item = AppImpl.settings.getEntry(path, MenuType.BOOKMARK);
        // The protocol comes from the path itself, and the dialog is shown only when that protocol
        // supports login.
        ProtocolHandler ph = ProtocolHandler.fromPath(bookmarkPath);
        if (!ph.loginSupported) {
            FileUtils.showToast(this, R.string.failed);
        } else {
            new MessageDialog(this, StringResources.getPlainString(R.string.login), StringResources.getPlainString(R.string.login_prompt)).setOkListener(
                    new BookmarkLoginListener(this, item, fileList, bookmarkPath)).setOkText(R.string.ok).show();
        }
    }

    public FileListView getCurrentPage() {
        // The page at the pager's focused index, which is the left one of the pair in landscape.
        return (FileListView) pager.getPageView(pager.getFocusedPage());
    }

    public Set getAllowedPaths() {
        return allowedPaths;
    }

    public PickMode getMode() {
        // Unlike getPickRequest, this returns NORMAL rather than null when no pick was requested.
        return mode;
    }

    /** The pick request of the calling app, or null when the screen only browses. */
    public PickMode getPickRequest() {
        return mode == PickMode.NORMAL ? null : mode;
    }

    /** A tap in a page that is not focused (the second pane) focuses it. */
    public void setFocusedList(int listId) {
        final int cnt = pager.getChildCount();
        for (int i = 0; i < cnt; i++) {
            // Does nothing when no page has that id or when that page is already focused.
            if (pager.getPageView(i).getId() == listId) {
                if (i != pager.getFocusedPage()) {
                    pager.setPage(i, false);
                    browseController.onPageChanged((String) null);
                }
                return;
            }
        }
    }

    /** Tab strip and bar heights follow the settings once the bars are built. */
    public void updateUi() {
        updateTabVisibility();
        updateTopBarHeight(getResources().getConfiguration());
    }

    /** The exit command: leaves like a long press of back. */
    public void exit() {
        // Sets the event flag before finishBase.
        AppImpl.appSettings.setEventFlag(true);
        finishBase();
    }

    public OperationManager getTaskManager() {
        return taskManager;
    }

    public BrowseController getBrowseController() {
        return browseController;
    }

    @Override
    public void onBackPressed() {
        // The controller returns true when back is not used for in-app navigation; only then does
        // the default handling run.
        if (browseController.handleBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The controller adjusts the pages to the new configuration after the base class.
        browseController.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Must exist before handleIntent, which may hand a task thread to it.
        taskManager = new OperationManager(this);

        String browsePath = handleIntent(getIntent(), false);

        // FIRST_PATH falls into the rebuild branch of onPathAction, which builds views, pages and
        // the controller.
        onPathAction(TabAction.FIRST_PATH, browsePath);

        // Shared files are loaded after the pages exist.
        loadSelectedFiles();
    }

    @Override
    public void onDestroy() {
        // Interrupts every page loader, then clears the static filter so a later instance starts
        // unfiltered, and closes the servers, connections and caches.
        browseThreadGroup.interrupt();
        browseController.destroy();

        allowedPaths = null;
        FTPServerService.shutdown();
        HTTPServerService.stopServer();
        ConnectionManager.closeAll();
        FileIcons.destroy();
        AdapterCache.shutdown();

        super.onDestroy();
        // The app process exits only when the task manager reports it could close.
        if (taskManager.closeIfIdle()) {
            AppImpl.exitApp();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A repeated intent reuses an open page for the same path or appends a new one and focuses
        // it.
        final String path = handleIntent(intent, true);

        if (!TextUtils.isEmpty(path)) {
            final boolean focused = focusPageFor(path);
            if (!focused) {
                addPage(path);
                pager.setPage(pager.getChildCount() - 1, false);
            }
            // The file to highlight is passed once and then cleared, so later page changes do not
            // highlight it again.
            browseController.onPageChanged(pendingFile);
            pendingFile = null;
        }

        loadSelectedFiles();

        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        // Releases icon and theme caches, pauses the controller and hides the task queue before
        // leaving the foreground.
        FileIcons.getInstance().onLowMemory();
        ThemeManager.clearCaches();
        browseController.pause();
        taskManager.refreshTasks();
        if (taskManager.getQueue() != null) {
            taskManager.getQueue().dismiss();
        }

        AppImpl.runGc();
        System.runFinalization();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The controller decides first; when it returns false, the key is consumed and the default
        // handling never runs.
        return browseController.handleKey(keyCode) && super.onKeyDown(keyCode, event);
    }
}
