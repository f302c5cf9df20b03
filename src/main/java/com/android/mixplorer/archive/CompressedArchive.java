/*
 * Presents a tar archive, optionally wrapped in an outer compressor, as a browsable file system
 * whose item paths are the archive file's path followed by the entry's path inside it. Every read
 * opens a fresh stream over the whole file through openArchive and walks the entries in order with
 * nextEntry, so listing, counting, searching, finding and extracting each cost one sequential
 * pass. Adding or removing an entry rewrites the archive: a ChangeSet is applied from the old
 * stream into a temporary file, which then replaces the original. attachProvider must run before
 * listFolder or search, because both ask the attached provider whether the archive path is really
 * a folder. Checked exceptions leave the overridden methods unchecked through sneakyThrow.
 */
package com.android.mixplorer.archive;

import android.graphics.Point;
import android.text.TextUtils;

import com.android.util.IoUtils;
import com.android.cloud.ProgressListener;
import com.android.miwidgets.FileItemView;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.listing.ScanListener;
import com.android.mixplorer.options.DeleteMode;
import com.android.mixplorer.options.FileType;
import com.android.mixplorer.options.FileUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.changes.ChangeSet;
import org.apache.commons.compress.changes.ChangeSetPerformer;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;

public class CompressedArchive extends AbstractFileSystem {
    /**
     * Path of the archive file on disk; relativePath strips exactly this many characters, so every
     * item path handed to this class must start with it.
     */
    private String path;
    private ArchiveStreamFactory factory;
    /**
     * Set to "tar" when detectFormat recognises the name and otherwise left null; both reading and
     * writing pass it to the factory.
     */
    private String format;
    /**
     * Set by attachProvider; listFolder and search dereference it, so it must be attached before
     * either runs.
     */
    private FileSystemApi fileProvider;
    /**
     * Byte length of the archive file, refreshed by each openArchive call and handed to copyStream
     * in copyItem.
     */
    private long fileLength;

    protected CompressedArchive(String path) {
        super();
        this.path = path;
        // format must be known before any stream is opened, since openArchive and
        // openArchiveOutput both pass it to the factory.
        detectFormat(path);
        factory = new ArchiveStreamFactory();
        // Entry names are read and written with the charset from the app settings, which decides
        // how non-ASCII names appear.
        factory.setEntryEncoding(AppImpl.appSettings.getArchiveEncoding());
    }

    /**
     * Returns null both at the end of the archive and when obj is not an ArchiveInputStream, so the
     * callers' loops simply end on a null stream.
     */
    private ArchiveEntry nextEntry(Object obj) throws IOException {
        ArchiveEntry entry = null;
        if (obj instanceof ArchiveInputStream) {
            ArchiveInputStream archiveIn = (ArchiveInputStream) obj;
            entry = archiveIn.getNextEntry();
        }
        return entry;
    }

    /**
     * Only tar entries can be built; for any other format the result is null. A negative size, as
     * addDirectory passes with -1, leaves the entry's default size, so folder entries carry no
     * byte count.
     */
    private ArchiveEntry createEntry(String format,
                                          String path, long size) {
        ArchiveEntry entry = null;
        if (format.equals("tar")) {
            entry = new TarArchiveEntry(path);
        }
        if (entry != null && size >= 0) {
            ((TarArchiveEntry) entry).setSize(size);
        }
        return entry;
    }

    /**
     * Wraps out in a compressor chosen from the archive's own file suffix, so a rewritten archive
     * keeps its outer compression. For ".pack" and ".7z" the stream is passed on unwrapped,
     * while ".lzma" and ".snappy" are refused with ArchiveException.
     */
    private ArchiveOutputStream openArchiveOutput(OutputStream out) {
        try {
            // These suffix tests are case-sensitive. The "tbz2", "tgz" and "txz" tests have no
            // dot, so they match names ending in ".tbz2", ".tgz" and ".txz".
            String filePath = new File(path).getAbsolutePath();
            if (filePath.endsWith(".bz2") || filePath.endsWith("tbz2")) {
                out = new BZip2CompressorOutputStream(out);
            } else if (filePath.endsWith(".gz") || filePath.endsWith("tgz")) {
                out = new GzipCompressorOutputStream(out);
            } else if (filePath.endsWith(".xz") || filePath.endsWith("txz")) {
                out = new XZCompressorOutputStream(out);
            } else if (filePath.endsWith(".pack")) {
            } else if (filePath.endsWith(".lzma")) {
                throw new ArchiveException("Not Support!");
            } else if (filePath.endsWith(".snappy")) {
                throw new ArchiveException("Not Support!");
            } else if (filePath.endsWith(".7z")) {
            }
            return factory.createArchiveOutputStream(format, out);
        } catch (Throwable e) {
            // Any failure, checked or not, leaves here unchecked, so callers need no throws
            // clause.
            throw sneakyThrow(e);
        }
    }

