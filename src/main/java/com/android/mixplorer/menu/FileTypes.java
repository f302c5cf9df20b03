package com.android.mixplorer.menu;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.options.SortMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Media categories of file extensions, the MediaStore addresses of each category, the queries
 * behind category lists and the storage bar, and the MediaStore and document updates after file
 * changes. A category address is the MediaStore table of the category; categories kept in the
 * files table get their name as a last path segment, which the queries strip again.
 */
public class FileTypes {
	private static final String[] IMAGE_TYPES = { "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif", "tif", "tiff", "ico", "svg" };
	private static final String[] AUDIO_TYPES = { "mp3", "ogg", "oga", "wav", "flac", "aac", "m4a", "wma", "amr", "mid", "midi", "opus", "ape", "mka", "3ga" };
	private static final String[] VIDEO_TYPES = { "mp4", "mkv", "avi", "3gp", "3gpp", "mov", "wmv", "flv", "webm", "m4v", "mpg", "mpeg", "ts", "vob", "rmvb", "rm" };
	private static final String[] DOCUMENT_TYPES = { "txt", "pdf", "doc", "docx", "odt", "rtf", "xls", "xlsx", "ods", "csv", "ppt", "pptx", "odp", "htm", "html", "xml", "epub", "md", "log", "json" };
	private static final String[] ARCHIVE_TYPES = { "zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "tbz2", "xz", "txz", "lzma", "cbz", "cbr", "jar", "mtz", "mib", "encfs" };
	private static final String[] APK_TYPES = { "apk" };
	private static final String FOLDERS = "folders";
	// MediaStore's format value for folders.
	private static final int FORMAT_FOLDER = 0x3001;

	private static final Map<String, MediaCategory> CATEGORIES = new HashMap<String, MediaCategory>();

	public static final Set RINGTONE_TYPES = new HashSet(Arrays.asList(AUDIO_TYPES));
	// The type filters of a file pick, in the order the filter menu lists them.
	public static final Set FIRST_FILTER = new HashSet(Arrays.asList(IMAGE_TYPES));
	public static final Set SECOND_FILTER = new HashSet(Arrays.asList(AUDIO_TYPES));
	public static final Set THIRD_FILTER = new HashSet(Arrays.asList(VIDEO_TYPES));
	public static final Set FOURTH_FILTER = new HashSet(Arrays.asList(DOCUMENT_TYPES));
	public static final Set FIFTH_FILTER = new HashSet(Arrays.asList(ARCHIVE_TYPES));
	public static final Set SIXTH_FILTER = new HashSet(Arrays.asList(APK_TYPES));

	static {
		put(IMAGE_TYPES, MediaCategory.IMAGE);
		put(AUDIO_TYPES, MediaCategory.AUDIO);
		put(VIDEO_TYPES, MediaCategory.VIDEO);
		put(DOCUMENT_TYPES, MediaCategory.DOCUMENT);
		put(ARCHIVE_TYPES, MediaCategory.ARCHIVE);
		put(APK_TYPES, MediaCategory.APK);
	}

	private static void put(String[] types, MediaCategory category) {
		for (String type : types) {
			CATEGORIES.put(type, category);
		}
	}

	/** The category of a file extension (without the dot); MISC when unknown. */
	public static MediaCategory getCategory(String ext) {
		MediaCategory category = ext == null ? null : CATEGORIES.get(ext.toLowerCase(Locale.ENGLISH));
		return category == null ? MediaCategory.MISC : category;
	}

	/** The category of a category address; ALL for the folder list and any other address. */
	public static MediaCategory getCategory(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() >= 2) {
			String table = segments.get(1);
			if (table.equals("images")) {
				return MediaCategory.IMAGE;
			} else if (table.equals("audio")) {
				return MediaCategory.AUDIO;
			} else if (table.equals("video")) {
				return MediaCategory.VIDEO;
			} else if (segments.size() >= 3 && !segments.get(2).equals(FOLDERS)) {
				for (MediaCategory category : MediaCategory.values()) {
					if (category.name().equalsIgnoreCase(segments.get(2))) {
						return category;
					}
				}
			}
		}
		return MediaCategory.ALL;
	}

	private static String volumeName(StorageType storage) {
		return storage == StorageType.INTERNAL ? "internal" : "external";
	}

