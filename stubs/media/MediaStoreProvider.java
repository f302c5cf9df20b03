// Stand-in for the device's MediaStore (authority "media"), which the Robolectric host lacks: a
// ContentProvider over an SQLite table of the files and folders under the external storage,
// indexed anew for each query, as a media scanner that has seen every change would have it. It
// answers the MediaStore addresses {external,internal}/file, images/media, audio/media and
// video/media with the caller's projection, selection and order, and deletes rows by selection.
// The host's part of the start (the tests' AppHost) registers it under "media", as the device
// has it; the app's manifest does not.
package media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
	private static final String[] TABLES = { "file", "images", "audio", "video" };
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, volume TEXT, _data TEXT UNIQUE, _size INTEGER,"
				+ " date_modified INTEGER, format INTEGER, media_type INTEGER, mime_type TEXT)");
		return true;
	}

	/** Adds a row for each of files, and for each file and folder under them. */
	private void index(File[] files, String volume) {
		for (int i = 0; files != null && i < files.length; i++) {
			index(files[i], volume);
			index(files[i].listFiles(), volume);
		}
	}

	private void index(File file, String volume) {
		String mime = file.isDirectory() ? null : URLConnection.getFileNameMap().getContentTypeFor(file.getName());
		String kind = mime == null ? "" : mime.substring(0, mime.indexOf('/'));
		int type = Math.max(0, Arrays.asList("", "image", "audio", "video").indexOf(kind));
		ContentValues row = new ContentValues();
		row.put("volume", volume);
		row.put("_data", file.getPath());
		row.put("_size", file.isDirectory() ? 0 : file.length());
		row.put("date_modified", file.lastModified() / 1000);
		row.put("format", file.isDirectory() ? 0x3001 : 0x3000);
		row.put("media_type", type);
		row.put("mime_type", mime);
		db.insert("files", null, row);
	}

	/** The address's volume and table as a selection, before the caller's. */
	private String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
		// Only the first two path segments count here, so an item address such as
		// external/images/media/12 selects the whole images table, where the device's MediaStore
		// gives just that row.
		List<String> segments = uri.getPathSegments();
		args.add(segments.get(0));
		StringBuilder where = new StringBuilder("volume=?");
		int type = Arrays.asList(TABLES).indexOf(segments.get(1));
		if (type > 0) {
			where.append(" AND media_type=?");
			args.add(String.valueOf(type));
		}
		if (selection != null) {
			where.append(" AND (").append(selection).append(')');
			args.addAll(Arrays.asList(selectionArgs == null ? new String[0] : selectionArgs));
		}
		return where.toString();
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		db.delete("files", null, null);
		// Only external storage is indexed, so queries on the internal volume give no rows here,
		// unlike a device, whose internal volume holds its system media.
		index(Environment.getExternalStorageDirectory().listFiles(), "external");
		List<String> args = new ArrayList<String>();
		String where = where(uri, selection, selectionArgs, args);
		Cursor rows = db.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
		// Read now (a cursor fills itself when first read), before another query indexes anew.
		rows.getCount();
		return rows;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		String where = where(uri, selection, selectionArgs, args);
		return db.delete("files", where, args.toArray(new String[0]));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Rows are never added and null is returned here, unlike MediaStore, which inserts the
		// values and returns the new row's address.
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Nothing is changed and 0 is returned here, unlike MediaStore, which updates the matching
		// rows.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
