/*
 * Provides the local file system on plain paths through java.io.File, and on items that carry a
 * uri through DocumentFileUtils. When a path can't be read or written directly, it falls back to
 * the root operations in AppImpl.history. It renames, moves, copies with resume, writes streams,
 * deletes, lists, searches, and scans folders to count and size their contents for a view. All
 * reads go through openInputStream and all writes through openOutput. For internal bookmark paths
 * in root mode, AppImpl.history is used to list and FileSearcher's indexed search to search.
 */
package com.android.mixplorer.archive;

import android.graphics.Point;

import com.android.cloud.ProgressInputStream;
import com.android.cloud.ProgressListener;
import com.android.miwidgets.FileItemView;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.documents.DocumentFileUtils;
import com.android.mixplorer.menu.FileNode;
import com.android.mixplorer.menu.FileTypes;
import com.android.mixplorer.menu.MediaCategory;
import com.android.mixplorer.options.DeleteMode;
import com.android.mixplorer.options.FileType;
import com.android.mixplorer.options.FileUtils;
import com.android.mixplorer.listing.ScanListener;
import com.android.mixplorer.search.FileSearcher;
import com.android.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import lombok.SneakyThrows;

public class LocalFileSystem extends AbstractFileSystem {

    protected LocalFileSystem() {
    }

    /**
     * Items with a uri are read through DocumentFileUtils; any other item opens its path directly,
     * which throws FileNotFoundException when the path can't be opened.
     */
    private InputStream openInputStream(FileItem fileItem) throws FileNotFoundException {
        return fileItem.uri == null ? new FileInputStream(fileItem.getPath()) : DocumentFileUtils.openInput(fileItem);
    }

    @Override public int getProviderId() {
        return 131072;
    }

    /**
     * Renames fi to newName inside its own parent folder. Uri items go to
     * DocumentFileUtils.createChild instead. The result is fresh info for the new path, or null
     * when the direct rename fails.
     */
    @Override public FileItem createFolder(FileItem fi, String newName) throws FileNotFoundException {
        if (fi.uri != null) {
            return DocumentFileUtils.createChild(fi, newName);
        }
        String oldPath = fi.getPath();
        String newPath = FileUtils.joinPath(FileUtils.getParent(oldPath), newName);
        File file = new File(oldPath);
        File target = new File(newPath);
        // The direct rename needs an item without an alias, a writable item and a writable target
        // folder; anything else is handed to the root move in history.
        if (fi.getAlias().length() <= 0 && file.canWrite() && target.getParentFile().canWrite()) {
            // A change of letter case only goes through a temporary name first
            if (!file.getPath().equals(target.getPath()) && file.getPath().equalsIgnoreCase(target.getPath())) {
                // Example: renaming /a/foo to /a/Foo gives paths that differ but match ignoring
                // case, so foo first becomes /a/Foo followed by the current millis. If that step
                // fails, file keeps the old name and the final rename is still tried.
                File tempFile = new File((new StringBuilder()).append(newPath).append(System.currentTimeMillis()).toString());
                if (file.renameTo(tempFile)) {
                    file = tempFile;
                }
            }
            if (file.renameTo(target)) {
                return getItemInfo(newPath);
            } else {
                return null;
            }
        } else {
            return AppImpl.history.moveWithRoot(file, target);
        }
    }

    /**
     * Moves fi to targetPath by renaming it, or by a root move when fi or the target folder isn't
     * writable. Uri items, and a failed direct rename, give null.
     */
    @Override public FileItem createFolderWithProgress(FileItem fi, String targetPath, ProgressListener listener) {
        FileItem fileitem = null;
        File file = new File(fi.getPath());
        File target = new File(targetPath);
        if (fi.uri == null) {
            if (fi.canWrite() && target.getParentFile().canWrite()) {
                if (file.renameTo(target)) {
                    fileitem = getItemInfo(targetPath);
                }
            } else {
                fileitem = AppImpl.history.moveWithRoot(file, target);
            }
        }
        return fileitem;
    }

