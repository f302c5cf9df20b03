/*
 * Keeps one process-wide map from keys to file systems and picks the file system for a path. The
 * map holds the local file system under "/", one remote file system per bookmark under its URI
 * key, an EncryptedArchiveFs per encrypted volume root and an archive file system per archive
 * path. resolveFileSystem starts from the local or bookmark file system and, for encrypted or
 * archive paths, layers the matching wrapper on top by attaching the one below as its provider.
 * Entries are created lazily under a lock on the map, and reset and removeFileSystem put a fresh
 * LocalFileSystem back under "/".
 */
package com.android.mixplorer.archive;

import android.net.Uri;
import android.text.TextUtils;

import com.android.mixplorer.AppImpl;
import com.android.mixplorer.RemoteEntry;
import com.android.mixplorer.menu.MenuType;
import com.android.mixplorer.options.FileUtils;
import com.android.util.UriUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class FileSystemRegistry {
    /**
     * Mixed keys in one map; every write is done while synchronized on the map itself.
     */
    private static final Map fileSystems = new HashMap();
    static {
        // Seeds the local file system so "/" resolves before any other call.
        registerRoot();
    }

    /**
     * Maps a protocol to a new file system, and every branch yields a BaseRemoteFileSystem
     * subtype, as the variable's type requires. FTP, FTPS and FTPES share FtpFileSystem, and the
     * DAV, WebDAV and HTTP variants share WebDavFileSystem. FTP and SFTP take no arguments,
     * Bluetooth, SMB and MTP take only the charset, and the rest take charset and cacheEnabled. An
     * unmatched protocol raises AssertionError.
     */
    private static FileSystemApi createFileSystem(ProtocolHandler protocol, String remoteId, boolean cacheEnabled) {
        // getBookmarkFileSystem passes the bookmark's getCharset() value as remoteId.
        Charset charset = FileUtils.getCharset(remoteId);
        BaseRemoteFileSystem fileSystem;
        if (protocol == ProtocolHandler.FTP) {
            fileSystem = new FtpFileSystem();
        } else if (protocol == ProtocolHandler.FTPS) {
            fileSystem = new FtpFileSystem();
        } else if (protocol == ProtocolHandler.FTPES) {
            fileSystem = new FtpFileSystem();
        } else if (protocol == ProtocolHandler.SFTP) {
            fileSystem = new SftpFileSystem();
        } else if (protocol == ProtocolHandler.DROPBOX) {
            fileSystem = new LoginProvider(charset, cacheEnabled);
        } else if (protocol == ProtocolHandler.BOX) {
            fileSystem = new SignedProvider(charset, cacheEnabled);
        } else if (protocol == ProtocolHandler.ONE_DRIVE) {
            fileSystem = new OneDriveFileSystem(charset, cacheEnabled);
        } else if (protocol == ProtocolHandler.DRIVE) {
            fileSystem = new GoogleDriveCloud(charset, cacheEnabled);
        } else if (protocol == ProtocolHandler.MEGA) {
            fileSystem = new MegaFileSystem(charset, cacheEnabled);
        } else if (protocol == ProtocolHandler.COPY) {
            fileSystem = new TokenProvider(charset, cacheEnabled);
        } else if (protocol == ProtocolHandler.MEDIA_FIRE) {
            fileSystem = new MediaFireFileSystem(charset, cacheEnabled);
        } else if (protocol == ProtocolHandler.FOR_SYNC) {
            fileSystem = new OAuthSignedCloud(charset, cacheEnabled);
        } else if (protocol == ProtocolHandler.RAPID_SHARE) {
            fileSystem = new RapidShareFileSystem(charset, cacheEnabled);
        } else if (protocol == ProtocolHandler.IDRIVE) {
            fileSystem = new KeyPairCloud(charset, cacheEnabled);
        } else if (protocol == ProtocolHandler.BAIDU) {
            fileSystem = new KeyedProvider(charset, cacheEnabled);
        } else if (protocol == ProtocolHandler.VDISK) {
            fileSystem = new PasswordFileSystem(charset, cacheEnabled);
        } else if (protocol == ProtocolHandler.KUAIPAN) {
            fileSystem = new ShortKeyCloud(charset, cacheEnabled);
        } else if (protocol == ProtocolHandler.KANBOX) {
            fileSystem = new DigestKeyCloud(charset, cacheEnabled);
        } else if (protocol == ProtocolHandler.HUBIC) {
            fileSystem = new HubicCloud(charset, cacheEnabled);
        } else if (protocol == ProtocolHandler.MEO) {
            fileSystem = new MeoFileSystem(charset, cacheEnabled);
        } else if (protocol == ProtocolHandler.HI_DRIVE) {
            fileSystem = new TokenPathCloud(charset, cacheEnabled);
        } else if (protocol == ProtocolHandler.SUGAR_SYNC) {
            fileSystem = new KeyedFileSystem(charset, cacheEnabled);
        } else if (protocol == ProtocolHandler.DAV || protocol == ProtocolHandler.DAVS || protocol == ProtocolHandler.WEBDAV || protocol == ProtocolHandler.WEBDAVS || protocol == ProtocolHandler.HTTP || protocol == ProtocolHandler.HTTPS) {
            fileSystem = new WebDavFileSystem(charset, cacheEnabled);
        } else if (protocol == ProtocolHandler.BLUETOOTH) {
            fileSystem = new BluetoothProvider(charset);
        } else if (protocol == ProtocolHandler.SMB) {
            fileSystem = new SmbFileSystem(charset);
        } else if (protocol == ProtocolHandler.MTP) {
            fileSystem = new MtpFileSystem(charset);
        } else {
            throw new AssertionError("Unknown type");
        }
        return fileSystem;
    }

    /**
     * Returns its argument as is, null included.
     */
    private static FileSystemApi passThrough(FileSystemApi fileSystemApi) {
        return fileSystemApi == null ? null : fileSystemApi;
    }

    /**
     * Reuses the cached EncryptedArchiveFs for the volume that path lies in (keyed on the volume's
     * root) or creates one, then attaches the given provider to it each time.
     */
    private static FileSystemApi attachToFileSystem(String path, FileSystemApi fileSystemApi) {
        String normalizedPath = FileUtils.getEncryptedRoot(path);
        FileSystemApi provider;
        synchronized (fileSystems) {
            provider = (FileSystemApi)fileSystems.get(normalizedPath);
            if (provider == null) {
                provider = new EncryptedArchiveFs(normalizedPath);
                fileSystems.put(normalizedPath, provider);
            }
        }
        provider.attachProvider(fileSystemApi);
        return provider;
    }

    /**
     * Returns the cached archive file system for the path's local form, or picks one by extension
     * and stores it. It then attaches the provider and applies a nonempty password on every call.
     * The zip, rar and single-stream patterns need a segment after the archive name, which is why
     * callers append "/!fake": "/sdcard/a.zip/!fake" matches the zip pattern with "!fake" as the
     * last group. A path matching none of the four throws NullPointerException, and nothing is
     * stored.
     */
    private static FileSystemApi getOrCreateArchive(String path, FileSystemApi fileSystemApi, String password) {
        String localPath = FileUtils.toLocalPath(path);
        FileSystemApi fileSystem;
        synchronized (fileSystems) {
            fileSystem = (FileSystemApi)fileSystems.get(localPath);
            if (fileSystem == null) {
                if (path.matches("(.*?)/([^/]+)\\.(?i)(zip|mtz|mib|apk|cbz|jar)/(.*?)$")) {
                    fileSystem = new ArchiveFileSystem(localPath, password);
                } else if (path.matches("(.*?)/([^/]+)\\.(?i)(rar|cbr)/(.*?)$")) {
                    fileSystem = new RarFileSystem(localPath, password);
                } else if (path.matches("(.*?)/([^/]+)\\.(?i)(tar.lzma|tar.gz|tar.bz2|tar.xz|tgz|tbz2|txz|tar)(.*?)$")) {
                    fileSystem = new CompressedArchive(localPath);
                } else if (path.matches("(.*?)/([^/]+)\\.(?i)(lzma|gz|bz2|gzip|bzip2|xz|pack|snappy)/(.*?)$")) {
                    fileSystem = new ArchiveProvider(localPath);
                } else {
                    throw new NullPointerException();
                }
                fileSystems.put(localPath, fileSystem);
            }
        }
        // Runs for cached and new archives alike, outside the lock.
        fileSystem.attachProvider(fileSystemApi);
        // Only ArchiveFileSystem and RarFileSystem take a password here; other archives return
        // unchanged, and an empty password calls no setter.
        if (!TextUtils.isEmpty(password)) {
            if (fileSystem instanceof ArchiveFileSystem) {
                ((ArchiveFileSystem)fileSystem).setPassword(password);
            } else {
                if (!(fileSystem instanceof RarFileSystem)) {
                    return fileSystem;
                }
                ((RarFileSystem)fileSystem).setPassword(password);
            }
        }
        return fileSystem;
    }

    /**
     * Same as resolveFileSystem with no password.
     */
    public static FileSystemApi getFileSystem(String path, boolean directAccess) {
        return passThrough(resolveFileSystem(path, directAccess, null));
    }

    /**
     * With directAccess, "/!fake" is appended for the encrypted and archive checks, so the path
     * itself is treated as a container to enter. Local paths start from the "/" entry, others from
     * their bookmark. An encrypted path returns its EncryptedArchiveFs at once unless
     * directAccess, in which case that file system goes on as the provider for the archive check.
     * An archive path gets an archive file system unless it is local and an existing directory.
     */
    public static FileSystemApi resolveFileSystem(String path, boolean directAccess, String password) {
        FileSystemApi fileSystemApi;
        String pathSuffix = directAccess ? path + "/!fake" : path;
        boolean isRoot = FileUtils.isLocalPath(path);
        if (isRoot) {
            fileSystemApi = (FileSystemApi)fileSystems.get("/");
        } else {
            fileSystemApi = getBookmarkFileSystem(path);
        }
        if (FileUtils.isEncryptedPath(pathSuffix)) {
            fileSystemApi = attachToFileSystem(pathSuffix, fileSystemApi);
            if (!directAccess) {
                return fileSystemApi;
            }
        }
        if (FileUtils.isArchive(pathSuffix) && (!isRoot || !new File(FileUtils.toLocalPath(path)).isDirectory())) {
            // "/!fake" is appended here in every case, so the archive patterns find a segment
            // after the archive name.
            fileSystemApi = getOrCreateArchive(path + "/!fake", fileSystemApi, password);
        }
        return fileSystemApi;
    }

    /**
     * Clearing the values view empties the map itself, bookmark and archive entries included; the
     * new root is seeded under the same lock.
     */
    public static void reset() {
        synchronized (fileSystems) {
            fileSystems.values().clear();
            registerRoot();
        }
    }

    /**
     * Removes only an entry stored under the URI's key, the key getBookmarkFileSystem stores
     * bookmark file systems under.
     */
    public static void removeByUri(Uri uri) {
        synchronized (fileSystems) {
            fileSystems.remove(FileUtils.uriKey(uri));
        }
    }

    /**
     * Resolves the file system as with directAccess, then removes at most one map entry holding an
     * equal object and runs garbage collection.
     */
    public static void removeFileSystem(String path) {
        FileSystemApi fileSystemApi = getFileSystem(path, true);
        if (fileSystemApi != null) {
            Object obj = fileSystems;
            synchronized (obj) {
                // Removal goes through the iterator because the map is searched by value, not by
                // key.
                Iterator it = fileSystems.values().iterator();
                while (it.hasNext()) {
                    if (fileSystemApi.equals(it.next())) {
                        it.remove();
                        AppImpl.runGc();
                        break;
                    }
                }
                // A dropped local file system comes back fresh, as after reset.
                if (!fileSystems.containsKey("/")) {
                    registerRoot();
                }
            }
        }
    }

    /**
     * Same as getFileSystem without directAccess: an encrypted path comes back as its
     * EncryptedArchiveFs, and the path is not entered as a container.
     */
    public static FileSystemApi findFileSystem(String path) {
        return passThrough(resolveFileSystem(path, false, null));
    }

    /**
     * Called only from the static initializer or with the map locked.
     */
    private static void registerRoot() {
        fileSystems.put("/", new LocalFileSystem());
    }

    /**
     * Looks the URI key up among bookmarks. With a bookmark, it returns the cached file system or
     * creates and stores one from the bookmark's protocol, charset and isTrusted flag. Without
     * one, a new NullStorageProvider using UTF-8 is returned on each call and never stored.
     */
    private static FileSystemApi getBookmarkFileSystem(String path) {
        Uri rebuiltUri = UriUtils.rebuildUri(path);
        String key = FileUtils.uriKey(rebuiltUri);
        RemoteEntry findRemoteEntry = AppImpl.settings.getEntry(key, MenuType.BOOKMARK);
        if (findRemoteEntry != null) {
            // One file system a bookmark: the listing's and the storage bar's threads ask at once.
            synchronized (fileSystems) {
                FileSystemApi provider = (FileSystemApi) fileSystems.get(key);
                if (provider == null) {
                    provider = createFileSystem(ProtocolHandler.fromUri(rebuiltUri), findRemoteEntry.getCharset(), findRemoteEntry.isTrusted());
                    fileSystems.put(key, provider);
                }
                return provider;
            }
        }
        return new NullStorageProvider(FileUtils.getCharset("UTF-8"));
    }
}