    @Override
    public int getProviderId() {
        return 8192;
    }

    /**
     * Counts everything below path in one pass: files go into item.thumbSize.x with their sizes
     * summed into item.lastAccess, folders go into item.thumbSize.y, and listener is told after
     * each change. Folders are counted from explicit directory entries and from the parent chains
     * of deeper entries, with duplicates holding folder paths already counted. item.thumbSize must
     * be non-null on entry.
     */
    private void scanDirectory(FileItem item, FileItemView args, String path,
                                             ScanListener listener, Thread thread)
            throws ArchiveException, IOException, InterruptedException {
        Set<String> duplicates = new HashSet<String>();
        ArchiveInputStream in = null;
        try {
            in = openArchive();
            ArchiveEntry entry = null;
            while ((entry = nextEntry(in)) != null) {
                // Checked once per entry: the scan ends with InterruptedException as soon as the
                // thread is interrupted or args.index stops equalling item.hashCode().
                if (thread.isInterrupted() || item.hashCode() != args.index) {
                    throw new InterruptedException();
                }
                if (TextUtils.isEmpty(entry.getName())) {
                    continue;
                }
                String thisEntryPath = FileUtils.normalizePath(entry.getName());
                // Entries rejected by BrowseActivity.isPathAllowed are left out of every count.
                if (!BrowseActivity.isPathAllowed(entry.isDirectory(), thisEntryPath)) {
                    continue;
                }
                String relative = FileUtils.toRelativePath(entry.getName());
                // Only entries strictly below path count; the appended "/" keeps a sibling such as
                // "/ab" out when path is "/a".
                if (relative.startsWith(path + "/")) {
                    List<String> entryComps = FileUtils.split(relative, '/',
                            path.length(), 2);
                    FileItem info = FileItem.create(entry
                            .isDirectory());
                    info.setSize(entry.getSize());
                    if (info.isDirectory()) {
                        duplicates.add(relative);
                        item.thumbSize.y += 1;
                        listener.onItemUpdated(item, args);
                    } else {
                        item.thumbSize.x += 1;
                        item.lastAccess += info.getSize();
                        listener.onItemUpdated(item, args);
                    }
                    // For an entry deeper than a direct child, every folder between it and path is
                    // counted once. Example with parentPath stripping the last component: path
                    // "/a" and entry "/a/b/c/f.txt" add "/a/b/c" and then "/a/b", and the loop
                    // stops on reaching "/a".
                    if (entryComps.size() > 1) {
                        String nextDirPath = FileUtils.parentPath(relative);
                        while (!nextDirPath.equals(path)) {
                            if (!duplicates.contains(nextDirPath)) {
                                duplicates.add(nextDirPath);
                                item.thumbSize.y += 1;
                                listener.onItemUpdated(item, args);
                            }
                            nextDirPath = FileUtils
                                    .parentPath(nextDirPath);
                        }
                    }
                }
            }
        } finally {
            // in stays null when openArchive throws, and the instanceof test is false for null, so
            // nothing is closed then.
            if (in instanceof ArchiveInputStream) {
                IoUtils.closeQuietly((Closeable) in);
            }
        }
    }

