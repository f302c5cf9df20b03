/*
 * Base activity shared by the app's screens. It themes and dims the window from ThemeManager
 * settings, inflates the layout once, places the top bar first or last in the content view, and
 * keeps the bar's height matched to the orientation. onCreate registers a broadcast receiver and
 * content observers, and onDestroy removes them. onActivityResult turns result bit flags into
 * onPathAction calls, which subclasses override, and wakes a thread waiting on
 * PackageUtils.installLock. A long press on Back followed by its release finishes the activity
 * directly.
 */
package com.android.mixplorer.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.dialogs.PopupHelper;
import com.android.mixplorer.menu.Dimens;
import com.android.mixplorer.menu.FileTypes;
import com.android.mixplorer.menu.PackageUtils;
import com.android.mixplorer.menu.ThemeKey;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;

import java.util.List;

public class BaseActivity extends Activity {
	public ViewGroup topBar;
	public ViewGroup contentView;
	public boolean paused;
	final Runnable refreshTask = new LocalUpdatedTask(this);
	final Handler handler = new Handler();
	private ContentChangeObserver contentObserver;
	private BroadcastReceiver actionReceiver;
	/**
	 * Set by onKeyLongPress when Back is long-pressed and cleared for any other long-pressed key.
	 * onKeyUp reads it to decide whether releasing Back finishes the activity.
	 */
	private boolean keyLongPressed;
	public PopupHelper contentHelper;

	/**
	 * Picks the transparent style whenever backgroundDim is not 100, and the default style
	 * otherwise. Callers invoke it before the layout is inflated, since setTheme has to come
	 * before views are created.
	 */
	private final void applyTheme() {
		int id = R.style.DefaultTheme;
		if (ThemeManager.backgroundDim != 100) {
			id = R.style.Transparent;
		}
		setTheme(id);
	}