    @SneakyThrows
    @Override public FileItem createFileWithProperties(FileItem fi, String targetPath, ProgressListener listener, Properties properties) throws IOException {
        File file = new File(targetPath);
        boolean copied = false;
        long copiedBytes = 0L;
        boolean writable;
        // writable means a non-folder without an alias that can be read and whose target folder
        // can be written.
        if (!fi.isDirectory() && fi.getAlias().length() <= 0 && fi.canRead() && file.getParentFile().canWrite()) {
            writable = true;
        } else {
            writable = false;
        }
        // The stream copy runs when access is direct, when the item has a uri, or when neither
        // path is bookmarked; otherwise only the history fallback below can copy. A folder (an
        // app's restored data) always goes to the fallback.
        if (!fi.isDirectory() && (writable || fi.uri != null || !AppImpl.bookmarks.isInternalPath(fi.getPath()) && !AppImpl.bookmarks.isInternalPath(targetPath))) {
            // The target's current length is where the copy resumes, and File.length gives 0 for a
            // missing file. Example: with 4096 of 10000 bytes present, progress starts at
            // 4096/10000, the input skips 4096, and copyRange appends; copied is set only if it
            // returns 10000.
            long existing = file.length();
            if (listener != null)
                listener.onProgress(existing, fi.getSize());
            FileItem target = toFileItem(file);
            InputStream inputstream = openInputStream(fi);
            if (existing > 0L) {
                // Resume after the bytes already written
                inputstream.skip(existing);
                copiedBytes = IoUtils.copyRange(new ProgressInputStream(inputstream, listener), openOutput(target, true), existing, fi.getSize(), 0x20000, properties);
                copied = copiedBytes == fi.getSize();
            } else {
                try {
                    // A fresh copy opens the target without append, so openOutput creates the file
                    // first.
                    copiedBytes = IoUtils.copyStream(inputstream, openOutput(target, false), fi.getSize(), 0x20000, listener, properties);
                } catch (Exception e) {
                    // A failed copy, such as a decryption with a wrong key, leaves no broken target.
                    file.delete();
                    throw e;
                }
                copied = copiedBytes == fi.getSize();
            }
        }
        FileItem fileitem;
        // The history fallback runs only when direct access was not possible, the stream copy did
        // not finish, and no properties were given. Items with an alias are rebuilt with
        // createAliasRoot, all others with copyWithRoot, and progress is then reported as
        // complete.
        if (!writable && !copied && properties == null) {
            if (fi.getAlias().length() > 0) {
                fileitem = AppImpl.history.createAliasRoot(file.getAbsolutePath(), fi.getAlias());
                if (fileitem != null) {
                    copied = true;
                } else {
                    copied = false;
                }
                // When the fallback returns null, the byte count is 0, so getSize is never called
                // on null.
                copiedBytes = copied ? fileitem.getSize() : 0L;
            } else {
                fileitem = AppImpl.history.copyWithRoot(fi, file);
                if (fileitem != null) {
                    copied = true;
                } else {
                    copied = false;
                }
                copiedBytes = copied ? fileitem.getSize() : 0L;
            }
            if (listener != null)
                listener.onProgress(fi.getSize(), fi.getSize());
        } else {
            fileitem = null;
        }
        // With properties, an item is returned even after a short copy. When the stream path ran,
        // it is a copy of fi with the target path and the copied byte count as its size.
        if (!copied && properties == null) {
            fileitem = null;
        } else {
            if (fileitem == null)
                fileitem = fi.copyItem();
            fileitem.setPath(file.getPath());
            fileitem.setSize(copiedBytes);
        }
        return fileitem;
    }

    /**
     * Writes inputstream to targetPath, appending after any bytes already in the file, as
     * createFileWithProperties does. It returns an item for the file, or null when the written
     * count differs from size and properties is null.
     */
    @SneakyThrows
    @Override public FileItem uploadStream(InputStream inputstream, long size, String targetPath, ProgressListener listener, Properties properties) throws IOException {
        File file = new File(targetPath);
        FileItem target = toFileItem(file);
        long existing = file.length();
        if (listener != null)
            listener.onProgress(existing, size);
        boolean copied;
        if (existing > 0L) {
            copied = IoUtils.copyRange(new ProgressInputStream(inputstream, listener), openOutput(target, true), existing, size, 0x20000, properties) == size;
        } else {
            long written;
            // A path target in a folder that can't be written is only possible in root mode. The
            // stream goes to a cache file named name_millis and is then moved into place as root.
            // Outside root mode, -1 marks the failure.
            if (target.uri == null && !file.getParentFile().canWrite()) {
                if (AppImpl.history.isRootMode()) {
                    // Write to the cache first, then move it into place as root
                    File tempFile = null;
                    FileItem moved;
                    try {
                        tempFile = new File(FileUtils.getCacheDir(), (new StringBuilder()).append(file.getName()).append("_").append(System.currentTimeMillis()).toString());
                        written = IoUtils.copyStreamToFile(inputstream, tempFile, size, 0x20000, listener, properties);
                        moved = AppImpl.history.moveWithRoot(tempFile, file);
                    } catch (Throwable throwable) {
                        if (tempFile != null) {
                            tempFile.delete();
                        }
                        throw throwable;
                    }
                    // Example: all 500 of 500 bytes reach the cache, but the root move returns
                    // null. written becomes -1, copied is false, and the method gives null unless
                    // properties were passed.
                    if (moved == null) {
                        written = -1L;
                    }
                    // The cache file is deleted after the move attempt, whatever its outcome.
                    if (tempFile != null) {
                        tempFile.delete();
                    }
                } else {
                    written = -1L;
                }
            } else {
                written = IoUtils.copyStream(inputstream, openOutput(target, false), size, 0x20000, listener, properties);
            }
            copied = written == size;
        }
        return !copied && properties == null ? null : toFileItem(file);
    }

