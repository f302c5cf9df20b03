/*
 * Searches a directory tree for entries whose names match a query and that pass date, size,
 * visibility and extension filters, and hands each match to an ItemCallback as soon as it is
 * found. searchFiles walks the real file system with java.io.File. searchIndexedFiles walks the
 * listings returned by AppImpl.history and passes on their FileItems unchanged; both use the same
 * matching and filtering steps. Each walk pops directories from a stack one at a time, so it goes
 * depth first, and it stops once the calling thread is interrupted. shouldSearchDir decides which
 * directories are entered, using the static excludedPaths set.
 */
package com.android.mixplorer.search;

import android.text.TextUtils;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.archive.AbstractFileSystem;
import com.android.mixplorer.archive.ItemCallback;
import com.android.mixplorer.archive.SearchMode;
import com.android.mixplorer.options.FileUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class FileSearcher {
    /**
     * Built once, by the first search call, and reused by every later call whatever root that call
     * passes.
     */
    private static Set excludedPaths;

    /**
     * Each entry is the root followed by a lower-case suffix; shouldSearchDir lowercases the path
     * it looks up, so a directory is excluded only if its lowercased path equals one of these
     * strings exactly.
     */
    private static void initExcludedPaths(String rootPath) {
        if (excludedPaths == null) {
            excludedPaths = new HashSet();
            excludedPaths.add(rootPath + "/lost.dir");
            excludedPaths.add(rootPath + "/picstore");
            excludedPaths.add(rootPath + "/android");
            excludedPaths.add(rootPath + "/navione");
            excludedPaths.add(rootPath + "/brut.googlemaps");
            excludedPaths.add(rootPath + "/backup/allbackup");
        }
    }

    /**
     * Nothing happens for a null or empty query. A maxModified or maxSize of zero or less switches
     * that limit off, while minModified and minSize always apply. extensions may be null to skip
     * extension filtering; when includeExtensions is true the list says which extensions to allow,
     * and otherwise which to reject.
     */
    public static void searchFiles(String rootPath, String query, boolean recursive, SearchMode searchMode, List extensions, boolean includeExtensions, long maxModified, long minModified, long minSize, long maxSize, ItemCallback itemCallback) {
        if (!TextUtils.isEmpty(query)) {
            // A .nosearch file in the root aborts the search: through sneakyThrow it throws an
            // undeclared checked Exception whose message is .nosearch, so callers can tell it
            // apart from an empty result.
            if (new File(rootPath, ".nosearch").exists()) {
                throw sneakyThrow(new Exception(".nosearch"));
            }
            initExcludedPaths(rootPath);
            LinkedList linkedList = new LinkedList();
            linkedList.addFirst(new File(rootPath));
            String lowerQuery = query.toLowerCase();
            Pattern pattern = null;
            // The regex uses the query in its original case, unlike the other modes; a pattern
            // that fails to compile ends the search silently with no results.
            if (searchMode == SearchMode.REGEX) {
                try {
                    pattern = Pattern.compile(query, 0);
                } catch (Exception e) {
                    return;
                }
            }
            Thread currentThread = Thread.currentThread();
            String extension;
            FileItem fileItem;
            // addFirst pushes and remove takes from the head, so the list works as a stack. An
            // interrupt is checked before each directory and before each entry, and an interrupted
            // search simply returns.
            while (!linkedList.isEmpty() && !currentThread.isInterrupted()) {
                File[] listFiles = ((File) linkedList.remove()).listFiles();
                if (listFiles != null) {
                    for (File file : listFiles) {
                        if (currentThread.isInterrupted()) {
                            return;
                        }
                        // A subdirectory is queued before its name is tested, so directories that
                        // do not match the query are still searched; a matching directory is also
                        // reported as a result itself.
                        if (file.isDirectory() && recursive && shouldSearchDir(file.getPath(), file.getName(), file.isHidden(), false)) {
                            linkedList.addFirst(file);
                        }
                        if (!TextUtils.isEmpty(lowerQuery)) {
                            // Every mode except REGEX ignores case. Example with query Doc: PREFIX
                            // matches Documents, SUFFIX matches mydoc, WHOLE matches only doc in
                            // any case, and the default mode matches any name that contains doc.
                            switch (searchMode) {
                                case PREFIX:
                                    if (!file.getName().toLowerCase().startsWith(lowerQuery)) {
                                        continue;
                                    }
                                    break;
                                case SUFFIX:
                                    if (!file.getName().toLowerCase().endsWith(lowerQuery)) {
                                        continue;
                                    }
                                    break;
                                case WHOLE:
                                    if (!file.getName().equalsIgnoreCase(lowerQuery)) {
                                        continue;
                                    }
                                    break;
                                case REGEX:
                                    if (!FileUtils.matchesPattern(pattern, file.getName())) {
                                        continue;
                                    }
                                    break;
                                default:
                                    if (!file.getName().toLowerCase().contains(lowerQuery)) {
                                        continue;
                                    }
                                    break;
                            }
                        }
                        // A modification time of zero or less passes both date bounds. Example:
                        // minSize 1024 with maxSize 0 accepts any entry of at least 1024 bytes.
                        // Hidden and dot-prefixed names are never reported.
                        if ((maxModified <= 0 || file.lastModified() <= 0 || file.lastModified() <= maxModified) && ((file.lastModified() <= 0 || file.lastModified() >= minModified) && ((maxSize <= 0 || file.length() <= maxSize) && file.length() >= minSize && isVisibleName(file.getName(), file.isHidden())))) {
                            // The extension from FileUtils.getExtension must be in the list when
                            // includeExtensions is true and must not be in it when it is false; a
                            // null list lets every entry through.
                            if (extensions != null) {
                                extension = FileUtils.getExtension(file.getName());
                                if (includeExtensions) {
                                    if (extensions.contains(extension)) {
                                        fileItem = AbstractFileSystem.toFileItem(file);
                                        if (itemCallback != null) {
                                            itemCallback.onItemReceived(fileItem);
                                        }
                                    }
                                } else if (!extensions.contains(extension)) {
                                    fileItem = AbstractFileSystem.toFileItem(file);
                                    if (itemCallback != null) {
                                        itemCallback.onItemReceived(fileItem);
                                    }
                                }
                            } else {
                                fileItem = AbstractFileSystem.toFileItem(file);
                                if (itemCallback != null) {
                                    itemCallback.onItemReceived(fileItem);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rejects dot-prefixed and hidden directories, aliased entries, paths in excludedPaths, and
     * directories whose .nosearch path AppImpl.history.isExcludedFile reports.
     */
    private static boolean shouldSearchDir(String path, String name, boolean hidden, boolean isAlias) {
        return (name.equals(".") || name.equals("..") || name.startsWith(".") || hidden || isAlias || excludedPaths.contains(path.toLowerCase()) || AppImpl.history.isExcludedFile(new File(path, ".nosearch"))) ? false : true;
    }

    /**
     * Keeps dot-prefixed and hidden entries out of the results even when the query matches them.
     */
    private static boolean isVisibleName(String name, boolean hidden) {
        return (name.startsWith(".") || hidden) ? false : true;
    }

    /**
     * Works like searchFiles, except that the root's .nosearch marker is judged by
     * AppImpl.history.isExcludedFile instead of File.exists, and the listings come from
     * AppImpl.history.listRoot.
     */
    public static void searchIndexedFiles(String rootPath, String query, boolean recursive, SearchMode searchMode, List extensions, boolean includeExtensions, long maxModified, long minModified, long minSize, long maxSize, ItemCallback itemCallback) {
        if (!TextUtils.isEmpty(query)) {
            if (AppImpl.history.isExcludedFile(new File(rootPath, ".nosearch"))) {
                throw sneakyThrow(new Exception(".nosearch"));
            }
            initExcludedPaths(rootPath);
            LinkedList linkedList = new LinkedList();
            // The stack holds path strings, not File objects; each string is wrapped in a File
            // only to ask history for its listing.
            linkedList.addFirst(rootPath);
            String lowerQuery = query.toLowerCase();
            Pattern pattern = null;
            if (searchMode == SearchMode.REGEX) {
                try {
                    pattern = Pattern.compile(query, 0);
                } catch (Exception e) {
                    return;
                }
            }
            Thread currentThread = Thread.currentThread();
            String extension;
            while (!linkedList.isEmpty() && !currentThread.isInterrupted()) {
                List listFileItems = AppImpl.history.listRoot(new File((String) linkedList.remove()));
                if (listFileItems != null) {
                    Iterator it = listFileItems.iterator();
                    while (it.hasNext()) {
                        FileItem fileItem = (FileItem) it.next();
                        if (currentThread.isInterrupted()) {
                            return;
                        }
                        // A directory with a non-empty alias can still be reported as a match but
                        // is never entered; getAlias must not return null here.
                        if (fileItem.isDirectory() && recursive && shouldSearchDir(fileItem.getPath(), fileItem.getFileName(), fileItem.isHidden(), fileItem.getAlias().length() > 0)) {
                            linkedList.addFirst(fileItem.getPath());
                        }
                        if (!TextUtils.isEmpty(lowerQuery)) {
                            switch (searchMode) {
                                case PREFIX:
                                    if (!fileItem.getFileName().toLowerCase().startsWith(lowerQuery)) {
                                        continue;
                                    }
                                    break;
                                case SUFFIX:
                                    if (!fileItem.getFileName().toLowerCase().endsWith(lowerQuery)) {
                                        continue;
                                    }
                                    break;
                                case WHOLE:
                                    if (!fileItem.getFileName().equalsIgnoreCase(lowerQuery)) {
                                        continue;
                                    }
                                    break;
                                case REGEX:
                                    if (!FileUtils.matchesPattern(pattern, fileItem.getFileName())) {
                                        continue;
                                    }
                                    break;
                                default:
                                    if (!fileItem.getFileName().toLowerCase().contains(lowerQuery)) {
                                        continue;
                                    }
                                    break;
                            }
                        }
                        // Applies the same filters as searchFiles, using the FileItem's stored
                        // time and size; matches go to the callback as the same FileItem objects
                        // the listing returned.
                        if ((maxModified <= 0 || fileItem.getModifiedTime() <= 0 || fileItem.getModifiedTime() <= maxModified) && ((fileItem.getModifiedTime() <= 0 || fileItem.getModifiedTime() >= minModified) && ((maxSize <= 0 || fileItem.getSize() <= maxSize) && (fileItem.getSize() >= minSize && isVisibleName(fileItem.getFileName(), fileItem.isHidden()))))) {
                            if (extensions != null) {
                                extension = FileUtils.getExtension(fileItem.getFileName());
                                if (includeExtensions) {
                                    if (extensions.contains(extension)) {
                                        if (itemCallback != null) {
                                            itemCallback.onItemReceived(fileItem);
                                        }
                                    }
                                } else if (!extensions.contains(extension)) {
                                    if (itemCallback != null) {
                                        itemCallback.onItemReceived(fileItem);
                                    }
                                }
                            } else if (itemCallback != null) {
                                itemCallback.onItemReceived(fileItem);
                            }
                        }
                    }
                }
            }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Returning RuntimeException lets callers write throw sneakyThrow(e), so the compiler
        // treats the call as a throw; the method itself never returns.
        throw (T) thrown;
    }
}
