package com.android.mixplorer.archive;

import android.text.TextUtils;

import com.android.cloud.CloudClient;
import com.android.cloud.ProgressListener;
import com.android.cloud.TokenSource;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileInfoBase;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.menu.StorageVolume;
import com.android.mixplorer.menu.VolumeType;
import com.android.mixplorer.RemoteEntry;
import com.android.mixplorer.options.DeleteMode;
import com.android.mixplorer.options.FileType;
import com.android.mixplorer.options.FileUtils;
import com.android.util.IoUtils;
import com.android.util.UriUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

public class BaseRemoteFileSystem extends AbstractFileSystem {
	protected boolean cacheEnabled = true;
	protected CloudClient connection;

	/**
	 * Passes the user and password of the bookmark found at localPath's root to the client, keyed
	 * by localPath. listFolder and search call it before each server request, so they use the
	 * bookmark's current values.
	 */
	private void updateCredentials(String localPath) {
		String bookmarkKey = FileUtils.getRootPath(localPath);
		RemoteEntry findRemoteEntry = AppImpl.settings.getEntry(bookmarkKey, MenuType.BOOKMARK);
		connection.copyEntry(localPath, findRemoteEntry.getUser(), findRemoteEntry.getPassword());
	}

	public int getProviderId() {
		return 16384;
	}

	/**
	 * Sends the remote id and targetPath to moveEntry, then renamePrefix carries the cached
	 * entries from dir's relative path to targetPath. dir itself is updated in place to its parent
	 * dir joined with targetPath and stamped with the current time, so the caller's own object is
	 * what comes back.
	 */
	public FileItem createFolder(FileItem dir, String targetPath) {
		try {
			if (connection == null) {
				throw createNotSupportedException();
			}
			String localPath = FileUtils.toRelativePath(dir.getPath());
			connection.moveEntry(toRemoteId(dir), targetPath, dir.isDirectory());
			connection.renamePrefix(localPath, targetPath);
			dir.setPath(FileUtils.joinPath(dir.getParentDir(), targetPath));
			dir.setModified(System.currentTimeMillis());
			return dir;
		} catch (Throwable th) {
			// rethrow always throws th itself, so this throw only tells the compiler the method
			// ends here; checked exceptions reach the caller undeclared.
			throw rethrow(th);
		}
	}
	