	/**
	 * Brings the window attributes in line with the theme choice. A dim other than 100 makes the
	 * window translucent, with a dim-behind amount read from the skin settings. A dim of exactly
	 * 100 zeroes the amount and clears the flag. Flags are read once into flags, and each one is
	 * changed only when it differs from the wanted state.
	 */
	private void applyWindowFlags() {
		WindowManager.LayoutParams wlp = getWindow().getAttributes();
		int flags = wlp.flags;
		if (ThemeManager.backgroundDim != 100) {
			getWindow().getAttributes().format = PixelFormat.TRANSLUCENT;
			// The skin entry is a percent string divided by 100, so "60" gives a dim amount of
			// 0.6. A non-numeric entry makes parseInt throw NumberFormatException.
			float dim = Integer.parseInt((String) AppImpl.appSettings.getSkinList().get(ThemeKey.BACKGROUND_DIM.ordinal())) / 100f;
			if (getWindow().getAttributes().dimAmount != dim) {
				getWindow().getAttributes().dimAmount = dim;
			}
			if ((flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) == 0) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
		} else {
			if (getWindow().getAttributes().dimAmount != 0) {
				getWindow().getAttributes().dimAmount = 0;
			}
			if ((flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
		}
		// Translucent status and navigation flags need KitKat. The two are always added together
		// or cleared together, so if only one of them is present the pair is applied again.
		if (FileUtils.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
			if (ThemeManager.translucentStatusBar) {
				if ((flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) == 0 ||
						(flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) == 0) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
				}
			} else if ((flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0 ||
					(flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			}
		}
	}

	/**
	 * Listens for media scanner and mount events and for SERVER_UPDATED. Because the filter
	 * declares the file scheme, only intents whose data uses that scheme match. It also watches
	 * every content URI from FileTypes with a ContentChangeObserver.
	 */
	private void registerMediaReceivers() {
		actionReceiver = new ActionReceiver(this);
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		iFilter.addAction("SERVER_UPDATED");
		iFilter.addDataScheme("file");
		registerReceiver(actionReceiver, iFilter);
		contentObserver = new ContentChangeObserver(this, new Handler());
		// A failure to register one URI is logged, and the loop goes on with the remaining URIs.
		for (Uri uri : (List<Uri>) FileTypes.getAllContentUris()) {
			try {
				AppImpl.appContext.getContentResolver().registerContentObserver(uri, false, contentObserver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes topBar and adds it back so that its position follows the bottom-bar setting. After
	 * the removal, an index equal to the child count appends the bar last, and 0 puts it first.
	 * The height uses the same orientation rule as updateTopBarHeight.
	 */
	public void reinsertTopBar() {
		contentView.removeView(topBar);
		int index = AppImpl.appSettings.isBottomBar() ? contentView.getChildCount() : 0;
		int viewHeight = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Dimens.MARGIN_SMALL
				: Dimens.TEXT_SIZE_SMALL;
		contentView.addView(topBar, index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewHeight));
	}

	/**
	 * BrowseActivity supplies its own bar background, so only other screens get the main bar
	 * background here. The height is MARGIN_SMALL in landscape and TEXT_SIZE_SMALL in any other
	 * orientation.
	 */
	public void updateTopBarHeight(Configuration configuration) {
		if (!(this instanceof BrowseActivity)) {
			FileUtils.setBackground(topBar, ThemeManager.getBarMainBackground());
		}
		topBar.getLayoutParams().height = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? Dimens.MARGIN_SMALL : Dimens.TEXT_SIZE_SMALL;
	}

	/**
	 * Custom selection action mode callbacks need Honeycomb. On older versions the EditText keeps
	 * the default behaviour, and any exception from setting the callback is logged.
	 */
	public void setupSelectionCallback(EditText editText) {
		if (FileUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				editText.setCustomSelectionActionModeCallback(new SelectionCallback(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Hook for subclasses. The base class ignores path actions, so result flags routed here have
	 * no effect unless a subclass overrides this.
	 */
	protected void onPathAction(final TabAction action, final String arg) {
	}

	public void onIntentAction(String action, Intent intent) {
	}

	/**
	 * Calls Activity.finish through super, which skips any finish override in a subclass.
	 */
	public void finishBase() {
		super.finish();
	}

	public boolean isTopLevel() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// For request 111 the result code is a bit set. 2 or 4 triggers FIRST_PATH, 8 places the
		// top bar again, 0x20 triggers TAB and 0x10 triggers UPDATE_TITLE. For example, 0x0A (2|8)
		// both triggers FIRST_PATH and reinserts the bar.
		if (requestCode == 111) {
			if (((resultCode & 2) != 0) ||
					(resultCode & 4) != 0) {
				onPathAction(TabAction.FIRST_PATH, null);
			}
			if (((resultCode & 8) != 0)) {
				reinsertTopBar();
			}
			if (((resultCode & 0x20) != 0)) {
				onPathAction(TabAction.TAB, null);
			}
			if (((resultCode & 0x10) != 0)) {
				onPathAction(TabAction.UPDATE_TITLE, null);
			}
		} else if (requestCode == 113) {
			// The outcome is stored before notify, so the thread woken from installLock reads the
			// new value. notify must be called while holding the lock, or it throws
			// IllegalMonitorStateException.
			PackageUtils.installResult = (resultCode == 0);
			synchronized (PackageUtils.installLock) {
				PackageUtils.installLock.notify();
			}
		} else if (requestCode == 0) {
			if ((resultCode & 0x40) != 0) {
				// When bit 0x40 is set, intent has to be non-null, because the path extra is read
				// from it.
				onPathAction(TabAction.SHARE, intent.getStringExtra("path"));
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateTopBarHeight(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set, so this runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppImpl.setActivity(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Before Honeycomb the theme is applied here, ahead of super.onCreate. From Honeycomb on,
		// setContentView applies it instead.
		if (FileUtils.getSdkVersion() < Build.VERSION_CODES.HONEYCOMB) {
			applyTheme();
		}
		super.onCreate(savedInstanceState);
		registerMediaReceivers();
	}

	@Override
	protected void onDestroy() {
		// A non-null actionReceiver shows that registration ran, so the observer is removed in the
		// same branch. An IllegalArgumentException from unregistering is swallowed.
		try {
			if (actionReceiver != null) {
				unregisterReceiver(actionReceiver);
				AppImpl.appContext.getContentResolver().unregisterContentObserver(contentObserver);
			}
		} catch (IllegalArgumentException e) {
			// ignore
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long-pressed Back vibrates for 30, sets the flag and is consumed. Any other key clears
		// the flag and goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FileUtils.vibrate(30);
			keyLongPressed = true;
		} else {
			keyLongPressed = false;
			return super.onKeyLongPress(keyCode, event);
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Releasing Back after a long press sets the event flag and finishes through finishBase,
		// which bypasses normal back handling.
		if (keyLongPressed && event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
			AppImpl.appSettings.setEventFlag(true);
			finishBase();
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		updateTopBarHeight(getResources().getConfiguration());
	}

	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		paused = false;
		// Points AppImpl at this activity again on each resume, so it follows whichever activity
		// is in the foreground.
		AppImpl.setActivity(this);
		super.onResume();
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * The layout is inflated, and contentView and topBar are looked up, only on the first call.
	 * Later calls keep the existing views but still apply the theme, window flags, bar placement
	 * and backgrounds again. BrowseActivity keeps its content in drawer_content and uses content1
	 * as the container for backgrounds and window fitting.
	 */
	@Override
	public void setContentView(int layoutResID) {
		if (FileUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
			applyTheme();
		}
		applyWindowFlags();
		// Each call creates a new PopupHelper that replaces contentHelper.
		contentHelper = new PopupHelper(this);
		if (contentView == null) {
			super.setContentView(layoutResID);
			if (this instanceof BrowseActivity) {
				contentView = (ViewGroup) findViewById(R.id.drawer_content);
			} else {
				contentView = (ViewGroup) findViewById(R.id.content1);
			}
			topBar = (ViewGroup) findViewById(R.id.top_bar2);
		}
		ViewGroup contentContainer = this instanceof BrowseActivity ? (ViewGroup) findViewById(R.id.content1) : contentView;
		if (FileUtils.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
			contentContainer.setFitsSystemWindows(ThemeManager.translucentStatusBar);
		}
		if (FileUtils.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
			contentContainer.setSystemUiVisibility(ThemeManager.translucentStatusBar ? 8 : 0);
		}
		reinsertTopBar();
		// Clears the decor view background, so the bg_main drawable set on the container is the
		// one that shows.
		FileUtils.setBackground(getWindow().getDecorView(), null);
		FileUtils.setBackground(contentContainer, ThemeManager.loadDrawable(R.drawable.bg_main, true));
		FileUtils.setBackground((ViewGroup) contentContainer.findViewById(R.id.page1), ThemeManager.loadDrawable(R.drawable.bg_page, true));
		updateTopBarHeight(getResources().getConfiguration());
	}

}
