/*
 * Stores bookmarks, tabs, history and per-location view, sort and hidden settings as rows of a
 * SQLite uris table, and stores extension-to-app mappings in a packages table. Each uris row has a
 * pid equal to a MenuType ordinal, and that pid decides which of six in-memory maps, keyed by uri
 * string, mirrors the row. reloadCache rebuilds every map after bulk writes, while single inserts
 * and deletes patch one map directly. Each mutating method that changes rows notifies the optional
 * listener with the affected MenuType once the database and maps agree. Passwords are encrypted on
 * write and decrypted on load, and JSON import and export round-trip both tables.
 */
package com.android.mixplorer.menu;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.android.cloud.providers.mega.Crypto;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.R;
import com.android.mixplorer.RemoteEntry;
import com.android.mixplorer.options.FileUtils;
import com.android.mixplorer.options.SortMode;
import com.android.mixplorer.options.ViewMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsStore extends SQLiteOpenHelper {
	private static final String DB_NAME = "MiXplorer".replace(" ", "_");
	/**
	 * Insertion-ordered, so after reloadCache the values follow ascending position, and each later
	 * insertEntry appends at the end.
	 */
	private final Map bookmarks = new LinkedHashMap();
	private final Map tabs = new LinkedHashMap();
	private final Map history = new LinkedHashMap();
	/**
	 * Keys sorted in descending order. Among keys that are prefixes of one uri, the longest sorts
	 * highest, so getPreference's prefix scan meets the deepest match first: for
	 * "/sdcard/Music/x", "/sdcard/Music" is tried before "/sdcard".
	 */
	private final SortedMap views = new TreeMap(Collections.reverseOrder());
	private final SortedMap sorts = new TreeMap(Collections.reverseOrder());
	private final SortedMap hidden = new TreeMap(Collections.reverseOrder());
	/**
	 * Single observer, possibly null; every notification checks for null first.
	 */
	private MenuTypeListener listener;

	/**
	 * reloadCache opens the database, which runs onCreate on first use and inserts the default
	 * bookmarks, and then fills the maps.
	 */
	public SettingsStore() {
		super(AppImpl.appContext, DB_NAME, null, 1);
		reloadCache();
	}

	/**
	 * The 0 id and 0 flags are placeholders: insertEntry replaces the flags with the next position
	 * and the id with the new row id. Returns -1 for an already-bookmarked uri or a failed insert.
	 */
	public synchronized int addUri(int type, String uri, String name, String user, String password, String settings) {
		return insertEntry(new RemoteEntry(0, type, uri, name, user, password, settings, 0));
	}

	/**
	 * Keys match the uris columns; the password is encrypted here, so a null or empty password is
	 * stored as "".
	 */
	private synchronized ContentValues createUriValues(int type, String uri, String name, String user, String password, String settings, int pos) {
		ContentValues values = new ContentValues();
		values.put("pid", type);
		values.put("uri", uri);
		values.put("title", name);
		values.put("user", user);
		values.put("secret", encryptSecret(password, true));
		values.put("properties", settings);
		values.put("position", pos);
		return values;
	}

	/**
	 * Returns null for a MenuType that has no case here.
	 */
	private Map getMap(MenuType type) {
		Map map = null;
		switch (type) {
			case BOOKMARK:
				map = bookmarks;
				break;
			case VIEW:
				map = views;
				break;
			case SORT:
				map = sorts;
				break;
			case HIDDEN:
				map = hidden;
				break;
			case TAB:
				map = tabs;
				break;
			case HISTORY:
				map = history;
				break;
		}
		return map;
	}

	private synchronized void executeSql(String sql, String[] arr) {
		if (getWritableDatabase() != null)
			getWritableDatabase().execSQL(sql, arr);
	}

	/**
	 * Removes through the iterator so the key set can shrink while it is walked. Matching is by
	 * startsWith, mirroring the uri LIKE prefix% deletes below.
	 */
	private synchronized void removeWithPrefix(Map m, String prefix) {
		for (Iterator it = m.keySet().iterator(); it.hasNext(); ) {
			String k = (String) it.next();
			if (k.startsWith(prefix))
				it.remove();
		}
	}

	/**
	 * Replaces the whole uris table with the array as one INSERT built from UNION-joined SELECTs.
	 * Positions count down from the array length: with three rows the first gets 3, then 2, then
	 * 1. Because exportUris writes higher positions first, relative order survives while positions
	 * are renumbered. Secrets are copied as stored, so they stay encrypted.
	 */
	private void importUris(JSONArray arr) {
		if (arr != null) {
			List arg = new ArrayList();
			String sql = "INSERT INTO uris (pid,uri,title,user,secret,properties,position)";
			int len = arr.length();
			int pos = len;
			for (int j = 0; j < len; ++j, --pos) {
				JSONObject row = arr.optJSONObject(j);
				// pid is concatenated as an integer; the five text fields are bound as parameters,
				// five per row, in the same order as the placeholders.
				sql += ((j > 0 ? " UNION" : "") + " SELECT " + row.optInt("pid") + ",?,?,?,?,?," + pos);
				arg.add(row.optString("uri"));
				arg.add(row.optString("title"));
				arg.add(row.optString("user"));
				arg.add(row.optString("secret"));
				arg.add(row.optString("properties"));
			}
			// Runs even for an empty array, so an empty uris list clears the table. deleteRows
			// also clears the table's autoincrement counter.
			deleteRows("uris", null, null);
			if (len > 0)
				executeSql(sql, (String[]) arg.toArray(new String[arg.size()]));
			reloadCache();
			if (listener != null)
				listener.onMenuSelected(MenuType.BOOKMARK);
		}
	}

	/**
	 * Rewrites every column of the row with this id, re-encrypting the password. Returns true only
	 * if a row matched.
	 */
	private synchronized boolean updateUri(int id, int type, String uri, String name, String user, String password, String settings, int pos) {
		String[] args = {Integer.toString(id)};
		assert getWritableDatabase() != null;
		return getWritableDatabase().update("uris",
				createUriValues(type, uri, name, user, password, settings,
						pos), "id=?", args) > 0;
	}

	private ContentValues createPackageValues(String extension, String pkg, String class_name) {
		ContentValues values = new ContentValues();
		values.put("extension", extension);
		values.put("package", pkg);
		values.put("classname", class_name);
		return values;
	}

	/**
	 * Same UNION-insert scheme as importUris. Packages are not cached, so nothing is reloaded and
	 * no listener is notified.
	 */
	private void importPackages(JSONArray arr) {
		if (arr != null) {
			List arg = new ArrayList();
			String sql = "INSERT INTO packages (extension,package,classname)";
			int len = arr.length();
			for (int j = 0; j < len; ++j) {
				JSONObject row = arr.optJSONObject(j);
				sql += (j > 0 ? " UNION" : "") + " SELECT ?,?,?";
				arg.add(row.optString("extension"));
				arg.add(row.optString("package"));
				arg.add(row.optString("classname"));
			}
			deleteRows("packages", null, null);
			if (len > 0)
				executeSql(sql, (String[]) arg.toArray(new String[arg.size()]));
		}
	}

	/**
	 * Takes no bound arguments; moveBookmark uses it because its SQL holds only integers.
	 */
	private synchronized void executeRawSql(String sql) {
		if (getWritableDatabase() != null)
			getWritableDatabase().execSQL(sql);
	}

	/**
	 * Every map is cleared first, so the maps end up holding exactly what the table holds.
	 */
	private synchronized void reloadCache() {
		bookmarks.clear();
		views.clear();
		sorts.clear();
		hidden.clear();
		tabs.clear();
		history.clear();
		// Opening for writing first lets onCreate or onUpgrade run before the query.
		getWritableDatabase();
		assert getReadableDatabase() != null;
		// Ordering by position ascending within each pid gives the insertion-ordered maps their
		// display order; the TreeMaps reorder by key anyway.
		Cursor cursor = getReadableDatabase().query("uris", null, null, null, null, null, "pid DESC, position ASC");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					// Column indexes follow the CREATE TABLE order: 0 id, 1 pid, 2 uri, 3 title, 4
					// user, 5 secret, 6 properties, 7 position. The position becomes the entry's
					// flags. A repeated uri within one pid keeps only the later row.
					int type = cursor.getInt(1);
					String uriStr = cursor.getString(2);
					RemoteEntry remoteEntry = new RemoteEntry(cursor.getInt(0),
							type, uriStr, cursor.getString(3), cursor.getString(4),
							decryptSecret(cursor.getString(5), true), cursor.getString(6), cursor.getInt(7));
					if (type == MenuType.VIEW.ordinal())
						views.put(uriStr, remoteEntry);
					else if (type == MenuType.SORT.ordinal())
						sorts.put(uriStr, remoteEntry);
					else if (type == MenuType.HIDDEN.ordinal())
						hidden.put(uriStr, remoteEntry);
					else if (type == MenuType.TAB.ordinal())
						tabs.put(uriStr, remoteEntry);
					else if (type == MenuType.HISTORY.ordinal())
						history.put(uriStr, remoteEntry);
					else if (type == MenuType.BOOKMARK.ordinal())
						bookmarks.put(uriStr, remoteEntry);
					else
						Log.i("DB", "Unknown uri in db >> " + remoteEntry.getIndex() + " > " + type + " > " + uriStr);
				}
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Deleting the table's row in sqlite_sequence resets its AUTOINCREMENT counter. Errors there
	 * are only printed, so the real delete still runs. Returns the number of rows removed from the
	 * table itself.
	 */
	public int deleteRows(String table, String where, String[] whereArgs) {
		assert getWritableDatabase() != null;
		try {
			// reset autoincrement
			getWritableDatabase().delete("sqlite_sequence", "name=?",
					new String[]{table});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getWritableDatabase().delete(table, where, whereArgs);
	}

	/**
	 * Leaves out id and position; descending position is the order importUris expects when it
	 * renumbers the rows.
	 */
	private JSONArray exportUris() throws JSONException {
		assert getReadableDatabase() != null;
		JSONArray uris = new JSONArray();
		Cursor cursor = getReadableDatabase().query("uris", null, null, null, null, null, "pid DESC, position DESC");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					JSONObject obj = new JSONObject();
					obj.put("pid", cursor.getInt(1));
					obj.put("uri", cursor.getString(2));
					obj.put("title", cursor.getString(3));
					obj.put("user", cursor.getString(4));
					obj.put("secret", cursor.getString(5));
					obj.put("properties", cursor.getString(6));
					uris.put(obj);
				}
			} finally {
				cursor.close();
			}
		}
		return uris;
	}

	/**
	 * Column indexes follow the packages CREATE TABLE order: extension, package, classname.
	 */
	private JSONArray exportPackages() throws JSONException {
		assert getReadableDatabase() != null;
		JSONArray packages = new JSONArray();
		Cursor cursor = getReadableDatabase().query("packages", null, null, null, null, null, "extension DESC");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					JSONObject o = new JSONObject();
					o.put("extension", cursor.getString(0));
					o.put("package", cursor.getString(1));
					o.put("classname", cursor.getString(2));
					packages.put(o);
				}
			} finally {
				cursor.close();
			}
		}
		return packages;
	}

	/**
	 * Exact-uri lookup in the cached bookmarks; null when the uri has no bookmark.
	 */
	public String getBookmarkTitle(String uri) {
		RemoteEntry entry = getEntry(uri, MenuType.BOOKMARK);
		return entry != null ? entry.getName() : null;
	}

	/**
	 * Null or empty input, and any exception from Crypto, both yield "". A failed encryption
	 * therefore stores an empty secret. The flag only selects the key passed to Crypto.
	 */
	public String encryptSecret(String pass, boolean plain) {
		if (!TextUtils.isEmpty(pass)) {
			try {
				return Crypto.encrypt(pass, FileUtils.getCryptoKey(plain));
			} catch (Exception ignored) {}
		}
		return "";
	}

	/**
	 * Live view of the cached bookmarks, in position order after a reload.
	 */
	public Collection getBookmarks() {
		return bookmarks.values();
	}

	/**
	 * Only bookmark rows between the two positions change. Moving 2 to 5 turns 2 into 5 and 3, 4,
	 * 5 into 2, 3, 4. Moving 5 to 2 turns 5 into 2 and 2, 3, 4 into 3, 4, 5. The cache is then
	 * reloaded to pick up the new order.
	 */
	public synchronized void moveBookmark(int ofrom, int oto) {
		// Moves the bookmark at ofrom to oto and shifts the bookmarks in between by one
		String sql = "UPDATE " + "uris" + " SET " + "position" + "=" + "CASE WHEN " + "position" + "="
				+ ofrom + " THEN " + oto + " ELSE " + "position" + "" + ((ofrom < oto) ? "-1"
				: "+1") + " END " + "WHERE " + "pid" + "=" + MenuType.BOOKMARK.ordinal() + " AND "
				+ "position" + ">=" + Math.min(ofrom, oto) + " AND " + "position"
				+ "<=" + Math.max(ofrom, oto) + " ";
		executeRawSql(sql);
		reloadCache();
	}

	/**
	 * An empty set changes nothing. Otherwise every row of this pid is replaced by one row per uri
	 * with empty text fields and positions 0, 1, 2… in set iteration order. type must be a valid
	 * MenuType ordinal for the notification.
	 */
	public synchronized void replaceUris(int type, Set uris) {
		if (uris.size() > 0) {
			deleteRows("uris", "pid=?", new String[]{String.valueOf(type)});
			List arg = new ArrayList();
			String sql = "INSERT INTO uris (pid,uri,title,user,secret,properties,position)";
			int j = 0;
			for (Iterator it = uris.iterator(); it.hasNext(); ) {
				String uri = (String) it.next();
				sql += ((j > 0) ? " UNION" : "") + " SELECT " + type + ",?,'','','',''," + (j++);
				arg.add(uri);
			}
			executeSql(sql, (String[]) arg.toArray(new String[arg.size()]));
			reloadCache();
			if (listener != null)
				listener.onMenuSelected(MenuType.values()[type]);
		}
	}

	/**
	 * Given a database (from onCreate), it writes straight to it, because calling
	 * getWritableDatabase inside onCreate fails as recursive. Given null, it first deletes every
	 * uris row when reset is true, or else only the bookmarks, and afterwards reloads and
	 * notifies.
	 */
	public void insertDefaults(SQLiteDatabase db, boolean reset) {
		boolean notify = false;
		int type = MenuType.BOOKMARK.ordinal();
		// Default positions start at 10 and rise by one per row, so the first default bookmark has
		// position 10, the second 11, and so on.
		int i = 10;
		if (db == null) {
			db = getWritableDatabase();
			assert db != null;
			if (reset) {
				deleteRows("uris", null, null);
			} else {
				deleteRows("uris", "pid=?", new String[]{String.valueOf(type)});
			}
			notify = true;
		}

		List arg = new ArrayList();
		String sql = "INSERT INTO uris (pid,uri,title,user,secret,properties,position) " + "SELECT " + type + ",?,?,'','','',"
				+ i++;
		arg.add(FileTypes.buildContentUri(MediaCategory.PACKAGE, StorageType.INTERNAL));
		arg.add(StringResources.getPlainString(R.string.media_system_app));
		sql += " UNION SELECT " + type + ",?,?,'','','',"
				+ i++;
		arg.add(FileTypes.buildContentUri(MediaCategory.PACKAGE, StorageType.EXTERNAL));
		arg.add(StringResources.getPlainString(R.string.media_user_app));

		// The folder and all-media entries are added only when storage support is reported.
		if (FileUtils.isStorageSupported()) {
			sql += " UNION SELECT " + type + ",?,?,'','','',"
					+ i++;
			arg.add(FileTypes.getFoldersUri());
			arg.add(StringResources.getPlainString(R.string.media_folders));

			sql += " UNION SELECT " + type + ",?,?,'','','',"
					+ i++;
			arg.add(FileTypes.buildContentUri(MediaCategory.ALL, StorageType.EXTERNAL));
			arg.add(StringResources.getPlainString(MediaCategory.ALL.getNameRes()));
		}

		if (FileUtils.isMiscSupported()) {
			sql += " UNION SELECT " + type + ",?,?,'','','',"
					+ i++;
			arg.add(FileTypes.buildContentUri(MediaCategory.MISC, StorageType.EXTERNAL));
			arg.add(StringResources.getPlainString(MediaCategory.MISC.getNameRes()));
		}
		// The APK, archive and document entries appear if either support check passes.
		if (FileUtils.isMiscSupported() || FileUtils.isStorageSupported()) {
			sql += " UNION SELECT " + type + ",?,?,'','',''," + i++;
			arg.add(FileTypes.buildContentUri(MediaCategory.APK, StorageType.EXTERNAL));
			arg.add(StringResources.getPlainString(MediaCategory.APK.getNameRes()));
			sql += " UNION SELECT " + type + ",?,?,'','',''," + i++;
			arg.add(FileTypes.buildContentUri(MediaCategory.ARCHIVE, StorageType.EXTERNAL));
			arg.add(StringResources.getPlainString(MediaCategory.ARCHIVE.getNameRes()));
			sql += " UNION SELECT " + type + ",?,?,'','',''," + i++;
			arg.add(FileTypes.buildContentUri(MediaCategory.DOCUMENT, StorageType.EXTERNAL));
			arg.add(StringResources.getPlainString(MediaCategory.DOCUMENT.getNameRes()));
		}
		sql += " UNION SELECT " + type + ",?,?,'','',''," + i++;
		arg.add(FileTypes.buildContentUri(MediaCategory.IMAGE, StorageType.EXTERNAL));
		arg.add(StringResources.getPlainString(MediaCategory.IMAGE.getNameRes()));
		sql += " UNION SELECT " + type + ",?,?,'','',''," + i++;
		arg.add(FileTypes.buildContentUri(MediaCategory.VIDEO, StorageType.EXTERNAL));
		arg.add(StringResources.getPlainString(MediaCategory.VIDEO.getNameRes()));
		sql += " UNION SELECT " + type + ",?,?,'','',''," + i++;
		arg.add(FileTypes.buildContentUri(MediaCategory.AUDIO, StorageType.EXTERNAL));
		arg.add(StringResources.getPlainString(MediaCategory.AUDIO.getNameRes()));

		// Storage volumes come last, each with its path as uri and its label as title.
		Iterator it = AppImpl.bookmarks.getVolumes().iterator();
		while (it.hasNext()) {
			StorageVolume vol = (StorageVolume) it.next();
			sql += " UNION SELECT " + type + ",?,?, '', '', ''," + i++;
			arg.add(vol.path);
			arg.add(vol.label);
		}

		db.execSQL(sql, arg.toArray(new String[arg.size()]));

		// Only the external path reloads: during onCreate the constructor's reloadCache reads the
		// new rows right after.
		if (notify) {
			reloadCache();
			if (listener != null)
				listener.onMenuSelected(MenuType.BOOKMARK);
		}
	}

	/**
	 * Replaces any earlier listener; null stops notifications.
	 */
	public void setListener(MenuTypeListener l) {
		listener = l;
	}

	/**
	 * The entry's flags are written as its position. The cache reloads and the listener fires only
	 * if a row with the entry's index was updated.
	 */
	public synchronized void updateEntry(RemoteEntry remoteEntry) {
		if (updateUri(remoteEntry.getIndex(), remoteEntry.getType(),
				remoteEntry.getUri().toString(), remoteEntry.getName(),
				remoteEntry.getUser(), remoteEntry.getPassword(),
				remoteEntry.getSettings(), remoteEntry.getFlags())) {
			reloadCache();
			if (listener != null)
				listener.onMenuSelected(MenuType.values()[remoteEntry.getType()]);
		}
	}

	/**
	 * Upsert on the primary key: update the extension's row, and insert only when no row matched.
	 */
	public void setPackage(String extension, String pkg, String class_name) {
		assert getWritableDatabase() != null;
		String[] arr = {extension};
		if (getWritableDatabase().update("packages",
				createPackageValues(extension, pkg, class_name), "extension=?", arr) == 0) {
			getWritableDatabase().insert("packages", null,
					createPackageValues(extension, pkg, class_name));
		}
	}

	/**
	 * A missing key makes optJSONArray return null, which leaves that table untouched.
	 */
	public synchronized void importJson(JSONObject json) {
		if (json != null) {
			importUris(json.optJSONArray("uris"));
			importPackages(json.optJSONArray("packages"));
		}
	}

	/**
	 * Clears only the matching map, without a reload. Returns false, without notifying, when no
	 * row had this pid.
	 */
	public synchronized boolean clearParent(int type) {
		if (deleteRows("uris", "pid=?", new String[]{String.valueOf(type)}) > 0) {
			if (type == MenuType.VIEW.ordinal())
				views.clear();
			else if (type == MenuType.SORT.ordinal())
				sorts.clear();
			else if (type == MenuType.HIDDEN.ordinal())
				hidden.clear();
			else if (type == MenuType.TAB.ordinal())
				tabs.clear();
			else if (type == MenuType.HISTORY.ordinal())
				history.clear();
			else if (type == MenuType.BOOKMARK.ordinal())
				bookmarks.clear();
			else
				Log.i("DB", "Unknown parent in db >> " + type);
			if (listener != null)
				listener.onMenuSelected(MenuType.values()[type]);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Deletes by exact uri within one pid. The cache and listener are touched only if a row was
	 * removed.
	 */
	public synchronized boolean removeUri(String uri, int type) {
		if (deleteRows("uris", "uri=? AND pid=?", new String[]{uri, String.valueOf(type)}) > 0) {
			if (type == MenuType.VIEW.ordinal())
				views.remove(uri);
			else if (type == MenuType.SORT.ordinal())
				sorts.remove(uri);
			else if (type == MenuType.HIDDEN.ordinal())
				hidden.remove(uri);
			else if (type == MenuType.TAB.ordinal())
				tabs.remove(uri);
			else if (type == MenuType.HISTORY.ordinal())
				history.remove(uri);
			else if (type == MenuType.BOOKMARK.ordinal())
				bookmarks.remove(uri);
			else
				Log.i("DB", "Unknown uri in db >> " + type + " > " + uri);
			if (listener != null)
				listener.onMenuSelected(MenuType.values()[type]);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Exact key match only, unlike getPreference's prefix fallback.
	 */
	public boolean containsUri(String uriStr, MenuType type) {
		return getMap(type).containsKey(uriStr);
	}

	/**
	 * Duplicate uris are refused only for bookmarks. For other types a second row is inserted, and
	 * the map then keeps the newer entry under that uri.
	 */
	public synchronized int insertEntry(RemoteEntry entry) {
		if (entry.getType() == MenuType.BOOKMARK.ordinal() && containsUri(entry.getUri().toString(), MenuType.BOOKMARK)) {
			return -1;
		}

		assert getReadableDatabase() != null;
		// The new position is one above the highest position of any type: with positions 10 to 20
		// present, the entry gets 21.
		Cursor c = getReadableDatabase().rawQuery("SELECT MAX(position) FROM " + "uris", null);
		c.moveToFirst();
		entry.setFlags(c.getInt(0) + 1);
		c.close();

		assert getWritableDatabase() != null;
		int newId = (int) getWritableDatabase().insert("uris", null,
				createUriValues(entry.getType(), entry.getUri().toString(),
						entry.getName(), entry.getUser(), entry.getPassword(),
						entry.getSettings(), entry.getFlags()));

		// A failed insert returns -1, leaving the maps and listener untouched.
		if (newId >= 0) {
			entry.setIndex(newId);

			if (entry.getType() == MenuType.VIEW.ordinal())
				views.put(entry.getUri().toString(), entry);
			else if (entry.getType() == MenuType.SORT.ordinal())
				sorts.put(entry.getUri().toString(), entry);
			else if (entry.getType() == MenuType.HIDDEN.ordinal())
				hidden.put(entry.getUri().toString(), entry);
			else if (entry.getType() == MenuType.TAB.ordinal())
				tabs.put(entry.getUri().toString(), entry);
			else if (entry.getType() == MenuType.HISTORY.ordinal())
				history.put(entry.getUri().toString(), entry);
			else if (entry.getType() == MenuType.BOOKMARK.ordinal())
				bookmarks.put(entry.getUri().toString(), entry);
			else
				Log.i("DB", "Unknown uri in db >> " + entry.getType() + " > " + entry.getUri());
			if (listener != null)
				listener.onMenuSelected(MenuType.values()[entry.getType()]);
		}
		return newId;
	}

	/**
	 * Tries an exact match, then the first key that is a prefix of uri. For the reverse-ordered
	 * maps that is the deepest key; for tabs, history and bookmarks it is the first in position
	 * order.
	 */
	public Object getPreference(String uri, MenuType type) {
		Object res = null;
		Map map = getMap(type);
		RemoteEntry rem = (RemoteEntry) map.get(uri);
		if (rem == null) {
			for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {
				String key = (String) i.next();
				if (uri.startsWith(key)) {
					rem = (RemoteEntry) map.get(key);
					break;
				}
			}
		}
		switch (type) {
			case VIEW:
				ViewMode defView = AppImpl.appSettings.getSortMode();
				// The view property holds an ordinal. When the key is absent it falls back to the
				// default's ordinal, giving the default itself.
				res = rem == null ? defView : ViewMode.values()[Integer.parseInt(rem.getProperties().getProperty("view", "" + defView.ordinal()))];
				break;
			case SORT:
				SortMode defSort = AppImpl.appSettings.getSortOrder();
				if (rem == null)
					res = defSort;
				else {
					SortMode sm = SortMode.values()[Integer.parseInt(rem.getProperties().getProperty("sort", "" + defSort.ordinal()))];
					// Folders-first defaults to on when sort_folders_first is absent. The flag is
					// set on the shared enum constant that is returned.
					sm.enabled = rem.getProperties().getProperty("sort_folders_first", "true").equals("true");
					res = sm;
				}
				break;
			case HIDDEN:
				boolean defHidden = AppImpl.appSettings.isHiddenByDefault();
				// Any stored value other than "true" means not hidden.
				res = rem == null ? defHidden
						: rem.getProperties().getProperty("hidden", defHidden ? "true" : "false").equals("true");
				break;
			default:
				// Other types return the matching entry itself
				res = rem;
				break;
		}
		return res;
	}

	public RemoteEntry getEntry(String uri, MenuType type) {
		return (RemoteEntry) getMap(type).get(uri);
	}

	/**
	 * Live key set of the history map, not a copy.
	 */
	public Set getHistoryUris() {
		return history.keySet();
	}

	/**
	 * Mirrors encryptSecret: null, empty or undecryptable input gives "".
	 */
	public String decryptSecret(String encrypted, boolean mem) {
		if (!TextUtils.isEmpty(encrypted)) {
			try {
				return Crypto.decrypt(encrypted,
						FileUtils.getCryptoKey(mem), "UTF-8");
			} catch (Exception ignored) {
			}
		}

		return "";
	}

	public Set getTabUris() {
		return tabs.keySet();
	}

	/**
	 * Deletes rows of every type whose uri starts with the prefix, then prunes all six maps the
	 * same way. The listener hears BOOKMARK whichever types lost rows.
	 */
	public synchronized boolean removeUriPrefix(String uri) {
		if (deleteRows("uris", "uri LIKE ? ", new String[]{uri + "%"}) > 0) {
			removeWithPrefix(views, uri);
			removeWithPrefix(sorts, uri);
			removeWithPrefix(hidden, uri);
			removeWithPrefix(tabs, uri);
			removeWithPrefix(history, uri);
			removeWithPrefix(bookmarks, uri);
			if (listener != null)
				listener.onMenuSelected(MenuType.BOOKMARK);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same prefix delete, limited to one pid and its map.
	 */
	public synchronized boolean removeUriPrefixForParent(String uri, int type) {
		if (deleteRows("uris", "uri LIKE ? AND pid=?", new String[]{uri + "%", String.valueOf(type)}) > 0) {
			if (type == MenuType.VIEW.ordinal())
				removeWithPrefix(views, uri);
			else if (type == MenuType.SORT.ordinal())
				removeWithPrefix(sorts, uri);
			else if (type == MenuType.HIDDEN.ordinal())
				removeWithPrefix(hidden, uri);
			else if (type == MenuType.TAB.ordinal())
				removeWithPrefix(tabs, uri);
			else if (type == MenuType.HISTORY.ordinal())
				removeWithPrefix(history, uri);
			else if (type == MenuType.BOOKMARK.ordinal())
				removeWithPrefix(bookmarks, uri);
			else
				Log.i("DB", "Unknown uri in db >> " + type + " > " + uri);
			if (listener != null)
				listener.onMenuSelected(MenuType.values()[type]);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns {package, classname} from columns 1 and 2, or null when the extension has no row.
	 */
	public String[] getPackageEntry(String extension) {
		assert getReadableDatabase() != null;
		String[] res = null;
		Cursor c = getReadableDatabase().rawQuery("SELECT * FROM packages WHERE extension=?", new String[]{extension});
		if (c.moveToFirst()) {
			res = new String[2];
			res[0] = c.getString(1);
			res[1] = c.getString(2);
		}
		c.close();
		return res;
	}

	/**
	 * Writes uris then packages, the same keys importJson reads back.
	 */
	public synchronized JSONObject exportJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("uris", exportUris());
		json.put("packages", exportPackages());
		return json;
	}

	/**
	 * Runs once, when the database file is first created: it applies the first skin and second
	 * language found, creates both tables and inserts the default bookmarks.
	 */
	@Override
	public synchronized void onCreate(SQLiteDatabase db) {
		String theme = ThemeManager.getFirstSkinPackage();
		if (!TextUtils.isEmpty(theme)) AppImpl.appSettings.setSkinsName(theme);
		String lang = StringResources.getSecondLanguageName();
		if (!TextUtils.isEmpty(lang)) AppImpl.appSettings.setLangs(lang);
		db.execSQL("CREATE TABLE uris" + "(id INTEGER PRIMARY KEY autoincrement" + ",pid INTEGER"
				+ ", uri TEXT" + ", title TEXT" + ", user TEXT" + ", secret TEXT" + ", properties TEXT" + ", position INTEGER )"
				+ ";");
		db.execSQL("CREATE TABLE packages" + "(extension TEXT PRIMARY KEY, package TEXT"
				+ ", classname TEXT )" + ";");
		insertDefaults(db, false);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	/**
	 * Drops both tables and rebuilds them, so every stored row is replaced by the defaults. It
	 * runs only when the version given to the constructor exceeds the stored one.
	 */
	@Override
	public synchronized void onUpgrade(SQLiteDatabase db, int version_old, int current_version) {
		db.execSQL(" DROP TABLE IF EXISTS " + "uris");
		db.execSQL(" DROP TABLE IF EXISTS " + "packages");
		onCreate(db);
	}
}
