package com.android.mixplorer.archive;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbManager;
import android.mtp.MtpConstants;
import android.mtp.MtpObjectInfo;
import android.os.Build;

import com.android.cloud.ProgressListener;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.archive.mtp.ObjectCache;
import com.android.mixplorer.options.DeleteMode;
import com.android.mixplorer.options.FileType;
import com.android.mixplorer.options.FileUtils;
import com.android.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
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
	 * Writes the stream to a temporary file of the target's name, which the cache sends into the
	 * target's folder; null when the device takes none.
	 */
	@Override public FileItem uploadStream(InputStream inputstream, long size,
			String path, ProgressListener listener,
			Properties properties) {
		File temp = FileUtils.baseFileOf(path);
		IoUtils.copyStreamToFile(inputstream, temp, size, 8192, listener, properties);
		if (findObject(FileUtils.parentPath(path)) == null && !isRootPath(FileUtils.parentPath(path))) {
			temp.delete();
			return null;
		}
		int handle = cache.uploadObject(objectHandle, parentHandle == 0xFFFFFFFF ? 0 : parentHandle, temp.getPath());
		temp.delete();
		return handle < 0 ? null : fromObjectInfo(path, findObject(path));
	}

	private static boolean isRootPath(String path) {
		return path.substring(FileUtils.getRootPath(path).length()).replace("/", "").length() == 0;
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
		MtpObjectInfo info = findObject(path);
		return info == null ? null : fromObjectInfo(path, info);
	}

	/** The object at path as the device lists it, its handle in the sort key; else a bare item. */
	@Override public FileItem getItemInfo(String path) {
		FileItem item = findItem(path);
		return item == null ? super.getItemInfo(path) : item;
	}

	@Override public InputStream openStream(FileItem fileitem, long offset) {
		MtpObjectInfo info = findObject(fileitem.getPath());
		byte[] data = info == null ? null : cache.getObject(objectHandle, info.getObjectHandle(), info.getCompressedSize());
		return data == null ? null : new ByteArrayInputStream(data, (int) Math.min(offset, data.length), data.length);
	}

	@Override public String toRemoteId(FileItem fileitem) {
		return FileUtils.normalizePath(fileitem.getPath());
	}

	/**
	 * Opens the device, the first USB device attached (nothing lists them for the user to pick),
	 * and finds the object at path by name from the storages' roots: null for the root or a missing
	 * name. parentHandle becomes the handle of the last object found, 0xFFFFFFFF for the root.
	 */
	private MtpObjectInfo findObject(String path) {
		Iterator<String> names = ((UsbManager) AppImpl.appContext.getSystemService(Context.USB_SERVICE)).getDeviceList().keySet().iterator();
		objectHandle = names.hasNext() ? names.next() : null;
		storageId = 0xFFFFFFFF;
		parentHandle = 0xFFFFFFFF;
		MtpObjectInfo found = null;
		for (String name : path.substring(FileUtils.getRootPath(path).length()).split("/")) {
			if (name.length() == 0) {
				continue;
			}
			List<MtpObjectInfo> objects = cache.getObjects(objectHandle, storageId, parentHandle);
			found = null;
			for (int i = 0; objects != null && i < objects.size(); i++) {
				if (name.equals(objects.get(i).getName())) {
					found = objects.get(i);
				}
			}
			if (found == null) {
				return null;
			}
			parentHandle = found.getObjectHandle();
		}
		return found;
	}

	/**
	 * Lists through the cache opened on objectHandle, skipping "." and ".." entries. A null object
	 * list gives an empty result.
	 */
	@Override public List listFolder(String path) {
		ArrayList<FileItem> arraylist = new ArrayList<FileItem>();
		FileUtils.normalizePath(path);
		cache.reset();
		if (findObject(path) == null && !isRootPath(path)) {
			return arraylist;
		}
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
	 * parses back. Dates are already in milliseconds.
	 */
	public static FileItem fromObjectInfo(String path,
			MtpObjectInfo info) {
		FileItem item = FileItem.create(
				info.getFormat() == MtpConstants.FORMAT_ASSOCIATION );
		item.setPath(path);
		item.setSortKey(info.getObjectHandle() +"");
		item.setModified(info.getDateModified());
		// Only files get a size; folders keep the default.
		if (!item.isDirectory()) {
			item.setSize(info.getCompressedSize());
		}
		item.setCanAccess(true, true);
		item.setHiddenFlag(false);
		return item;
	}

	@Override public void search(String path, String query, boolean recursive,
			SearchMode mode, List extensions, boolean includeExtensions, long maxModified, long minModified,
			long minSize, long maxSize, ItemCallback callback) {
		throw sneakyThrow(createNotSupportedException());
	}

	/**
	 * Deletes the object whose handle is stored as the sort key. A non-numeric sort key throws
	 * NumberFormatException.
	 */
	@Override public boolean setItemAttributes(FileItem fileitem,
			DeleteMode deletemode, ProgressListener listener) {
		return cache.deleteObject(objectHandle, Integer.parseInt(fileitem.getSortKey()));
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