	private static Uri tableUri(MediaCategory category, StorageType storage) {
		String volume = volumeName(storage);
		switch (category) {
			case IMAGE:
				return MediaStore.Images.Media.getContentUri(volume);
			case AUDIO:
				return MediaStore.Audio.Media.getContentUri(volume);
			case VIDEO:
				return MediaStore.Video.Media.getContentUri(volume);
			default:
				return MediaStore.Files.getContentUri(volume);
		}
	}

	/** The address of a category on a storage. */
	public static String buildContentUri(MediaCategory category, StorageType storage) {
		Uri uri = tableUri(category, storage);
		switch (category) {
			case IMAGE:
			case AUDIO:
			case VIDEO:
			case ALL:
				return uri.toString();
			default:
				return uri.buildUpon().appendPath(category.name().toLowerCase(Locale.ENGLISH)).build().toString();
		}
	}

	/** The address of the list of folders holding media. */
	public static String getFoldersUri() {
		return MediaStore.Files.getContentUri("external").buildUpon().appendPath(FOLDERS).build().toString();
	}

	/** The MediaStore tables whose changes a listing follows. */
	public static List getAllContentUris() {
		List<Uri> uris = new ArrayList<Uri>();
		for (StorageType storage : new StorageType[] { StorageType.INTERNAL, StorageType.EXTERNAL }) {
			uris.add(tableUri(MediaCategory.IMAGE, storage));
			uris.add(tableUri(MediaCategory.AUDIO, storage));
			uris.add(tableUri(MediaCategory.VIDEO, storage));
			uris.add(tableUri(MediaCategory.ALL, storage));
		}
		return uris;
	}

	/** The root of the storage MediaStore calls internal: the system's own media. */
	public static String getInternalPath() {
		return Environment.getRootDirectory().getPath();
	}

