/*
 * Builds the top bar, the bottom bar and their popup menus for a file browser screen, and sends
 * each toolbar tap to the owning BrowseController. The normalMode flag picks the layout. While it
 * is set, the toggle, navigation and overflow controls work on the current selection; otherwise
 * they open the drawer, the path popup and the main menu. Bars are rebuilt by buildTopBar plus
 * refreshBars, or by rebuildTopBar plus buildBars, and extra buttons go into the top bar's button
 * group in landscape or into bottomBar in portrait. Menus are read from XML, trimmed by path and
 * selection tests, and shown through the activity's contentHelper, while path text and status
 * counts are updated through debounced handlers.
 */
package com.android.mixplorer;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.miwidgets.AnimationState;
import com.android.miwidgets.FileListView;
import com.android.miwidgets.IconState;
import com.android.miwidgets.MiEditText;
import com.android.miwidgets.MiImageView;
import com.android.miwidgets.MiToggleView;
import com.android.mixplorer.archive.SearchMode;
import com.android.mixplorer.listing.AdapterStyle;
import com.android.mixplorer.listing.FileListAdapter;
import com.android.mixplorer.listing.ItemAdapter;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.menu.Dimens;
import com.android.mixplorer.menu.FileTypes;
import com.android.mixplorer.menu.MediaCategory;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.menu.MountInfo;
import com.android.mixplorer.menu.OperationTask;
import com.android.mixplorer.menu.OperationType;
import com.android.mixplorer.menu.PackageUtils;
import com.android.mixplorer.menu.StorageVolume;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;
import com.android.mixplorer.options.PickMode;
import com.android.mixplorer.options.SortMode;
import com.android.mixplorer.options.ViewMode;
import com.android.util.UriUtils;
import com.android.util.XmlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActionBarManager {
	/**
	 * Controller that supplies the activity, the pager, the current list and the selection, and
	 * that carries out every action routed from here.
	 */
	final BrowseController owner;

	/**
	 * Portrait container for the find bar or the extra action buttons; in landscape it is hidden
	 * and the top bar's button group is used instead.
	 */
	private final ViewGroup bottomBar;
	/**
	 * One shared fade-in, started on the path text or the navigation block each time the top bar
	 * is rebuilt.
	 */
	final Animation fadeIn;
	/**
	 * Receives the delayed messages queued by updateTaskBadge, keyed by the caller's id.
	 */
	final Handler taskHandler;
	/**
	 * Path updates and status updates use separate handlers, because each is cleared with
	 * removeCallbacksAndMessages(null) and one handler would cancel the other's pending work.
	 */
	private final Handler pathHandler = new Handler();
	private final Handler statusHandler = new Handler();
	private final Animation buttonAnimation;
	/**
	 * Starts true so that the constructor's leaveNormalMode call is not skipped by its own guard;
	 * after construction it is false.
	 */
	boolean normalMode = true;
	/**
	 * True while the find bar is shown; refreshBars then inflates the find bar instead of the
	 * extra buttons.
	 */
	private boolean finding;
	/**
	 * Last count pair passed to scheduleStatusUpdate, kept so buildTopBar can replay it on a fresh
	 * bar; (-1, -1) means none has arrived yet.
	 */
	Point selectionPoint = new Point(-1, -1);
	private MiToggleView toggleView;
	private TextView navPath;
	TextView navCount;
	ImageView taskListButton;
	private View.OnLongClickListener longClickListener = new ItemLongClickListener(
			this);
	private View.OnClickListener clickListener = new ActionClickListener2(this);

	MiEditText findBox;

	FileListView currentList;
	/**
	 * Cached so buildTopBar can apply the task button's visibility to a newly inflated bar without
	 * asking the owner again.
	 */
	int taskListVisibility = View.GONE;

	/**
	 * Status labels are upper-cased once and end in a space; showTasksMenu adds another leading
	 * space when it joins them.
	 */
	private final String queuedLabel = StringResources
			.getPlainString(R.string.queued).toUpperCase() + " ";
	private final String runningLabel = StringResources
			.getPlainString(R.string.running).toUpperCase() + " ";
	private final String pausedLabel = StringResources
			.getPlainString(R.string.paused).toUpperCase() + " ";
	private final String clearLabel = StringResources
			.getPlainString(R.string.clear);

	public ActionBarManager(final BrowseController browseController) {
		this.owner = browseController;
		taskHandler = new TaskHandler(this);

		bottomBar = (ViewGroup) owner.getActivity().findViewById(R.id.bottom_bar);

		// Empties bottomBar before the first build, in case the layout arrives with children.
		clearButtons();
		fadeIn = new AlphaAnimation(0.0F, 1.0F);
		fadeIn.setInterpolator(new AccelerateInterpolator(1.5F));
		fadeIn.setDuration(250L);
		buttonAnimation = ThemeManager.loadAnimation(R.anim.buttons);
		// Passing -1 and false sets only the task button visibility and queues no delayed message.
		updateTaskBadge(-1, false);
		// Builds the top bar and the lower buttons for the first time, because normalMode is still
		// true here.
		leaveNormalMode();
		new Thread(new ActivityRefresher(this, browseController)).start();
	}

	/**
	 * Returns a tab menu button only when the tab bar is hidden and the button would not clash
	 * with the tab bar: in normalMode, in landscape, or with the bottom bar setting on; otherwise
	 * null, and callers skip adding it.
	 */
	private ImageView createTabMenuButton(FileListView lv, boolean landScape) {
		ImageView tabMenuView = null;
		if (!AppImpl.appSettings.isShowTabBar()
				&& (!normalMode || landScape || AppImpl.appSettings
						.isBottomBar())) {
			tabMenuView = new MiImageView(owner.getActivity());
			tabMenuView.setId(R.id.btn_tab_menu);
			tabMenuView.setTag(StringResources
					.getPlainString(R.string.tab_menu));
			setupButton(lv, tabMenuView, ThemeManager
					.getPressableDrawable(R.drawable.button_tab_menu), false);
		}
		return tabMenuView;
	}

	/**
	 * Central click handler for every bar button and menu entry, keyed by view id. Cases that
	 * return leave the popup alone, while cases that break fall through to the final dismiss of
	 * contentHelper. Ids not matched here go to onSelectionAction.
	 */
	void onToolbarAction(final int actionId, final View view) {
		FileListView lv = owner.getCurrentList();
		FileListAdapter adp = (FileListAdapter) lv.getAdapter();
		switch (actionId) {
		case R.id.toggle:
			// The toggle ends the selection in plain browsing, or in pick mode returns the
			// selection to the caller; outside normalMode it opens the drawer.
			if (normalMode) {
				if (owner.getActivity().getMode() == PickMode.NORMAL) {
					owner.endSelection();
				} else {
					owner.pickFiles(owner.getSelection());
				}
			} else {
				owner.toggleDrawer();
			}
			return;
		case R.id.btn_tab_menu:
			owner.showTabMenu(view, owner.getPager().getFocusedPage(),
					true);
			return;
		case R.id.find_cancel:
			closeFind(lv);
			return;
		case R.id.navigation:
			// While the owner is locked, taps on navigation and overflow are ignored.
			if (owner.isLocked()) {
				return;
			}
			if (normalMode) {
				showSelectMenu(adp);
			} else {
				showPathPopup(view);
			}
			return;
		case R.id.lock_drawer:
			owner.toggleDrawerLock();
			return;
		case R.id.tasks_list:
			showTasksMenu(view);
			return;
		case R.id.overflow:
			if (owner.isLocked()) {
				return;
			}
			if (normalMode) {
				showItemMenu();
			} else {
				showMainMenu(view);
			}
			return;
		case R.id.button_find:
			// The flag must be set before refreshBars so that it inflates the find bar;
			// forceReload makes it rebuild even when bottomBar already holds buttons.
			finding = true;
			refreshBars(
					owner.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE,
					true);
			// Runs after refreshBars, which is what assigns findBox through showFindBar.
			findBox.postDelayed(new ReloadRunnable(this), 300L);
			return;

		case R.id.button_view:
			owner.showViewMenu(lv, view);
			return;
		case R.id.button_add:
			// The add menu is only offered when the current path is not a file path; for a file
			// path a toast is shown instead.
			if (!FileUtils.isFilePath(adp.getPath())) {
				owner.showAddMenu(lv, view);
			} else {
				FileUtils.showToast(owner.getActivity(), R.string.is_not_dir);
			}
			return;
		case R.id.button_refresh:
			owner.refresh(null);
			return;
		case R.id.button_sort:
			owner.showSortMenu(lv, view);
			return;
		case R.id.button_servers:
			owner.showServers(lv, view, true);
			return;
		case R.id.menu_log_out:
			owner.logOut(lv);
			break;
		case R.id.menu_show_hidden:
			owner.toggleShowHidden(lv);
			break;
		case R.id.menu_search:
			owner.search(lv);
			break;
		case R.id.menu_filter:
			owner.showFilter();
			break;
		case R.id.menu_charset:
			owner.chooseCharset(adp.getPath());
			break;
		case R.id.menu_execute:
			owner.execute(lv);
			break;
		case R.id.menu_select_all:
			owner.prepareSelectAll();
			// prepareSelectAll runs before the adapter selects, then the counts in the bar are
			// refreshed from all pages.
			adp.selectAll();
			updateSelectionInfo(adp);
			break;
		case R.id.menu_settings:
			owner.openSettings();
			break;
		case R.id.menu_exit:
			owner.getActivity().exit();
			break;
		case R.id.menu_toggle_bookmark_top:
			// toggleBookmark returns the new bookmark state, which drives both the icon next to
			// the count and the stored menu flag.
			boolean addBk = owner.toggleBookmark(adp.getPath());
			setNavCountIcon(addBk);
			owner.updateMenuFlag(adp.getPath(), addBk, MenuType.BOOKMARK);
			break;
		case R.id.menu_copy_path:
			FileUtils.copyToClipboard(BrowseController.formatPath(adp.getPath(), false));
			FileUtils.showToast(owner.getActivity(), R.string.done);
			break;
		case R.id.menu_copy_name:
			FileUtils.copyToClipboard(FileUtils.getName(adp.getPath()));
			FileUtils.showToast(owner.getActivity(), R.string.done);
			break;
		case R.id.menu_create_shortcut_top:
			owner.createShortcut(adp.getPath(), true);
			break;
		case R.id.menu_clear_cache:
			owner.clearCache(adp);
			break;
		case R.id.select_between:
			adp.deselectAfterFirst();
			updateSelectionInfo(adp);
			break;
		case R.id.select_alternate:
			adp.selectEverySecond();
			updateSelectionInfo(adp);
			break;
		case R.id.select_inverse:
			adp.invertSelection();
			updateSelectionInfo(adp);
			break;
		case R.id.select_next:
			adp.toggleAdjacent();
			updateSelectionInfo(adp);
			break;
		case R.id.select_prev:
			adp.shiftSelection();
			updateSelectionInfo(adp);
			break;
		case R.id.select_only_files:
			adp.selectFolders();
			updateSelectionInfo(adp);
			break;
		case R.id.select_none:
			adp.deselectAll();
			updateSelectionInfo(adp);
			break;
		case R.id.select_all:
			adp.selectAll();
			updateSelectionInfo(adp);
			break;
		case R.id.menu_add_tab:
			owner.openTab(adp.getPath(), null, false, true);
			break;
		case R.id.menu_close_tab:
			// Tab actions resolve their tab through getTabIndex: the index tagged on the anchor by
			// showTabMenu, or else the focused page.
			owner.closeTab(getTabIndex(view));
			break;
		case R.id.menu_close_other_tabs:
			owner.closeTabs(getTabIndex(view), null);
			break;
		case R.id.menu_close_tabs_left:
			owner.closeTabs(getTabIndex(view), new AtomicBoolean(
					true));
			break;
		case R.id.menu_close_tabs_right:
			owner.closeTabs(getTabIndex(view),
					new AtomicBoolean(false));
			break;
		case R.id.menu_clone_tab:
			final int index = getTabIndex(view);
			final FileListView lvClone = (FileListView) owner.getPager()
					.getPageView(index);
			final FileListAdapter adpClone = (FileListAdapter) lvClone
					.getAdapter();
			owner.openTab(adpClone.getPath(), null, false, false);
			break;
		case R.id.menu_set_as_default:
			final int index1 = getTabIndex(view);
			final FileListView lv1 = (FileListView) owner.getPager().getPageView(
					index1);
			final FileListAdapter adp1 = (FileListAdapter) lv1
					.getAdapter();
			AppImpl.appSettings.setPrimaryFolder(adp1.getPath());
			FileUtils.showToast(owner.getActivity(), R.string.done);
			break;
		case R.id.menu_jump_to:
			owner.jumpToTab();
			break;
		case R.id.menu_reset_tabs:
			owner.resetTabs();
			break;
		case R.id.menu_save_tabs:
			owner.saveTabs();
			break;
		default:
			onSelectionAction(actionId, lv, adp);
			break;
		}
		// Reached only by cases that break, so every menu action closes the popup after it runs.
		owner.getActivity().contentHelper.dismiss();
	}

	/**
	 * Runs actions on the selection. The first group takes the owner's whole selection set; the
	 * rest, in the nested switch, take only the first item of the current adapter's selected list.
	 * An empty selection in either group shows a toast formatted with a zero count, built from a
	 * new Point (0, 0), and runs nothing.
	 */
	private void onSelectionAction(final int actionId, final FileListView lv,
			final FileListAdapter adp) {
		Set<FileItem> selection = owner.getSelection();
		if (selection.size() <= 0) {
			FileUtils.showToast(StringResources.getFormattedString(
					R.string.x_selected,
					new Object[] { FileUtils.formatCount(new Point()) }));
			return;
		}
		switch (actionId) {
		case R.id.menu_toggle_hidden:
			owner.toggleHiddenFlag(selection);
			break;
		case R.id.menu_toggle_bookmark:
			owner.toggleBookmarks(selection);
			break;
		case R.id.menu_encrypt:
			owner.encrypt(selection);
			break;
		case R.id.menu_decrypt:
			owner.decrypt(selection);
			break;
		case R.id.menu_install:
			owner.installPackages(lv, selection, true);
			break;
		case R.id.menu_uninstall:
			owner.installPackages(lv, selection, false);
			break;
		case R.id.menu_backup:
			owner.backup(selection);
			break;
		case R.id.menu_restore:
			owner.restore(selection);
			break;
		case R.id.menu_extract:
			owner.extract(selection);
			break;
		case R.id.menu_archive:
			owner.archive(selection);
			break;
		case R.id.menu_create_playlist:
			owner.createPlaylist(selection);
			break;
		case R.id.menu_metadata:
			owner.editMetadata(selection);
			break;
		case R.id.menu_permissions:
			owner.editPermissions(lv, selection);
			break;
		case R.id.menu_share:
			owner.share(selection, adp.getPath());
			break;

		case R.id.menu_rename:
			owner.rename(selection);
			break;

		case R.id.menu_move:
			owner.move(selection, true);
			break;
		case R.id.menu_copy:
			owner.copy(selection, true);
			break;
		case R.id.menu_delete:
			owner.delete(selection);
			break;

		default:
			// Actions below work on the first selected item of the list
			List<FileItem> selectedItems = adp.getSelectedItems();
			if (selectedItems.size() <= 0) {
				FileUtils.showToast(StringResources.getFormattedString(
						R.string.x_selected,
						new Object[] { FileUtils.formatCount(new Point()) }));
				break;
			}
			// Only the first selected item counts here, even when more are selected.
			final FileItem item = selectedItems.get(0);
			switch (actionId) {
			case R.id.menu_set_as_wallpaper:
				owner.setAsWallpaper(item);
				break;
			case R.id.menu_set_as_ringtone:
				owner.setAsRingtone(item.getPath());
				break;
			case R.id.menu_open_in_new_tab:
				owner.endSelection();
				owner.openTab(item.getPath(),
						null, false, false);
				break;
			case R.id.menu_go_to_location:
				owner.endSelection();
				owner.openTab(item.getParentDir(), item.getPath(), false, false);
				break;
			case R.id.menu_create_shortcut:
				owner.createShortcut(item.getPath(), item.isDirectory());
				break;
			case R.id.menu_open_as:
				owner.openAs(item);
				break;
			case R.id.menu_properties:
				// Properties sits in the nested switch but still receives the whole selection set,
				// not just the first item.
				owner.showProperties(selection);
				break;
			default:
				break;
			}
			break;
		}
	}

	/**
	 * Inflates the find bar into parent, which is the top button group in landscape or bottomBar
	 * in portrait, wires its cancel, match and clear buttons, and loads the current list's saved
	 * query. It also records the current list as currentList for the search listeners.
	 */
	private void showFindBar(final ViewGroup parent) {
		FileListView lv = owner.getCurrentList();
		FileListAdapter adp = (FileListAdapter) lv
				.getAdapter();
		this.currentList = lv;
		owner.getActivity().getLayoutInflater().inflate(R.layout.bar_find, parent);
		final ImageView findCancel = (ImageView) parent
				.findViewById(R.id.find_cancel);
		findCancel.setTag(StringResources.getPlainString(R.string.cancel));
		setupButton(null, findCancel, ThemeManager
				.getPressableDrawable(R.drawable.button_back_bottom_bar), false);

		final ImageView findMatch = (ImageView) parent
				.findViewById(R.id.find_match);
		findMatch.setImageDrawable(ThemeManager.loadDrawable(
				R.drawable.icon_find_match, false));
		findMatch.setOnClickListener(new ButtonClickListener(this));

		final ImageView findClear = (ImageView) parent
				.findViewById(R.id.find_clear);
		findClear.setImageDrawable(ThemeManager.loadDrawable(
				R.drawable.icon_find_clear, false));
		findClear.setOnClickListener(new ClearSearchListener(this, findClear));

		findBox = (MiEditText) parent.findViewById(R.id.find_box);
		FileUtils.setBackground(findBox, null);
		findBox.setPadding(Dimens.DIALOG_WIDTH,
				findBox.getPaddingTop(), findBox.getPaddingRight(),
				findBox.getPaddingBottom());
		// In landscape the box sits on the main bar, so it takes the bar's text colors; in
		// portrait it takes the filter box colors.
		boolean isLand = owner.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (isLand) {
			findBox.setTextColor(ThemeManager
					.getColor(ThemeKey.TEXT_BAR_MAIN_PRIMARY));
			findBox.setHintTextColor(ThemeManager
					.getColor(ThemeKey.TEXT_BAR_MAIN_SECONDARY));
		} else {
			findBox.setTextColor(ThemeManager
					.getColor(ThemeKey.TEXT_FILTER_BOX));
			findBox.setHintTextColor(ThemeManager
					.getColor(ThemeKey.TEXT_FILTER_BOX_HINT));
		}
		updateFindHint();
		// The watcher is added after the saved query is set, so restoring the text does not reach
		// the watcher.
		findBox.setText(adp.getSavedQuery());
		findBox.addTextChangedListener(new SearchTextWatcher(this, findClear));
		findBox.requestFocus();
		animateIn(findCancel);
		animateIn(findMatch);
		animateIn(findBox);
	}

	/**
	 * Starts or stops animation on direct children that have a positive id, skipping the nested
	 * buttons container and children with no id.
	 */
	private void setChildrenAnimated(final ViewGroup vg, boolean animate) {
		int numChild = vg.getChildCount();
		for (int i = 0; i < numChild; i++) {
			final View currentChild = vg.getChildAt(i);
			if (currentChild != null && currentChild.getId() > 0
					&& currentChild.getId() != R.id.buttons) {
				if (animate) {
					animateIn(currentChild);
				} else {
					stopAnimation(currentChild);
				}
			}
		}
	}

	/**
	 * Creates the overflow button and stores it in overflowButton, which showItemMenu later uses
	 * as its anchor; the caller chooses where to add it.
	 */
	private void createOverflowButton(final FileListView lv, boolean bottom,
			final int overflowIconRes) {
		overflowButton = new MiImageView(owner.getActivity());
		overflowButton.setId(R.id.overflow);
		overflowButton.setTag(StringResources.getPlainString(R.string.menu));
		setupButton(lv, overflowButton, ThemeManager
				.getPressableDrawable(overflowIconRes), bottom);
	}

	private ImageView overflowButton;

	private ViewGroup buttonGroup;

	/**
	 * Does nothing while the count view is hidden, so callers can set the count without checking.
	 */
	void setNavCount(final CharSequence message) {
		if (navCount.getVisibility() == View.VISIBLE) {
			navCount.setText(message);
		}
	}

	/**
	 * Shows the filter icon on the path only outside normalMode and while a pick request is
	 * active. Outside normalMode the tab title is also updated, with either the full text or just
	 * its last name depending on the full-path setting.
	 */
	void setNavPath(final String text) {
		navPath.setText(text);
		navPath.setCompoundDrawablesWithIntrinsicBounds((!normalMode
				&& owner.getActivity().getPickRequest() != null) ? ThemeManager.getFilteredIcon()
				: null, null, null, null);
		if (!normalMode) {
			owner.getActivity().setTabPath(
					AppImpl.appSettings.isFullPathTitle() ? text : FileUtils
							.getName(text));
		}
	}

	/**
	 * Rebuilds the lower row of buttons or the find bar. In landscape it always empties the top
	 * group and bottomBar. In portrait, with the bottom bar setting off and no forced reload, it
	 * keeps a bottomBar that already has children and returns early. The content goes to the top
	 * group in landscape and to bottomBar in portrait.
	 */
	private void refreshBars(final boolean isLand, final boolean forceReload) {
		owner.getActivity().contentHelper.dismiss();
		if (isLand) {
			clearBottomBar();
			clearButtons();
		} else {
			if (!AppImpl.appSettings.isBottomBar() && !forceReload
					&& bottomBar.getChildCount() > 0) {
				return;
			}
			// The top group is emptied in portrait only when the bottom bar setting is on, since
			// otherwise it keeps the action buttons placed there.
			if (AppImpl.appSettings.isBottomBar()) {
				clearBottomBar();
			}
			clearButtons();
		}

		owner.getActivity().updateTopBarHeight(owner.getActivity().getResources().getConfiguration());
		FileUtils.setBackground(owner.getActivity().topBar, ThemeManager.getBarMainBackground());

		if (isLand) {
			// In landscape the button group is hidden while the owner is locked.
			int vs = owner.isLocked() ? View.GONE : View.VISIBLE;
			if (buttonGroup.getVisibility() != vs) {
				buttonGroup.setVisibility(vs);
			}
			if (bottomBar.getVisibility() != View.GONE)
				bottomBar.setVisibility(View.GONE);
		} else {
			if (buttonGroup.getVisibility() != View.VISIBLE)
				buttonGroup.setVisibility(View.VISIBLE);
			if (bottomBar.getVisibility() != View.VISIBLE)
				bottomBar.setVisibility(View.VISIBLE);
			// The action background is used only when normalMode and the bottom bar setting are
			// both on; every other portrait case gets the tools background.
			FileUtils.setBackground(
					bottomBar,
					normalMode && AppImpl.appSettings.isBottomBar() ? ThemeManager
							.getBarBottomActionsBackground() : ThemeManager
							.getBarToolsBackground());
		}
		if (finding) {
			showFindBar(isLand ? buttonGroup : bottomBar);
		} else {
			addBottomButtons(isLand ? buttonGroup : bottomBar);
		}
	}

	/**
	 * Builds the tooltip for the root entry of the path popup. Volume totals come first, then
	 * mount point, device and type, joined by newlines. For example, a path with both a volume and
	 * a mount entry gives five lines, and a path with neither gives an empty string.
	 */
	private String getMountInfo(final String pathText) {
		String res = "";
		StorageVolume vol = AppImpl.bookmarks.getVolumeForPath(pathText);
		if (vol != null) {
			res += StringResources.getPlainString(R.string.total)
					+ ": "
					+ FileUtils.formatSize(vol.totalSpace)
					+ "\n"
					+ StringResources.getPlainString(R.string.free)
					+ ": "
					+ FileUtils.formatSize(
							vol.freeSpace);
		}
		MountInfo info = AppImpl.bookmarks.getMountEntry(pathText);
		if (info != null) {
			if (res.length() > 0) {
				res += "\n";
			}
			res += StringResources.getPlainString(R.string.mount_point) + ": "
					+ pathText;
			res += "\n" + StringResources.getPlainString(R.string.device) + ": "
					+ info.device;
			res += "\n" + StringResources.getPlainString(R.string.type) + ": "
					+ info.type;
		}
		return res;
	}

	/**
	 * Adds one button per entry of the bottom buttons menu, using the entry's sort key as view id
	 * so onToolbarAction can switch on it; the buttons share width by weight only inside
	 * bottomBar.
	 */
	private void addBottomButtons(final ViewGroup parent) {
		FileListView lv = owner.getCurrentList();
		List<ListItem> bottomItems = XmlUtils.readMenuItems(owner.getActivity(),
				R.menu.bottom_buttons);
		ImageView nextButton;
		for (ListItem item : bottomItems) {
			nextButton = new MiImageView(owner.getActivity());
			nextButton.setId(item.getSortKey());
			nextButton.setTag(item.getTitle());
			setupButton(lv, nextButton, item.getResolvedIcon(), parent == bottomBar);
			parent.addView(nextButton);
		}
		setChildrenAnimated(parent, true);
	}

	private void stopAnimation(final View child) {
		child.clearAnimation();
		child.setAnimation(null);
	}

	/**
	 * Fills a popup with one radio row per SearchMode, checked on the current alignment, and shows
	 * it under view. Rows use the ordinal as id, and REGEX is shown as glob on remote paths.
	 */
	private void showSortMenu(final View view) {
		List<ListItem> list = new ArrayList<ListItem>();
		final FileListView lv = owner.getCurrentList();
		final FileListAdapter adapter = (FileListAdapter) lv.getAdapter();
		boolean remote = FileUtils.isRemotePath(adapter.getPath());
		SearchMode currSearchMode = AppImpl.appSettings.getSearchAlign();
		for (SearchMode mode : SearchMode.values()) {
			list.add(new ListItem(mode.ordinal(), ThemeManager.loadDrawable(
					currSearchMode == mode ? R.drawable.btn_radio_on
							: R.drawable.btn_radio_off, false), (remote
					&& mode == SearchMode.REGEX ? StringResources
					.getPlainString(R.string.glob) : mode.toString()), "", null,
					0));
		}
		ItemAdapter iAdapter = new ItemAdapter(owner.getActivity(), list,
				R.dimen.popup_item_height, AdapterStyle.POPUP);
		owner.getActivity().contentHelper.setAdapter(iAdapter, new SearchItemClickListener(this));
		owner.getActivity().contentHelper.showAsDropDown(view);
	}

	/**
	 * Guards against a null navCount, which is the case before a top bar has been inflated.
	 */
	void setNavCountIcon(boolean isBookMarked) {
		if (navCount != null) {
			navCount
					.setCompoundDrawablesWithIntrinsicBounds(
							isBookMarked ? ThemeManager.getBookmarkIcon()
									: null, null, null, null);
		}
	}

	/**
	 * Stops the children's animations before removing them from the top bar; it skips
	 * removeAllViews when the bar is already empty.
	 */
	private void clearTopBar() {
		setChildrenAnimated(owner.getActivity().topBar, false);
		if (owner.getActivity().topBar.getChildAt(0) != null) {
			owner.getActivity().topBar.removeAllViews();
		}
	}

	/**
	 * Every button shares the single buttonAnimation instance, so starting it here restarts it for
	 * all views that hold it.
	 */
	void animateIn(final View view) {
		view.setAnimation(buttonAnimation);
		view.getAnimation().start();
	}

	/**
	 * Lays out the bars while normalMode is set: the last btnCount entries of the action buttons
	 * menu become buttons, plus the tab menu and overflow buttons. In portrait with the bottom bar
	 * setting they go into bottomBar; otherwise they go into the top group.
	 */
	private void buildBars(final boolean isLandscape) {
		final FileListView lv = owner.getCurrentList();
		boolean bottomMode = !isLandscape && AppImpl.appSettings.isBottomBar();
		FileUtils.setBackground(owner.getActivity().topBar,
				ThemeManager.getBarMainActionsBackground());
		owner.getActivity().updateTopBarHeight(owner.getActivity().getResources().getConfiguration());
		// Despite its name, this empties the top bar's button group; clearButtons is the one that
		// empties bottomBar.
		clearBottomBar();
		if (isLandscape) {
			clearButtons();
			int vs = owner.isLocked() ? View.GONE : View.VISIBLE;
			if (buttonGroup.getVisibility() != vs) {
				buttonGroup.setVisibility(vs);
			}
			if (bottomBar.getVisibility() != View.GONE) {
				bottomBar.setVisibility(View.GONE);
			}
		} else {
			if (AppImpl.appSettings.isBottomBar()) {
				clearButtons();
				FileUtils.setBackground(
						bottomBar,
						ThemeManager.getBarBottomActionsBackground());
			}
			if (buttonGroup.getVisibility() != View.VISIBLE) {
				buttonGroup.setVisibility(View.VISIBLE);
			}
			if (bottomBar.getVisibility() != View.VISIBLE) {
				bottomBar.setVisibility(View.VISIBLE);
			}
		}
		// add action buttons
		List<ListItem> actionItems = XmlUtils.readMenuItems(owner.getActivity(),
				R.menu.action_buttons);
		int btnCount = countVisibleButtons(isLandscape);
		ImageView b0;
		ListItem item;
		int total = actionItems.size();
		// Walks the menu backwards over its last btnCount entries. For example, 10 entries and 4
		// buttons add entries 9, 8, 7 and 6, and showItemMenu then offers entries 0 to 5.
		for (int n = total - 1; n >= total - btnCount; n--) {
			item = actionItems.get(n);
			b0 = new MiImageView(owner.getActivity());
			b0.setId(item.getSortKey());
			b0.setTag(item.getTitle());
			setupButton(lv, b0, item.getResolvedIcon(), bottomMode);
			if (bottomMode) {
				bottomBar.addView(b0);
			} else {
				buttonGroup.addView(b0);
			}
		}
		ImageView createTabMenuButton = createTabMenuButton(lv, isLandscape);
		createOverflowButton(lv, bottomMode,
				R.drawable.button_overflow_action);
		// The tab menu button is added before the overflow button, so it sits to the overflow's
		// left.
		if (createTabMenuButton != null) {
			buttonGroup.addView(createTabMenuButton);
		}
		// Overflow goes to the bottom only in bottom mode without the overflow-on-top setting; in
		// every other case it joins the top group.
		if (bottomMode && !AppImpl.appSettings.isOverflowOnTop()) {
			bottomBar.addView(overflowButton);
		} else {
			buttonGroup.addView(overflowButton);
		}
		if (bottomMode) {
			setChildrenAnimated(bottomBar, true);
		} else {
			setChildrenAnimated(buttonGroup, true);
		}
	}

	/**
	 * Number of action buttons shown directly; buildBars and showItemMenu must get the same value
	 * for the same orientation so that the overflow menu holds exactly the rest.
	 */
	private int countVisibleButtons(final boolean isLandscape) {
		boolean isCompact = (!isLandscape && AppImpl.appSettings.isBottomBar());
		int btnCount;
		if (isCompact) {
			// Compact mode has a fixed count, one higher when the overflow button leaves the
			// bottom row for the top.
			btnCount = AppImpl.appSettings.isOverflowOnTop() ? 6 : 5;
		} else {
			int width = AppImpl.getScreenSize().x;
			int start = Dimens.TEXT_SIZE_TINY + ((View) navPath.getParent()).getPaddingLeft();
			int end = ((View) navPath.getParent()).getPaddingRight();
			// Width-based count clamped to 2..6. For example, if the room left after padding holds
			// the margin unit 7 times, the count is 7 - 2 = 5; holding it 3 times gives 1, which
			// is raised to 2.
			btnCount = Math.min(6, Math.max(2,
					(width - (start + end)) / Dimens.MARGIN_TINY - 2));
		}
		return btnCount;
	}

	/**
	 * Acts only when the group has children; it stops their animations, removes them and resets
	 * the group's width to wrap content.
	 */
	private void clearBottomBar() {
		if (buttonGroup.getChildAt(0) != null) {
			setChildrenAnimated(buttonGroup, false);
			buttonGroup.removeAllViews();
			assert buttonGroup.getLayoutParams() != null;
			buttonGroup.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
	}

	/**
	 * The index is stored with the key R.string.select by showTabMenu when the menu is not
	 * anchored; it is parsed from its string form.
	 */
	private int getTabIndex(View view) {
		Object tag = view.getTag(R.string.select);
		return tag != null ? Integer.parseInt("" + tag) : owner.getPager()
				.getFocusedPage();
	}

	/**
	 * Empties bottomBar and drops its background; it does nothing when bottomBar is already empty.
	 */
	private void clearButtons() {
		if (this.bottomBar.getChildAt(0) != null) {
			setChildrenAnimated(this.bottomBar, false);
			this.bottomBar.removeAllViews();
			FileUtils.setBackground(this.bottomBar, null);
		}
	}

	/**
	 * Requires findBox, so it is only valid once showFindBar has run.
	 */
	final void updateFindHint() {
		findBox.setHint(StringResources.getPlainString(R.string.type_to_find));
	}

	/**
	 * Shows the navigation menu under v. The bookmark entry is dropped when the path is neither
	 * bookmarkable nor remote, and the shortcut title gets an ellipsis.
	 */
	final void showNavMenu(View v) {
		FileListAdapter adapter = (FileListAdapter) owner
				.getCurrentList().getAdapter();
		List<ListItem> visibleItemList = XmlUtils.readMenuItems(owner.getActivity(),
				R.menu.nav_bar);
		boolean canBookmark = FileUtils.isBookmarkable(adapter.getPath());
		boolean network = FileUtils.isRemotePath(adapter.getPath());
		for (Iterator<ListItem> iterator = visibleItemList.iterator(); iterator
				.hasNext();) {
			ListItem menuItem = iterator.next();
			int id = menuItem.getSortKey();
			switch (id) {
			case R.id.menu_toggle_bookmark_top:
				if (!canBookmark && !network) {
					iterator.remove();
				}
				break;
			case R.id.menu_create_shortcut_top:
				menuItem.setTitle(menuItem.getTitle() + "...");
				break;
			}
		}
		ItemAdapter iAdapter = new ItemAdapter(owner.getActivity(),
				visibleItemList, R.dimen.popup_item_height, AdapterStyle.POPUP);
		owner.getActivity().contentHelper.setAdapter(iAdapter, new ItemOpenListener(this,
				visibleItemList));
		owner.getActivity().contentHelper.showAsDropDown(v);
	}

	/**
	 * Inflates the top bar used while normalMode is set: a check/arrow toggle and navigation with
	 * path and count. The references are nulled first, and taskListButton stays null afterwards
	 * because this bar does not look it up, so updateTaskBadge skips it.
	 */
	private void rebuildTopBar() {
		navPath = null;
		navCount = null;
		taskListButton = null;
		FileListView lv = owner.getCurrentList();
		clearTopBar();
		owner.getActivity().getLayoutInflater().inflate(R.layout.bar_top,
				owner.getActivity().topBar);
		buttonGroup = (ViewGroup) owner.getActivity().topBar.findViewById(R.id.buttons);
		toggleView = (MiToggleView) owner.getActivity().topBar.findViewById(R.id.toggle);
		toggleView.setIconLevel(ThemeManager.getColor(
				ThemeKey.TINT_BAR_ACTION_ICONS, "#ffffff"));
		toggleView.setAnimationState(AnimationState.ARROW_CHECK);
		toggleView.setIconState(IconState.CHECK);
		toggleView
				.setTag(StringResources
					.getPlainString(owner.getActivity().getPickRequest() != null ? R.string.pick
								: R.string.ok));
		setupButton(lv, toggleView,
				ThemeManager.getPressableDrawable(R.drawable.button_drawer_toggle), false);
		// Slides the toggle in from the left by a large margin over 220 ms.
		TranslateAnimation a = new TranslateAnimation(-Dimens.MARGIN_LARGE, 0,
				0, 0);
		a.setDuration(220);
		toggleView.startAnimation(a);

		final View navigation = owner.getActivity().topBar.findViewById(R.id.navigation);
		FileUtils.setBackground(navigation, ThemeManager.loadDrawable(
				R.drawable.arrow_action_bar, false));
		navigation.setOnClickListener(clickListener);

		navPath = (TextView) navigation.findViewById(R.id.nav_path);
		navPath.setTextColor(ThemeManager.getBarMainPrimaryTextColors());

		navCount = (TextView) navigation.findViewById(R.id.nav_count);
		navCount.setTextColor(ThemeManager.getBarMainSecondaryTextColors());

		navPath.clearAnimation();
		navPath.startAnimation(fadeIn);
	}

	/**
	 * Switches to the browsing layout, with the main top bar and then the lower buttons. The guard
	 * makes repeat calls do nothing.
	 */
	public void leaveNormalMode() {
		if (!normalMode) {
			return;
		}
		normalMode = false;
		boolean isLandscape = owner.getActivity().getResources()
				.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		buildTopBar(isLandscape);
		refreshBars(isLandscape, false);
	}

	/**
	 * Shows the task button only while the owner has tasks. When it is shown, needUpdate is set
	 * and callId is not negative, it replaces any pending message with the same what by one 15
	 * seconds later; so two calls with id 3 inside 15 seconds leave just the later message.
	 */
	public void updateTaskBadge(int callId, boolean needUpdate) {
		taskListVisibility = owner.getTasks().size() > 0 ? View.VISIBLE
				: View.GONE;
		if (taskListButton != null) {
			taskListButton.setVisibility(taskListVisibility);
		}
		if (taskListVisibility == View.VISIBLE && needUpdate && callId >= 0) {
			taskHandler.removeMessages(callId);
			Message msg = new Message();
			msg.what = callId;
			taskHandler.sendMessageDelayed(msg, 15000);
		}
	}

	/**
	 * Both lower containers are emptied first, so the refreshBars calls below never take their
	 * early return, because bottomBar has no children left.
	 */
	public void onConfigChanged(final Configuration config) {
		boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
		clearBottomBar();
		clearButtons();
		// In normalMode portrait, refreshBars runs before buildBars to reset bottomBar's
		// visibility and background before the action buttons are added.
		if (normalMode) {
			if (!isLandscape) {
				refreshBars(false, false);
			}
			buildBars(isLandscape);
		} else {
			refreshBars(isLandscape, false);
		}
	}

	/**
	 * Shows the main menu for the current folder, anchored at anchorView or, if that is null, at
	 * the top bar's overflow button. Entries are shown or hidden by whether the path is remote,
	 * bookmarkable, or inside an archive or encrypted container.
	 */
	public void showMainMenu(View anchorView) {
		FileListAdapter adapter = (FileListAdapter) owner
				.getCurrentList().getAdapter();
		List<ListItem> visibleItemList = XmlUtils.readMenuItems(owner.getActivity(),
				R.menu.main_menu);
		boolean canBookmark = FileUtils.isBookmarkable(adapter.getPath());
		boolean atom = FileUtils.isArchive(adapter.getPath()) || FileUtils.isZipFile(adapter.getPath())
				|| FileUtils.isEncryptedPath(adapter.getPath());
		boolean network = FileUtils.isRemotePath(adapter.getPath());
		for (Iterator<ListItem> iterator = visibleItemList.iterator(); iterator
				.hasNext();) {
			ListItem menuItem = iterator.next();
			menuItem.setResolvedIcon((Drawable) null);
			int id = menuItem.getSortKey();
			switch (id) {
			// Log-out is kept only when the path is a remote folder (a server or a cloud), whose
			// bookmark holds the sign-in. In every other case it is removed.
			case R.id.menu_log_out:
				if (canBookmark && network) {
					continue;
				}
				iterator.remove();
				break;
			case R.id.menu_show_hidden:
				if (network) {
					iterator.remove();
					break;
				}
				// The title is based on whether the stored hidden preference for this path equals
				// TRUE.
				boolean hidden = AppImpl.settings.getPreference(adapter.getPath(),
						MenuType.HIDDEN).equals(Boolean.TRUE);
				menuItem.setTitle(hidden ? StringResources.getPlainString(R.string.show_hidden)
						: StringResources
						.getPlainString(R.string.not_show_hidden));
				break;
			case R.id.menu_search:
				menuItem.setTitle(menuItem.getTitle() + "...");
				break;
			case R.id.menu_filter:
				if (network) {
					iterator.remove();
					break;
				}
				menuItem.setTitle(menuItem.getTitle() + "...");
				break;
			case R.id.menu_charset:
				if (!atom) {
					iterator.remove();
				}
				menuItem.setTitle(menuItem.getTitle());
				break;
			case R.id.menu_execute:
				// The four FTP and SFTP schemes always keep execute; other paths lose it if
				// remote, not bookmarkable, or if bookmarks say they cannot be executed.
				if (adapter.getPath().startsWith("sftp://")
						|| adapter.getPath().startsWith("ftp://")
						|| adapter.getPath().startsWith("ftps://")
						|| adapter.getPath().startsWith("ftpes://")) {
					menuItem.setTitle(menuItem.getTitle() + "...");
				} else if (network
						|| !canBookmark
						|| !AppImpl.bookmarks
								.canExecute(adapter.getPath())) {
					iterator.remove();
				} else {
					menuItem.setTitle(menuItem.getTitle() + "...");
				}
				break;
			default:
				break;
			}
		}
		anchorView = anchorView == null ? owner.getActivity().topBar
				.findViewById(R.id.overflow) : anchorView;
		ItemAdapter iAdapter = new ItemAdapter(owner.getActivity(),
				visibleItemList, R.dimen.popup_item_height, AdapterStyle.POPUP);
		owner.getActivity().contentHelper.setAdapter(iAdapter, new ItemOpenFallbackListener(this,
				visibleItemList));
		owner.getActivity().contentHelper.showAsDropDown(anchorView);
	}

	/**
	 * Shows the tab menu for tab index. When isAnchor is false the menu comes from a tab's own
	 * view, so the index is stored in that view's tag for getTabIndex, and the add, reset and save
	 * entries are dropped.
	 */
	public void showTabMenu(final View anchorView, final int index,
			final boolean isAnchor) {
		List<ListItem> visibleItemList = XmlUtils.readMenuItems(owner.getActivity(),
				R.menu.tab_options);
		if (!isAnchor) {
			anchorView.setTag(R.string.select, index);
		}
		for (Iterator<ListItem> iterator = visibleItemList.iterator(); iterator
				.hasNext();) {
			ListItem menuItem = iterator.next();
			menuItem.setResolvedIcon((Drawable) null);
			final int id = menuItem.getSortKey();
			switch (id) {
			case R.id.menu_add_tab:
			case R.id.menu_reset_tabs:
			case R.id.menu_save_tabs:
				if (!isAnchor) {
					iterator.remove();
				}
				break;
			case R.id.menu_close_tab:
			case R.id.menu_close_other_tabs:
				// With one page there is nothing to close, so close and close-others are dropped.
				if (owner.getPager().isSinglePage()) {
					iterator.remove();
				}
				break;
			case R.id.menu_close_tabs_left:
				// Close-left is kept only with several pages and a tab that is not the first;
				// close-right is kept only with several pages and a tab that is not the last.
				if (!owner.getPager().isSinglePage() && (index != 0)) {
					break;
				}
				iterator.remove();
				break;
			case R.id.menu_close_tabs_right:
				if (!owner.getPager().isSinglePage()
						&& (index != owner.getPager()
								.getChildCount() - 1)) {
					break;
				}
				iterator.remove();
				break;
			case R.id.menu_clone_tab:
			case R.id.menu_set_as_default:
				// From the anchored button with the tab bar shown, clone and set-as-default are
				// dropped.
				if (isAnchor && AppImpl.appSettings.isShowTabBar()) {
					iterator.remove();
				}
				break;
			case R.id.menu_jump_to:
				// Jump-to is kept only with more than two pages, an anchored call and the tab bar
				// hidden, and in that case it gets an ellipsis.
				if (owner.getPager().getChildCount() <= 2) {
					iterator.remove();
				} else if (isAnchor && !AppImpl.appSettings.isShowTabBar()) {
					menuItem.setTitle(menuItem.getTitle() + "...");
				} else {
					iterator.remove();
				}
				break;
			default:
				break;
			}
		}
		ItemAdapter iAdapter = new ItemAdapter(owner.getActivity(),
				visibleItemList, R.dimen.popup_item_height, AdapterStyle.POPUP);
		owner.getActivity().contentHelper.setAdapter(iAdapter, new ItemAnchorClickListener(
				this, visibleItemList, anchorView));
		owner.getActivity().contentHelper.showAsDropDown(anchorView);
	}

	/**
	 * Points the find box at lv's saved query; it does nothing until a find bar has been built. A
	 * list without an adapter clears currentList.
	 */
	public void bindList(final FileListView lv) {
		if (findBox == null) {
			return;
		}
		FileListAdapter adp = (FileListAdapter) lv.getAdapter();
		if (adp != null) {
			this.currentList = lv;
			final String text = adp.getSavedQuery();
			findBox.setText(text == null ? "" : text);
		} else {
			this.currentList = null;
		}
	}

	/**
	 * Debounced update of the count text. Calls for a list other than the current one are ignored,
	 * and a null point clears the count at once. Otherwise pending updates are dropped and a new
	 * one runs 100 ms later, so three calls within that window end in one update with the last
	 * point.
	 */
	public void scheduleStatusUpdate(final FileListView lv, final Point point,
			final boolean delay, final boolean pathChanged) {
		if (navCount == null) {
			return;
		}
		FileListView current = owner.getCurrentList();
		if (current.getId() != lv.getId()) {
			return;
		}
		if (point == null) {
			setNavCount("");
			return;
		}
		// Saved even if the bar is rebuilt before the delay ends, because buildTopBar replays it.
		selectionPoint = point;
		stopAnimation(navCount);
		statusHandler.removeCallbacksAndMessages(null);
		statusHandler.postDelayed(new ViewPositionUpdater(this,
				current, pathChanged, point, delay), 100);
	}

	/**
	 * Shared setup for every bar button. It sets layout params (weighted width inside bottomBar),
	 * gives a themed background when the drawable has no pressed states, and attaches the shared
	 * click and long-click listeners. The view and sort buttons are remembered so their icons can
	 * follow the adapter's mode; without a list they use the default view and name-ascending sort.
	 */
	public void setupButton(FileListView lv, ImageView view,
			Drawable backDrawable, boolean addWeight) {
		FileListAdapter adp = lv != null ? (FileListAdapter) lv.getAdapter()
				: null;
		view.setLayoutParams(addWeight ? new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.MATCH_PARENT, 1)
				: new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		if (!(backDrawable instanceof StateListDrawable)) {
			FileUtils.setBackground(view,
					ThemeManager.getActionButtonBackground());
		}
		if (view.getId() == R.id.button_view) {
			viewButton = view;
			setViewIcon(adp != null ? adp.getPrefs() : ViewMode.DEFAULT);
		} else if (view.getId() == R.id.button_sort) {
			sortButton = view;
			setSortIcon(adp != null ? adp.getFileManager()
					: SortMode.NAME_ASC);
		} else {
			view.setImageDrawable(backDrawable);
		}
		view.setScaleType(ImageView.ScaleType.CENTER);
		view.setOnClickListener(clickListener);
		view.setOnLongClickListener(longClickListener);
	}

	private ImageView viewButton, sortButton;

	/**
	 * Debounced path update, active only outside normalMode and only for the current list; each
	 * call cancels the pending one and runs 100 ms later.
	 */
	protected void scheduleNavPath(final FileListView lv, final String path) {
		if (normalMode) {
			return;
		}
		FileListView current = owner.getCurrentList();
		if (current.getId() == lv.getId()) {
			pathHandler.removeCallbacksAndMessages(null);
			pathHandler.postDelayed(new PathLoader(this, current, path), 100);
		}
	}

	/**
	 * Active only in normalMode. It sums both count fields and the selected byte size over every
	 * page, so two tabs with counts (2, 1) and (0, 3) show 6 items. With the bottom bar setting
	 * the path line reads as a plural "x selected" text; otherwise it shows just the number.
	 */
	public void updateSelectionInfo(final FileListAdapter adapter) {
		if (!normalMode) {
			return;
		}
		int total = owner.getPager().getChildCount();
		Point sel = new Point(0, 0);
		long bytes = 0;
		for (int i = 0; i < total; i++) {
			FileListAdapter adp = (FileListAdapter) ((FileListView) owner.getPager()
					.getPageView(i)).getAdapter();
			sel.x += adp.getCounts().x;
			sel.y += adp.getCounts().y;
			bytes += adp.getSelectedSize();
		}
		if (AppImpl.appSettings.isBottomBar()) {
		setNavPath(StringResources.getFormattedString(
				R.string.x_selected,
					new Object[] { StringResources
						.getQuantityString(R.plurals.num_items, sel.x + sel.y) }));
		} else {
			setNavPath(String.valueOf(sel.x + sel.y));
		}
		setNavCount(FileUtils.formatSizeShort(bytes, false));
	}

	public void setSortIcon(final SortMode sortMode) {
		if (sortButton != null) {
			sortButton.setImageDrawable(ThemeManager
					.getPressableDrawable(sortMode.getIconRes()));
		}
	}

	public void setViewIcon(final ViewMode viewMode) {
		if (viewButton != null) {
			viewButton.setImageDrawable(ThemeManager
					.getPressableDrawable(viewMode.getIconRes()));
		}
	}

	/**
	 * Inflates the main top bar used outside normalMode: a burger toggle, navigation with a
	 * long-click handler, the task button, an optional tab menu button and the overflow. It then
	 * queues the path and replays the last status point.
	 */
	public void buildTopBar(final boolean isLandscape) {
		final FileListView lv = owner.getCurrentList();
		final FileListAdapter adapter = (FileListAdapter) lv.getAdapter();
		clearTopBar();
		owner.getActivity().getLayoutInflater().inflate(R.layout.bar_top,
				owner.getActivity().topBar);
		FileUtils.setBackground(owner.getActivity().topBar,
				ThemeManager.getBarMainBackground());
		buttonGroup = (ViewGroup) owner.getActivity().topBar.findViewById(R.id.buttons);
		clearBottomBar();
		toggleView = (MiToggleView) owner.getActivity().topBar.findViewById(R.id.toggle);
		toggleView.setIconLevel(ThemeManager.getColor(ThemeKey.TINT_BAR_MAIN_ICONS, "#ffffff"));
		toggleView.setAnimationState(AnimationState.BURGER_CHECK);
		toggleView.setTag(StringResources.getPlainString(R.string.bookmarks));
		setupButton(
				lv,
				toggleView,
				ThemeManager
						.getPressableDrawable(R.drawable.button_drawer_toggle),
				false);

		final View navigation = owner.getActivity().topBar.findViewById(R.id.navigation);
		FileUtils.setBackground(navigation, ThemeManager.loadDrawable(
				R.drawable.arrow_top_bar, false));
		navigation.setOnClickListener(clickListener);
		navigation.setOnLongClickListener(new LongClickHandler(this));

		navPath = (TextView) navigation.findViewById(R.id.nav_path);
		navPath.setTextColor(ThemeManager.getBarMainPrimaryTextColors());
		navPath.setCompoundDrawablePadding(Dimens.SPACING_M);
		// scheduleNavPath acts only when normalMode is false, which holds here when this method is
		// called from leaveNormalMode.
		if (adapter != null) {
			scheduleNavPath(lv, adapter.getPath());
		}
		navCount = (TextView) navigation.findViewById(R.id.nav_count);
		navCount.setTextColor(ThemeManager.getBarMainSecondaryTextColors());
		navCount.setCompoundDrawablePadding(Dimens.SPACING_M);

		scheduleStatusUpdate(lv, selectionPoint, false, false);
		taskListButton = (ImageView) owner.getActivity().topBar
				.findViewById(R.id.tasks_list);
		// Uses the cached visibility, because updateTaskBadge may have run while no task button
		// existed.
		taskListButton.setVisibility(taskListVisibility);
		taskListButton.setTag(StringResources.getPlainString(R.string.task_list));
		setupButton(lv, taskListButton,
				ThemeManager.getPressableDrawable(R.drawable.button_tasks),
				false);

		ImageView tabsButton = createTabMenuButton(lv, isLandscape);
		if (tabsButton != null)
			owner.getActivity().topBar.addView(tabsButton);
		// Overflow sits in the top bar outside normalMode, or when the overflow-on-top setting is
		// on, or when the bottom bar setting is off.
		if (!normalMode || AppImpl.appSettings.isOverflowOnTop()
				|| !AppImpl.appSettings.isBottomBar()) {
			createOverflowButton(lv, false, R.drawable.button_overflow_main);
			owner.getActivity().topBar.addView(overflowButton);
		}
		setChildrenAnimated(owner.getActivity().topBar, true);
		navigation.clearAnimation();
		navigation.startAnimation(fadeIn);
	}

	/**
	 * Shows the current path's ancestors as a popup, each entry indented 15 more than the last,
	 * and with the root entry carrying the mount tooltip and storage icon. Each entry carries the
	 * path built up to that segment.
	 */
	protected void showPathPopup(final View anchor) {
		final FileListView lv = owner.getCurrentList();
		final FileListAdapter adp = (FileListAdapter) lv.getAdapter();
		final String pathText = adp.getPath();
		String fixedPath = BrowseController.formatPath(pathText, true);
		String rootPath;
		if (fixedPath.contains("://")) {
			Uri uri = UriUtils.rebuildUri(fixedPath);
			rootPath = uri.getScheme() + "://" + uri.getAuthority();
		} else if (fixedPath.contains("/")) {
			rootPath = fixedPath.substring(0, fixedPath.indexOf("/"));
			if (rootPath.equals("")) {
				rootPath = "/";
			}
		} else {
			rootPath = fixedPath;
		}
		List<ListItem> list = new ArrayList<ListItem>();
		List<String> paths = null;
		// A file path gives one entry; a URI is split after its scheme and authority, with that
		// base inserted at the front.
		if (FileUtils.isFilePath(pathText)) {
			paths = new ArrayList<String>(1);
			paths.add(0, pathText);
		} else if (pathText.contains("://")) {
			Uri uri = UriUtils.rebuildUri(pathText);
			String authority = uri.getAuthority();
			String base = uri.getScheme() + "://" + authority;
			paths = FileUtils.split(pathText, '/', base.length(), 0);
			paths.add(0, base);
		} else {
			paths = Arrays.asList(FileUtils.splitPath(pathText, "/"));
		}
		StringBuilder path = new StringBuilder();
		int drip = 0;
		String pathEntry;
		int fixedTotal = FileUtils.splitPath(fixedPath, "/").length;
		final int total = paths.size();
		int index = 0;
		String mountInfo = getMountInfo(pathText);
		Drawable iconStorage = ThemeManager.loadDrawable(R.drawable.icon_storage,
				false, true);
		Drawable iconFolder = ThemeManager.loadDrawable(R.drawable.icon_folder,
				false, true);
		// The loop visits entries 0 to total-2, so the last segment never gets its own row; a
		// single-entry list adds nothing and falls back to one root row below.
		while (index < total - 1) {
			index++;
			pathEntry = paths.get(index - 1);
			path.append(index > 1 ? "/" : "").append(pathEntry);
			int ofs = index - 1;
			// Segments above the displayed root are skipped for local paths
			if ((total - fixedTotal) <= ofs || pathText.contains("://")) {
				// drip is 0 only until the first row is added, since the += inside the call raises
				// it to 15, then 30, and so on.
				String name = (drip == 0) ? rootPath : pathEntry;
				String tip = (drip == 0) ? mountInfo : "";
				Drawable icon = (drip == 0) ? iconStorage : iconFolder;
				list.add(new ListItem(index - 1, icon, name, tip,
						new Object[] { path.toString().equals("") ? "/" : path
								.toString() }, drip += 15));
			}
		}
		if (list.size() == 0) {
			list.add(new ListItem(0, iconStorage, rootPath, mountInfo,
					new Object[] { pathText.equals("") ? "/" : pathText }, 15));
		}
		ItemAdapter iAdapter = new ItemAdapter(owner.getActivity(),
				list, 0, AdapterStyle.POPUP);
		owner.getActivity().contentHelper.setAdapter(iAdapter, new ItemSelectListener(this, lv));
		owner.getActivity().contentHelper.showAsDropDown(anchor);
	}

	/**
	 * Does nothing unless the find bar is open. It hides the keyboard, clears the find through the
	 * owner, restores the list's counts, then drops the find bar with a forced rebuild.
	 */
	protected void closeFind(final FileListView lv) {
		if (finding) {
			final FileListAdapter adapter = (FileListAdapter) lv
					.getAdapter();
			FileUtils.setKeyboardVisible(owner.getActivity(), false);
			owner.clearFind();
			scheduleStatusUpdate(lv, adapter.getCounts(), false, false);
		} else {
			return;
		}
		finding = false;
		currentList = null;
		refreshBars(owner.getActivity().getResources()
				.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE, true);
	}

	/**
	 * Shows the selection menu under the path row, keeping only the actions that would change the
	 * current selection. allSelected is false for an empty list.
	 */
	protected void showSelectMenu(final FileListAdapter adp) {
		List<ListItem> visibleItemList = XmlUtils.readMenuItems(owner.getActivity(),
				R.menu.select_buttons);
		final int totalItemCount = adp.getCount();
		final int selectedCount = adp.getSelectedItems().size();
		boolean allSelected = totalItemCount > 0
				&& totalItemCount == selectedCount;
		for (Iterator<ListItem> iterator = visibleItemList.iterator(); iterator
				.hasNext();) {
			int id = iterator.next().getSortKey();
			switch (id) {
			// Kept only with at least two selected and at least one unselected; for example, 10
			// items with 3 selected keep it, and 10 with 10 selected drop it.
			case R.id.select_between:
				if (!allSelected && (selectedCount >= 2)
						&& (totalItemCount > selectedCount)) {
					break;
				}
				iterator.remove();
				break;
			case R.id.select_alternate:
				if (totalItemCount > 1) {
					break;
				}
				iterator.remove();
				break;
			case R.id.select_only_files:
				if (!allSelected) {
					break;
				}
				iterator.remove();
				break;
			case R.id.select_inverse:
				// Inverse, previous and next need a partial selection, and the last two also need
				// more than one item.
				if (!allSelected && (selectedCount != 0)) {
					break;
				}
				iterator.remove();
				break;
			case R.id.select_prev:
			case R.id.select_next:
				if (!allSelected && (selectedCount != 0)
						&& (totalItemCount > 1)) {
					break;
				}
				iterator.remove();
				break;
			case R.id.select_none:
				if (selectedCount != 0) {
					break;
				}
				iterator.remove();
				break;
			case R.id.select_all:
				if (!allSelected) {
					break;
				}
				iterator.remove();
				break;
			}
		}
		ItemAdapter iAdapter = new ItemAdapter(owner.getActivity(),
				visibleItemList, R.dimen.popup_item_height, AdapterStyle.POPUP);
		owner.getActivity().contentHelper.setAdapter(iAdapter, new ItemOpenTertiaryListener(
				this, visibleItemList));
		owner.getActivity().contentHelper.showAsDropDown((ViewGroup) navPath.getParent());
	}

	/**
	 * isOk false selects the toggle and plays it in reverse; true clears selection and plays it
	 * forward.
	 */
	public void setToggleChecked(final boolean isOk) {
		this.toggleView.setSelected(!isOk);
		if (!isOk) {
			this.toggleView.playReverse();
		} else {
			this.toggleView.playForward();
		}
	}

	protected boolean isNormalMode() {
		return normalMode;
	}

	/**
	 * Switches to the normalMode layout; the guard makes repeat calls do nothing. The top bar must
	 * exist before buildBars, which measures navPath's parent.
	 */
	public void enterNormalMode() {
		if (normalMode) {
			return;
		}
		normalMode = true;
		boolean isLandscape = owner.getActivity().getResources()
				.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		rebuildTopBar();
		buildBars(isLandscape);
	}

	public void showTasksMenu(final View view) {
		final FileListView lv = this.owner.getCurrentList();
		final FileListAdapter adp = (FileListAdapter) lv.getAdapter();
		final List<OperationTask> tasks = new ArrayList<OperationTask>(
				this.owner.getTasks());
		// A reversed copy is passed to the click listener too, so row positions match task
		// positions, with the clear row after the last task.
		Collections.reverse(tasks);
		int charWidth = AppImpl.getScreenSize().x
				- Dimens.TEXT_SIZE_SMALL
				- Dimens.TOTAL_PADDING
				* 2
				- Dimens.SPACING_XXL
				- Dimens.SPACING_XL;
		List<ListItem> items = new ArrayList<ListItem>(tasks.size());
		for (OperationTask task : tasks) {
			Set<FileItem> files = task.items;
			FileItem firstFile = files.iterator().next();
			String title = firstFile.getFileName();
			// The title lists the first name and up to five more, then ", ..." for any multi-file
			// task; three files a, b and c give "a, b, c, ...".
			if (files.size() > 1) {
				int fi = 0;
				for (FileItem file : files) {
					if (fi != 0) {
						if (fi > 5)
							break;
						title += ", " + file.getFileName();
					}
					fi++;
				}
				title += ", ...";
			}
			String sessionStr = task.sessionId + "";
			// Status words: paused wins, then a not-stopped task shows running, and a stopped but
			// active task shows queued; anything else shows no word.
			boolean running = task.isActive();
			boolean finished = task.isStopped();
			boolean paused = task.paused;
			String desc = "";
			for (String curPath : task.paths) {
				desc += FileUtils.ellipsize(BrowseController
						.formatPath(curPath, false), Dimens.ICON_SIZE_LARGE,
						charWidth) + "\n";
			}
			// Strips the newline left after the last path line.
			desc = desc.substring(0, desc.length() - 1);
			ListItem item = new ListItem(task.sessionId, null, FileUtils.formatPair(StringResources.getActionLabel(
					task.type).toUpperCase(), title),
					FileUtils.formatPair(("#" + sessionStr)
							+ (paused ? (" " + pausedLabel)
									: (!finished ? (" " + runningLabel)
											: running ? (" " + queuedLabel)
													: "")),
							(" " + FileUtils.formatTime(task.startTime) + "\n" + desc)), null, 0);
			item.enabled = true;
			// Move tasks are enabled only when the owner reports that the current folder is not a
			// valid move target.
			if (task.type == OperationType.MOVE) {
				item.enabled = !this.owner.canMoveTo(adp.getPath(), true);
			}
			items.add(item);
		}
		items.add(new ListItem(13657, null, FileUtils.formatPair(this.clearLabel,
				""), "", null, 0));
		ItemAdapter iAdapter = new ItemAdapter(owner.getActivity(),
				items, 0, AdapterStyle.POPUP);
		iAdapter.setIcon(new ItemDeleteListener(this, iAdapter),
				ThemeManager.loadDrawable(R.drawable.icon_cancel, false, true),
				R.string.remove);
		this.owner.getActivity().contentHelper.setAdapter(iAdapter, new BatchActionListener(
				this, tasks, lv));
		this.owner.getActivity().contentHelper.showAsDropDown(view);
	}

	public void onStateChanged(final boolean shouldLock) {

	}

	/**
	 * Builds the overflow menu while normalMode is set from the action entries that buildBars did
	 * not turn into buttons. Most visibility tests look at the first selected item only, and the
	 * selection count is used just to tell single from multiple; an empty selection shows a toast
	 * instead of a menu.
	 */
	public void showItemMenu() {
		FileListAdapter adp = (FileListAdapter) owner
				.getCurrentList().getAdapter();
		int visibleBtnCount = countVisibleButtons(owner.getActivity().getResources()
				.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		List<ListItem> itemList = XmlUtils.readMenuItems(owner.getActivity(),
				R.menu.action_buttons);
		// subList keeps the first size - buttons entries; for example, 10 entries with 4 buttons
		// leave entries 0 to 5.
		List<ListItem> visibleItemList = itemList.subList(0, itemList.size()
				- visibleBtnCount);
		List<FileItem> selection = adp.getSelectedItems();
		if (selection.size() <= 0) {
			FileUtils.showToast(StringResources.getFormattedString(
					R.string.x_selected,
					new Object[] { FileUtils.formatCount(new Point()) }));
			return;
		}
		boolean single = selection.size() == 1;
		FileItem firstItem = selection.get(0);
		String firstPath = firstItem.getPath();
		boolean firstDir = firstItem.isDirectory();
		boolean firstRoot = firstItem.isRoot;
		boolean haveApk = false, installedApk = false;
		// Failures in the APK checks are printed and leave both flags false, which hides install,
		// uninstall and backup.
		try {
			haveApk = FileUtils.isApk(firstPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (haveApk) {
			try {
				installedApk = PackageUtils.getInstalledVersionForArchive(firstPath) != null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The item's tooltip text is non-empty only in some cases, and permissions are offered
		// only when it is.
		boolean desc = firstItem.getTooltip().length() > 0;
		boolean isArchive = FileUtils.isZipFile(firstPath);
		boolean isEncrypted = FileUtils.isEncryptedPath(firstPath);
		boolean isRemote = FileUtils.isRemotePath(adp.getPath());
		String ext = FileUtils.getExtension(firstItem.getFileName());
		MediaCategory mu = FileTypes.getCategory(ext);
			// "continue" keeps an entry, falling through to the end removes it
			for (Iterator<ListItem> iterator = visibleItemList.iterator(); iterator
					.hasNext();) {
				ListItem menuItem = iterator.next();
				menuItem.setResolvedIcon((Drawable) null);
				int id = menuItem.getSortKey();
				switch (id) {
				case R.id.menu_open_as:
					if (!firstDir && single) {
						menuItem.setTitle(menuItem.getTitle() + "...");
						continue;
					}
					break;
				case R.id.menu_create_shortcut:
					if (single) {
						menuItem.setTitle(menuItem.getTitle() + "...");
						continue;
					}
					break;
				case R.id.menu_set_as_wallpaper:
					if (firstRoot && single
							&& mu == MediaCategory.IMAGE) {
						continue;
					}
					break;
				case R.id.menu_set_as_ringtone:
					if (firstRoot && single
							&& mu == MediaCategory.AUDIO) {
						continue;
					}
					break;
				case R.id.menu_create_playlist:
					if (!firstDir
							&& !isEncrypted
							&& (mu == MediaCategory.AUDIO || mu == MediaCategory.VIDEO)) {
						continue;
					}
					break;
				// Metadata needs a local, non-encrypted file: an mp3 audio file in any count, or,
				// for a single item, audio on SDK 10 or later, video, image or APK.
				case R.id.menu_metadata:
					if (!firstDir
							&& !isEncrypted
							&& firstRoot
							&& (("mp3".equals(firstItem.typeName) && mu == MediaCategory.AUDIO)
									|| (FileUtils.getSdkVersion() >= 10
											&& single && mu == MediaCategory.AUDIO)
									|| (single && mu == MediaCategory.VIDEO)
									|| (single && mu == MediaCategory.IMAGE) || (single && mu == MediaCategory.APK))) {
						menuItem.setTitle(menuItem.getTitle() + "...");
						continue;
					}
					break;
				case R.id.menu_install:
					if (!installedApk
							&& (haveApk && !isEncrypted)
							&& firstRoot) {
						continue;
					}
					break;
				case R.id.menu_uninstall:
					if (installedApk
							&& (haveApk && !isEncrypted)
							&& firstRoot) {
						continue;
					}
					break;
				case R.id.menu_backup:
					if (installedApk) {
						continue;
					}
					break;
				case R.id.menu_restore:
					// Restore needs a "mib" extension and a root shell.
					if ("mib".equals(ext) && AppImpl.history.isRootMode()) {
						continue;
					}
					break;
				case R.id.menu_permissions:
					if (desc && firstRoot) {
						menuItem.setTitle(menuItem.getTitle() + "...");
						continue;
					}
					break;
				case R.id.menu_toggle_bookmark:
					// The bookmark entry shows for folders and for archives that are not APKs.
					if ((!haveApk && isArchive) || firstDir) {
						continue;
					}
					break;
				case R.id.menu_open_in_new_tab:
					if (single && (firstDir || isArchive)) {
						continue;
					}
					break;
				case R.id.menu_go_to_location:
					if (single && isRemote) {
						continue;
					}
					break;
				case R.id.menu_extract:
					if (isArchive) {
						continue;
					}
					break;
				case R.id.menu_archive:
					if (!isEncrypted && firstRoot) {
						continue;
					}
					break;
				// Share is dropped only for a folder flagged as root; every other case keeps it
				// with an ellipsis.
				case R.id.menu_share:
					if (firstRoot && firstDir) {
						break;
					}
					menuItem.setTitle(menuItem.getTitle() + "...");
					continue;
				// Encrypt shows for non-"aes" files and decrypt for "aes" files, while folders get
				// both; neither shows on an encrypted path.
				case R.id.menu_encrypt:
					if (!isEncrypted
							&& (firstDir || !"aes".equals(ext))) {
						continue;
					}
					break;
				case R.id.menu_decrypt:
					if (!isEncrypted
							&& (firstDir || "aes".equals(ext))) {
						continue;
					}
					break;
				case R.id.menu_move:
					if (isEncrypted) {
						break;
					}
					continue;
				// Any entry not listed above is always kept.
				default:
					continue;
				}
				iterator.remove();
			}
		ItemAdapter iAdapter = new ItemAdapter(owner.getActivity(),
				visibleItemList, R.dimen.popup_item_height, AdapterStyle.POPUP);
		owner.getActivity().contentHelper.setAdapter(iAdapter, new ItemOpenSecondaryListener(
				this, visibleItemList));
		// Anchored to the overflow button created by the last bar build.
		owner.getActivity().contentHelper.showAsDropDown(overflowButton);
	}
}
