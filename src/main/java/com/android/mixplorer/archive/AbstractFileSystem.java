/*
 * Supplies default behaviour for the FileSystemApi back ends: any operation a subclass does not
 * override does nothing, returns null or false, or throws a localized not-supported exception.
 * Shared helpers build items for local files (toFileItem, getItemInfo), find an item by listing
 * its parent folder (findItem, which getFileUrl relies on), and copy an item's content into the
 * cache folder (downloadToFile, which getThumbnail relies on). Checked exceptions from these
 * helpers are rethrown unchanged through sneakyThrow, so the overriding signatures need not
 * declare them.
 */
package com.android.mixplorer.archive;

import android.graphics.Bitmap;

import com.android.cloud.CloudClient;
import com.android.cloud.ProgressListener;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.R;
import com.android.mixplorer.menu.PackageUtils;
import com.android.mixplorer.menu.StorageVolume;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.options.FileUtils;
import com.android.mixplorer.listing.ScanListener;
import com.android.miwidgets.FileItemView;
import com.android.util.IoUtils;

import org.apache.commons.compress.archivers.ArchiveException;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract class AbstractFileSystem implements FileSystemApi {
	/**
	 * Copies the access flags, hidden flag, modification time and path from the local file. The
	 * size is set only for non-directories, so a folder item keeps whatever FileItem.create gives
	 * it.
	 */
	public static FileItem toFileItem(java.io.File fileInfo) {
		FileItem item = FileItem.create(fileInfo.isDirectory());
		item.setCanAccess(fileInfo.canRead(), fileInfo.canWrite());
		item.setHiddenFlag(fileInfo.isHidden());
		item.setModified(fileInfo.lastModified());
		item.setPath(fileInfo.getPath());
		if (!item.isDirectory()) {
			item.setSize(fileInfo.length());
		}
		return item;
	}

	public FileItem createItem(String fullPath, FileInfoBase fileInfo) {
		return null;
	}

	public Exception createNotSupportedException() {
		return new Exception(StringResources.getPlainString(R.string.not_supported));
	}

	/**
	 * Streams the item from offset 0 into a cache file named after it, replacing any earlier file
	 * there. A partly written file is deleted on any failure, and cancellation and I/O errors are
	 * rethrown with localized messages. When openStream gives null, only a path that the bookmarks
	 * report as internal is exported through the history store instead. Everything else, and any
	 * copy that leaves no file behind, ends in the not-supported exception.
	 */
	@Override
	public File downloadToFile(FileItem fileItem, ProgressListener progressListener) {
		try {
			InputStream in;
			File resultFile = null;
			in = this.openStream(fileItem, 0);

			if (in != null) {
				boolean success;
				try {
					resultFile = cacheFileFor(fileItem);
					IoUtils.deleteRecursively(resultFile);

					IoUtils.copyStreamToFile(in, resultFile, 8192, progressListener, null);
					success = resultFile.exists();
				} catch (InterruptedException e) {
					IoUtils.deleteRecursively(resultFile);
					throw new InterruptedException(StringResources.getPlainString(R.string.operation_canceled));
				} catch (IOException e) {
					IoUtils.deleteRecursively(resultFile);
					throw new IOException(StringResources.getPlainString(R.string.failed));
				} catch (Exception e) {
					IoUtils.deleteRecursively(resultFile);
					throw e;
				}
				if (success) {
					return resultFile;
				}
			} else {
				boolean isBookmarked = AppImpl.bookmarks.isInternalPath(fileItem.getPath());

				if (isBookmarked) {
					boolean success1;
					try {
						resultFile = cacheFileFor(fileItem);
						IoUtils.deleteRecursively(resultFile);
						AppImpl.history.exportTo(fileItem, resultFile);
						success1 = resultFile.exists();
					} catch (Exception e) {
						IoUtils.deleteRecursively(resultFile);
						throw e;
					}
					if (success1) {
						return resultFile;
					}
				}
			}
			throw createNotSupportedException();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public String getLink(FileItem fileItem, boolean forViewing) {
		return null;
	}

	@Override
	public String buildPath(String parent, String baseName) {
		try {
			throw createNotSupportedException();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public void closeClient(CloudClient client) {
	}

	@Override
	public void fetchItemsInto(FileItem item, FileItemView fileList, ScanListener listener)
			throws ArchiveException, IOException, InterruptedException, ZipException {
	}

	@Override
	public void attachProvider(FileSystemApi provider) {
	}

	@Override
	public boolean writeFileRange(OutputStream out, List tempFiles, int bufferSize, long fileSize, String isLocalTarget, ProgressListener progressListener, ProgressListener integrityListener) {
		try {
			throw createNotSupportedException();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public boolean copyItem(String srcPath, String dstPath, ProgressListener listener, ProgressListener entryListener) {
		try {
			throw createNotSupportedException();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public void logout() {
	}

	@Override
	public boolean deleteItem(String path) {
		return false;
	}

	@Override
	public CloudClient getAccountInfo() {
		return null;
	}

	// Only archive file systems have encrypted entries.
	@Override
	public boolean isEncrypted(String path) {
		return false;
	}

	@Override
	public boolean exists(String path) {
		return false;
	}

	/**
	 * Lists the parent folder and returns the entry whose path matches exactly. A failed listing
	 * and a missing entry both give null, so callers cannot tell the two apart.
	 */
	@Override
	public FileItem findItem(String path) {
		try {
			String parentDir = FileUtils.getParent(path);
			List<FileItem> items = listFolder(parentDir);

			for (FileItem item : items) {
				if (item.getPath().equals(path)) {
					return item;
				}
			}
		} catch (Exception ex) {
		}

		return null;
	}

	@Override
	public String getFileUrl(String path) throws IOException {
		// Number the name until the file system holds nothing by it
		String result = path;
		// Numbers are always applied to the original path, not to the last name tried. For
		// example, if both the path and numberedName(path, 1) are taken, numberedName(path, 2) is
		// tried next. Because findItem gives null on a listing error, such an error makes the
		// current candidate the result.
		for (int i = 1; findItem(result) != null; i++) {
			result = FileUtils.numberedName(path, i);
		}
		return result;
	}

	@Override
	public StorageVolume getMetadata(String path) {
		// A local folder gets the storage it lies on (the usage bar reads it in every folder).
		return FileUtils.isLocalPath(path) ? AppImpl.bookmarks.getVolumeOf(path) : AppImpl.bookmarks.getVolumeForPath(path);
	}

	/**
	 * Downloads the item into the cache, reads an app icon from the copy, and deletes the copy
	 * whether or not that worked. Any failure, including an unsupported download, gives null.
	 */
	@Override
	public Bitmap getThumbnail(String path) {
		File file = null;
		Bitmap icon = null;
		try {
			file = downloadToFile(getItemInfo(path), null);
			if (file != null && file.exists()) {
				icon = PackageUtils.getAppIconBitmap(file.getPath());
			}
		} catch (Exception ex) {
		} finally {
			IoUtils.deleteRecursively(file);
		}
		return icon;
	}

	@Override
	public FileItem getItemInfo(String path) {
		FileItem item;
		if (!FileUtils.isLocalPath(path) || FileUtils.isVirtualPath(path)) {
			item = FileItem.create(false);
			item.setPath(path);
		} else {
			File file = new File(path);
			if (FileUtils.isPlaceholderPath(path) && !file.exists()) {
				item = FileItem.create(false);
				item.setPath(path);
			} else if (file.getPath().equals("/") || !file.getParentFile().canRead()) {
				item = AppImpl.history.getFile(file);
			} else {
				item = toFileItem(file);
			}
		}
		return item;
	}

	// Returns the cache file for the item, which must lie inside the cache folder.
	private static File cacheFileFor(FileItem fileItem) throws IOException {
		// The name comes from the item, so a name containing ".." could point outside the folder.
		// Comparing canonical paths catches this: for example, "../x" under "/data/cache" becomes
		// "/data/x" and is rejected. The trailing separator keeps a sibling such as "/data/cache2"
		// from passing the prefix test.
		File file = new File(FileUtils.getCacheDir(), fileItem.getFileName());
		String base = new File(FileUtils.getCacheDir(), ".").getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException(StringResources.getPlainString(R.string.failed));
		}
		return file;
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to the type variable is unchecked and erased, so nothing is checked at run time
		// and the throwable leaves exactly as it came in. Because the method has a return type,
		// callers can write throw sneakyThrow(e) and the compiler sees that branch end.
		throw (T) thrown;
	}
}