    /**
     * Copies the file named by FileUtils.withFileType(baseFileOf(path), filetype) into path and
     * returns fresh info for path. For a path target in an unwritable folder, nothing is copied
     * and history's item for the resolved path is returned.
     */
    @Override public FileItem uploadLocalFile(String path, FileType filetype) throws IOException {
        File file;
        FileItem fileitem;
        File source;
        file = new File(path);
        fileitem = toFileItem(file);
        source = FileUtils.withFileType(FileUtils.baseFileOf(path), filetype);
        if (fileitem.uri == null && !file.getParentFile().canWrite()) {
            source = new File(AppImpl.history.resolvePath(file.getAbsolutePath()));
            return AppImpl.history.getFile(source);
        }
        IoUtils.copyStream(new FileInputStream(source), openOutput(fileitem, false), 0x20000, null, null);
        return getItemInfo(path);
    }

    @Override public InputStream downloadFile(String path) {
        return null;
    }

    /**
     * Creates a folder at path. With a uri parent, DocumentFileUtils.renameChild does the work. A
     * writable parent gets mkdir and an item marked as root. Internal bookmark paths get a root
     * folder from history. Otherwise the result is an item only if DocumentFileUtils.isAccessible,
     * else null.
     */
    @Override public FileItem resolveItem(String path) throws FileNotFoundException {
        File file = new File(path);
        FileItem parent = toFileItem(file.getParentFile());
        if (parent.uri != null)
            return DocumentFileUtils.renameChild(parent, file.getName());
        if (file.getParentFile().canWrite()) {
            file.mkdir();
            FileItem created = getItemInfo(path);
            created.setRoot(true);
            return created;
        }
        if (AppImpl.bookmarks.isInternalPath(path)) {
            File rootFile = new File(AppImpl.history.resolvePath(file.getAbsolutePath()));
            return AppImpl.history.createDirRoot(rootFile);
        }
        FileItem fileitem = null;
        if (DocumentFileUtils.isAccessible(path)) {
            fileitem = toFileItem(new File(path));
        }
        return fileitem;
    }

    /**
     * Checking "/" first matters because its getParentFile() is null. The root, and children of
     * unreadable folders, come from history; anything else is an item only if it exists.
     */
    @Override public FileItem findItem(String path) {
        File file = new File(path);
        if (file.getPath().equals("/") || !file.getParentFile().canRead()) {
            return AppImpl.history.getFile(file);
        }
        FileItem fileitem = null;
        if (file.exists()) {
            fileitem = toFileItem(file);
        }
        return fileitem;
    }

    /**
     * Returns a buffered stream positioned at offset. Any failure is swallowed and gives null, so
     * callers must check for null.
     */
    @Override public InputStream openStream(FileItem fileitem, long offset) {
        BufferedInputStream bufferedinputstream = null;
        try {
            InputStream inputstream = openInputStream(fileitem);
            if (offset > 0L)
                inputstream.skip(offset);
            bufferedinputstream = new BufferedInputStream(inputstream, 0x20000);
        } catch (Exception ignored) {
        }
        return bufferedinputstream;
    }

    /**
     * Finds a path to write to. In an unwritable folder it gives history's resolved path, with no
     * numbering. Otherwise it numbers from the original path until a name is free. Example: if
     * /a/x.txt and numberedName(path, 1) both exist, it returns numberedName(path, 2).
     */
    @Override public String getFileUrl(String path) {
        String result;
        if (!new File(path).getParentFile().canWrite()) {
            result = AppImpl.history.resolvePath(path);
        } else {
            // Number the name until it is free
            int i = 1;
            result = path;
            while (new File(result).exists()) {
                result = FileUtils.numberedName(path, i);
                i++;
            }
        }
        return result;
    }

