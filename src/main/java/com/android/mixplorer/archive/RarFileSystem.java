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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import k.g_2;
import k.h_2;
import lombok.SneakyThrows;

public class RarFileSystem extends AbstractFileSystem {
	private String password;
	private FileSystemApi fileProvider;

	public FileItem createItem(String path, k.c.g_2 header) {
		FileItem fileItem = FileItem.create(header.B());
		fileItem.setPath(path);
		fileItem.setModified(header.n().getTime());
		if (!fileItem.isDirectory())
			fileItem.setSize(header.q());
		fileItem.setExtension(header.w());

		return fileItem;
	}

	@SneakyThrows
	@Override
	public void transferFile(String path, String query, boolean hidden, SearchMode mode, List<String> fromFolders, boolean case_Sensitive, long modified_Before, long modified_After, long size_More,
			long size_Less, ItemCallback itemCallback) {
		// When the provider reports the archive path as a folder, it is not read as an archive and
		// nothing is returned.
		FileItem root = fileProvider.findItem(archive.a().getAbsolutePath());
		if (root != null && root.isDirectory()) {
			return;
		}
		String archiveDir = toArchivePath(path);
		Pattern pat = null;
		if (mode == SearchMode.REGEX) {
			try {
				pat = Pattern.compile(query, 0);
			} catch (Exception e) {
				// An invalid regex returns no results instead of throwing.
				return;
			}
		}
		Thread myTh = Thread.currentThread();
		try {
			for (String p : archive.c().keySet()) {
				if (myTh.isInterrupted()) {
					break;
				}
				// The trailing slash keeps the folder itself and sibling names sharing a prefix,
				// such as "ab" for "a", out of the results.
				if (!p.startsWith(archiveDir + "/")) {
					continue;
				}
				k.c.g_2 header = archive.c().get(p);
				String fileName = FileUtils.getName(p);
				if (!TextUtils.isEmpty(query)) {
					switch (mode) {
					case WHOLE:
						// WHOLE, PREFIX, SUFFIX and the default contains-match all ignore case;
						// REGEX uses the pattern as compiled, with no flags.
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
						if (!FileUtils.matches(pat, fileName)) {
							continue;
						}
						break;
					default:
						if (!fileName.toLowerCase().contains(query.toLowerCase())) {
							continue;
						}
					}
				}
				// A zero upper bound for date or size means no limit; lower bounds are always
				// applied, so zero lets everything through.
				if (modified_Before > 0 && header.n().getTime() > modified_Before) {
					continue;
				}
				if (header.n().getTime() < modified_After) {
					continue;
				}
				if (size_Less > 0 && header.q() > size_Less) {
					continue;
				}
				if ((header.q() < size_More)) {
					continue;
				}
				FileItem item = FileItem.create(false);
				item.setModified(header.n().getTime());
				item.setPath(path + p.substring(archiveDir.length()));
				item.setSize(header.q());
				item.setExtension(header.w());

				if (itemCallback != null) {
					itemCallback.onItemReceived(item);
				}
			}
		} catch (g_2 e) {
			// Interruption may arrive as a wrapped cause or as the library's own interrupted code;
			// all three map to InterruptedException so callers see one cancel signal.
			if (e.getCause() instanceof InterruptedException || e.getCause() instanceof InterruptedIOException || e.a().equals(h_2.interrupted)) {
				throw new InterruptedException();
			} else if (e.a().equals(h_2.OUT_OF_MEMORY)) {
				throw new IOException("Out of memory");
			} else if (e.a().equals(h_2.rarEncryptedException)) {
				throw new h.a.a.a_2();
			} else if (e.a().equals(h_2.notRarArchive)) {
				throw new Exception(StringResources.getPlainString(R.string.not_archive_file));
			} else if (e.a().equals(h_2.badRarArchive)) {
				throw new Exception(StringResources.getPlainString(R.string.corrupted_archive_file));
			}
			// Codes not handled above are rethrown unchanged.
			throw e;
		}
	}

	@Override
	public void attachProvider(FileSystemApi fileProvider) {
		this.fileProvider = fileProvider;
	}

