/*
 * Looks up app strings, plurals and string arrays, preferring a separate language package chosen
 * through setPackageContext. An id from the app's own R class is turned into its entry name and
 * resolved again in that package, and the app's own value is used when that fails or throws.
 * Several labels and arrays are cached in static fields that reset clears, which setPackageContext
 * calls first. It also maps operation types to labels and to progress or done messages, and lists
 * installed language packages.
 */
package com.android.mixplorer.menu;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;

import com.android.resources.ResourceHolder;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.options.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StringResources {
	/**
	 * Context supplying translations: either AppImpl.appContext itself or a context for a language
	 * package.
	 */
	private static Context appContext;
	private static ResourceHolder resCache;
	
	private static String dirSign;
	
	private static String[] dayNames;
	private static String[] monthNames;
	private static String clipboardName;
	private static String importName;
	private static String openName;
	private static String editorName;
	private static String pasteToName;
	private static String obexName;
	
	/**
	 * Builds a new holder only when the resources differ from the cached holder's; if building
	 * throws, the previous holder, possibly null, is returned.
	 */
	static private ResourceHolder wrapResources(Resources resources) {
		if (resCache == null || resources != resCache.getResources()) {
			try {
				resCache = new ResourceHolder(resources);
			} catch (Exception e) {
			}
		}

		return resCache;
	}

	public static String getString2(int id) {
		// Passes quantity 0, which also becomes the only format argument.
		return getQuantityString(id, 0);
	}
	
	public static String getQuantityString(int id, int quantity) {
	    // The quantity doubles as the format argument, so quantity 3 picks the form for 3 and
	    // fills in 3.
	    return getPluralString(id, quantity, quantity);
	}
	
	public static String getPluralString(int id, int quantity, Object... args) {
		// A non-positive id means "no string" and yields null instead of a lookup.
		if (id <= 0)
			return null;
		Resources resources = AppImpl.appContext.getResources();
		if (appContext != AppImpl.appContext) {
			try {
				// Example: an entry name "pkg:plurals/items" gives "items", which is looked up as
				// a plurals resource in the language package; an id of 0 means it has no such
				// entry.
				String entryName = resources.getResourceName(id);
				String postfix = entryName.substring(entryName.lastIndexOf("/") + 1);
				int newId = appContext.getResources().getIdentifier(postfix, "plurals", appContext.getPackageName());
				if (newId != 0)
					return wrapResources(appContext.getResources()).getQuantityString(newId, quantity, args);
			} catch (Throwable th) {
			}
		}
		// Fallback when the language context is the app itself or the lookup failed.
		return wrapResources(resources).getQuantityString(id, quantity, args);
	}

	public static String getFormattedString(int id, Object... args) {
		return getStringForContext(appContext, id, args);
	}
	
	public static String getStringForContext(final Context ctx, int id,
			Object... args) {
		if (id <= 0)
			return null;
		Resources resources = AppImpl.appContext.getResources();

		if (ctx != AppImpl.appContext) {
			try {
				String entryName = resources.getResourceName(id);

				String postfix = entryName.substring(entryName
						.lastIndexOf("/") + 1);
				int newId = ctx.getResources().getIdentifier(postfix, "string",
						ctx.getPackageName());

				// With args null, getString is called without formatting, so a literal % in the
				// text is not parsed.
				if ((newId != 0)) {
					return args != null ? ctx.getResources()
							.getString(newId, args) : ctx.getResources()
							.getString(newId);
				}
			} catch (Exception e) {
			}
		}
		return args != null ? resources.getString(id, args) : resources
				.getString(id);
	}

	/**
	 * Types not listed return an empty string, not null.
	 */
	public static String getActionLabel(OperationType type) {
		int labelId = 0;
		switch (type) {
		case COPY:
			labelId = R.string.copy;
			break;
		case MOVE:
			labelId = R.string.move;
			break;
		case DELETE:
			labelId = R.string.delete;
			break;
		case RENAME:
			labelId = R.string.rename;
			break;
		case EXTRACT:
			labelId = R.string.extract;
			break;
		case COMPRESS:
			labelId = R.string.archive;
			break;
		case ENCRYPT:
			labelId = R.string.encrypt;
			break;
		case DECRYPT:
			labelId = R.string.decrypt;
			break;
		case BACKUP:
			labelId = R.string.backup;
			break;
		case RESTORE:
			labelId = R.string.restore;
			break;
		default:
			return "";
		}

		return getPlainString(labelId);
	}

	public static String getActionProgressText(OperationType type, String info) {

		int labelId = 0;
		switch (type) {
		case COPY:
			labelId = R.string.copying_x_files;
			break;
		case MOVE:
			labelId = R.string.moving_x_files;
			break;
		case DELETE:
			labelId = R.string.deleting_x_files;
			break;
		case RENAME:
			labelId = R.string.renaming_x_files;
			break;
		case EXTRACT:
			labelId = R.string.extracting_x_files;
			break;
		case COMPRESS:
			labelId = R.string.archiving_x_files;
			break;
		case ENCRYPT:
			labelId = R.string.encrypting_x_files;
			break;
		case DECRYPT:
			labelId = R.string.decrypting_x_files;
			break;
		case BACKUP:
			labelId = R.string.backing_up_x_files;
			break;
		case RESTORE:
			labelId = R.string.restoring_x_files;
			break;

		default:
			return "";
		}

		return getFormattedString(labelId, info);
	}

	public static void reset() {
		appContext = null;
		resCache = null;
		dirSign = null;
		dayNames = null;
		monthNames = null;
		clipboardName = null;
		pasteToName = null;
		importName = null;
		openName = null;
		editorName = null;
		obexName = null;
	}

	public static void setPackageContext(String packageName) {
		// Clears every cache first so labels from the previous language are not kept.
		reset();
		try {
			// The app's own package uses the app context directly; any other package gets a
			// context created with CONTEXT_IGNORE_SECURITY.
			appContext = AppImpl.appContext.getPackageName().equals(
					packageName) ? AppImpl.appContext : AppImpl.appContext
					.createPackageContext(packageName,
							Context.CONTEXT_IGNORE_SECURITY);
		} catch (Exception e) {
			// If the package context cannot be created, the language setting is set back to the
			// app's own package and its resources are used.
			AppImpl.appSettings.setLangs(AppImpl.appContext.getPackageName());
			appContext = AppImpl.appContext;
		}
	}

	public static String getActionDoneText(OperationType type, String info) {
		int labelId = 0;
		switch (type) {
		case COPY:
			labelId = R.string.copied_x_files;
			break;
		case MOVE:
			labelId = R.string.moved_x_files;
			break;
		case DELETE:
			labelId = R.string.deleted_x_files;
			break;
		case RENAME:
			labelId = R.string.renamed_x_files;
			break;
		case EXTRACT:
			labelId = R.string.extracted_x_files;
			break;
		case COMPRESS:
			labelId = R.string.archived_x_files;
			break;
		case ENCRYPT:
			labelId = R.string.encrypted_x_files;
			break;
		case DECRYPT:
			labelId = R.string.decrypted_x_files;
			break;
		case BACKUP:
			labelId = R.string.backed_up_x_files;
			break;
		case RESTORE:
			labelId = R.string.restored_x_files;
			break;
		default:
			return "";
		}
		return getFormattedString(labelId, info);
	}

	public static String getLocaleDisplayName(String packageName) {
		Locale locale = toLocale(packageName);
		// Sets the default locale for a moment so getDisplayName renders the name in that
		// language, as "de" gives "Deutsch"; finally restores the previous default even when an
		// exception occurs.
		Locale previous = Locale.getDefault();
        try {
            Locale.setDefault(locale);
            return FileUtils.capitalize(locale.getDisplayName());
        } finally {
            Locale.setDefault(previous);
        }
	}

	public static String[] getDayNames() {
		if (dayNames == null) {
			// Cached until reset, which setPackageContext calls.
			dayNames = getStringArray2(R.array.days_long);
		}
		return dayNames;
	}

	public static String[] getStringArray2(int id) {
		if (id <= 0)
			return null;
		Resources resources = AppImpl.appContext.getResources();
		if (appContext != AppImpl.appContext) {
			try {
				String entryName = resources.getResourceName(id);
				String postfix = entryName.substring(entryName.lastIndexOf("/") + 1);
				int newId = appContext.getResources().getIdentifier(postfix, "array", appContext.getPackageName());
				if (newId != 0)
					return appContext.getResources().getStringArray(newId);
			} catch (Throwable th) {
			}
		}
		return resources.getStringArray(id);
	}

	public static String getPlainString(int id) {
		// The cast passes a null array instead of an array holding one null, so
		// getStringForContext skips formatting.
		return getFormattedString(id, (Object[]) null);
	}

	public static Locale toLocale(String packageName) {
		// A null name or the app's own package gives "en"; otherwise the text after the last dot
		// is used with underscores turned into hyphens, so "app.local.de" gives "de".
		return new Locale(
				packageName != null
						&& !AppImpl.appContext.getPackageName().equals(packageName) ? packageName
						.substring(packageName.lastIndexOf(".") + 1).replace("_",
								"-")
						: "en");
	}

	public static String[] getMonthNames() {
		if (monthNames == null) {
			monthNames = getStringArray2(R.array.months_short);
		}
		return monthNames;
	}

	public static String getDirSign() {
		if (dirSign == null) {
			dirSign = getPlainString(R.string.dir_sign);
		}
		return dirSign;
	}

	public static String getSecondLanguageName() {
		List<ListItem> loadLanguageData = getLanguageList();
		// Index 0 is always the built-in English entry, so index 1 is the first installed language
		// package; its package name is returned, or null when none is installed. The whole list is
		// rebuilt on each call.
		return loadLanguageData.size() >= 2 ? (String) loadLanguageData.get(1)
				.getExtra(0) : null;
	}

	public static List<ListItem>  getLanguageList() {
		List<ListItem> loadLanguageData = new ArrayList<ListItem>();
		String packageName = AppImpl.appContext.getPackageName();

		// The built-in English entry carries the app's own package name as its extra value.
		loadLanguageData
				.add(new ListItem(0,
						ThemeManager.loadDrawable(R.drawable.local, false), "English",
						"", new Object[]{packageName}));

		int i = 0;
		for (ApplicationInfo info : AppImpl.pkgManager()
				.getInstalledApplications(PackageManager.GET_META_DATA)) {
			// Only packages named with the app's package plus ".local." count; their ids run from
			// 1 in the order the package manager returns them.
			if (info.packageName.startsWith(packageName + ".local.")) {
				i++;
				CharSequence desc = info
						.loadDescription(AppImpl.pkgManager());
				// A missing description becomes an empty string.
				if (TextUtils.isEmpty(desc)) {
					desc = "";
				}
				loadLanguageData.add(new ListItem(i, info
						.loadIcon(AppImpl.pkgManager()),
						getLocaleDisplayName(info.packageName), desc,
						new Object[]{info.packageName}));
			}
		}

		return loadLanguageData;
	}

	public static String getClipboardName() {
		// These labels come from the app's own resources, not the language package, and stay
		// cached until reset.
		if (clipboardName == null) {
			clipboardName = AppImpl.appContext.getResources().getString(
					R.string.clipboard);
		}

		return clipboardName;
	}

	public static String getImportName() {
		if (importName == null) {
			importName = AppImpl.appContext.getResources().getString(
					R.string.import1);
		}
		return importName;
	}

	public static String getOpenName() {
		if (openName == null) {
			openName = AppImpl.appContext.getResources()
					.getString(R.string.open);
		}
		return openName;
	}

	public static String getEditorName() {
		if (editorName == null) {
			editorName = AppImpl.appContext.getResources().getString(
					R.string.editor);
		}
		return editorName;
	}

	public static String getPasteToName() {
		if (pasteToName == null) {
			pasteToName = AppImpl.appContext.getResources().getString(
					R.string.paste_to);
		}
		return pasteToName;
	}

	public static String getObexBluetoothName() {
		if (obexName == null) {
			obexName = AppImpl.appContext.getResources().getString(
					R.string.obex_bluetooth);
		}
		return obexName;
	}
}
