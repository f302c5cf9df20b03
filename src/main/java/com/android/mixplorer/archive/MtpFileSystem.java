package com.android.mixplorer.archive;

import android.annotation.TargetApi;
import android.mtp.MtpConstants;
import android.mtp.MtpObjectInfo;
import android.os.Build;

import com.android.cloud.ProgressListener;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.archive.mtp.ObjectCache;
import com.android.mixplorer.options.DeleteMode;
import com.android.mixplorer.options.FileType;
import com.android.mixplorer.options.FileUtils;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Remote file system over MTP; most operations are not supported and throw at once.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1) public class MtpFileSystem extends BaseRemoteFileSystem {

	private String objectHandle;
	protected ObjectCache cache = new ObjectCache();
	private int storageId;
	private int parentHandle;

	/**
	 * The charset argument is ignored.
	 */
	protected MtpFileSystem(Charset charset) {
	}

	@Override public int getProviderId() {
		return 32768;
	}

	@Override public FileItem createFolder(FileItem fileitem, String name) {
		throw sneakyThrow(createNotSupportedException());
	}

	@Override public FileItem createFolderWithProgress(FileItem fileitem,
			String path, ProgressListener listener) {
		throw sneakyThrow(createNotSupportedException());
	}

	@Override public FileItem createFileWithProperties(FileItem fileitem,
			String path, ProgressListener listener,
			Properties properties) {
		throw sneakyThrow(createNotSupportedException());
	}

	/**
	 * Passes only path to the cache; the stream, size, listener and properties are not used, and
	 * null is always returned.
	 */
	@Override public FileItem uploadStream(InputStream inputstream, long size,
			String path, ProgressListener listener,
			Properties properties) {
		cache.uploadObject(objectHandle, parentHandle, path);
		return null;
	}

	@Override public FileItem uploadLocalFile(String path, FileType filetype) {
		throw sneakyThrow(createNotSupportedException());
	}

	@Override public InputStream downloadFile(String path) {
		return null;
	}

	@Override public FileItem resolveItem(String path) {
		throw sneakyThrow(createNotSupportedException());
	}

	@Override public FileItem findItem(String path) {
		return null;
	}

	@Override public InputStream openStream(FileItem fileitem, long offset) {
		return null;
	}

	@Override public String toRemoteId(FileItem fileitem) {
		return FileUtils.normalizePath(fileitem.getPath());
	}

	/**
	 * Lists through the cache opened on objectHandle, skipping "." and ".." entries. A null object
	 * list gives an empty result.
	 */
	@Override public List listFolder(String path) {
		ArrayList<FileItem> arraylist = new ArrayList<FileItem>();
		FileUtils.normalizePath(path);
		cache.reset();
		cache.open(objectHandle);
		List objects = cache.getObjects(objectHandle, storageId, parentHandle);
		if (objects != null) {

			for (Iterator iterator = objects.iterator(); iterator
					.hasNext();) {
				MtpObjectInfo info = (MtpObjectInfo) iterator.next();
				if (".".equals(info.getName())) {
					continue;
				}
				if ("..".equals(info.getName())) {
					continue;
				}
				String childPath = FileUtils.joinPath(path, info.getName());
				FileItem remoteFile = fromObjectInfo(childPath, info);

				arraylist.add(remoteFile);
			}

		}
		return arraylist;
	}

	/**
	 * The sort key carries the MTP object handle as a decimal string, which setItemAttributes
	 * parses back. Dates are scaled by 1000 from seconds to milliseconds.
	 */
	public static FileItem fromObjectInfo(String path,
			MtpObjectInfo info) {
		FileItem item = FileItem.create(
				info.getFormat() == MtpConstants.FORMAT_ASSOCIATION );
		item.setPath(path);
		item.setSortKey(info.getObjectHandle() +"");
		item.setModified(info.getDateModified() * 1000);
		// Only files get a size; folders keep the default.
		if (!item.isDirectory()) {
			item.setSize(info.getCompressedSize());
		}
		item.setCanAccess(true, true);
		item.setHiddenFlag(false);
		return item;
	}

	@Override public void transferFile(String path, String query, boolean recursive,
			SearchMode searchmode, List filters, boolean includeHidden, long minSize, long maxSize,
			long fromTime, long toTime, ItemCallback itemcallback) {
		throw sneakyThrow(createNotSupportedException());
	}

	/**
	 * Deletes the object whose handle is stored as the sort key and always returns false. A
	 * non-numeric sort key throws NumberFormatException.
	 */
	@Override public boolean setItemAttributes(FileItem fileitem,
			DeleteMode deletemode, ProgressListener listener) {
		cache.deleteObject(objectHandle, Integer.parseInt(fileitem.getSortKey()));
		return false;
	}

	@Override public String toRemoteKey(FileItem fileitem) {
		return FileUtils.normalizePath(fileitem.getPath());
	}

	@Override public String toRemotePath(String path) {
		return FileUtils.normalizePath(path);
	}

	// Throws the given exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased at runtime, so the checked exception escapes unchanged; the
		// RuntimeException return type only lets callers write "throw".
		throw (T) thrown;
	}
}
