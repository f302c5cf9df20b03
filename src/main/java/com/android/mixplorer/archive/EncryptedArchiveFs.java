/*
 * Exposes one archive file as a file system by passing each operation on to an Archive object,
 * which the instance owns and may swap for a new one. Listing and searching refuse to run until
 * the archive holds a key, and throw HttpResultException instead. setPassword supplies that key by
 * building a replacement Archive from the same provider and settings, using the PBKDF2 key
 * deriver. openStream and findItem swallow failures and return null.
 */
package com.android.mixplorer.archive;

import android.text.TextUtils;

import archiver.Archive;
import archiver.ArchiveBuilder;
import archiver.ArchiveJob;
import archiver.KeyDeriver;
import archiver.codec.CompressionMethod;

import com.android.cloud.ProgressListener;
import com.android.errors.HttpResultException;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.options.DeleteMode;
import com.android.mixplorer.options.FileType;
import com.android.mixplorer.options.FileUtils;
import com.android.mixplorer.listing.ScanListener;
import com.android.miwidgets.FileItemView;
import com.android.util.IoUtils;

import org.apache.commons.compress.archivers.ArchiveException;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public class EncryptedArchiveFs extends AbstractFileSystem {
	private Archive archive;
	/**
	 * Created once per instance and handed to every ArchiveBuilder, so each rebuilt archive
	 * derives its key the same way.
	 */
	private KeyDeriver keyDeriver = new ArchiveKeyDeriver(this);

	protected EncryptedArchiveFs(String archivePath) {
		archive = new Archive(archivePath);
	}

	@Override
	public int getProviderId() {
		return archive.getProvider().getId();
	}

	@Override
	public FileItem createFolder(FileItem parentItem, String folderName) throws IOException {
		return archive.makeFolder(parentItem, folderName);
	}

	@Override
	public FileItem createFolderWithProgress(FileItem parentItem, String folderName, ProgressListener progressListener) throws IOException {
		return archive.makeFolderWithProgress(parentItem, folderName, progressListener);
	}

	@Override
	public FileItem createFileWithProperties(FileItem fileItem, String newName, ProgressListener progressListener, Properties options)
			throws IOException {
		return archive.writeFileWithProperties(fileItem, newName, progressListener, options);
	}

	@Override
	public FileItem uploadStream(InputStream in, long lengthHint, String path, ProgressListener progressListener, Properties properties)
			throws IOException {
		return archive.writeStream(in, lengthHint, path, progressListener, properties);
	}

	@Override
	public FileItem uploadLocalFile(String localPath, FileType type) throws IOException {
		// The content is read from a temporary file looked up from the local path and type, then
		// written into the archive under localPath. The temporary file is removed afterwards even
		// if the write fails.
		File tmp = FileUtils.getTempFile(FileUtils.toListPath(FileUtils.toRelativePath(localPath)), type);
		try {
			return archive.writeStream(new FileInputStream(tmp), tmp.length(), localPath, null, null);
		} finally {
			IoUtils.deleteRecursively(tmp);
		}
	}

	@Override
	public InputStream downloadFile(String path) {
		return null;
	}

	/**
	 * Any read error gives null, in which case AbstractFileSystem.downloadToFile takes its
	 * bookmark branch or throws not-supported.
	 */
	@Override
	public InputStream openStream(FileItem item, long offset) {
		InputStream in = null;
		try {
			in = archive.readStream(item, offset);
		} catch (Exception ex) {
		}
		return in;
	}

	@Override
	public List listFolder(String path) throws HttpResultException, ArchiveException, IOException, InterruptedException {
		if (null == archive.getKey()) {
			throw new HttpResultException(this);
		}

		return archive.listEntries(path);
	}

	@Override
	public void fetchItemsInto(FileItem item, final FileItemView fileList, ScanListener listener)
			throws ArchiveException, IOException, InterruptedException, ZipException {
		archive.fetchEntriesInto(item, fileList, listener);
	}

	@Override
	public void search(String path, String query, boolean recursive, SearchMode mode, List extensions, boolean includeExtensions, long maxModified, long minModified, long minSize, long maxSize, ItemCallback callback)
			throws HttpResultException, ArchiveException, IOException, InterruptedException {
		// Same key check as listFolder: entries cannot be searched until a password is set.
		if (null == archive.getKey()) {
			throw new HttpResultException(this);
		}

		archive.transferEntries(path, query, recursive, mode, extensions, includeExtensions, maxModified, minModified, minSize, maxSize, callback);
	}

	@Override
	public void attachProvider(FileSystemApi provider) {
		archive.attach(provider);
	}

	@Override
	public boolean setItemAttributes(FileItem item, DeleteMode mode, ProgressListener listener) throws IOException {
		return archive.applyAttributes(item, mode, listener);
	}
	@Override
	public FileItem resolveItem(String path) throws IOException {
		return archive.resolveEntry(path);
	}

	@Override
	public FileItem findItem(String path) {
		FileItem item = null;
		try {
			item = archive.findEntry(path);
		} catch (Exception ex) {
		}

		return item;
	}

	@Override
	public String getFileUrl(String path) throws IOException {
		return archive.getEntryUrl(path);
	}

	/**
	 * A null or empty password clears the key bytes on the current archive. A non-empty password
	 * needs encryption support, otherwise an IOException with no message is thrown. When
	 * supported, the archive is replaced by one rebuilt from the same provider and settings, so an
	 * Archive fetched earlier through getArchive() is no longer the one in use.
	 */
	public void setPassword(String password) throws IOException {
		if (TextUtils.isEmpty(password)) {
			archive.setPasswordBytes((byte[]) null);
		} else {
			if (!archive.supportsEncryption()) {
				throw new IOException();
			} else {
				archive = new ArchiveBuilder().from(archive.getProvider(), archive.getSettings()).keyDeriver(keyDeriver).password(password).apply();
			}
		}
	}

	public void rebuildArchive(String path) throws IOException {
		ArchiveJob builder = new ArchiveBuilder().from(archive.getProvider(), archive.getSettings()).method(CompressionMethod.defaultMethod()).keyDeriver(keyDeriver).password(path);
		// The field is pointed at the builder's target before apply() runs. As a result,
		// getArchive() returns the new archive while it is being written, and still points there
		// if apply() throws.
		archive = builder.target();
		builder.apply();
	}

	public Archive getArchive() {
		return archive;
	}
}
