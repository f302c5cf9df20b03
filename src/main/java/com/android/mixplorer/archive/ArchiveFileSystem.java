/*
 * Presents a zip archive as a browsable file system through zip4j, where a path is the archive's
 * own file path followed by "/"-separated entry names; stripArchivePrefix and nameOf bring both
 * sides to the same "/name" form before they are compared. Listing, search and counting scan every
 * file header and derive folders from name prefixes, so folders with no entry of their own still
 * appear. Uploads, folder creation, deletion and zip creation are refused when the archive file
 * was not writable at construction, and reads reapply the stored password before opening an entry.
 * Extraction copies entries to a local folder, creating parents as it goes.
 */
package com.android.mixplorer.archive;

import android.graphics.Point;
import android.text.TextUtils;

import com.android.cloud.ProgressInputStream;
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
import com.android.util.IoUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.unzip.UnzipUtil;
import net.lingala.zip4j.util.Zip4jUtil;

public class ArchiveFileSystem extends AbstractFileSystem {
    private String password;
    private ZipFile archive;
    private boolean writable;
    private FileSystemApi fileProvider;

    /**
     * Errors are swallowed; writable is computed before the ZipFile is built, so it is set even
     * when opening fails.
     */
    protected ArchiveFileSystem(String path, String pass) {
        try {
            writable = FileUtils.canWrite(path);
            archive = new ZipFile(path);
            setPassword(pass);
            // Entry names are decoded with the charset chosen in the app settings.
            archive.setFileNameCharset(AppImpl.appSettings.getArchiveEncoding());
        } catch (Exception e) {
        }
    }

    /**
     * Builds zip4j parameters for adding one entry at path: the archive prefix is dropped, the
     * parent below the root becomes rootFolderInZip (null at top level), and the name loses its
     * leading slash and gains a trailing "/" for folders; e.g. archive "/sd/a.zip" and path
     * "/sd/a.zip/docs/x.txt" give root "docs" and name "docs/x.txt".
     */
    private ZipParameters createEntry(String path, boolean folder) {
        final ZipParameters params = new ZipParameters();
        // Every entry added this way gets the same method and the mid-range level 5.
        params.setCompressionMethod(8);
        params.setCompressionLevel(5);
        path = stripArchivePrefix(path);
        final String parentPath = FileUtils.getParent(path).substring(1);
        if (parentPath.equals("")) {
            params.setRootFolderInZip((String) null);
        } else {
            params.setRootFolderInZip(parentPath);
        }
        path = path.substring(1);
        params.setFileNameInZip(folder ? path + "/" : path);
        // Tells zip4j the data comes from a stream, as addStream and addFolder callers here supply
        // it.
        params.setSourceExternalStream(true);
        return params;
    }

