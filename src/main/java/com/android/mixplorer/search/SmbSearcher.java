/*
 * Searches a share over SMB with jcifs, using the same name matching, date, size, visibility and
 * extension filters as the local file search. Each match goes to an ItemCallback as a FileItem
 * built by SmbFileSystem.toEntry. Directories are kept on a stack and searched depth first until
 * the tree is exhausted or the calling thread is interrupted. Any exception, including network
 * errors while listing, leaves the method unchanged through sneakyThrow, so callers must expect
 * undeclared checked exceptions.
 */
package com.android.mixplorer.search;

import android.text.TextUtils;

import com.android.mixplorer.FileItem;
import com.android.mixplorer.archive.ItemCallback;
import com.android.mixplorer.archive.SearchMode;
import com.android.mixplorer.archive.SmbFileSystem;
import com.android.mixplorer.options.FileUtils;

import jcifs.smb.SmbFile;
import jcifs.smb.NtlmPasswordAuthentication;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class SmbSearcher {
    /**
     * Created on the first call with that call's root and kept for all later calls.
     */
    private static Set excludedPaths;

    private static void initExcludedPaths(String rootPath) {
        if (excludedPaths == null) {
            excludedPaths = new HashSet();
            excludedPaths.add(rootPath + "/lost.dir");
        }
    }

    /**
     * A null or empty query returns at once. rootPath should not end in a slash, since one is
     * added to form the directory URL. A maxModified or maxSize of zero or less switches that
     * bound off.
     */
    public static void searchSmbFiles(String rootPath, NtlmPasswordAuthentication auth, String query, boolean recursive, SearchMode searchMode, List extensions, boolean includeExtensions, long maxModified, long minModified, long minSize, long maxSize, ItemCallback itemCallback) {
        try {
            if (!TextUtils.isEmpty(query)) {
                initExcludedPaths(rootPath);
                LinkedList linkedList = new LinkedList();
                // jcifs treats a URL as a directory only when it ends in a slash, so the root gets
                // one before it is listed.
                linkedList.addFirst(new SmbFile(rootPath + "/", auth));
                String lowerQuery = query.toLowerCase();
                Pattern pattern = null;
                if (searchMode == SearchMode.REGEX) {
                    try {
                        pattern = Pattern.compile(query, 0);
                    } catch (Exception unused) {
                        return;
                    }
                }
                Thread currentThread = Thread.currentThread();
                while (!linkedList.isEmpty() && !currentThread.isInterrupted()) {
                    // Subdirectories are pushed at the head and the next directory is taken from
                    // the head, so the list acts as a stack.
                    SmbFile[] children = ((SmbFile) linkedList.remove()).listFiles();
                    if (children != null) {
                        for (SmbFile child : children) {
                            if (currentThread.isInterrupted()) {
                                return;
                            }
                            String name = child.getName();
                            // jcifs returns directory names with a trailing slash; the slash is
                            // cut so that matching, the dot check and the extension all see the
                            // bare name, for example Photos/ becomes Photos.
                            if (name.endsWith("/")) {
                                name = name.substring(0, name.length() - 1);
                            }
                            // The directory is queued before its name is tested, so directories
                            // that do not match are still searched.
                            if (child.isDirectory() && recursive && shouldSearchDir(child.getPath(), name, child.isHidden(), false)) {
                                linkedList.addFirst(child);
                            }
                            // Only REGEX keeps the query's case; the other modes compare without
                            // regard to case.
                            if (!TextUtils.isEmpty(lowerQuery)) {
                                switch (searchMode) {
                                    case PREFIX:
                                        if (!name.toLowerCase().startsWith(lowerQuery)) {
                                            continue;
                                        }
                                        break;
                                    case SUFFIX:
                                        if (!name.toLowerCase().endsWith(lowerQuery)) {
                                            continue;
                                        }
                                        break;
                                    case WHOLE:
                                        if (!name.equalsIgnoreCase(lowerQuery)) {
                                            continue;
                                        }
                                        break;
                                    case REGEX:
                                        if (!FileUtils.matchesPattern(pattern, name)) {
                                            continue;
                                        }
                                        break;
                                    default:
                                        if (!name.toLowerCase().contains(lowerQuery)) {
                                            continue;
                                        }
                                        break;
                                }
                            }
                            // Times of zero or less pass both date bounds, minSize always applies,
                            // and hidden or dot-prefixed names are never reported; each child that
                            // passes is converted once and then sent to the callback if one is
                            // set.
                            if ((maxModified <= 0 || child.lastModified() <= 0 || child.lastModified() <= maxModified) && ((child.lastModified() <= 0 || child.lastModified() >= minModified) && ((maxSize <= 0 || child.length() <= maxSize) && child.length() >= minSize && isVisibleName(name, child.isHidden())))) {
                                if (extensions != null) {
                                    String extension = FileUtils.getExtension(name);
                                    if (includeExtensions) {
                                        if (extensions.contains(extension)) {
                                            FileItem entry = SmbFileSystem.toEntry(child);
                                            if (itemCallback != null) {
                                                itemCallback.onItemReceived(entry);
                                            }
                                        }
                                    } else if (!extensions.contains(extension)) {
                                        FileItem entry2 = SmbFileSystem.toEntry(child);
                                        if (itemCallback != null) {
                                            itemCallback.onItemReceived(entry2);
                                        }
                                    }
                                } else {
                                    FileItem entry3 = SmbFileSystem.toEntry(child);
                                    if (itemCallback != null) {
                                        itemCallback.onItemReceived(entry3);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Because the whole search sits inside this try, a failed listing ends the search
            // instead of skipping that directory.
            throw sneakyThrow(e);
        }
    }

    /**
     * Unlike the local search there is no .nosearch check, so only dot-prefixed, hidden, aliased
     * and excluded directories are skipped; the caller here always passes false for isAlias.
     */
    private static boolean shouldSearchDir(String path, String name, boolean hidden, boolean isAlias) {
        return (name.equals(".") || name.equals("..") || name.startsWith(".") || hidden || isAlias || excludedPaths.contains(path.toLowerCase())) ? false : true;
    }

    private static boolean isVisibleName(String name, boolean hidden) {
        return (name.startsWith(".") || hidden) ? false : true;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type exists only for the throw sneakyThrow(e) form at the
        // call site; the method always throws.
        throw (T) thrown;
    }
}
