/*
 * Presents a RAR archive as a read-only file system through junrar. Paths passed in begin with the
 * archive file's own path, and toArchivePath strips that prefix to get an inner path such as
 * "/docs/a.txt". Entry headers are read once into an ordered map keyed by inner path, and listing,
 * search, folder counting, lookup and extraction all scan that map. Library failures become an
 * interruption, a password request or a user-facing message, and @SneakyThrows lets those checked
 * exceptions escape methods that do not declare them. The create, upload, resolve and attribute
 * methods only throw the not-supported exception.
 */
package com.android.mixplorer.archive;

import android.graphics.Point;
import android.text.TextUtils;

import com.android.cloud.ProgressListener;
import com.android.miwidgets.FileItemView;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.R;
import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.listing.ScanListener;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.options.DeleteMode;
import com.android.mixplorer.options.FileType;
import com.android.mixplorer.options.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import com.github.junrar.exception.RarException;
import com.github.junrar.exception.BadRarArchiveException;
import com.github.junrar.exception.NotRarArchiveException;
import com.github.junrar.exception.UnsupportedRarEncryptedException;
import com.github.junrar.Archive;
import com.github.junrar.volume.FileVolume;
import com.github.junrar.rarfile.FileHeader;
import org.apache.commons.compress.PasswordRequiredException;
import lombok.SneakyThrows;

public class RarFileSystem extends AbstractFileSystem {
	/**
	 * Kept so it can be applied to the archive again before each read in openStream and copyItem.
	 */
	private String password;
	/**
	 * Set by attachProvider; search and listFolder ask it whether the archive path is a real
	 * directory, and return nothing if so.
	 */
	private FileSystemApi fileProvider;

	/**
	 * Sets the unpacked size for files only; a null header throws here, which findItem turns into
	 * a null result for unknown paths.
	 */
	public FileItem createItem(String path, FileHeader header) {
		FileItem fileItem = FileItem.create(header.isDirectory());
		fileItem.setPath(path);
		fileItem.setModified(header.getMTime().getTime());
		if (!fileItem.isDirectory())
			fileItem.setSize(header.getFullUnpackSize());

		return fileItem;
	}

	@SneakyThrows
	@Override
	public void search(String path, String query, boolean recursive, SearchMode mode, List<String> extensions, boolean includeExtensions, long maxModified, long minModified, long minSize,
			long maxSize, ItemCallback callback) {
		FileItem root = fileProvider.findItem(archiveFile().getAbsolutePath());
		if (root != null && root.isDirectory()) {
			return;
		}
		// For the archive root this is "", so the prefix test below becomes "/" and matches every
		// entry.
		String archiveDir = toArchivePath(path);
		Pattern pat = null;
		if (mode == SearchMode.REGEX) {
			try {
				// An invalid pattern ends the search with no results instead of an error.
				pat = Pattern.compile(query, 0);
			} catch (Exception e) {
				return;
			}
		}
		Thread myTh = Thread.currentThread();
		try {
			for (String p : headers().keySet()) {
				if (myTh.isInterrupted()) {
					break;
				}
				// Entries at any depth below the folder match, not just direct children.
				if (!p.startsWith(archiveDir + "/")) {
					continue;
				}
				FileHeader header = headers().get(p);
				String fileName = FileUtils.getName(p);
				if (!TextUtils.isEmpty(query)) {
					switch (mode) {
					case WHOLE:
						if (!fileName.equalsIgnoreCase(query.toLowerCase())) {
							continue;
						}
						break;
					case PREFIX:
						if (!fileName.toLowerCase().startsWith(query.toLowerCase())) {
							continue;
						}
						break;
					case SUFFIX:
						if (!fileName.toLowerCase().endsWith(query.toLowerCase())) {
							continue;
						}
						break;
					case REGEX:
						if (!FileUtils.matchesPattern(pat, fileName)) {
							continue;
						}
						break;
					default:
						if (!fileName.toLowerCase().contains(query.toLowerCase())) {
							continue;
						}
					}
				}
				// A zero or negative maximum disables that bound, while the minimums always apply,
				// so a zero minimum lets everything through.
				if (maxModified > 0 && header.getMTime().getTime() > maxModified) {
					continue;
				}
				if (header.getMTime().getTime() < minModified) {
					continue;
				}
				if (maxSize > 0 && header.getFullUnpackSize() > maxSize) {
					continue;
				}
				if ((header.getFullUnpackSize() < minSize)) {
					continue;
				}
				FileItem item = FileItem.create(header.isDirectory());
				item.setModified(header.getMTime().getTime());
				// Rebuilds the outer path: path "/sdcard/a.rar/docs", archiveDir "/docs" and entry
				// "/docs/x/y.txt" give "/sdcard/a.rar/docs/x/y.txt".
				item.setPath(path + p.substring(archiveDir.length()));
				if (!item.isDirectory())
					item.setSize(header.getFullUnpackSize());

				if (callback != null) {
					callback.onItemReceived(item);
				}
			}
		} catch (RarException e) {
			// An interrupted read becomes InterruptedException, an encrypted archive a password
			// request, and a non-RAR or damaged archive a localized message; anything else is
			// rethrown.
			if (e.getCause() instanceof InterruptedException || e.getCause() instanceof InterruptedIOException) {
				throw new InterruptedException();
			} else if (e instanceof UnsupportedRarEncryptedException) {
				throw new PasswordRequiredException(archiveFile().getPath());
			} else if (e instanceof NotRarArchiveException) {
				throw new Exception(StringResources.getPlainString(R.string.not_archive_file));
			} else if (e instanceof BadRarArchiveException) {
				throw new Exception(StringResources.getPlainString(R.string.corrupted_archive_file));
			}
			throw e;
		}
	}

