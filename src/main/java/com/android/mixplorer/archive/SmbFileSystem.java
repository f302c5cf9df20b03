/*
 * Implements the remote file-system operations on SMB shares with jcifs. Every call builds a new
 * SmbFile from the path and from credentials that getAuth looks up in the bookmark of the path's
 * root, so no connection state is kept here. Lombok's @SneakyThrows lets jcifs's checked
 * exceptions leave methods that do not declare them; openStream instead returns null on failure.
 * Listings turn SmbFile entries into items with toEntry, which strips the folder slash that open
 * adds.
 */
package com.android.mixplorer.archive;

import android.text.TextUtils;

import com.android.cloud.ProgressInputStream;
import com.android.cloud.ProgressListener;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.RemoteEntry;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.options.DeleteMode;
import com.android.mixplorer.options.FileUtils;
import com.android.mixplorer.search.SmbSearcher;
import com.android.util.IoUtils;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import lombok.SneakyThrows;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Windows shares over jcifs. Paths are smb:// URLs; user and password come from the bookmark of
 * the path's root, and an empty user connects anonymously.
 */
public class SmbFileSystem extends BaseRemoteFileSystem {

	/**
	 * jcifs.Config is static, so the file system constructed last sets the charset for every
	 * share.
	 */
	protected SmbFileSystem(Charset charset) {
		// jcifs reads the OEM charset used with servers that do not speak unicode from here.
		jcifs.Config.setProperty("jcifs.encoding", charset.name());
	}

	/**
	 * A path without a bookmark, or a bookmark with an empty user, connects as ANONYMOUS;
	 * otherwise user and password are passed with a null domain.
	 */
	private NtlmPasswordAuthentication getAuth(String path) {
		RemoteEntry entry = AppImpl.settings.getEntry(FileUtils.getRootPath(path), MenuType.BOOKMARK);
		if (entry == null || TextUtils.isEmpty(entry.getUser())) {
			return NtlmPasswordAuthentication.ANONYMOUS;
		}
		return new NtlmPasswordAuthentication(null, entry.getUser(), entry.getPassword());
	}

	/** jcifs takes a folder only with a trailing slash. */
	private SmbFile open(String path, boolean folder) throws IOException {
		return new SmbFile(folder && !path.endsWith("/") ? path + "/" : path, getAuth(path));
	}

	public static FileItem toEntry(SmbFile file) throws SmbException {
		String path = file.getPath();
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		FileItem item = FileItem.create(file.isDirectory());
		item.setPath(path);
		item.setModified(file.lastModified());
		// Folders get size 0; only files ask jcifs for a length.
		item.setSize(file.isDirectory() ? 0 : file.length());
		item.setHiddenFlag(file.isHidden());
		return item;
	}

	@Override
	public int getProviderId() {
		return 16384;
	}

	@Override
	@SneakyThrows
	public FileItem createFolder(FileItem item, String newName) {
		return createFolderWithProgress(item, FileUtils.joinPath(item.getParentDir(), newName), null);
	}

	@Override
	@SneakyThrows
	public FileItem createFolderWithProgress(FileItem item, String destPath, ProgressListener listener) {
		// Both ends are opened with the item's folder flag so the slashes match on a folder move;
		// the result copies the item and changes only its path.
		open(item.getPath(), item.isDirectory()).renameTo(open(destPath, item.isDirectory()));
		FileItem moved = item.copyItem();
		moved.setPath(destPath);
		return moved;
	}

	@Override
	@SneakyThrows
	public FileItem createFileWithProperties(FileItem item, String destPath, ProgressListener listener, Properties properties) {
		// The result is read back from the target with toEntry, so its size and time come from the
		// share.
		SmbFile target = open(destPath, item.isDirectory());
		open(item.getPath(), item.isDirectory()).copyTo(target);
		return toEntry(target);
	}

	@Override
	@SneakyThrows
	public FileItem uploadStream(InputStream in, long length, String destPath, ProgressListener listener, Properties properties) {
		// The output is opened as a file without a trailing slash; the result's size is the copied
		// byte count and its time is the device clock.
		long copied = IoUtils.copyStream(new ProgressInputStream(in, listener),
				new SmbFileOutputStream(open(destPath, false)), getProviderId(), properties);
		FileItem result = FileItem.create(false);
		result.setPath(destPath);
		result.setModified(System.currentTimeMillis());
		result.setSize(copied);
		return result;
	}

	@Override
	@SneakyThrows
	public FileItem resolveItem(String path) {
		// Creates one folder; the returned item is built locally instead of being read from the
		// share.
		open(path, true).mkdir();
		FileItem item = FileItem.create(true);
		item.setPath(path);
		item.setModified(System.currentTimeMillis());
		return item;
	}

	@Override
	@SneakyThrows
	public boolean setItemAttributes(FileItem item, DeleteMode mode, ProgressListener listener) {
		// jcifs deletes a folder together with everything in it.
		open(item.getPath(), item.isDirectory()).delete();
		return true;
	}

	/** Returns null when the share cannot be read. */
	@Override
	public InputStream openStream(FileItem item, long offset) {
		try {
			// Files are opened without the trailing slash; a positive offset is reached by
			// skipping forward on the stream.
			InputStream in = new SmbFileInputStream(open(item.getPath(), false));
			if (offset > 0) {
				in.skip(offset);
			}
			return new BufferedInputStream(in, getProviderId());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public InputStream downloadFile(String path) {
		// First resolves the path to an item through getItemInfo, then reads it from offset 0.
		return openStream(getItemInfo(path), 0);
	}

	@Override
	@SneakyThrows
	public List listFolder(String path) {
		List items = new ArrayList();
		// Lists the folder's URL with the trailing slash; a null array gives an empty list instead
		// of an error.
		SmbFile[] children = open(path, true).listFiles();
		if (children != null) {
			for (SmbFile child : children) {
				items.add(toEntry(child));
			}
		}
		return items;
	}

	@Override
	public void search(String path, String query, boolean recursive, SearchMode mode, List extensions, boolean includeExtensions,
			long maxModified, long minModified, long minSize, long maxSize, ItemCallback callback) {
		// The search runs in SmbSearcher with the credentials of the path's bookmark, and results
		// come back through the callback, not as a return value.
		SmbSearcher.searchSmbFiles(path, getAuth(path), query, recursive, mode, extensions, includeExtensions,
				maxModified, minModified, minSize, maxSize, callback);
	}
}