	public static String getExternalPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	private static String extensionSelection(String[] types, List<String> args) {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < types.length; i++) {
			sb.append(i == 0 ? "" : " OR ").append(MediaStore.MediaColumns.DATA).append(" LIKE ?");
			args.add("%." + types[i]);
		}
		return sb.append(")").toString();
	}

	private static String[] typesOf(MediaCategory category) {
		switch (category) {
			case DOCUMENT:
				return DOCUMENT_TYPES;
			case ARCHIVE:
				return ARCHIVE_TYPES;
			case APK:
				return APK_TYPES;
			default:
				return null;
		}
	}

	private static String orderOf(SortMode sort) {
		if (sort == null) {
			return null;
		}
		switch (sort) {
			case NAME_DESC:
				return MediaStore.MediaColumns.DATA + " COLLATE NOCASE DESC";
			case SIZE_ASC:
				return MediaStore.MediaColumns.SIZE + " ASC";
			case SIZE_DESC:
				return MediaStore.MediaColumns.SIZE + " DESC";
			case DATE_ASC:
				return MediaStore.MediaColumns.DATE_MODIFIED + " ASC";
			case DATE_DESC:
				return MediaStore.MediaColumns.DATE_MODIFIED + " DESC";
			case TYPE_ASC:
			case TYPE_DESC:
				return MediaStore.MediaColumns.MIME_TYPE + (sort == SortMode.TYPE_DESC ? " DESC" : " ASC");
			default:
				return MediaStore.MediaColumns.DATA + " COLLATE NOCASE ASC";
		}
	}

	/**
	 * Rows (in CursorColumns order) of the category list at address uri: filter and text match
	 * the path, hidden files and folders are left out unless showHidden, and the dates (ms) and
	 * sizes bound the rows where they are above 0. The app lists (system apps internal, user apps
	 * external) come from the package manager.
	 */
	public Cursor query(MediaCategory category, SortMode sort, String filter, boolean showHidden, long maxModified, long minModified,
			long minSize, long maxSize, String uri, String text) {
		Uri address = Uri.parse(uri);
		boolean folders = address.getPath() != null && address.getPath().endsWith("/" + FOLDERS);
		StorageType storage = address.getPathSegments().size() > 0 && address.getPathSegments().get(0).equals("internal")
				? StorageType.INTERNAL : StorageType.EXTERNAL;
		if (category == MediaCategory.PACKAGE) {
			MatrixCursor apps = new MatrixCursor(CursorColumns.PROJECTION);
			for (FileItem app : (List<FileItem>) PackageUtils.listApps(storage)) {
				apps.addRow(new Object[] { apps.getCount(), app.getPath(), app.getSize(), app.getModifiedTime() / 1000 });
			}
			return apps;
		}
		List<String> args = new ArrayList<String>();
		List<String> where = new ArrayList<String>();
		if (folders) {
			where.add("format=?");
			args.add(String.valueOf(FORMAT_FOLDER));
		} else if (category == MediaCategory.ALL || category == MediaCategory.MISC || typesOf(category) != null) {
			where.add("format!=?");
			args.add(String.valueOf(FORMAT_FOLDER));
			if (typesOf(category) != null) {
				where.add(extensionSelection(typesOf(category), args));
			} else if (category == MediaCategory.MISC) {
				where.add(MediaStore.Files.FileColumns.MEDIA_TYPE + "=?");
				args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE));
			}
		}
		for (String match : new String[] { filter, text }) {
			if (match != null && match.length() > 0) {
				where.add(MediaStore.MediaColumns.DATA + " LIKE ?");
				args.add("%" + match + "%");
			}
		}
		if (!showHidden) {
			where.add(MediaStore.MediaColumns.DATA + " NOT LIKE ?");
			args.add("%/.%");
		}
		if (maxModified > 0) {
			where.add(MediaStore.MediaColumns.DATE_MODIFIED + "<=?");
			args.add(String.valueOf(maxModified / 1000));
		}
		if (minModified > 0) {
			where.add(MediaStore.MediaColumns.DATE_MODIFIED + ">=?");
			args.add(String.valueOf(minModified / 1000));
		}
		if (minSize > 0) {
			where.add(MediaStore.MediaColumns.SIZE + ">=?");
			args.add(String.valueOf(minSize));
		}
		if (maxSize > 0) {
			where.add(MediaStore.MediaColumns.SIZE + "<=?");
			args.add(String.valueOf(maxSize));
		}
		StringBuilder selection = new StringBuilder();
		for (String part : where) {
			selection.append(selection.length() == 0 ? "" : " AND ").append(part);
		}
		return AppImpl.appContext.getContentResolver().query(tableUri(category, storage), CursorColumns.PROJECTION,
				selection.length() == 0 ? null : selection.toString(), args.toArray(new String[args.size()]), orderOf(sort));
	}

	/** Count and total bytes of a category's files on a storage; zeros when MediaStore fails. */
	public MediaCategoryStats getStats(MediaCategory category, StorageType storage) {
		MediaCategoryStats stats = new MediaCategoryStats();
		stats.category = category;
		Cursor cursor = null;
		try {
			cursor = query(category, null, null, true, 0, 0, 0, 0, buildContentUri(category, storage), null);
			while (cursor != null && cursor.moveToNext()) {
				stats.count++;
				stats.size += cursor.getLong(2);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return stats;
	}

	/** Tells MediaStore that a local file was added or changed, or removed when removed. */
	public static void refreshFile(FileItem item, boolean removed) {
		if (item == null || item.getPath() == null || !item.getPath().startsWith("/")) {
			return;
		}
		try {
			if (removed) {
				AppImpl.appContext.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
						MediaStore.MediaColumns.DATA + "=?", new String[] { item.getPath() });
			} else {
				MediaScannerConnection.scanFile(AppImpl.appContext, new String[] { item.getPath() }, null, null);
			}
		} catch (Exception e) {
		}
	}

	/** The cover picture embedded in an audio file, or null. */
	public static Bitmap loadAlbumArt(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			byte[] picture = retriever.getEmbeddedPicture();
			return picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
		}
	}

	/** True when the app can read the file directly. */
	public static boolean canAccess(File file) {
		return file.canRead();
	}

	/** An output stream to the document, or null when it cannot be opened. */
	public static OutputStream openOutputStream(Uri uri) {
		try {
			return uri == null ? null : AppImpl.appContext.getContentResolver().openOutputStream(uri);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/** The byte length of a file or content document; 0 when unknown. */
	public static long getDocumentLength(Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return new File(uri.getPath()).length();
		}
		Cursor cursor = null;
		try {
			cursor = AppImpl.appContext.getContentResolver().query(uri, new String[] { OpenableColumns.SIZE }, null, null, null);
			return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 0;
		} catch (Exception e) {
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/** The document address the item carries, or null. */
	public static Uri findDocumentUri(FileItem item) {
		return item.uri;
	}

	/** The file address of the item's path. */
	public static Uri resolveUri(FileItem item) {
		return Uri.fromFile(new File(item.getPath()));
	}
}