    /**
     * Adds files to thumbSize.x, folders to thumbSize.y and file sizes to lastAccess for
     * everything under path, reporting each change; stops with InterruptedException once the
     * thread is interrupted or params now shows another item.
     */
    private void countEntries(FileItem item, FileItemView params, String path, ScanListener withListener, Thread th) throws InterruptedException, ZipException {
        // Folder names already counted, so a folder that has its own entry and is also reached as
        // a parent of deeper entries adds one to y, not two.
        final Set<String> cache = new HashSet<String>();
        for (FileHeader e : (List<FileHeader>) archive.getFileHeaders()) {
            // A changed params.index means the view now shows another item, so the count is
            // abandoned.
            if (th.isInterrupted() || item.hashCode() != params.index)
                throw new InterruptedException();

            if (nameOf(e).startsWith(path + "/")) {
                final String myName = FileUtils.normalizeName(FileUtils.getName(nameOf(e)));
                // Entries refused by isPathAllowed are skipped entirely, parents included.
                if (BrowseActivity.isPathAllowed(e.isDirectory(), myName)) {
                    // More than one part means the entry lies below a subfolder of path rather
                    // than directly in it.
                    final List<String> parts = FileUtils.split(nameOf(e), '/', path.length(), 2);
                    final FileItem i = FileItem.create(e.isDirectory());
                    i.setSize(e.getUncompressedSize());

                    if (i.isDirectory()) {
                        cache.add(nameOf(e));
                        item.thumbSize.y++;
                        withListener.onItemUpdated(item, params);
                    } else {
                        item.thumbSize.x++;
                        item.lastAccess += i.getSize();
                        withListener.onItemUpdated(item, params);
                    }

                    // Count every intermediate folder that has no entry of its own
                    if (parts.size() > 1) {
                        String parent = FileUtils.getParent(nameOf(e));
                        // Walks up until path itself; startsWith(path + "/") above guarantees path
                        // is an ancestor. E.g. path "/docs" and entry "/docs/a/b/c.txt" count
                        // "/docs/a/b" and "/docs/a" once each.
                        while (!parent.equals(path)) {
                            if (!cache.contains(parent)) {
                                cache.add(parent);
                                item.thumbSize.y++;
                                withListener.onItemUpdated(item, params);
                            }
                            parent = FileUtils.getParent(parent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates missing parents first, recursively, and reports each folder actually made.
     */
    private void createDirectories(File f, ProgressListener pl) {
        try {
            if (!f.exists()) {
                if (!f.getParentFile().exists()) {
                    createDirectories(f.getParentFile(), pl);
                }
                // Only a folder actually created by this call is reported.
                if (f.mkdir()) {
                    if (pl != null) {
                        pl.onStatus(f.getAbsolutePath(), f.isDirectory());
                    }
                }
            }
        } catch (Throwable t) {
            // Checked and unchecked errors leave unchanged through rethrow.
            throw rethrow(t);
        }
    }

    /**
     * Writes a folder entry for dir, then its children under the in-zip folder n, recursing with n
     * extended by each subfolder name. params is shared and mutated, so rootFolderInZip is reset
     * to n before each child because a nested call leaves it pointing at the deeper folder.
     */
    private void addDirectory(File dir, String n, ZipOutputStream zip, ZipParameters params, ProgressListener pl, ProgressListener spl) throws IOException, ZipException {
        zip.putNextEntry(dir, params);
        zip.closeEntry();
        // listFiles gives null for an unreadable folder; then only the folder entry itself is
        // written.
        File[] fl = dir.listFiles();
        if (fl != null) {
            for (File el : fl) {
                params.setRootFolderInZip(n);
                if (el.isDirectory()) {
                    addDirectory(el, n + "/" + el.getName(), zip, params, pl, spl);
                } else {
                    addFile(el, zip, params, pl, spl);
                }
            }
        }
    }

    /**
     * spl gets the file path before its entry starts, pl gets byte progress during the copy.
     */
    private void addFile(File f, ZipOutputStream zip, ZipParameters params, ProgressListener pl, ProgressListener spl) throws IOException, ZipException {
        FileInputStream is = null;
        if (spl != null) {
            spl.onStatus(f.getPath(), f.isDirectory());
        }
        zip.putNextEntry(f, params);
        try {
            is = new FileInputStream(f);
            IoUtils.copyStream(is, zip, 16384, pl, false, null);
        } finally {
            // The entry is closed and the input stream released even when the copy fails.
            zip.closeEntry();
            IoUtils.closeQuietly((Closeable) is);
        }
    }

    /** The entry's path below the archive as the paths here give it: "/docs" for zip4j's "docs/". */
    private static String nameOf(FileHeader entry) {
        String name = entry.getFileName();
        return "/" + (name.endsWith("/") ? name.substring(0, name.length() - 1) : name);
    }

    /** The entry at a path below the archive ("/a.zip/docs" finds "docs" or the folder "docs/"). */
    private FileHeader findEntry(String path) throws ZipException {
        String name = stripArchivePrefix(path);
        // "" or "/" is the archive root, which has no entry.
        if (name.length() < 2) {
            return null;
        }
        FileHeader entry = archive.getFileHeader(name.substring(1));
        // Folders are stored with a trailing "/", so the bare name is tried first, then the folder
        // form.
        return entry != null ? entry : archive.getFileHeader(name.substring(1) + "/");
    }

    /**
     * Only the length of the archive path is cut off; the prefix is not compared, and a path
     * shorter than it makes substring throw.
     */
    private String stripArchivePrefix(final String path) {
        return path.substring(archive.getFile().getPath().length());
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved before the prefix test;
     * appending the separator keeps "/out2/x" from passing for base "/out".
     */
    private static boolean isInsideFolder(final File base, final File f) throws IOException {
        final String basePath = base.getCanonicalPath();
        final String filePath = f.getCanonicalPath();
        final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    @Override
    public int getProviderId() {
        return 16384;
    }

    /**
     * Writes a copy of r's contents under name in r's parent folder, then removes r's entries, so
     * r ends up under the new name; a folder item is refused.
     */
    @Override
    public FileItem createFolder(FileItem r, String name) {
        try {
            if (r.isDirectory()) {
                throw createNotSupportedException();
            }
            FileItem newF = createFileWithProperties(r, r.getParentDir() + "/" + name, null, null);
            if (newF != null) {
                setItemAttributes(r, DeleteMode.NORMAL, null);
            }
            return newF;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Same as createFolder, except that name is used as the full target path and pl receives
     * progress.
     */
    @Override
    public FileItem createFolderWithProgress(FileItem r, String name, ProgressListener pl) {
        try {
            if (r.isDirectory()) {
                throw createNotSupportedException();
            }
            FileItem newF = createFileWithProperties(r, name, pl, null);
            if (newF != null) {
                setItemAttributes(r, DeleteMode.NORMAL, pl);
            }
            return newF;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public FileItem createFileWithProperties(FileItem archive, String path, ProgressListener pl, Properties props) {
        final InputStream is = openStream(archive, 0L);
        return uploadStream(is, archive.getSize(), path, pl, null);
    }

    @Override
    public FileItem uploadStream(InputStream is, long fsize, String path, ProgressListener pl, Properties props) {
        try {
            if (!writable)
                throw createNotSupportedException();

            try {
                final FileHeader existingEntry = findEntry(path);
                if (existingEntry != null) {
                    archive.removeFile(existingEntry);
                    archive.addStream(new ProgressInputStream(is, new ProgressForwarder(this, pl)), createEntry(path, false));
                } else {
                    archive.addStream(new ProgressInputStream(is, new ProgressForwarder(this, pl)), createEntry(path, false));
                }
                // Reads the entry back so the returned item carries the stored time, size and
                // encryption flag.
                return toFileItem(path, findEntry(path));
            } finally {
                IoUtils.closeQuietly((Closeable) is);
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public FileItem uploadLocalFile(String path, FileType ti) {
        try {
            if (!writable)
                throw createNotSupportedException();

            FileHeader entry = findEntry(path);
            if (entry != null && !entry.isDirectory()) {
                return null;
            }
            final File unaesFile = FileUtils.getTempFile(FileUtils.getName(FileUtils.normalizePath(path)), ti);
            try {
                final InputStream is = new FileInputStream(unaesFile);
                return uploadStream(is, unaesFile.length(), path, null, null);
            } finally {
                // The temp file is deleted even when the upload fails; uploadStream has already
                // closed its stream.
                IoUtils.deleteRecursively(unaesFile);
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * entry must not be null; findItem relies on the resulting exception to return null for a
     * missing path.
     */
    public FileItem toFileItem(String path, FileHeader entry) {
        final FileItem d = FileItem.create(entry.isDirectory());
        d.setPath(path);
        // zip headers keep DOS time, converted here to Java milliseconds.
        d.setModified(Zip4jUtil.dosToJavaTme(entry.getLastModFileTime()));

        if (!d.isDirectory()) {
            d.setSize(entry.getUncompressedSize());
        }
        d.setEncrypted(entry.isEncrypted());
        return d;
    }

    @Override
    public InputStream openStream(FileItem f, long start) {
        try {
            final FileHeader entry = findEntry(f.getPath());
            if (entry != null) {
                // Re-apply the password before reading
                setPassword(password);
                final InputStream is = archive.getInputStream(entry);
                // Skipping happens on the decompressed stream, so start counts uncompressed bytes.
                is.skip(start);
                return is;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    @Override
    public List listFolder(String p) {
        try {
            FileItem me = fileProvider.findItem(archive.getFile().getPath());
            // When the provider reports the archive path itself as a folder, the listing is empty.
            if (me == null || !me.isDirectory()) {
                final String entryPath = stripArchivePrefix(p);
                List<FileItem> result;
                Map<String, FileItem> map = new HashMap<String, FileItem>();
                Set<String> cache = new HashSet<String>();
                Thread th = Thread.currentThread();

                try {
                    for (FileHeader z : (List<FileHeader>) archive.getFileHeaders()) {
                        if (th.isInterrupted()) {
                            break;
                        }

                        if (nameOf(z).startsWith(entryPath + "/")) {
                            final List<String> parts = FileUtils.split(nameOf(z), '/', entryPath.length(), 2);
                            final String it = parts.get(0);
                            FileItem f = null;
                            if (parts.size() == 1) {
                                f = FileItem.create(z.isDirectory());
                                f.marked = true;
                                map.put(it, f);
                            } else {
                                // Deeper entry: show its first-level folder and count distinct children
                                f = map.get(it);
                                if (f == null) {
                                    f = FileItem.create(true);
                                    f.marked = true;
                                    map.put(it, f);
                                    f.setSize(1L);
                                    cache.add(it + "/" + parts.get(1));
                                } else {
                                    if (nameOf(z).startsWith(entryPath + "/" + it + "/")) {
                                        final String key = it + "/" + parts.get(1);
                                        if (!cache.contains(key)) {
                                            f.setSize(f.getSize() + 1L);
                                            cache.add(key);
                                        }
                                    }
                                    // Cleared so the existing item's time and path are not
                                    // overwritten by a deeper entry.
                                    f = null;
                                }
                            }
                            if (f != null) {
                                f.setModified(Zip4jUtil.dosToJavaTme(z.getLastModFileTime()));
                                f.setPath(p + "/" + it);
                                if (!f.isDirectory()) {
                                    f.setSize(z.getUncompressedSize());
                                }
                                f.setEncrypted(z.isEncrypted());
                            }
                        }
                    }
                } catch (ZipException ex) {
                    // An interrupted read becomes InterruptedException, zip4j codes 4 and 6 become
                    // readable not-an-archive and corrupted-archive messages, and any other code
                    // is rethrown as is.
                    if (ex.getCause() instanceof InterruptedException) {
                        throw new InterruptedException();
                    } else if (ex.getCode() == 4) {
                        throw new Exception(StringResources.getPlainString(R.string.not_archive_file));
                    } else if (ex.getCode() == 6) {
                        throw new Exception(StringResources.getPlainString(R.string.corrupted_archive_file));
                    }
                    throw ex;
                }
                result = new ArrayList<FileItem>(map.values());
                return result;
            } else {
                return new ArrayList<FileItem>(0);
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public void fetchItemsInto(FileItem item, FileItemView params, ScanListener withListener) throws InterruptedException, ZipException {
        String path = null;
        try {
            path = stripArchivePrefix(item.getPath());
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(path)) {
            // Archive root
            item.thumbSize = new Point();
            item.marked = true;
        } else {
            // A count point is created only in analyzed view mode when the item has none.
            if (params.viewMode.isAnalyzed() && item.thumbSize == null) {
                item.thumbSize = new Point();
            }
            countEntries(item, params, path, withListener, Thread.currentThread());
        }
    }

    @Override
    public void attachProvider(FileSystemApi owner) {
        fileProvider = owner;
    }

    @Override
    public void search(String path, String query, boolean recursive, SearchMode mode, List extensions, boolean includeExtensions, long maxModified, long minModified, long minSize, long maxSize, ItemCallback callback) {
        try {
            FileItem me = fileProvider.findItem(archive.getFile().getPath());
            if (me == null || !me.isDirectory()) {
                final String entryPath = stripArchivePrefix(path);
                Pattern pattern = null;
                if (mode == SearchMode.REGEX) {
                    try {
                        pattern = Pattern.compile(query, 0);
                    } catch (Exception ex) {
                        // An invalid pattern ends the search with no results and no error.
                        return;
                    }
                }

                Thread th = Thread.currentThread();
                try {
                    for (FileHeader z : (List<FileHeader>) archive.getFileHeaders()) {
                        if (th.isInterrupted()) {
                            break;
                        }

                        if (nameOf(z).startsWith(entryPath + "/")) {
                            String name = FileUtils.getName(nameOf(z));
                            boolean match = true;
                            // An empty query matches every entry.
                            if (!TextUtils.isEmpty(query)) {
                                switch (mode) {
                                    case PREFIX: {
                                        match = name.toLowerCase().startsWith(query.toLowerCase());
                                        break;
                                    }
                                    case SUFFIX: {
                                        match = name.toLowerCase().endsWith(query.toLowerCase());
                                        break;
                                    }
                                    case WHOLE: {
                                        match = name.equalsIgnoreCase(query.toLowerCase());
                                        break;
                                    }
                                    case REGEX: {
                                        match = FileUtils.matchesPattern(pattern, name);
                                        break;
                                    }
                                    default: {
                                        match = name.toLowerCase().contains(query.toLowerCase());
                                        break;
                                    }
                                }
                            }
                            if (match) {
                                final long modified = Zip4jUtil.dosToJavaTme(z.getLastModFileTime());
                                // A zero maxModified or maxSize means no upper bound; minimums always
                                // apply.
                                if (((maxModified > 0L && modified > maxModified) || (modified < minModified)) || ((maxSize > 0L && z.getUncompressedSize() > maxSize) || (z.getUncompressedSize() < minSize))) {
                                    continue;
                                }

                                final FileItem d = FileItem.create(z.isDirectory());
                                d.setModified(modified);
                                // Keeps the caller's path and appends the remainder: path
                                // "/sd/a.zip/docs" and entry "/docs/x/y.txt" give
                                // "/sd/a.zip/docs/x/y.txt".
                                d.setPath(path + nameOf(z).substring(entryPath.length()));
                                if (!z.isDirectory()) {
                                    d.setSize(z.getUncompressedSize());
                                }
                                d.setEncrypted(z.isEncrypted());
                                if (callback != null) {
                                    callback.onItemReceived(d);
                                }
                            }
                        }
                    }
                } catch (ZipException ex) {
                    if (ex.getCause() instanceof InterruptedException) {
                        throw new InterruptedException();
                    } else if (ex.getCode() == 4) {
                        throw new Exception(StringResources.getPlainString(R.string.not_archive_file));
                    } else if (ex.getCode() == 6) {
                        throw new Exception(StringResources.getPlainString(R.string.corrupted_archive_file));
                    }
                    throw ex;
                }
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public boolean setItemAttributes(FileItem item, DeleteMode mode, ProgressListener pl) {
        try {
            if (!writable)
                throw createNotSupportedException();
            final String name = stripArchivePrefix(item.getPath());
            boolean removed = false;
            setPassword(password);
            // A folder goes with every entry below it, whether it has an entry of its own or not.
            for (FileHeader entry : new ArrayList<FileHeader>((List<FileHeader>) archive.getFileHeaders())) {
                if (nameOf(entry).equals(name) || nameOf(entry).startsWith(name + "/")) {
                    archive.removeFile(entry);
                    removed = true;
                }
            }
            return removed;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public boolean writeFileRange(OutputStream os, List files, int lvl, long skip, String pwd, ProgressListener pl, ProgressListener spl) {
        try {
            if (!writable)
                throw createNotSupportedException();
            ZipOutputStream zip = null;
            try {
                zip = new ZipOutputStream(os);
                final ZipParameters params = new ZipParameters();
                params.setRootFolderInZip((String) null);
                params.setCompressionMethod(8);
                // lvl 0 switches the method to 0 and sets no level; 1 to 5 give levels 1, 3, 5, 7
                // and 9; any other value keeps method 8 with the default level.
                switch (lvl) {
                    case 0: {
                        params.setCompressionMethod(0);
                        break;
                    }
                    case 1: {
                        params.setCompressionLevel(1);
                        break;
                    }
                    case 2: {
                        params.setCompressionLevel(3);
                        break;
                    }
                    case 3: {
                        params.setCompressionLevel(5);
                        break;
                    }
                    case 4: {
                        params.setCompressionLevel(7);
                        break;
                    }
                    case 5: {
                        params.setCompressionLevel(9);
                        break;
                    }
                }
                if (!TextUtils.isEmpty(pwd)) {
                    params.setEncryptionMethod(99);
                    params.setAesKeyStrength(3);
                    params.setEncryptFiles(true);
                    params.setPassword(pwd);
                }
                for (Object o : files) {
                    final FileItem f = (FileItem) o;
                    // Reset so each top-level item lands at the zip root whatever addDirectory
                    // left behind.
                    params.setRootFolderInZip((String) null);
                    File el = new File(f.getPath());
                    // Paths that no longer exist are skipped without error.
                    if (el.exists()) {
                        if (el.isDirectory()) {
                            addDirectory(el, el.getName(), zip, params, pl, spl);
                        } else {
                            addFile(el, zip, params, pl, spl);
                        }
                    }
                }
                // finish writes the zip's central directory; without it the output is not a
                // readable archive.
                zip.finish();
            } finally {
                IoUtils.closeQuietly(zip);
                AppImpl.runGc();
            }
            return true;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public boolean copyItem(String path, String pathTo, ProgressListener pl, ProgressListener spl) {
        try {
            try {
                // Fails when the path does not lie inside this archive
                stripArchivePrefix(path);
                File dest = null;
                setPassword(password);
                final Collection<FileHeader> entries = (Collection<FileHeader>) archive.getFileHeaders();
                // Progress totals use the archive file's compressed length, not the sum of entry
                // sizes.
                final long size = archive.getFile().length();
                final File destBase = new File(pathTo);
                for (FileHeader zipEntry : entries) {
                    dest = new File(pathTo + nameOf(zipEntry));
                    // Entries whose resolved destination falls outside pathTo are skipped.
                    if (!isInsideFolder(destBase, dest)) {
                        continue;
                    }
                    if (zipEntry.isDirectory()) {
                        createDirectories(dest, spl);
                    } else {
                        createDirectories(dest.getParentFile(), spl);
                        IoUtils.copyStreamToFile(archive.getInputStream(zipEntry), dest, size, 16384, pl, null);
                        if (spl != null) {
                            spl.onStatus(dest.getAbsolutePath(), dest.isDirectory());
                        }
                        try {
                            // Attribute failures are ignored; the extracted file is kept.
                            UnzipUtil.applyFileAttributes(zipEntry, dest, null);
                        } catch (Exception ufex) {
                        }
                    }
                }
            } catch (ZipException ex) {
                if (ex.getCause() instanceof InterruptedException) {
                    throw new InterruptedException();
                } else if (ex.getCode() == 4) {
                    throw new Exception(StringResources.getPlainString(R.string.not_archive_file));
                } else if (ex.getCode() == 6) {
                    throw new Exception(StringResources.getPlainString(R.string.corrupted_archive_file));
                }
                throw ex;
            } finally {
                AppImpl.runGc();
            }
            return true;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public boolean isEncrypted(final String path) {
        boolean enc = false;
        try {
            if (archive.getFile().getPath().equals(path)) {
                //This is the root
                setPassword(password);
                enc = archive.isEncrypted();
            } else {
                enc = findEntry(path).isEncrypted();
            }
        } catch (Exception ex) {
        }
        return enc;
    }

    @Override
    public FileItem resolveItem(String path) {
        try {
            if (!writable)
                throw createNotSupportedException();
            final String entryPath = stripArchivePrefix(path);
            FileHeader entry = findEntry(path);
            if (entry != null && entry.isDirectory()) {
                return null;
            }
            final File dummy = new File(FileUtils.getTempDir(), FileUtils.getName(path));
            try {
                dummy.mkdir();
                final ZipParameters params = createEntry(path, true);
                archive.addFolder(dummy, params);
                return toFileItem(path, findEntry(path));
            } finally {
                // The temporary folder is deleted even when adding fails.
                IoUtils.deleteRecursively(dummy);
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public InputStream downloadFile(final String path) {
        InputStream is = null;
        try {
            is = openStream(getItemInfo(path), 0L);
        } catch (Exception ex) {
        }
        return is;
    }

    @Override
    public FileItem findItem(final String path) {
        FileItem v = null;
        try {
            v = toFileItem(path, findEntry(path));
        } catch (Exception ex) {
        }
        return v;
    }

    /**
     * The password is always stored for later reapplication, but only a non-empty one is passed to
     * zip4j.
     */
    public void setPassword(String pwd) {
        password = pwd;
        if (!TextUtils.isEmpty(pwd)) {
            try {
                archive.setPassword(pwd);
            } catch (Exception ex) {
            }
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