    /**
     * Builds a shell command that changes into the quoted path and then runs label;
     * history.appendLabel writes it into the builder.
     */
    @Override public String buildPath(String path, String label) {
        StringBuilder stringbuilder = new StringBuilder();
        AppImpl.history.appendLabel("cd " + FileNode.quote(path) + " && " + label, stringbuilder, true);
        return stringbuilder.toString();
    }

    /**
     * Internal bookmark paths in root mode are listed through history. Any other path uses
     * File.list, where a null result gives an empty list. An interrupt stops the loop early and
     * returns the items gathered so far.
     */
    @Override public List listFolder(String path) {
        List list;
        Thread thread;
        if (AppImpl.bookmarks.isInternalPath(path) && AppImpl.history.isRootMode()) {
            list = AppImpl.history.listRoot(new File(path));
        } else {
            thread = Thread.currentThread();
            list = new ArrayList();
            String names[] = (new File(path)).list();
            if (names != null) {
                int count = names.length;
                int j = 0;
                while (j < count) {
                    String name = names[j];
                    if (thread.isInterrupted())
                        break;
                    list.add(toFileItem(new File((new StringBuilder()).append(path).append("/").append(name).toString())));
                    j++;
                }
            }
        }
        return list;
    }

    /**
     * Returns at once for non-directories and unreadable folders. In an analyzed view, thumbSize
     * is created so scanDirectory can count files in x and folders in y.
     */
    @Override public void fetchItemsInto(FileItem fileitem, FileItemView holder, ScanListener scanlistener) throws InterruptedException {
        File file = new File(fileitem.getPath());
        if (!file.isDirectory() || !file.canRead()) {
            return;
        }
        if (holder.viewMode.isAnalyzed() && fileitem.thumbSize == null) {
            fileitem.thumbSize = new Point();
        }
        scanDirectory(fileitem, holder, file, scanlistener, Thread.currentThread());
    }

    /**
     * Walks file's entries, updating the counters on fileitem. It recurses into subfolders only in
     * an analyzed view; otherwise only the first level is walked. countEntry runs for a level only
     * when fileitem.hashCode() equals the hash of that level's path.
     */
    private void scanDirectory(FileItem fileitem, FileItemView holder, File file, ScanListener scanlistener, Thread thread) throws InterruptedException {
        String names[] = file.list();
        if (names != null) {
            String name;
            File child;
            String ext;
            int parentPos = file.getPath().hashCode();
            int count = names.length;
            int j = 0;
            do {
                if (j >= count) break;
                name = names[j];
                // Stop when the holder was rebound to another item
                if (fileitem.selectable || fileitem.hashCode() != holder.index || thread.isInterrupted()) {
                    // The InterruptedException unwinds every level of the recursion and leaves
                    // through fetchItemsInto.
                    throw new InterruptedException();
                }
                child = new File((new StringBuilder()).append(file.getPath()).append("/").append(name).toString());
                ext = FileUtils.getExtension(name);
                // Entries that BrowseActivity.isPathAllowed rejects are neither counted, sized nor
                // descended into.
                if (BrowseActivity.isPathAllowed(child.isDirectory(), ext)) {
                    if (fileitem.hashCode() == parentPos) {
                        countEntry(fileitem, holder, name, ext, scanlistener);
                    }
                    if (!child.isDirectory()) {
                        // lastAccess sums the byte lengths of the allowed files at every depth
                        // walked. Example: files of 100 and 250 bytes add 350.
                        fileitem.lastAccess += child.length();
                    }
                    // Each folder raises y and each file raises x, with every change reported
                    // through onItemUpdated before the walk goes deeper.
                    if (holder.viewMode.isAnalyzed()) {
                        if (child.isDirectory()) {
                            fileitem.thumbSize.y = 1 + fileitem.thumbSize.y;
                            scanlistener.onItemUpdated(fileitem, holder);
                            scanDirectory(fileitem, holder, child, scanlistener, thread);
                        } else {
                            fileitem.thumbSize.x = 1 + fileitem.thumbSize.x;
                            scanlistener.onItemUpdated(fileitem, holder);
                        }
                    }
                }
                j++;
            } while (true) ;
        }
    }