	@Override
	public void attachProvider(FileSystemApi fileProvider) {
		this.fileProvider = fileProvider;
	}

	/**
	 * Counts everything below topDir into dir: thumbSize.x holds files, thumbSize.y folders and
	 * lastAccess the sum of file sizes, with the listener told after each change so progress shows
	 * live.
	 */
	@SneakyThrows
	private void updateFolderCounts(FileItem dir, FileItemView scanner, String topDir, ScanListener lis, Thread myTh) throws InterruptedException {
		Set<String> done_file = new HashSet<String>(); // Holds all directories,
														// its
		// children
		// and their
		// children
		for (String p : headers().keySet()) {
			// A scanner whose index no longer equals dir's hash has moved on to another item, so
			// the scan is abandoned like an interrupt.
			if (myTh.isInterrupted() || dir.hashCode() != scanner.index) {
				throw new InterruptedException();
			}
			// must start with folder path. but must not equal to folder path
			if (!p.startsWith(topDir + "/")) {
				continue;
			}

			FileHeader header = headers().get(p);

			String fileName = FileUtils.getName(p);
			String fileFolder = FileUtils.getExtension(fileName);
			// Entries the browse filter refuses, judged by directory flag and extension, are left
			// out of every count.
			if (!BrowseActivity.isPathAllowed(header.isDirectory(), fileFolder)) {
				continue;
			}

			List<String> parts = FileUtils.split(p, '/', topDir.length(), 2);
			// inside folder after dir
			FileItem child = FileItem.create(header.isDirectory());
			// Packed size, so lastAccess sums compressed bytes rather than unpacked ones.
			child.setSize(header.getFullPackSize());
			if (child.isDirectory()) {
				// Recorded so the parent walk below does not count this folder a second time.
				done_file.add(p);
				dir.thumbSize.y++;
				lis.onItemUpdated(dir, scanner); // Progress
			} else {
				dir.thumbSize.x++;
				dir.lastAccess += child.getSize();
				lis.onItemUpdated(dir, scanner); // Progress
			}

			// if inside
			if (parts.size() > 1) {
				// Folders between a nested entry and topDir count once even without their own
				// header: for topDir "/a", entry "/a/b/c.txt" adds "/a/b" and raises y by one, and
				// a later "/a/b/d.txt" finds it in done_file and adds nothing.
				String parent = FileUtils.getParent(p);
				while (!parent.equals(topDir)) {
					// Jika sudah difoldercountkan, lanjutkan
					if (done_file.contains(parent)) {
						parent = FileUtils.getParent(parent);
						continue;
					}
					// FolderCount+1.. lanjutkan ke parent berikutnya
					done_file.add(parent);
					dir.thumbSize.y++;
					lis.onItemUpdated(dir, scanner); // Progress

					parent = FileUtils.getParent(parent);
				}
			}
		}
	}

