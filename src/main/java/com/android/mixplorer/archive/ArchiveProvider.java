/*
 * Presents one compressed file as a read-only folder with a single entry, named after the file
 * minus its last suffix. Listing builds that entry and sizes it by decompressing the whole file.
 * Reads, extraction and sizing all go through openStream, which detects the compression from the
 * file's header. writeFileRange instead picks the compressor from the file's suffix and
 * concatenates the chosen files into it. Every changing call throws a not-supported exception,
 * rethrown unchecked through sneakyThrow.
 */
package com.android.mixplorer.archive;

import com.android.cloud.ProgressListener;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.options.DeleteMode;
import com.android.mixplorer.options.FileType;
import com.android.mixplorer.options.FileUtils;
import com.android.util.IoUtils;

import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * A single compressed file (lzma, gz, bz2, xz, pack, snappy) seen as a folder holding one entry:
 * its content, named after the file without the compression suffix. It cannot be changed, only
 * written anew from files.
 */
public class ArchiveProvider extends AbstractFileSystem {
	private final String path;
	private final String entryName;

	protected ArchiveProvider(String path) {
		this.path = path;
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		// Only the last suffix goes, so "notes.txt.gz" gives "notes.txt". A name whose only dot
		// comes first, such as ".gz", has dot at 0 and is kept whole.
		entryName = dot > 0 ? name.substring(0, dot) : name;
	}

	@Override
	public int getProviderId() {
		// 8192 is the preferred copy buffer size in bytes, the same buffer the copies below use.
		return 8192;
	}

	@Override
	public List listFolder(String folder) {
		List items = new ArrayList(1);
		// Only the archive itself holds something: its one entry.
		String inside = folder.substring(path.length());
		// folder must begin with path. The archive itself, with or without a trailing slash,
		// yields the entry; any deeper folder yields an empty list.
		if (inside.length() == 0 || inside.equals("/")) {
			FileItem item = FileItem.create(false);
			item.setPath(FileUtils.joinPath(path, entryName));
			item.setModified(new File(path).lastModified());
			// Decompresses the whole file, so each listing costs one full read.
			item.setSize(entrySize());
			items.add(item);
		}
		return items;
	}

	/** The entry's uncompressed size, counted by reading it through; 0 when it can't be read. */
	private long entrySize() {
		InputStream in = openStream(null, 0);
		try {
			// Skipping Long.MAX_VALUE reads to the end and returns the number of bytes passed,
			// which is the uncompressed size; a null stream counts as 0.
			return in == null ? 0 : IOUtils.skip(in, Long.MAX_VALUE);
		} catch (Exception e) {
			return 0;
		} finally {
			// Runs on every path, a null stream included.
			IoUtils.closeQuietly(in);
		}
	}

	@Override
	public InputStream openStream(FileItem item, long offset) {
		try {
			// Format detection needs mark and reset, which BufferedInputStream provides; each call
			// opens a fresh stream from the start of the file.
			InputStream in = new CompressorStreamFactory().createCompressorInputStream(
					new BufferedInputStream(new FileInputStream(path)));
			// The offset counts uncompressed bytes, as the stream yields them.
			if (offset > 0) {
				in.skip(offset);
			}
			return in;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, an unknown format included, gives null after printing the trace.
			return null;
		}
	}

	@Override
	public InputStream downloadFile(String entryPath) {
		// Any path opens the same single entry from the start.
		return openStream(getItemInfo(entryPath), 0);
	}

	/** Extracts the one entry into the folder dstPath. */
	@Override
	public boolean copyItem(String srcPath, String dstPath, ProgressListener listener, ProgressListener entryListener) {
		try {
			// srcPath is not read; the entry always lands as entryName inside dstPath.
			File target = new File(dstPath, entryName);
			IoUtils.copyStreamToFile(openStream(null, 0), target, 8192, listener, null);
			if (entryListener != null) {
				// Reported once the copy has finished, with the extracted file's absolute path.
				entryListener.onStatus(target.getAbsolutePath(), false);
			}
			return true;
		} catch (Throwable e) {
			// Errors, checked or not, leave as they are through sneakyThrow.
			throw sneakyThrow(e);
		}
	}

	/** Writes the selected files one after the other into out, compressed as this file's suffix says. */
	@Override
	public boolean writeFileRange(OutputStream out, List files, int level, long size, String key, ProgressListener listener,
			ProgressListener entryListener) {
		try {
			// Lower-cased in Locale.US so a suffix such as "GZ" matches whatever the device
			// language.
			String ext = FileUtils.getExtension(path).toLowerCase(Locale.US);
			// gz* maps to GZIP, bz* to BZIP2, "pack" to PACK200 and "snappy" to framed Snappy. Any
			// other suffix, such as "xz" or "lzma", is handed over as the factory name itself.
			// level, size and key are not used.
			OutputStream compressed = new CompressorStreamFactory().createCompressorOutputStream(
					ext.startsWith("gz") ? CompressorStreamFactory.GZIP : ext.startsWith("bz") ? CompressorStreamFactory.BZIP2
							: ext.equals("pack") ? CompressorStreamFactory.PACK200
							: ext.equals("snappy") ? CompressorStreamFactory.SNAPPY_FRAMED : ext, out);
			try {
				// Every file is appended to the same stream, so several selections decompress as
				// one joined content.
				for (Object item : files) {
					File file = new File(((FileItem) item).getPath());
					if (file.isDirectory()) {
						// A folder stops the write; compressed is still closed by the finally
						// below.
						throw createNotSupportedException();
					}
					if (entryListener != null) {
						entryListener.onStatus(file.getPath(), false);
					}
					InputStream in = new FileInputStream(file);
					try {
						IoUtils.copyStream(in, compressed, 8192, listener, false, null);
					} finally {
						IoUtils.closeQuietly(in);
					}
				}
			} finally {
				// Closing writes the format's closing data; without it the output is incomplete.
				compressed.close();
			}
			return true;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public FileItem createFolder(FileItem item, String newName) {
		// The one-entry view cannot be changed, so creating, moving, copying, uploading, deleting
		// and searching all throw.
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
	public FileItem uploadLocalFile(String path, FileType type) {
		throw sneakyThrow(createNotSupportedException());
	}

	@Override
	public FileItem resolveItem(String path) {
		throw sneakyThrow(createNotSupportedException());
	}

	@Override
	public boolean setItemAttributes(FileItem item, DeleteMode mode, ProgressListener listener) {
		throw sneakyThrow(createNotSupportedException());
	}

	@Override
	public void search(String path, String query, boolean recursive, SearchMode mode, List extensions, boolean includeExtensions,
			long maxModified, long minModified, long minSize, long maxSize, ItemCallback callback) {
		throw sneakyThrow(createNotSupportedException());
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the throwable leaves as it is. Callers write
		// "throw sneakyThrow(e)" so the compiler sees the branch end, though the method never
		// returns.
		throw (T) thrown;
	}
}