	/**
	 * Calls the client's createFolder with the source's remote id and the remote id of
	 * targetPath's parent. The result is built from the returned info or, if null, from a copy of
	 * the source placed at targetPath. movePrefix then gets the source's relative path and
	 * targetPath's relative parent.
	 */
	public FileItem createFolderWithProgress(FileItem overwrited, String targetPath, ProgressListener progressListener) {
		try {
			if (connection == null) {
				throw createNotSupportedException();
			}
			String parentPath = FileUtils.parentPath(targetPath);
			String parentDir = FileUtils.toRelativePath(parentPath);
			
			FileInfoBase info = connection.createFolder(toRemoteId(overwrited), toRemotePath(parentPath), overwrited.isDirectory());
			FileItem newItem = info == null ?  overwrited.copyItem() : toFileItem(targetPath, info);
			if (info == null) {
				newItem.setPath(targetPath);
			}
			connection.movePrefix(FileUtils.toRelativePath(overwrited.getPath()), parentDir);
			return newItem;
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}
	
	public FileItem createFileWithProperties(FileItem overWrited, String targetPath, ProgressListener progressListener, Properties configs) {
		try {
			if (connection == null) {
				throw createNotSupportedException();
			}
			String localPath = FileUtils.parentPath(targetPath);
			String parentPath = FileUtils.toRelativePath(localPath);						
			FileItem newItem;
			// An "encrypt" property routes the data through openStream and uploadStream, because
			// uploadStream is where the cipher wrapper is applied; otherwise getEntry acts on the
			// remote id without streaming any data here.
			if (configs != null && configs.getProperty("encrypt", null) != null) {
				InputStream data = openStream(overWrited, 0);
				long size = overWrited.getSize();				
				newItem = uploadStream(data, size, targetPath, progressListener, configs);
			} else {
			
				FileInfoBase info = connection.getEntry(toRemoteId(overWrited), toRemotePath(localPath), overWrited.isDirectory());
				newItem = info == null ?  overWrited.copyItem() : toFileItem(targetPath, info);
				if (info == null) {
					newItem.setPath(targetPath);
				}			
				// The cache key is the relative parent joined with the target's name, the same
				// relative form other methods cache under.
				connection.putEntry(FileUtils.joinPath(parentPath, FileUtils.getName(targetPath)), newItem);
			}
			return newItem;
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	/**
	 * Wraps data in the cipher stream chosen by configs and hands putFile the size
	 * adjustSizeForCipher gives, together with that wrapped stream. When the client returns no
	 * info, the item is built locally with the current time and the original size, not the
	 * adjusted one. Either way it is cached under the target's relative path.
	 */
	public FileItem uploadStream(InputStream data, long size, String targetPath, ProgressListener progressListener, Properties configs) {
		try {
			if (connection == null) {
				throw createNotSupportedException();
			}
			String parentPath = FileUtils.parentPath(targetPath);
			String cleanLocalPath = FileUtils.toRelativePath(targetPath);
			String cleanTargetPath = FileUtils.getName(cleanLocalPath);
			
			data = IoUtils.wrapCipherStream(data, 16384, configs, size);
			long adjustedSize = IoUtils.adjustSizeForCipher(size, configs);
			
			FileInfoBase info = connection.putFile(toRemotePath(parentPath), cleanTargetPath, data, adjustedSize, progressListener);
			FileItem newItem = info == null ? FileItem.create(false) : toFileItem(targetPath, info);
			if (info == null) {
				newItem.setPath(targetPath);
				newItem.setModified(System.currentTimeMillis());
				newItem.setSize(size);
			}						
			connection.putEntry(cleanLocalPath, newItem);
			return newItem;
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	/**
	 * Builds an item from server info. The path keeps path's parent but takes the server's file
	 * name. The sort key holds the remote id that toRemoteId and toRemoteKey read back. The info
	 * text holds getInfo(), which downloadFile uses as the thumbnail key.
	 */
	public FileItem toFileItem(String path, FileInfoBase info) {
		String newPath = FileUtils.parentPath(path) + "/"  + info.getFileName();
		FileItem fileItem = FileItem.create(info.isDirectory());
		fileItem.setPath(newPath);
		fileItem.setSortKey(info.getSortKey());
		fileItem.setModified(info.getModifiedTime());
		fileItem.setSize(info.getSize());
		fileItem.setMimeType(info.getMimeType());
		fileItem.setExtension(info.getExtension());
		fileItem.setInfoText(info.getInfo());
		return fileItem;
	}

	/**
	 * Uploads the temp file that FileUtils.getTempFile gives for the target's name and type, with
	 * no listener or configs. The finally block deletes that temp file whether the upload succeeds
	 * or throws. The resulting item is cached under the target's relative path when a client is
	 * set.
	 */
	public FileItem uploadLocalFile(final String targetPath, FileType fileType) throws IOException {
		String cleanLocalPath = FileUtils.toRelativePath(targetPath);
		String targetCleanPath = FileUtils.getName(cleanLocalPath);
		FileItem fileItem;
		File cacheFile = FileUtils.getTempFile(targetCleanPath, fileType);
		try {
			InputStream in = new FileInputStream(cacheFile);
			long size = cacheFile.length();
			FileItem newItem = uploadStream(in, size, targetPath, null, null);
			if (newItem == null) {
				fileItem = toFileItem(cacheFile);
				fileItem.setPath(targetPath);
			} else {
				fileItem = toFileItem(targetPath, newItem);
			}
			if (connection != null) {
				connection.putEntry(cleanLocalPath, fileItem);
			}
			return fileItem;
		} finally {
			IoUtils.deleteRecursively(cacheFile);
		}
	}
	

	/**
	 * Opens a byte range starting at seekTo, addressed by toRemoteKey, which subclasses may
	 * override; RapidShareFileSystem joins name and id. A missing client or any exception yields
	 * null instead of throwing.
	 */
	public InputStream openStream(FileItem item, long seekTo) {
		try {
			return connection != null ? connection.readRange(toRemoteKey(item), seekTo, 0).getStream() : null;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The sort key carries the remote id, as set by toFileItem from the server's info.
	 */
	public String toRemoteId(FileItem item) {
		return item.getSortKey();
	}

	public String getLink(FileItem item, boolean allowFix) {
		return connection == null ? null : connection.buildUrl(toRemoteId(item), allowFix, item.isDirectory());
	}

	/**
	 * Lists localPath on the server and caches every entry under its relative path, "." and ".."
	 * included, but returns only the other entries as items. An empty listing stores a tombstone
	 * for the folder's relative path. An interrupted thread ends the loop and gets back the items
	 * gathered so far, with no error.
	 */
	public List listFolder(String localPath) {
		try {
			if (connection == null) {
				throw createNotSupportedException();
			}
			updateCredentials(localPath);
			String cleanLocalPath = FileUtils.toRelativePath(localPath);
			List results = new ArrayList();
			List<FileInfoBase> entries = connection.listFolder(toRemotePath(localPath));
			if(entries.size() <= 0) {
				connection.putTombstone(cleanLocalPath);
			}

			Thread thread = Thread.currentThread();
			for (FileInfoBase info : entries) {
				if (thread.isInterrupted()) {
					break;
				}
				connection.putEntry(FileUtils.joinPath(cleanLocalPath, info.getFileName()), info);
				if (!info.getFileName().equals(".") &&  !info.getFileName().equals("..")) {
					String fullPath = FileUtils.joinPath(localPath, info.getFileName());
					results.add(toFileItem(fullPath, info));
				}
			}
			return results;
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	public void setConnection(CloudClient connection) {
		this.connection = connection;
	}

	/**
	 * Searches on the server, which does a rough match; each hit is then
	 * filtered by mode, date and size. A bound of zero on the before or larger limits turns that
	 * limit off.
	 */
	public void search(String path, String query, boolean recursive, SearchMode mode, List extensions, boolean includeExtensions, long maxModified, long minModified, long minSize, long maxSize, ItemCallback callback) {
		try {
			if (connection == null) {
				throw createNotSupportedException();
			}
			updateCredentials(path);
			Pattern regexPattern = null;
			if (mode == SearchMode.REGEX) {
				try {
					// An invalid regex ends the search at once with no callbacks and no error.
					regexPattern = Pattern.compile(query, 0);
				} catch (Exception e) {
					return;
				}
			}
			Thread thread = Thread.currentThread();

			for (FileInfoBase info : (List<FileInfoBase>) connection.searchEntries(toRemotePath(path), query)) {
				if (thread.isInterrupted()) {
					break;
				}
				FileItem fileItem = toFileItem(FileUtils.joinPath(path, info.getFileName()), info);
				// An empty query skips name filtering, so every hit goes on to the date and size
				// checks.
				if (!TextUtils.isEmpty(query)) {
					switch (mode) {
					case PREFIX:
						if (!fileItem.getFileName().toLowerCase().startsWith(query.toLowerCase())) {
							continue;
						}
						break;
					case SUFFIX:
						if (!fileItem.getFileName().toLowerCase().endsWith(query.toLowerCase())) {
							continue;
						}
						break;
					case WHOLE:
						// equalsIgnoreCase already ignores case, so lowering query first changes
						// nothing.
						if (!fileItem.getFileName().equalsIgnoreCase(query.toLowerCase())) {
							continue;
						}
						break;
					case REGEX:
						if (!FileUtils.matchesPattern(regexPattern, fileItem.getFileName())) {
							continue;
						}
						break;
					default:
						if (!fileItem.getFileName().toLowerCase().contains(query.toLowerCase())) {
							continue;
						}
					}
				}
				// Upper limits count only when above zero, lower limits always. For example,
				// maxSize 0 with minSize 1024 keeps every entry of at least 1024 bytes.
				long modifiedTime = info.getModifiedTime();
				if (maxModified > 0 && modifiedTime > maxModified) {
					continue;
				} else if (modifiedTime < minModified) {
					continue;
				}else if (maxSize > 0 && info.getSize() > maxSize) {
					continue;
				}else if (info.getSize() < minSize) {
					continue;
				}
				// With a null callback, hits are still filtered but then dropped.
				if (callback != null) {
					callback.onItemReceived(fileItem);
				}
			}
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	/**
	 * Calls setReadOnly for the item's remote id, then removePrefix on its relative path; it
	 * returns true or throws, never false.
	 */
	public boolean setItemAttributes(FileItem item, DeleteMode deleteRemoteFile, ProgressListener progressListener) {
		try {
			if (connection == null) {
				throw createNotSupportedException();
			}
			String localPath = FileUtils.toRelativePath(item.getPath());
			connection.setReadOnly(toRemoteId(item), item.isDirectory());
			connection.removePrefix(localPath);
			return true;
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	/**
	 * Key that openStream reads by; by default it is the same sort key as toRemoteId.
	 */
	public String toRemoteKey(FileItem item) {
		return item.getSortKey();
	}

	/**
	 * Disconnects first, then empties the client's cache and the shared FileUtils caches; without
	 * a client nothing happens.
	 */
	public void logout() {
		if (connection != null) {
			connection.onDisconnect();
			connection.clearCache();
			FileUtils.clearCaches();
		}
	}

	/**
	 * Calls makeDirectory in the remote parent with the last path segment. With no info back, a
	 * folder item at localPath stamped with the current time is used. The item is cached under the
	 * relative path and returned.
	 */
	public FileItem resolveItem(String localPath) {
		try {
			if (connection == null) {
				throw createNotSupportedException();
			}
			String parentPath = FileUtils.parentPath(localPath);
			String cleanLocalPath = FileUtils.toRelativePath(localPath);
			String folderName = FileUtils.getName(cleanLocalPath);
			FileInfoBase info = connection.makeDirectory(toRemotePath(parentPath), folderName);
			FileItem item;
			if (info == null) {
				item = FileItem.create(true);
				item.setPath(localPath);
				item.setModified(System.currentTimeMillis());
			} else {
				item = toFileItem(localPath, info);
			}
			connection.putEntry(cleanLocalPath, item);
			return item;
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	// The account behind this file system is its client.
	@Override
	public CloudClient getAccountInfo() {
		return getConnection();
	}

	public CloudClient getConnection() {
		return this.connection;
	}

	/**
	 * The thumbnail of the item at uri (only thumbnails are fetched here), or null: the client
	 * opens the thumbnail key that its folder listing gives the item (a link or an id), else the
	 * item's remote path. Only folders are cached, so the item comes from its folder's listing.
	 */
	public InputStream downloadFile(String uri) {
		if (this.connection == null) {
			return null;
		}
		try {
			String key = null;
			// There is no break, so if several entries share the name, the last one's key is used.
			for (Object info : this.connection.listFolder(toRemotePath(FileUtils.parentPath(uri)))) {
				if (((FileInfoBase) info).getFileName().equals(FileUtils.getName(uri))) {
					key = ((FileInfoBase) info).getInfo();
				}
			}
			// An empty or missing key falls back to the item's remote path.
			return this.connection.openFile(TextUtils.isEmpty(key) ? toRemotePath(uri) : key);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * With a client, the relative path is resolved through its cache and the entry's sort key, the
	 * remote id, is returned; without one, the relative path itself comes back.
	 */
	public String toRemotePath(String localPath) {
		String cleanLocalPath = FileUtils.toRelativePath(localPath);
		return this.connection != null ? this.connection.resolveEntry(cleanLocalPath).getSortKey() : cleanLocalPath;
	}

	@Override
	public StorageVolume getMetadata(String path) {
		// Built from the path, the host of its rebuilt URI and the NETWORK type; space is added
		// only if the token source answers.
		StorageVolume metadata = new StorageVolume(path, UriUtils.rebuildUri(path).getHost(), VolumeType.NETWORK);
		if (this.connection != null) {
			try {
				TokenSource source = this.connection.getTokenSource();
				// Quota comes from the token source's range (total, used); any failure leaves the
				// volume without space info.
				metadata.setSpace(source.getRange().start, source.getRange().end);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return metadata;
	}

	// Rethrows any throwable unchanged without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to the type parameter is erased, so no runtime check runs and checked
		// exceptions pass straight through; at the call sites T is inferred as RuntimeException.
		throw (T) thrown;
	}
}
