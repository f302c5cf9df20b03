/*
 * Declares the calls every file system provider answers, so browsing, transfer and archive code
 * can treat local folders, archives and remote accounts alike. Paths are plain strings, and most
 * writing calls return the resulting FileItem. ArchiveProvider and BluetoothProvider return null
 * from openStream on failure and rethrow other errors unchecked, so callers cannot rely on the
 * throws clauses alone.
 */
package com.android.mixplorer.archive;

import android.graphics.Bitmap;

import com.android.cloud.CloudClient;
import com.android.cloud.ProgressListener;
import com.android.errors.HttpResultException;
import com.android.miwidgets.FileItemView;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.listing.ScanListener;
import com.android.mixplorer.menu.StorageVolume;
import com.android.mixplorer.options.DeleteMode;
import com.android.mixplorer.options.FileType;

import org.apache.commons.compress.archivers.ArchiveException;

import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

/**
 * One file system (local, archive, EncFS volume or remote account) as the registry hands it out.
 * Several members carry names that do not say their job; the job is given on each.
 * HttpResultException means an EncFS volume is still locked.
 */
public interface FileSystemApi {

	/** Preferred copy buffer size in bytes. */
	int getProviderId();

	/** Renames the item to newName inside its own folder. */
	FileItem createFolder(FileItem item, String newName) throws IOException;

	/** Moves the item to destPath. */
	FileItem createFolderWithProgress(FileItem item, String destPath, ProgressListener listener) throws IOException;

	/** Copies the item to destPath inside this file system. */
	FileItem createFileWithProperties(FileItem item, String destPath, ProgressListener listener, Properties properties) throws IOException;

	/** Writes the stream (length bytes, or unknown) to destPath. */
	FileItem uploadStream(InputStream in, long length, String destPath, ProgressListener listener, Properties properties) throws IOException;

	/** Creates a new file at path from the template of the type. */
	FileItem uploadLocalFile(String path, FileType type) throws IOException;

	/** Creates the folder path. */
	FileItem resolveItem(String path) throws IOException;

	/** Deletes the item in the given mode. */
	boolean setItemAttributes(FileItem item, DeleteMode mode, ProgressListener listener) throws IOException;

	/**
	 * Opens the item's content offset bytes in. The providers shown return null instead of
	 * throwing when it cannot be opened, so callers must check for null.
	 */
	InputStream openStream(FileItem item, long offset);

	/**
	 * ArchiveProvider resolves the path with getItemInfo and opens the content from the start.
	 */
	InputStream downloadFile(String path);

	/**
	 * Lists the direct children of path; a one-file archive yields at most its single entry.
	 */
	List<FileItem> listFolder(String path) throws HttpResultException, ArchiveException, IOException, InterruptedException;

	/** Counts a folder's files and folders and their size into the item, reporting to the listener. */
	void fetchItemsInto(FileItem item, FileItemView view, ScanListener listener)
			throws ArchiveException, IOException, InterruptedException, ZipException;

	/** Searches path for query and hands each match to the callback. */
	void search(String path, String query, boolean recursive, SearchMode mode, List<String> extensions, boolean includeExtensions,
			long maxModified, long minModified, long minSize, long maxSize, ItemCallback callback)
			throws HttpResultException, ArchiveException, IOException, InterruptedException;

	/** The item at path, or null when there is none. */
	FileItem findItem(String path);

	/** The item at path; never null. */
	FileItem getItemInfo(String path);

	/** A path beside path that no item uses yet. */
	String getFileUrl(String path) throws IOException;

	/** Runs command in folder dir and returns its output. */
	String buildPath(String dir, String command);

	String getLink(FileItem item, boolean forViewing);

	/** Fetches the item into the cache folder. */
	File downloadToFile(FileItem item, ProgressListener listener) throws InterruptedException;

	/** Compresses the files into out as a zip. */
	boolean writeFileRange(OutputStream out, List files, int level, long splitSize, String password, ProgressListener listener, ProgressListener entryListener);

	/** Extracts the archive at srcPath into the folder dstPath. */
	boolean copyItem(String srcPath, String dstPath, ProgressListener listener, ProgressListener entryListener);

	void attachProvider(FileSystemApi provider);

	/**
	 * Ends any open session; BluetoothProvider forgets its device, so the next call reconnects.
	 */
	void logout();

	boolean deleteItem(String path);

	CloudClient getAccountInfo();

	StorageVolume getMetadata(String path);

	/** Icon of the APK at path. */
	Bitmap getThumbnail(String path);

	boolean isEncrypted(String path);

	boolean exists(String path);
}