    /**
     * The exception from createNotSupportedException is thrown and rethrown unchecked, so this
     * never returns a folder.
     */
    @Override
    public FileItem createFolder(FileItem parentInfo, String name) {
        try {
            throw createNotSupportedException();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Always throws, like createFolder.
     */
    @Override
    public FileItem createFolderWithProgress(FileItem parentInfo, String name, ProgressListener listener) {
        try {
            throw createNotSupportedException();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Always throws; new files enter the archive through uploadStream instead.
     */
    @Override
    public FileItem createFileWithProperties(FileItem folder, String fileName,
                                             ProgressListener progressListener, Properties properties) {
        try {
            throw createNotSupportedException();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Adds stream as a new entry at dstPath by copying the existing entries plus the new one into
     * a temporary file and putting that file in the archive's place. The result is always null and
     * stream is closed in every case. The first character after the archive path, the separator,
     * is dropped to form the entry name: archive "/s/a.tar" and dstPath "/s/a.tar/d/f.txt" give
     * entry "d/f.txt" and a temp file "f.txt" in the temp directory.
     */
    @Override
    public FileItem uploadStream(InputStream stream, long streamSize, String dstPath, ProgressListener listener, Properties props) {
        try {
            String relPath = relativePath(dstPath).substring(1);
            File tmp = new File(FileUtils.getTempDir(), FileUtils.getName(dstPath));
            ArchiveInputStream in = null;
            ArchiveOutputStream out = null;

            try {
                in = openArchive();
                out = openArchiveOutput(new FileOutputStream(tmp));
                ChangeSet builder = new ChangeSet();
                // The entry's size is fixed from streamSize before any byte is copied, since a tar
                // header records it up front.
                ArchiveEntry newEntry = createEntry(format, relPath, streamSize);
                // The true flag lets the new entry replace an existing entry of the same name.
                builder.add(newEntry, stream, true);
                ChangeSetPerformer newIn = new ChangeSetPerformer(builder);
                // The archive file is swapped only when the performer reports the entry as added;
                // otherwise the original stays as it was.
                if (newIn.perform(in, out).getAddedFromChangeSet().size() > 0) {
                    File oldFile = new File(path);
                    if (!oldFile.delete()) {
                        throw new Exception("cannot delete old zip file");
                    }
                    if (!tmp.renameTo(oldFile)) {
                        throw new Exception("cannot rename modified zip file");
                    }
                }
                return null;
            } finally {
                // After a successful rename tmp no longer exists, so this delete only removes a
                // leftover temp file when something failed.
                IoUtils.closeQuietly((Closeable) stream);
                tmp.delete();
                IoUtils.closeQuietly(out);
                IoUtils.closeQuietly((Closeable) in);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public FileItem uploadLocalFile(String srcFilePath, FileType props) {
        try {
            throw createNotSupportedException();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Builds an item for entry under the caller's full path; entry must be non-null, and size is
     * copied only for files.
     */
    public FileItem toFileInfo(String fullPath, ArchiveEntry entry) {
        FileItem info = FileItem.create(entry.isDirectory());
        info.setPath(fullPath);
        info.setModified(entry.getLastModifiedDate().getTime());
        if (!info.isDirectory()) {
            info.setSize(entry.getSize());
        }
        return info;
    }

    /**
     * Returns the archive stream itself, positioned at the selected entry, so reads end where that
     * entry ends; the caller owns it and closing it closes the archive file. The first offset
     * bytes of the entry are skipped. A missing entry or any failure gives null.
     */
    @Override
    public InputStream openStream(FileItem selectedItem, long offset) {
        try {
            ArchiveInputStream in = openArchive();
            if (findEntry(selectedItem.getPath(), in) != null) {
                if (offset > 0) {
                    in.skip(offset);
                }
                return in;
            }
            IoUtils.closeQuietly((Closeable) in);
        } catch (Exception e) {
        }
        return null;

    }

    /**
     * Builds the direct children of path in one pass. A direct child entry becomes an item; a
     * deeper entry whose first name has no item yet creates a folder item whose size is then used
     * as a count of distinct names seen under it. map is keyed by child name, so a later entry
     * with the same name replaces the earlier item.
     */
    @Override
    public List listFolder(String path) throws ArchiveException,
            IOException, InterruptedException {
        List<FileItem> list;
        FileItem parentItem = fileProvider.findItem(this.path);
        // When the provider reports the archive path itself as a folder, nothing is read and the
        // listing is empty.
        if (parentItem != null && parentItem.isDirectory()) {
            list = new ArrayList<FileItem>(0);
        } else {
            String dirPath = relativePath(path);
            Map<String, FileItem> map = new HashMap<String, FileItem>();
            Set<String> names = new HashSet<String>();
            ArchiveInputStream in = null;
            Thread thread = Thread.currentThread();
            try {
                in = openArchive();
                ArchiveEntry entry = null;
                while ((entry = nextEntry(in)) != null) {
                    if (thread.isInterrupted()) {
                        // An interrupt ends the pass early, and the children gathered so far are
                        // still returned.
                        break;
                    }
                    if (TextUtils.isEmpty(entry.getName())) {
                        continue;
                    }
                    String thisPath = FileUtils.toRelativePath(entry
                            .getName());
                    // The code uses comps.get(0) as the child name directly below dirPath; a
                    // single component means the entry is itself that child.
                    if (thisPath.startsWith(dirPath + "/")) {
                        List<String> comps = FileUtils.split(thisPath, '/',
                                dirPath.length(), 2);
                        String folderOrFile = comps.get(0);
                        FileItem info = null;
                        if (comps.size() == 1) {
                            info = FileItem.create(entry
                                    .isDirectory());
                            info.marked = true;
                            map.put(folderOrFile, info);
                        } else {
                            info = map.get(folderOrFile);
                            if (info == null) {
                                info = FileItem.create(true);
                                info.marked = true;
                                map.put(folderOrFile, info);
                                // Starts at 1 for the entry that revealed the folder. Example:
                                // "d/x" then "d/y" directly under it, with no "d" entry, leave one
                                // folder "d" of size 2.
                                info.setSize(1);
                                String sub = comps.get(0)
                                        + "/" + comps.get(1);
                                names.add(sub);
                            } else {
                                if (thisPath.startsWith(dirPath + "/"
                                        + folderOrFile + "/")) {
                                    String sub = comps.get(0)
                                            + "/" + comps.get(1);
                                    if (!names.contains(sub)) {
                                        info.setSize(info.getSize() + 1);
                                        names.add(sub);
                                    }
                                }
                                // Clearing info keeps this deeper entry from overwriting the
                                // folder's date and path below.
                                info = null;
                            }
                        }
                        if (info != null) {
                            info.setModified(entry.getLastModifiedDate().getTime());
                            // The item's date comes from the entry that created it, and its path
                            // is the listed path plus the child name.
                            info.setPath(path + "/" + folderOrFile);
                            if (!info.isDirectory()) {
                                info.setSize(entry.getSize());
                            }
                        }

                    }
                }
            } catch (Exception e) {
                // An interrupt inside the archive reader arrives as an exception caused by
                // InterruptedException; it is rethrown bare so callers handle one type.
                if (e.getCause() instanceof InterruptedException) {
                    throw new InterruptedException();
                }
                throw e;
            } finally {
                if (in instanceof ArchiveInputStream) {
                    IoUtils.closeQuietly((Closeable) in);
                }
            }
            // HashMap order, so the list comes back unsorted.
            list = new ArrayList<FileItem>(map.values());
        }
        return list;
    }

    /**
     * The archive root (an empty relative path), or a path for which relativePath threw, gets a
     * zero Point and is marked without reading the archive; any other item gets a full
     * scanDirectory pass.
     */
    @Override
    public void fetchItemsInto(FileItem item, FileItemView args, ScanListener listener)
            throws ArchiveException, IOException, InterruptedException {
        String relPath = null;
        try {
            relPath = relativePath(item.getPath());
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(relPath)) {
            item.thumbSize = new Point();
            item.marked = true;
        } else {
            // thumbSize is created here only in analyzed view mode, and scanDirectory writes into
            // it.
            if (args.viewMode.isAnalyzed() && item.thumbSize == null) {
                item.thumbSize = new Point();
            }
            scanDirectory(item, args, relPath, listener, Thread.currentThread());
        }
    }

    @Override
    public void attachProvider(FileSystemApi fileProvider) {
        this.fileProvider = fileProvider;
    }

    /**
     * Hands callback, one at a time, each file entry at any depth below path whose name matches
     * query under mode and whose date and size fit the bounds. An empty query accepts every name.
     */
    @Override
    public void search(String path, String query, boolean recursive,
                                   SearchMode mode, List extensions, boolean includeExtensions,
                                   long maxModified, long minModified, long minSize, long maxSize,
                                   ItemCallback callback) throws ArchiveException, IOException, InterruptedException {
        FileItem item = fileProvider.findItem(this.path);
        if (item != null && item.isDirectory()) {
            return;
        }
        String dirPath = relativePath(path);
        ArchiveInputStream in = null;
        try {
            in = openArchive();
            Pattern queryPattern = null;
            // The pattern is compiled once before the loop; an invalid pattern ends the search
            // with no results rather than an exception.
            if (mode == SearchMode.REGEX) {
                try {
                    queryPattern = Pattern.compile(query, 0);
                } catch (Exception e) {
                    return;
                }
            }
            ArchiveEntry entry = null;
            Thread thread = Thread.currentThread();
            while ((entry = nextEntry(in)) != null) {
                if (thread.isInterrupted()) {
                    break;
                }
                if (TextUtils.isEmpty(entry.getName())) {
                    continue;
                }
                String entryPath = FileUtils.toRelativePath(entry
                        .getName());
                if (entryPath.startsWith(dirPath + "/")) {
                    String fileName = FileUtils.getName(entryPath);
                    if (!TextUtils.isEmpty(query)) {
                        switch (mode) {
                            case PREFIX:
                                // Name tests lowercase both sides, so matching ignores case in
                                // each mode except REGEX, which follows the pattern as written.
                                if (!fileName.toLowerCase().startsWith(query.toLowerCase())) {
                                    continue;
                                }
                                break;
                            case SUFFIX:
                                if (!fileName.toLowerCase().endsWith(query.toLowerCase())) {
                                    continue;
                                }
                                break;
                            case WHOLE:
                                if (!fileName.equalsIgnoreCase(query.toLowerCase())) {
                                    continue;
                                }
                                break;
                            case REGEX:
                                if (!FileUtils.matchesPattern(queryPattern, fileName)) {
                                    continue;
                                }
                                break;
                            default:
                                if (!fileName.toLowerCase().contains(query.toLowerCase())) {
                                    continue;
                                }
                                break;
                        }
                    }
                    // Directory entries never match. A zero maxModified or maxSize means no upper
                    // bound, while minModified and minSize always apply, so zero there accepts
                    // every non-negative value.
                    if (entry.isDirectory()
                            || (maxModified > 0 && entry.getLastModifiedDate().getTime() > maxModified)
                            || entry.getLastModifiedDate().getTime() < minModified
                            || (maxSize > 0 && entry.getSize() > maxSize)
                            || entry.getSize() < minSize) {
                        continue;
                    }
                    FileItem info = FileItem.create(false);
                    info.setModified(entry.getLastModifiedDate().getTime());
                    // Example: path "/s/a.tar/d", dirPath "/d" and entry "/d/x/y.txt" give
                    // "/s/a.tar/d/x/y.txt".
                    info.setPath(path + entryPath.substring(dirPath.length()));
                    info.setSize(entry.getSize());
                    if (callback != null) {
                        callback.onItemReceived(info);
                    }
                }
            }
        } catch (Exception e) {
            if (e.getCause() instanceof InterruptedException) {
                throw new InterruptedException();
            }
            throw e;
        } finally {
            if (in instanceof ArchiveInputStream) {
                IoUtils.closeQuietly((Closeable) in);
            }
        }
    }

    /**
     * Removes item from the archive, a folder together with everything under it through deleteDir,
     * by rewriting into a temporary file. Returns false when no entry was deleted and the archive
     * is left as it was, true once the rewritten file has replaced it.
     */
    @Override
    public boolean setItemAttributes(FileItem item, DeleteMode mode, ProgressListener listener) {
        try {
            // The entry name is the path inside the archive without its leading separator, as in
            // uploadStream.
            String relPath = relativePath(item.getPath()).substring(1);
            File tmp = new File(FileUtils.getTempDir(), FileUtils.getName(item
                    .getPath()));
            ArchiveInputStream in = null;
            ArchiveOutputStream out = null;
            try {
                in = openArchive();
                out = openArchiveOutput(new FileOutputStream(tmp));
                ChangeSet builder = new ChangeSet();
                if (item.isDirectory()) {
                    builder.deleteDir(relPath);
                } else {
                    builder.delete(relPath);
                }
                ChangeSetPerformer newIn = new ChangeSetPerformer(builder);
                if (newIn.perform(in, out).getDeleted().size() > 0) {
                    File oldFile = new File(path);
                    if (!oldFile.delete()) {
                        throw new Exception("cannot delete old zip file");
                    }
                    if (!tmp.renameTo(oldFile)) {
                        throw new Exception("cannot rename modified zip file");
                    }
                } else {
                    return false;
                }
            } finally {
                tmp.delete();
                IoUtils.closeQuietly(out);
                IoUtils.closeQuietly((Closeable) in);
            }
            return true;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes the selected local files and folders into out as a new archive; selected paths that
     * no longer exist are skipped. zipOut.finish() is called after all entries are written and before
     * the stream is closed.
     */
    @Override
    public boolean writeFileRange(OutputStream out, List selection, int transferValue,
                                                     long id, String tempFileName, ProgressListener progressListener, ProgressListener listener) {
        ArchiveOutputStream zipOut = null;
        try {
            zipOut = openArchiveOutput(out);
            // Each selected item is added with "" as parent, so it sits at the archive root under
            // its own name.
            for (FileItem itemInfo : (List<FileItem>) selection) {
                File file = new File(itemInfo.getPath());
                if (file.exists()) {
                    if (file.isDirectory()) {
                        addDirectory(file, "", zipOut,
                                progressListener, listener);
                    } else {
                        addFile(file, "", zipOut, progressListener,
                                listener);
                    }
                }
            }
            zipOut.finish();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        } finally {
            IoUtils.closeQuietly(zipOut);
            AppImpl.runGc();
        }
        return true;
    }

    private void addDirectory(File folder, String parentPath, ArchiveOutputStream zipOut,
                              ProgressListener progressListener, ProgressListener listener) throws IOException {
        // A top-level folder is called with "" as parentPath; tar drops the leading "/" of "/d".
        // The trailing "/" marks the entry as a folder.
        String dirPath = parentPath + "/" + folder.getName();
        ArchiveEntry entry = createEntry(format, dirPath + "/", -1);
        zipOut.putArchiveEntry(entry);
        zipOut.closeArchiveEntry();
        // listFiles returns null for a folder it cannot read; only the folder's own entry is
        // written then.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File file : children) {
                if (file.isDirectory()) {
                    addDirectory(file, dirPath, zipOut, progressListener,
                            listener);
                } else {
                    addFile(file, dirPath, zipOut, progressListener, listener);
                }
            }
        }
    }

    /**
     * Writes one file as an entry under parentPath, reporting it to listener before its bytes are
     * copied and progress to progressListener while copying.
     */
    private void addFile(File file, String parentPath, ArchiveOutputStream zipOut,
                         ProgressListener progressListener, ProgressListener listener) {
        try {
            InputStream is = null;
            if (listener != null) {
                listener.onStatus(file.getPath(), file.isDirectory());
            }
            String filePath = parentPath + "/" + file.getName();
            // A tar entry's size goes into its header before the data, so it is taken from
            // file.length() now.
            ArchiveEntry entry = createEntry(format, filePath, file.length());
            zipOut.putArchiveEntry(entry);
            try {
                is = new FileInputStream(file);
                IoUtils.copyStream(is, zipOut, 8192, progressListener, false, null);
            } finally {
                // The entry is closed and the input released even when the copy fails; the failure
                // still propagates.
                zipOut.closeArchiveEntry();
                IoUtils.closeQuietly((Closeable) is);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Extracts the archive's entries into dstDirPath, creating folders as needed and reporting
     * each written file and created folder to entryListener. Returns true or throws.
     */
    @Override
    public boolean copyItem(String srcPath, String dstDirPath, ProgressListener listener, ProgressListener entryListener) {
        try {
            ArchiveInputStream in = null;
            try {
                relativePath(srcPath);
                in = openArchive();
                String basePath = new File(dstDirPath).getCanonicalPath();
                for (ArchiveEntry entry; (entry = nextEntry(in)) != null; ) {
                    String path = dstDirPath
                            + FileUtils.toRelativePath(entry.getName());
                    File dst = new File(path);
                    // An entry whose canonical target lies outside the destination is skipped
                    // rather than written.
                    if (!isWithin(basePath, dst)) {
                        continue;
                    }
                    if (entry.isDirectory()) {
                        createDirectories(dst, entryListener);
                    } else {
                        createDirectories(dst.getParentFile(), entryListener);
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(dst);
                            // Reading in yields only the current entry's bytes, so each copy stops
                            // at the end of that entry.
                            IoUtils.copyStream(in, out, fileLength, 8192,
                                    listener, false, null);
                        } finally {
                            IoUtils.closeQuietly(out);
                        }
                        if (entryListener != null) {
                            entryListener.onStatus(dst.getAbsolutePath(), dst
                                    .isDirectory());
                        }
                    }
                }
            } finally {
                IoUtils.closeQuietly((Closeable) in);
                AppImpl.runGc();
            }
            return true;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing. Example with base "/sdcard/out":
     * "/sdcard/out/../x" resolves to "/sdcard/x" and fails, "/sdcard/outer/x" also fails because
     * the prefix ends in a separator, and the base itself passes.
     */
    private static boolean isWithin(String basePath, File file) throws IOException {
        String filePath = file.getCanonicalPath();
        // A canonical base ends in a separator only when it is a root such as "/", which is then
        // used as is.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * Creates path and any missing ancestors, reporting each created directory to listener in
     * top-down order. A null parent (reaching a filesystem root that does not exist) would throw,
     * and a mkdir that fails ends the loop without creating path.
     */
    private void createDirectories(File path, ProgressListener listener) {
        while (!path.exists()) {
            if (!path.getParentFile().exists()) {
                createDirectories(path.getParentFile(), listener);
            }
            if (!path.mkdir()) {
                break;
            }
            if (listener != null) {
                listener.onStatus(path.getAbsolutePath(), path.isDirectory());
            }
        }
    }

    /**
     * Always returns false without touching the archive.
     */
    @Override
    public boolean deleteItem(String path) {
        return false;
    }

    @Override
    public FileItem resolveItem(String path) {
        try {
            throw createNotSupportedException();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /** Reads in up to the entry at fullPath, so that in then gives its bytes; null when it has none. */
    private ArchiveEntry findEntry(String fullPath, ArchiveInputStream in) throws IOException {
        String relPath = relativePath(fullPath);
        for (ArchiveEntry entry; (entry = nextEntry(in)) != null; ) {
            if (FileUtils.toRelativePath(entry.getName()).equals(relPath)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Any failure, including one from getItemInfo, gives null; the caller owns and must close the
     * returned stream.
     */
    @Override
    public InputStream downloadFile(String path) {
        InputStream in = null;
        try {
            in = openStream(getItemInfo(path), 0);
        } catch (Exception e) {

        }
        return in;
    }

    /**
     * A missing entry makes toFileInfo fail on null, and the catch turns that, like any read
     * error, into a null result. The stream is closed either way.
     */
    @Override
    public FileItem findItem(String path) {
        FileItem info = null;
        ArchiveInputStream in = null;
        try {
            in = openArchive();
            info = toFileInfo(path, findEntry(path, in));
        } catch (Exception e) {
        } finally {
            IoUtils.closeQuietly((Closeable) in);
        }
        return info;
    }

    /**
     * path must start with this.path. Example: with "/s/a.tar" as archive path, "/s/a.tar/d/f"
     * gives "/d/f" and "/s/a.tar" itself gives "".
     */
    private String relativePath(String path) {
        return path.substring(this.path.length());
    }

    // DETECTION

    private void detectFormat(String name) {
        name = name.toLowerCase();
        if (name.endsWith(".bz2") || name.endsWith(".gz") || name.endsWith(".xz") || name.endsWith(".pack") || name.endsWith(".lzma")) {
            name = name.substring(0, name.lastIndexOf("."));
        }
        if (name.endsWith(".tar") || name.endsWith(".tgz") || name.endsWith(".tbz2") || name.endsWith(".txz")) {
            format = "tar";
        }
    }

    /**
     * Each call opens a new stream over the whole file and refreshes fileLength; every caller must
     * close what it gets.
     */
    private ArchiveInputStream openArchive()
            throws ArchiveException, IOException {
        File file = new File(path);
        fileLength = file.length();
        ArchiveInputStream ain = factory.createArchiveInputStream(format, decompressed(file));
        if (file.getName().endsWith(".gz") || file.getName().endsWith(".tgz")) {
        } else if (file.getName().endsWith(".bz2") || file.getName().endsWith(".tbz2")) {
        }
        return ain;
    }

    // The file unwrapped from its outer compression (gz, bz2, xz, ...) when it has one.
    private static InputStream decompressed(File file) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            return new CompressorStreamFactory().createCompressorInputStream(in);
        } catch (CompressorException e) {
            return in;
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