    /**
     * The item's size counts its entries, one per call. category takes the first entry's category
     * and turns to MISC as soon as an entry differs. Example: IMAGE followed by VIDEO gives MISC.
     */
    private void countEntry(final FileItem fileitem, FileItemView holder, final String name, String ext, ScanListener scanlistener) {
        fileitem.setSize(1 + fileitem.getSize());
        MediaCategory category = FileTypes.getCategory(ext);
        if (fileitem.category == null)
            fileitem.category = category;
        else {
            if (category != fileitem.category) {
                fileitem.category = MediaCategory.MISC;
            }
        }
        // With auto folder preview on and no info text yet, each entry sets subCategory. The first
        // APK, image or video entry becomes the info text and triggers onItemRemoved, which stops
        // later entries from changing either field.
        if (AppImpl.appSettings.isAutoFolderPreview()) {
            if (fileitem.getInfo().length() <= 0) {
                fileitem.subCategory = category;
                if (category == MediaCategory.APK ||
                        category == MediaCategory.IMAGE || category == MediaCategory.VIDEO) {
                    fileitem.setInfoText((new StringBuilder()).append(fileitem.getPath()).append("/").append(name).toString());
                    scanlistener.onItemRemoved(fileitem, holder);
                    return;
                }
            }
        } else
        if (".preview".equalsIgnoreCase(name)) {
            // Without auto preview, only an entry named ".preview", in any letter case, becomes
            // the info text.
            fileitem.setInfoText((new StringBuilder()).append(fileitem.getPath()).append("/").append(name).toString());
        }
    }

    /**
     * Internal bookmark paths in root mode use the indexed search; all other paths use the plain
     * file search. Both receive the same filters and callback.
     */
    @Override public void search(String path, String query, boolean recursive, SearchMode mode, List extensions, boolean includeExtensions, long maxModified, long minModified, long minSize, long maxSize, ItemCallback callback) {
        if (AppImpl.bookmarks.isInternalPath(path) && AppImpl.history.isRootMode()) {
            FileSearcher.searchIndexedFiles(path, query, recursive, mode, extensions, includeExtensions, maxModified, minModified, minSize, maxSize, callback);
            return;
        } else {
            FileSearcher.searchFiles(path, query, recursive, mode, extensions, includeExtensions, maxModified, minModified, minSize, maxSize, callback);
            return;
        }
    }

    /**
     * Deletes the item. For uri items the result is whatever DocumentFileUtils.isDirectory
     * returns. A writable item without an alias is deleted directly, or through secureDelete in
     * SHRED mode. Otherwise the root delete runs only for internal paths or when
     * DocumentFileUtils.hasLength is false, and the result stays true in any other case.
     */
    @Override public boolean setItemAttributes(FileItem fileitem, DeleteMode deletemode, ProgressListener listener) throws IOException {
        boolean result;
        result = true;
        if (fileitem.uri != null) {
            return DocumentFileUtils.isDirectory(fileitem);
        }
        File file = new File(fileitem.getPath());
        boolean writable;
        if (fileitem.getAlias().length() <= 0 && file.canWrite() && file.getParentFile().canWrite()) {
            writable = true;
        } else {
            writable = false;
        }
        if (writable && deletemode == DeleteMode.SHRED)
            return IoUtils.secureDelete(file, listener);
        if (writable) {
            return file.delete();
        }
        if (AppImpl.bookmarks.isInternalPath(fileitem.getPath()) || !DocumentFileUtils.hasLength(fileitem)) {
            result = AppImpl.history.deleteWithRoot(file);
        }
        return result;
    }

    /**
     * Uri items write through DocumentFileUtils. Append mode assumes the file exists. Without
     * append, createNewFile returns false for an existing file, so that file and any file whose
     * creation throws get DocumentFileUtils.createOutputStream rather than a direct
     * FileOutputStream.
     */
    public static OutputStream openOutput(FileItem fileitem, boolean append) throws FileNotFoundException {
        OutputStream outputstream;
        if (fileitem.uri != null) {
            outputstream = DocumentFileUtils.openOutput(fileitem);
        } else {
            File file = new File(fileitem.getPath());
            boolean created = false;
            try {
                if (!append) {
                    created = file.createNewFile();
                } else {
                    created = true;
                }
            } catch (Exception exception) {
                created = false;
            }
            if (created && file.exists()) {
                outputstream = new FileOutputStream(fileitem.getPath(), append);
            } else {
                return DocumentFileUtils.createOutputStream(fileitem);
            }
        }
        return outputstream;
    }
}