	private void updateFolderCounts(FileItem dir, FileItemView scanner, String topDir, ScanListener lis, Thread myTh) throws InterruptedException {
		Set<String> done_file = new HashSet<String>(); // Holds all directories,
														// its
		// children
		// and their
		// children
		for (String p : archive.c().keySet()) {
			// Scanning stops once the scanner moves to another item, detected by a hash mismatch,
			// as well as on interrupt.
			if (myTh.isInterrupted() || dir.hashCode() != scanner.itemHash) {
				throw new InterruptedException();
			}
			// must start with folder path. but must not equal to folder path
			if (!p.startsWith(topDir + "/")) {
				continue;
			}

			k.c.g_2 header = archive.c().get(p);

			String fileName = FileUtils.getName(p);
			String fileFolder = FileUtils.getExtension(fileName);
			if (!BrowseActivity.isPathAllowed(header.B(), fileFolder)) {
				continue;
			}

			// Splitting starts after topDir and yields at most two parts, so more than one part
			// means the entry lies below a direct child of topDir.
			List<String> parts = FileUtils.split(p, '/', topDir.length(), 2);
			// inside folder after dir
			FileItem child = FileItem.create(header.B());
			child.setSize(header.k());
			if (child.isDirectory()) {
				done_file.add(p);
				// thumbSize is used as counters: y holds folders and x holds files, while
				// lastAccess sums file sizes.
				dir.thumbSize.y++;
				lis.onItemUpdated(dir, scanner); // Progress
			} else {
				dir.thumbSize.x++;
				dir.lastAccess += child.getSize();
				lis.onItemUpdated(dir, scanner); // Progress
			}

			// if inside
			if (parts.size() > 1) {
				String parent = FileUtils.getParent(p);
				// Each ancestor between the entry and topDir is counted once as a folder. For
				// "a/b/c/f" under "a" the walk visits "a/b/c" and "a/b"; later entries in the same
				// folders hit done_file and add nothing.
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

	private static boolean hasParentSegment(String entryPath) {
		for (String part : entryPath.split("[/\\\\]")) {
			if ("..".equals(part)) {
				return true;
			}
		}
		return false;
	}

	private String toArchivePath(String path) {
		String head = archive.a().getPath();
		// The path is assumed to begin with the archive path; the result is the part after it, ""
		// for the archive itself.
		return path.substring(head.length());
	}

	private k.c.g_2 findEntry(String path) {
		path = toArchivePath(path);
		return archive.c().get(path);
	}

	private void createDirectories(File file, ProgressListener lis) {
		// Parents are created first, recursively; the listener hears only of folders this call
		// actually made.
		while (!file.exists()) {
			if (!file.getParentFile().exists()) {
				createDirectories(file.getParentFile(), lis);
			}
			if (file.mkdir()) {
				if (lis != null)
					lis.onStatus(file.getAbsolutePath(), file.isDirectory());
			}
		}
	}

	@Override
	public int getProviderId() {
		return 32768;
	}

	private k.a_2 archive;

	@Override
	public void fetchItemsInto(FileItem dir, FileItemView scanner, ScanListener lis) throws InterruptedException {
		String filePath = null;
		try {
			filePath = toArchivePath(dir.getPath());
		} catch (Exception e) {
		}
		// An empty relative path means dir is the archive file itself; it gets zero counts and is
		// marked, and no scan runs.
		if (TextUtils.isEmpty(filePath)) {
			dir.thumbSize = new Point();
			dir.marked = true;
			return;
		}

		if (scanner.options.countFolders()) {
			// thumbSize must be non-null before updateFolderCounts increments it.
			if (dir.thumbSize == null) {
				dir.thumbSize = new Point();
			}
		}
		updateFolderCounts(dir, scanner, filePath, lis, Thread.currentThread());
	}

	/**
	 * Any failure here is swallowed, leaving archive null, so later calls fail inside their own
	 * catch blocks or throw.
	 */
	protected RarFileSystem(String archivePath, String password) {
		try {
			this.archive = new k.a_2(new File(archivePath));
			this.archive.c(AppImpl.appSettings.getArchiveEncoding());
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
		FileItem root = fileProvider.findItem(archive.a().getAbsolutePath());
		if (root != null && root.isDirectory()) {
			return new ArrayList<FileItem>(0);
		}

		String archiveDir = toArchivePath(path);
		Map<String, FileItem> directories = new HashMap<String, FileItem>();
		Set<String> done_file = new HashSet<String>(); // Holds all directories,
														// its
		// children
		// and their
		// children
		Thread myTh = Thread.currentThread();
		try {
			for (String p : archive.c().keySet()) {
				if (myTh.isInterrupted()) {
					break;
				}
				// must start with folder path. but must not equal to folder
				// path
				if (!p.startsWith(archiveDir + "/")) {
					continue;
				}

				k.c.g_2 header = archive.c().get(p);

				List<String> parts = FileUtils.split(p, '/', archiveDir.length(), 2);
				String parentName = parts.get(0);

				FileItem item = null;
				// inside folder after dir
				if (parts.size() == 1) {
					item = FileItem.create(header.B());
					item.marked = true;
					directories.put(parentName, item);
				} else {
					// Parent folder in topfolder or subfolder
					FileItem existing = directories.get(parentName);
					// The first deeper entry under an unseen child folder creates a placeholder
					// folder whose size is used as a child count starting at 1.
					if (existing == null) {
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

				// Only newly created items get metadata; count updates on existing folders leave
				// it unchanged.
				if (item != null) {
					item.setModified(header.n().getTime());
					item.setPath(path + "/" + parentName);
					if (!item.isDirectory()) {
						item.setSize(header.q());
					}
					item.setExtension(header.w());
				}
			}
		} catch (g_2 e) {
			if (e.getCause() instanceof InterruptedException || e.getCause() instanceof InterruptedIOException || e.a().equals(h_2.interrupted)) {
				throw new InterruptedException();
			} else if (e.a().equals(h_2.OUT_OF_MEMORY)) {
				throw new IOException("Out of memory");
			} else if (e.a().equals(h_2.rarEncryptedException)) {
				throw new h.a.a.a_2();
			} else if (e.a().equals(h_2.notRarArchive)) {
				throw new Exception(StringResources.getPlainString(R.string.not_archive_file));
			} else if (e.a().equals(h_2.badRarArchive)) {
				throw new Exception(StringResources.getPlainString(R.string.corrupted_archive_file));
			}
			throw e;
		}

		return new ArrayList<FileItem>(directories.values());
	}

	public void setPassword(String password) {
		this.password = password;
		// An empty or null password is stored but not passed to the archive.
		if (!TextUtils.isEmpty(password)) {
			this.archive.d(password);
		}
	}

	@Override
	public InputStream downloadFile(String path) {
		InputStream is = null;
		try {
			is = openStream(getItem(path), 0);
		} catch (Exception e) {
		}
		return is;
	}

	@Override
	public InputStream openStream(FileItem src, long offset) {
		try {
			k.c.g_2 header = findEntry(src.getPath());
			if (header != null) {
				// The password is reapplied before each stream is opened.
				setPassword(password);
				InputStream is = this.archive.a(header);
				// The stream is positioned by skipping, and the number of bytes actually skipped
				// is not checked.
				if (offset > 0) {
					is.skip(offset);
				}
				return is;
			}

		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public boolean exists(String path) {
		boolean ia = false;
		try {
			// When archive.i() is true, every path counts as existing; otherwise a missing entry
			// ends in the catch and gives false.
			if (archive.i()) {
				return true;
			}
			ia = findEntry(path).w();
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
			setPassword(password);
			// walk all headers of the archive in order
			k.c.g_2 header = archive.d();
			while (header != null) {
				String filePath = k.a_2.b(header.m());
				try {
					// Entries whose path has a ".." segment, split on either slash kind, are
					// skipped so nothing is written outside dest.
					if (filePath != null && hasParentSegment(filePath)) {
						continue;
					}
					File newFile = new File(dest + filePath);
					if (header.B()) {
						createDirectories(newFile, listener);
					} else {
						createDirectories(newFile.getParentFile(), listener);
						// The output stream is opened in append mode, so extracting onto an
						// existing file adds to its end rather than replacing it.
						this.archive.a(header, new FileOutputStream(newFile, true), lis);
						if (listener != null)
							listener.onStatus(newFile.getAbsolutePath(), newFile.isDirectory());
					}
				} finally {
					// The next header is fetched in finally so that the `continue` for a skipped
					// entry still advances; without it the loop would spin forever on the same
					// header.
					header = archive.d();
				}
			}
			return true;
		} catch (g_2 e) {
			if (e.getCause() instanceof InterruptedException || e.getCause() instanceof InterruptedIOException || e.a().equals(h_2.interrupted)) {
				throw new InterruptedException();
			} else if (e.a().equals(h_2.OUT_OF_MEMORY)) {
				throw new IOException("Out of memory");
			} else if (e.a().equals(h_2.rarEncryptedException)) {
				throw new h.a.a.a_2();
			} else if (e.a().equals(h_2.notRarArchive)) {
				throw new Exception(StringResources.getPlainString(R.string.not_archive_file));
			} else if (e.a().equals(h_2.badRarArchive)) {
				throw new Exception(StringResources.getPlainString(R.string.corrupted_archive_file));
			}
			throw e;
		} finally {
			archive.j();
			AppImpl.runGc();
		}
	}
}
