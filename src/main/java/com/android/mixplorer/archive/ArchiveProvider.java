package com.android.mixplorer.archive;

import com.android.cloud.ProgressListener;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.options.DeleteMode;
import com.android.mixplorer.options.FileType;
import com.android.mixplorer.options.FileUtils;
import com.android.util.IoUtils;

import org.apache.commons.compress.compressors.CompressorStreamFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * A single compressed stream (.gz, .bz2, .xz, .lzma, .pack, .snappy ...) shown as a folder holding
 * one read-only entry: the file's name without its compression extension. The entry's size is
 * unknown until it is read.
 */
public class ArchiveProvider extends AbstractFileSystem {
	private final String path;
	private final String entryPath;

	protected ArchiveProvider(String path) {
		this.path = path;
		String name = FileUtils.getName(path);
		int dot = name.lastIndexOf('.');
		entryPath = FileUtils.joinPath(path, dot > 0 ? name.substring(0, dot) : name);
	}

	private FileItem entryItem() {
		FileItem item = FileItem.create(false);
		item.setPath(entryPath);
		item.setModified(new File(path).lastModified());
		return item;
	}

	// The archive decompressed, as the factory detects its format from the first bytes.
	private InputStream openEntry() {
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(path));
			try {
				return new CompressorStreamFactory().createCompressorInputStream(in);
			} catch (Exception e) {
				IoUtils.closeQuietly(in);
				throw e;
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public int getProviderId() {
		return 8192;
	}

	@Override
	public List listFolder(String folder) {
		List items = new ArrayList(1);
		if (path.equals(folder)) {
			items.add(entryItem());
		}
		return items;
	}

	@Override
	public FileItem findItem(String itemPath) {
		return entryPath.equals(itemPath) ? entryItem() : null;
	}

	@Override
	public FileItem getItemInfo(String itemPath) {
		return entryPath.equals(itemPath) ? entryItem() : super.getItemInfo(itemPath);
	}

	@Override
	public boolean exists(String itemPath) {
		return path.equals(itemPath) || entryPath.equals(itemPath);
	}

	@Override
	public InputStream openStream(FileItem item, long offset) {
		try {
			InputStream in = openEntry();
			if (offset > 0) {
				in.skip(offset);
			}
			return in;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public InputStream downloadFile(String itemPath) {
		return openStream(entryItem(), 0);
	}

	/**
	 * Extracts the one entry into dstDirPath.
	 */
	@Override
	public boolean copyItem(String srcPath, String dstDirPath, ProgressListener fileProperties, ProgressListener listener) {
		try {
			File dst = new File(dstDirPath, FileUtils.getName(entryPath));
			new File(dstDirPath).mkdirs();
			IoUtils.copyStream(openEntry(), new FileOutputStream(dst), new File(path).length(), 8192, fileProperties, true, null);
			if (listener != null) {
				listener.onStatus(dst.getAbsolutePath(), false);
			}
			return true;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Hands the entry to the callback when its name matches; the size bounds are not applied, as
	 * the size is unknown.
	 */
	@Override
	public void transferFile(String folder, String query, boolean recursive, SearchMode mode, List extensions, boolean includeExtensions,
			long maxModified, long minModified, long minSize, long maxSize, ItemCallback callback) {
		FileItem item = entryItem();
		String name = item.getFileName().toLowerCase();
		String text = query == null ? "" : query.toLowerCase();
		boolean matches;
		switch (mode) {
		case PREFIX:
			matches = name.startsWith(text);
			break;
		case SUFFIX:
			matches = name.endsWith(text);
			break;
		case WHOLE:
			matches = name.equals(text);
			break;
		case REGEX:
			try {
				matches = FileUtils.matchesPattern(Pattern.compile(query, 0), item.getFileName());
			} catch (Exception e) {
				return;
			}
			break;
		default:
			matches = name.contains(text);
		}
		long modified = item.getModifiedTime();
		if (matches && (maxModified <= 0 || modified <= maxModified) && modified >= minModified && callback != null) {
			callback.onItemReceived(item);
		}
	}

	@Override
	public FileItem createFolder(FileItem item, String newName) {
		throw sneakyThrow(createNotSupportedException());
	}

	@Override
	public FileItem createFolderWithProgress(FileItem item, String destPath, ProgressListener listener) {
		throw sneakyThrow(createNotSupportedException());
	}

	@Override
	public FileItem createFileWithProperties(FileItem item, String destPath, ProgressListener listener, Properties properties) {
		throw sneakyThrow(createNotSupportedException());
	}

	@Override
	public FileItem uploadStream(InputStream in, long length, String destPath, ProgressListener listener, Properties properties) {
		throw sneakyThrow(createNotSupportedException());
	}

	@Override
	public FileItem uploadLocalFile(String itemPath, FileType type) {
		throw sneakyThrow(createNotSupportedException());
	}

	@Override
	public FileItem resolveItem(String itemPath) {
		throw sneakyThrow(createNotSupportedException());
	}

	@Override
	public boolean setItemAttributes(FileItem item, DeleteMode mode, ProgressListener listener) {
		throw sneakyThrow(createNotSupportedException());
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