	/**
	 * True if any segment, split on either slash, is "..", as in "/a/../b"; copyItem skips such
	 * entries so nothing is written above dest.
	 */
	private static boolean hasParentSegment(String entryPath) {
		for (String part : entryPath.split("[/\\\\]")) {
			if ("..".equals(part)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Expects path to begin with the archive file path: "/sdcard/a.rar/docs" gives "/docs", the
	 * archive path itself gives "", and a shorter path throws.
	 */
	private String toArchivePath(String path) {
		String head = archiveFile().getPath();
		return path.substring(head.length());
	}

	/**
	 * Null when no entry has that inner path, including the root "", since every key starts with
	 * "/".
	 */
	private FileHeader findEntry(String path) throws RarException {
		path = toArchivePath(path);
		return headers().get(path);
	}

	private void createDirectories(File file, ProgressListener lis) {
		// Loops until the directory exists, so one created meanwhile by another caller also ends
		// it; if mkdir fails and the directory is still missing it gives up without error.
		while (!file.exists()) {
			if (!file.getParentFile().exists()) {
				// Parents are made first, so each level is reported to the listener from the top
				// down.
				createDirectories(file.getParentFile(), lis);
			}
			if (file.mkdir()) {
				if (lis != null)
					lis.onStatus(file.getAbsolutePath(), file.isDirectory());
			} else if (!file.exists()) {
				return;
			}
		}
	}

	@Override
	public int getProviderId() {
		return 32768;
	}

	/**
	 * Stays null if opening the file failed in the constructor.
	 */
	private Archive archive;

	/**
	 * Name encoding from settings; when empty, the library's own decoding of names is used.
	 */
	private String charset;

	/**
	 * Null until the first headers() call, then reused for the object's lifetime.
	 */
	private Map<String, FileHeader> headers;

	private File archiveFile() {
		// The archive is only ever built from a File, so its volume is a FileVolume.
		return ((FileVolume) archive.getVolume()).getFile();
	}

	/**
	 * Headers by their path inside the archive, built once: "/" and the name with forward
	 * slashes. The archive reads its headers when opened and keeps quiet about failures, so a
	 * missing main header or an encrypted one is reported here.
	 */
	private Map<String, FileHeader> headers() throws RarException {
		if (headers == null) {
			if (archive.getMainHeader() == null) {
				throw new NotRarArchiveException();
			}
			if (archive.isEncrypted()) {
				throw new UnsupportedRarEncryptedException();
			}
			headers = new LinkedHashMap<String, FileHeader>();
			for (FileHeader header : archive.getFileHeaders()) {
				// A later header with the same path replaces the earlier one's value but keeps its
				// place in the order.
				headers.put(entryPath(header), header);
			}
		}
		return headers;
	}

	/**
	 * Names stored without the unicode flag are decoded in the archive charset when one is set.
	 */
	private String entryPath(FileHeader header) {
		String name = header.isUnicode() ? header.getFileNameW() : TextUtils.isEmpty(charset) ? header.getFileNameString()
				: new String(header.getFileNameByteArray(), Charset.forName(charset));
		// Backslashes become forward slashes: a stored "docs\a.txt" becomes "/docs/a.txt".
		return "/" + name.replace('\\', '/');
	}

	@Override
	public void fetchItemsInto(FileItem dir, FileItemView scanner, ScanListener lis) throws InterruptedException {
		String filePath = null;
		try {
			// Failure to strip the prefix leaves filePath null, which is then handled like the
			// archive root.
			filePath = toArchivePath(dir.getPath());
		} catch (Exception e) {
		}
		if (TextUtils.isEmpty(filePath)) {
			// The archive root gets empty counts and is marked done without scanning.
			dir.thumbSize = new Point();
			dir.marked = true;
			return;
		}

		if (scanner.viewMode.isAnalyzed()) {
			if (dir.thumbSize == null) {
				dir.thumbSize = new Point();
			}
		}
		// Counts add onto whatever thumbSize and lastAccess already hold.
		updateFolderCounts(dir, scanner, filePath, lis, Thread.currentThread());
	}

	protected RarFileSystem(String archivePath, String password) {
		try {
			// Errors while opening are swallowed; charset must be set before headers() first runs
			// because entryPath reads it.
			this.archive = new Archive(new File(archivePath));
			this.charset = AppImpl.appSettings.getArchiveEncoding();
			// Runs after archive is assigned so the password reaches it.
			setPassword(password);
		} catch (Exception e) {
		}
	}

	@Override
	public FileItem findItem(String path) {
		FileItem item = null;
		try {
			item = createItem(path, findEntry(path));
		} catch (Exception e) {
		}
		return item;
	}

	@SneakyThrows
	@Override
	public List<FileItem> listFolder(String path) {
		FileItem root = fileProvider.findItem(archiveFile().getAbsolutePath());
		if (root != null && root.isDirectory()) {
			return new ArrayList<FileItem>(0);
		}

		String archiveDir = toArchivePath(path);
		// Direct children of the folder keyed by first name segment; a folder built from nested
		// entries uses its size as a count of its distinct children.
		Map<String, FileItem> directories = new HashMap<String, FileItem>();
		// Holds "name/child" keys so each child of a synthetic folder is counted once.
		Set<String> done_file = new HashSet<String>(); // Holds all directories,
														// its
		// children
		// and their
		// children
		Thread myTh = Thread.currentThread();
		try {
			for (String p : headers().keySet()) {
				if (myTh.isInterrupted()) {
					break;
				}
				// must start with folder path. but must not equal to folder
				// path
				if (!p.startsWith(archiveDir + "/")) {
					continue;
				}

				FileHeader header = headers().get(p);

				List<String> parts = FileUtils.split(p, '/', archiveDir.length(), 2);
				String parentName = parts.get(0);

				FileItem item = null;
				// inside folder after dir
				if (parts.size() == 1) {
					// A direct entry makes its own item and replaces any folder built earlier from
					// nested entries with the same name.
					item = FileItem.create(header.isDirectory());
					item.marked = true;
					directories.put(parentName, item);
				} else {
					// Parent folder in topfolder or subfolder
					FileItem existing = directories.get(parentName);
					if (existing == null) {
						// The first nested entry under an unseen name makes a folder with one
						// child: under "/docs", "/docs/a/x.txt" creates "a" with size 1, and
						// "/docs/a/y.txt" then raises it to 2.
						item = FileItem.create(true);
						item.marked = true;
						directories.put(parentName, item);
						item.setSize(1);
						done_file.add(parentName + "/" + parts.get(1));
					} else if (p.startsWith(archiveDir + "/" + parentName + "/")) {
						String childName = parentName + "/" + parts.get(1);
						if (!done_file.contains(childName)) {
							// FolderCount+1
							existing.setSize(existing.getSize() + 1);
							done_file.add(childName);
						}
					}
				}

				if (item != null) {
					item.setModified(header.getMTime().getTime());
					// Modified time comes from whichever header created the item, for a synthetic
					// folder that of its first nested entry.
					item.setPath(path + "/" + parentName);
					if (!item.isDirectory()) {
						item.setSize(header.getFullUnpackSize());
					}
				}
			}
		} catch (RarException e) {
			if (e.getCause() instanceof InterruptedException || e.getCause() instanceof InterruptedIOException) {
				throw new InterruptedException();
			} else if (e instanceof UnsupportedRarEncryptedException) {
				throw new PasswordRequiredException(archiveFile().getPath());
			} else if (e instanceof NotRarArchiveException) {
				throw new Exception(StringResources.getPlainString(R.string.not_archive_file));
			} else if (e instanceof BadRarArchiveException) {
				throw new Exception(StringResources.getPlainString(R.string.corrupted_archive_file));
			}
			throw e;
		}

		// Result order follows the HashMap, not the archive.
		return new ArrayList<FileItem>(directories.values());
	}

	public void setPassword(String password) {
		this.password = password;
		if (archive != null) {
			archive.setPassword(password);
		}
	}

	/** The archive (any of its files) or the entry at path needs a password. */
	@Override
	public boolean isEncrypted(String path) {
		try {
			// An empty inner path asks the whole archive; otherwise the entry's own flag decides,
			// and a missing entry ends in the catch and gives false.
			return toArchivePath(path).length() == 0 ? archive.isPasswordProtected() : findEntry(path).isEncrypted();
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public InputStream downloadFile(String path) {
		InputStream is = null;
		try {
			is = openStream(getItemInfo(path), 0);
		} catch (Exception e) {
		}
		// Null when the item cannot be resolved or opened.
		return is;
	}

	@Override
	public InputStream openStream(FileItem src, long offset) {
		try {
			FileHeader header = findEntry(src.getPath());
			if (header != null) {
				// Re-applies the stored password before reading the entry.
				setPassword(password);
				InputStream is = this.archive.getInputStream(header);
				if (offset > 0) {
					// The offset is reached by skipping decompressed bytes from the entry's start.
					is.skip(offset);
				}
				return is;
			}

		} catch (Exception e) {
		}
		// Null when the entry is missing or any step fails.
		return null;
	}

	@Override
	public boolean exists(String path) {
		boolean ia = false;
		try {
			// When archive.isEncrypted() is true, every path counts as existing; otherwise a missing entry
			// ends in the catch and gives false.
			if (archive.isEncrypted()) {
				return true;
			}
			ia = findEntry(path).isFileHeader();
		} catch (Exception e) {
		}
		return ia;
	}

	@SneakyThrows
	@Override
	public FileItem resolveItem(String path) {
		throw createNotSupportedException();
	}

	@SneakyThrows
	@Override
	public FileItem createFolder(FileItem parent, String folderName) {
		throw createNotSupportedException();
	}

	@SneakyThrows
	@Override
	public FileItem createFolderWithProgress(FileItem parent, String title, ProgressListener listener) {
		throw createNotSupportedException();
	}

	@SneakyThrows
	@Override
	public FileItem createFileWithProperties(FileItem parent, String url, ProgressListener listener, Properties props) {
		throw createNotSupportedException();
	}

	@SneakyThrows
	@Override
	public FileItem uploadStream(InputStream is, long pos, String fileName, ProgressListener lis, Properties eproperties) {
		throw createNotSupportedException();
	}

	@SneakyThrows
	@Override
	public FileItem uploadLocalFile(String sourcePath, FileType mergeOption) {
		throw createNotSupportedException();
	}

	@SneakyThrows
	@Override
	public boolean setItemAttributes(FileItem item, DeleteMode mode, ProgressListener progressListener) {
		throw createNotSupportedException();
	}

	@SneakyThrows
	@Override
	public boolean copyItem(String src, String dest, ProgressListener lis, ProgressListener listener) {
		try {
			src = toArchivePath(src);
			// Keeps the last segment of src in the output: src "/docs/a" gives cut 5, so entry
			// "/docs/a/x.txt" goes to dest + "/a/x.txt"; for the root, cut is 0 and every entry
			// keeps its full path.
			final int cut = Math.max(src.lastIndexOf('/'), 0);
			setPassword(password);
			// walk all headers of the archive in order; the archive stays open for later reads
			Iterator<FileHeader> headers = headers().values().iterator();
			FileHeader header = headers.hasNext() ? headers.next() : null;
			while (header != null) {
				String filePath = entryPath(header);
				try {
					// Each continue still runs the finally block below, which advances to the next
					// header; without that the loop would repeat the same header forever.
					if (!filePath.equals(src) && !filePath.startsWith(src + "/")) {
						continue;
					}
					if (filePath != null && hasParentSegment(filePath)) {
						continue;
					}
					// An entry equal to src with no separator after cut is written directly under
					// dest.
					File newFile = new File(dest + filePath.substring(cut));
					if (header.isDirectory()) {
						createDirectories(newFile, listener);
					} else {
						createDirectories(newFile.getParentFile(), listener);
						// Extracting onto an existing file replaces it.
						FileOutputStream out = new FileOutputStream(newFile);
						try {
							// out is closed in the finally block even when extraction throws.
							this.archive.extractFile(header, out);
						} finally {
							out.close();
						}
						if (listener != null)
							listener.onStatus(newFile.getAbsolutePath(), newFile.isDirectory());
					}
				} finally {
					header = headers.hasNext() ? headers.next() : null;
				}
			}
			// Reached after all headers are walked, even if none matched src.
			return true;
		} catch (RarException e) {
			if (e.getCause() instanceof InterruptedException || e.getCause() instanceof InterruptedIOException) {
				throw new InterruptedException();
			} else if (e instanceof UnsupportedRarEncryptedException) {
				throw new PasswordRequiredException(archiveFile().getPath());
			} else if (e instanceof NotRarArchiveException) {
				throw new Exception(StringResources.getPlainString(R.string.not_archive_file));
			} else if (e instanceof BadRarArchiveException) {
				throw new Exception(StringResources.getPlainString(R.string.corrupted_archive_file));
			}
			throw e;
		} finally {
			// Runs after every copy, whether it returned or threw.
			AppImpl.runGc();
		}
	}
}
