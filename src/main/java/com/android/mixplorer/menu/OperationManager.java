/*
 * Runs file operations such as copy, move, delete, rename, packing, decryption and app backup
 * through a bound OperationService, and reports progress and file changes to a UI listener. Tasks
 * are OperationTask objects kept in the service's threads list: createTask adds one,
 * queueOperation configures it through setupTask and submits it to the service, and the per-item
 * worker methods recurse into folders one item at a time. Conflicts pause the task and wait for a
 * choice from a notification or the listener. Each worker feeds byte or item counts into
 * reportProgress, which throttles updates using the task's shared processedBytes, startTime and
 * totalCount fields.
 */
package com.android.mixplorer.menu;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.graphics.Point;
import android.text.TextUtils;

import com.android.util.Base64Utils;
import com.android.util.IoUtils;
import com.android.errors.HttpResultException;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.R;
import com.android.mixplorer.TaskHost;
import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.dialogs.OperationDialog;
import com.android.mixplorer.archive.EncryptedArchiveFs;
import com.android.mixplorer.archive.FileSystemApi;
import com.android.mixplorer.archive.FileSystemRegistry;
import com.android.mixplorer.archive.LocalFileSystem;
import com.android.mixplorer.services.OperationService;
import com.android.mixplorer.options.DeleteMode;
import com.android.mixplorer.options.FileType;
import com.android.mixplorer.options.FileUtils;
import com.android.mixplorer.options.ManifestReader;
import com.android.mixplorer.options.RenameMode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import lombok.SneakyThrows;

public class OperationManager {
    /**
     * Checked for null by closeIfIdle, isBeingMoved, getTasks, refreshTasks and getQueue, and
     * polled by waitForService; the other methods dereference it directly and so need it set
     * before they run.
     */
    OperationService service;
    /**
     * Receives UI callbacks for path changes, progress and added or removed items; most calls are
     * guarded by a null check.
     */
    PackageListener listener;
    /**
     * Kept so stopService can unbind the same connection that the constructor bound.
     */
    private final ServiceConnection connection;

    /**
     * The flag 1 passed to bindService is Context.BIND_AUTO_CREATE, so the service is created if
     * it is not already running.
     */
    public OperationManager(BrowseActivity target) {
        this.listener = new TaskHost(target);
        this.connection = new OperationServiceConnection(this, target);
        AppImpl.appContext.bindService(new Intent(AppImpl.appContext, OperationService.class), this.connection, 1);
    }

    /**
     * Totals a selection before an operation: counts.x holds files, counts.y holds folders, and
     * totalBytes holds file sizes. Example: a folder holding files of 10 and 20 bytes plus a
     * 5-byte file, with processDirs true, gives totalBytes 35, x 3, y 1. A stopped task breaks the
     * loop and returns partial totals.
     */
    OperationPlan scanItems(List<FileItem> itemList, boolean processDirs, OperationTask taskRef) throws HttpResultException, org.apache.commons.compress.archivers.ArchiveException, IOException, InterruptedException {
        OperationPlan result = new OperationPlan();
        for (FileItem item : itemList) {
            if (taskRef.isStopped()) {
                break;
            }
            // A folder with a non-empty alias falls to the else branch, so it is counted as a file
            // and its own size is added.
            if (item.isDirectory() && item.getAlias().length() <= 0) {
                if (processDirs) {
                    List<FileItem> subItems = FileSystemRegistry.getFileSystem(item.getPath(), true).listFolder(item.getPath());
                    // Nested calls always pass true, so once the top level is entered, every depth
                    // below it is walked.
                    OperationPlan subResult = scanItems(subItems, true, taskRef);
                    result.totalBytes += subResult.totalBytes;
                    // The +1 counts the folder itself along with the folders found inside it.
                    result.counts.y += subResult.counts.y + 1;
                    result.counts.x += subResult.counts.x;
                } else {
                    // With processDirs false a folder adds only to the folder count; its contents
                    // and size are left out.
                    result.counts.y++;
                }
            } else {
                result.totalBytes += item.getSize();
                result.counts.x++;
            }
        }
        return result;
    }

    /**
     * Returns whatever the path's file system gives from getFileUrl; callers use it when the
     * target already exists (keep-both, findFile, getFile, renameFile).
     */
    private String makeUniqueName(String filePath) throws IOException {
        return FileSystemRegistry.findFileSystem(filePath).getFileUrl(filePath);
    }

    /**
     * While the task is paused, this blocks in awaitResume before it adds to the count. Updates
     * are throttled: at most one every 1000 ms when the task has a notification, and every 300 ms
     * otherwise.
     */
    void reportProgress(long bytesWritten, OperationTask taskRef) {
        if (taskRef.paused) {
            taskRef.awaitResume(500);
        }
        taskRef.processedBytes += bytesWritten;
        long now = System.currentTimeMillis();
        if (now >= taskRef.startTime + (taskRef.notification != null ? 1000 : 300)) {
            // startTime and totalCount hold the time and byte mark of the last report, so speed is
            // bytes since then per elapsed ms times 1000. Example: 600000 processed, 300000 at the
            // last mark, 1000 ms elapsed gives 300000 bytes/s.
            float currentSpeed = (((float) (taskRef.processedBytes - taskRef.totalCount)) / ((float) (now - taskRef.startTime))) * 1000.0f;
            if (taskRef.notification != null) {
                this.service.updateProgressNotification(taskRef, false);
            } else if (this.listener != null) {
                this.listener.onProgress(taskRef.requiredBytes, taskRef.processedBytes, currentSpeed, taskRef.title);
            }
            // Starts a new measuring window; both fields must move together or the next speed
            // would mix windows.
            taskRef.startTime = now;
            taskRef.totalCount = taskRef.processedBytes;
        }
    }

    /**
     * Uses the same convention as scanItems: x counts files, y counts folders.
     */
    void incrementCount(Point countPoint, boolean isDir) {
        if (isDir) {
            countPoint.y++;
        } else {
            countPoint.x++;
        }
    }

    /**
     * Copies one item into destDir, recursing into folders that take the per-child path. It
     * updates the task counters, listener and progress, and calls callback.onResolved(source,
     * created) for each item it creates.
     */
    final void copyFile(FileItem sourceItem, String destDir, OperationTask taskRef, ConflictCallback callback) throws HttpResultException, org.apache.commons.compress.archivers.ArchiveException, IOException, InterruptedException {
        FileItem result;
        String targetFileName = sourceItem.getFileName();
        // With options set, encrypt "true" appends ".aes", and "false" strips a trailing ".aes"
        // ("a.jpg.aes" becomes "a.jpg"). Otherwise a trailing ".enc" in the display name is
        // replaced by the typeName: display "report.enc" with typeName "pdf" gives "report.pdf".
        if (taskRef.options != null) {
            String displayName = FileUtils.getDisplayName(sourceItem);
            String encryptFlag = taskRef.options.getProperty("encrypt");
            if ("true".equals(encryptFlag)) {
                targetFileName += ".aes";
            } else if ("false".equals(encryptFlag)) {
                if (sourceItem.getFileName().endsWith(".aes")) {
                    targetFileName = sourceItem.getFileName().substring(0, sourceItem.getFileName().length() - 4);
                } else {
                    int encIdx = displayName.lastIndexOf(".enc");
                    // lastIndexOf finds a full four-character match, so the index can be at most
                    // length-4; this test therefore accepts only ".enc" as a suffix.
                    if (encIdx >= 0 && encIdx >= displayName.length() - 4) {
                        targetFileName = displayName.substring(0, encIdx) + (!TextUtils.isEmpty(sourceItem.typeName) ? "." + sourceItem.typeName : "");
                    }
                }
            }
        }
        String targetPath = FileUtils.joinPath(destDir, targetFileName);
        if (this.listener != null) {
            this.listener.onPathChanged(taskRef, sourceItem.getPath(), targetPath);
        }
        // A skipped item still advances progress by 1, so the task keeps moving.
        if (shouldSkip(taskRef, sourceItem.typeName, sourceItem.isDirectory())) {
            reportProgress(1, taskRef);
            return;
        }
        // An empty result means the choice was skip; the full size is reported so byte progress
        // still reaches the task total.
        String resolvedPath = resolveConflict(sourceItem, targetPath, taskRef);
        if (TextUtils.isEmpty(resolvedPath)) {
            reportProgress(sourceItem.getSize(), taskRef);
            return;
        }
        List<String> folderList = new ArrayList<>();
        folderList.add(sourceItem.getPath());
        // isFolderClash decides whether a folder is rebuilt child by child here or handed whole to
        // the file system further down.
        if (sourceItem.isDirectory() && isFolderClash(folderList, destDir, OperationType.COPY)) {
            // The folder is created at the destination and its children are copied one by one
            FileItem newFolder = getFile(FileUtils.getParent(resolvedPath), FileUtils.getName(resolvedPath), true);
            incrementCount(taskRef.sizes, newFolder.isDirectory());
            if (this.listener != null) {
                this.listener.onFileAdded(newFolder);
            }
            for (FileItem child : FileSystemRegistry.getFileSystem(sourceItem.getPath(), true).listFolder(sourceItem.getPath())) {
                // Stopping returns at once, without reporting the folder's own size or firing the
                // callback.
                if (!taskRef.isStopped()) {
                    copyFile(child, newFolder.getPath(), taskRef, callback);
                } else {
                    return;
                }
            }
            // The callback fires for the folder only when callback is non-null and the source
            // folder lists no children at this point.
            if (!(callback == null || FileSystemRegistry.getFileSystem(sourceItem.getPath(), true).listFolder(sourceItem.getPath()).size() > 0)) {
                callback.onResolved(sourceItem, newFolder);
            }
            reportProgress(sourceItem.getSize(), taskRef);
            return;
        }
        boolean sourceRoot = sourceItem.isRoot;
        boolean archiveDest = FileUtils.isRootPath(destDir);
        boolean sourceEncrypted = FileUtils.isEncryptedPath(sourceItem.getPath());
        boolean destEncrypted = FileUtils.isEncryptedFile(destDir) || FileUtils.isEncryptedPath(resolvedPath);
        boolean sourceZip = FileUtils.isArchive(sourceItem.getPath());
        boolean destZip = FileUtils.isZipFile(destDir) || FileUtils.isArchive(destDir);
        // Same-side local copies with no encryption or archive on either end, or any case
        // canMoveDirectly accepts, let the source file system copy the item itself; all other
        // cases stream source to destination.
        if (sourceRoot && archiveDest && !sourceEncrypted && !destEncrypted && !sourceZip && !destZip || FileUtils.canMoveDirectly(sourceItem, destDir, sourceRoot, archiveDest, sourceEncrypted, destEncrypted, sourceZip, destZip)) {
            // Records the byte count before the copy so that anything the forwarding listener did
            // not report can be topped up afterwards. Example: a 1000-byte file whose listener
            // reported 700 adds 300.
            long progressBefore = taskRef.processedBytes;
            FileSystemApi targetFs = FileSystemRegistry.findFileSystem(sourceItem.getPath());
            result = targetFs.createFileWithProperties(sourceItem, resolvedPath, new ForwardingProgressListener(this, taskRef), taskRef.options);
            long advanced = taskRef.processedBytes - progressBefore;
            if (advanced < sourceItem.getSize()) {
                reportProgress(sourceItem.getSize() - advanced, taskRef);
            }
        } else {
            long progressBefore = taskRef.processedBytes;
            // For a plain local destination the source is opened at the existing target's length,
            // so a 4096-byte partial target resumes at offset 4096; File.length is 0 for a missing
            // file. Zip, encrypted or non-local destinations always start at 0.
            long seekPos = (!archiveDest || destZip || destEncrypted) ? 0 : new File(resolvedPath).length();
            InputStream srcStream = FileSystemRegistry.resolveFileSystem(sourceItem.getPath(), false, taskRef.tag).openStream(sourceItem, seekPos);
            // A null source stream leaves result null, which leads to the local fallback listing
            // below.
            if (srcStream != null) {
                FileSystemApi destFs = FileSystemRegistry.resolveFileSystem(destDir, true, taskRef.tag);
                result = destFs.uploadStream(srcStream, sourceItem.getSize(), resolvedPath, new ForwardingProgressListener(this, taskRef), taskRef.options);
                long advanced = taskRef.processedBytes - progressBefore;
                if (advanced < sourceItem.getSize()) {
                    reportProgress(sourceItem.getSize() - advanced, taskRef);
                }
            } else {
                result = null;
            }
        }
        if (result != null) {
            incrementCount(taskRef.sizes, result.isDirectory());
            // When the file system returns the source's own path, the listener drops the old entry
            // first so the item is not listed twice.
            if (result.getPath().equals(sourceItem.getPath()) && this.listener != null) {
                this.listener.onFileRemoved(sourceItem);
            }
            if (this.listener != null) {
                this.listener.onFileAdded(result);
            }
            FileTypes.refreshFile(result, false);
            if (callback != null) {
                callback.onResolved(sourceItem, result);
            }
        } else if (archiveDest) {
            FileItem fallback = LocalFileSystem.toFileItem(new File(resolvedPath));
            if (fallback != null) {
                if (this.listener != null) {
                    this.listener.onFileAdded(fallback);
                }
                FileTypes.refreshFile(fallback, false);
            }
        }
    }

    /**
     * Shows the "added to list" toast for every type except RENAME, DELETE and RESTORE.
     */
    private void notifyAdded(OperationType opType) {
        if (opType != OperationType.RENAME && opType != OperationType.DELETE && opType != OperationType.RESTORE) {
            FileUtils.showToast(AppImpl.appContext, Integer.valueOf(R.string.operation_added_to_list));
        }
    }

    /**
     * Stores the run parameters on the task before submitting it. errorCount receives opType and
     * lastUpdate receives total, and packFiles later reads them back as the compression level and
     * the split size.
     */
    private void setupTask(OperationTask taskRef, String targetDir, String tag, String label, int opType, long total, Properties props) {
        taskRef.targetPath = targetDir;
        taskRef.tag = tag;
        taskRef.label = label;
        taskRef.errorCount = opType;
        taskRef.lastUpdate = total;
        taskRef.options = props;
        this.service.submitThread(taskRef);
        // More running tasks than maxThreads means this one waits, so the user is told it was
        // queued.
        if (this.service.getRunningCount() > this.service.maxThreads) {
            FileUtils.showToast(AppImpl.appContext, Integer.valueOf(R.string.added_to_queue));
        }
    }

    /**
     * SneakyThrows rethrows checked exceptions without declaring them. files must not be empty,
     * since its first entry gives basePath. A non-zero size is only allowed when the target passes
     * isArchive, and it selects the zip4j SplitOutputStream instead of a plain FileOutputStream.
     */
    @SneakyThrows
    void packFiles(List<FileItem> files, OperationTask taskRef) {
        long totalSize = taskRef.lastUpdate;
        if (totalSize > 0 && !FileUtils.isRootPath(taskRef.targetPath)) {
            throw new Exception(StringResources.getPlainString(R.string.not_supported));
        }
        String tag = taskRef.tag;
        String fileName = taskRef.label;
        // errorCount carries the opType value that setupTask stored, used here as the compression
        // level.
        int level = taskRef.errorCount;
        // The parent of the first file is the base for the listener's path reports; an empty list
        // throws here.
        String basePath = FileUtils.getParent(files.get(0).getPath());
        String archivePath = FileUtils.joinPath(taskRef.targetPath, fileName);
        if (this.listener != null) {
            this.listener.onPathChanged(taskRef, basePath + "/fake", archivePath + "/...");
        }
        OutputStream outputStream = totalSize > 0 ? new net.lingala.zip4j.io.SplitOutputStream(new File(archivePath), totalSize) : new FileOutputStream(new File(archivePath));
        FileSystemApi archiveFs = FileSystemRegistry.getFileSystem(archivePath, true);
        // Byte counts flow through ForwardingProgressListener into reportProgress;
        // PathStatusListener receives per-path updates relative to basePath and archivePath.
        archiveFs.writeFileRange(outputStream, files, level, totalSize, tag, new ForwardingProgressListener(this, taskRef), new PathStatusListener(this, taskRef, basePath, archivePath));
        if (this.listener != null) {
            // The archive is looked up from disk only when a listener exists to show it.
            FileItem createdFile = LocalFileSystem.toFileItem(new File(archivePath));
            if (createdFile != null) {
                this.listener.onFileAdded(createdFile);
            }
        }
    }

    void markRecent(List<String> paths, String targetPath) {
        for (String path : paths) {
            FileIcons.getInstance().hasCachedIcon(path.hashCode());
        }
        if (!TextUtils.isEmpty(targetPath)) {
            FileIcons.getInstance().hasCachedIcon(targetPath.hashCode());
        }
    }

    /**
     * Returns false, so the caller deletes item by item, unless the item is a root, alias-less
     * folder and the options select DeleteMode.BATCH. Otherwise the whole folder goes in one
     * history.tryDelete call. The mode string is an ordinal into DeleteMode.values(), so
     * non-numeric or out-of-range text throws.
     */
    @SneakyThrows
    boolean tryBatchOperation(FileItem file, OperationTask taskRef) {
        if (!file.isRoot || file.getAlias().length() > 0 || !file.isDirectory() || taskRef.options == null || DeleteMode.values()[Integer.parseInt(taskRef.options.getProperty(DeleteMode.MODE_KEY, DeleteMode.DEFAULT_VALUE))] != DeleteMode.BATCH) {
            return false;
        }
        if (this.listener != null) {
            this.listener.onPathChanged(taskRef, file.getPath(), file.getPath());
        }
        StringBuilder sb = new StringBuilder();
        // tryDelete writes its error text into sb, which becomes the message of the exception
        // rethrown through SneakyThrows.
        if (!AppImpl.history.tryDelete(file.getPath(), sb)) {
            throw new Exception(sb.toString());
        }
        incrementCount(taskRef.sizes, file.isDirectory());
        if (this.listener != null) {
            this.listener.onFileRemoved(file);
        }
        FileTypes.refreshFile(file, true);
        FileIcons.getInstance().hasCachedIcon(file.getPath().hashCode());
        AppImpl.settings.removeUriPrefix(file.getPath());
        // A batch delete counts as one folder and one unit of progress, whatever it held.
        reportProgress(1, taskRef);
        return true;
    }

    /**
     * Only files can be skipped, and only when a non-empty selection exists, the file has a
     * typeName, and the selection does not contain that name. Folders and files with an empty
     * typeName are never skipped.
     */
    private boolean shouldSkip(OperationTask taskRef, String itemName, boolean isDir) {
        return !isDir && taskRef.selection != null && taskRef.selection.size() > 0 && !TextUtils.isEmpty(itemName) && !taskRef.selection.contains(itemName);
    }

    /**
     * Returns false for RENAME, BACKUP and RESTORE. It returns true when every source passes
     * isRootPath (an empty list included, since found starts true). Otherwise it returns true only
     * when destDir is a root path and some source has the same toLocalPath as destDir.
     */
    boolean isFolderClash(List<String> sourcePaths, String destDir, OperationType opType) {
        if (opType == OperationType.RENAME || opType == OperationType.BACKUP || opType == OperationType.RESTORE) {
            return false;
        }
        boolean found = true;
        for (String path : sourcePaths) {
            if (!FileUtils.isRootPath(path)) {
                found = false;
            }
        }
        if (found) {
            return true;
        }
        if (TextUtils.isEmpty(destDir)) {
            return false;
        }
        boolean isArchiveDest = FileUtils.isRootPath(destDir);
        String destBaseName = FileUtils.toLocalPath(destDir);
        boolean sourceInArchive = false;
        for (String sourcePath : sourcePaths) {
            if (FileUtils.toLocalPath(sourcePath).equals(destBaseName)) {
                sourceInArchive = true;
            }
        }
        if (isArchiveDest && sourceInArchive) {
            return true;
        }
        return false;
    }

    /**
     * The returned sessionId is the key that findTask, removeTask, queueOperation and the thread
     * starters use to find the task. Adding to the list is locked on threads, as removeTask is.
     */
    private int createTask(Set<FileItem> items, OperationType type, boolean flag) {
        OperationTask taskRef = new OperationTask(this, type);
        taskRef.addItems(items);
        synchronized (this.service.threads) {
            this.service.threads.add(taskRef);
        }
        if (flag) {
            notifyAdded(type);
        }
        return taskRef.sessionId;
    }

    /**
     * Returns the path to write, null to skip, or a new path for keep-both; cancel throws
     * InterruptedException out through the caller. Folders use lastAction once confirmed is set,
     * and files use conflictAction once silent is set, so a remembered choice is applied without
     * asking again.
     */
    private String resolveConflict(FileItem sourceItem, String destPath, OperationTask taskRef) throws IOException, InterruptedException {
        if (sourceItem.isDirectory() && taskRef.confirmed || !sourceItem.isDirectory() && taskRef.silent) {
            switch (sourceItem.isDirectory() ? taskRef.lastAction : taskRef.conflictAction) {
                case OVERWRITE:
                    // For files, overwrite first passes the existing target to setItemAttributes
                    // with DeleteMode.NORMAL; folders are returned as they are.
                    if (!sourceItem.isDirectory()) {
                        FileSystemRegistry.findFileSystem(destPath).setItemAttributes(FileSystemRegistry.findFileSystem(destPath).getItemInfo(destPath), DeleteMode.NORMAL, null);
                    }
                    return destPath;
                case RESUME:
                    return destPath;
                case SKIP:
                    destPath = null;
                    return destPath;
                // Any other remembered action, such as keep-both, falls through to the lookup
                // below, because a new name depends on what exists.
                default:
                    break;
            }
        }
        FileItem existing;
        // A server's target is looked up on the server (exists sees only local files).
        if (FileUtils.exists(destPath) || FileUtils.isRemotePath(destPath)) {
            existing = FileSystemRegistry.findFileSystem(destPath).findItem(destPath);
        } else {
            existing = null;
        }
        // With no existing target, destPath is returned unchanged and nothing is asked.
        if (existing != null) {
            // Ask the user and wait for the answer
            if ((!sourceItem.isDirectory() || !taskRef.confirmed) && (sourceItem.isDirectory() || !taskRef.silent)) {
                // Paused before asking, so an answer that comes at once is not lost.
                taskRef.pause();
                // The question goes to the notification when the task has one, otherwise to the
                // listener's dialog through replaceFile.
                if (taskRef.notification != null) {
                    this.service.showFileExistsNotification(existing, sourceItem, taskRef);
                } else if (this.listener != null) {
                    replaceFile(existing, sourceItem, taskRef);
                }
                taskRef.awaitResume(500);
            }
            // After the wait, the action field matching the item kind decides the outcome.
            switch (sourceItem.isDirectory() ? taskRef.lastAction : taskRef.conflictAction) {
                case OVERWRITE:
                    if (!sourceItem.isDirectory()) {
                        FileSystemRegistry.findFileSystem(destPath).setItemAttributes(FileSystemRegistry.findFileSystem(destPath).getItemInfo(destPath), DeleteMode.NORMAL, null);
                    }
                    break;
                case RESUME:
                    break;
                case SKIP:
                    destPath = null;
                    break;
                case KEEP_BOTH:
                    // The listener is shown the renamed target so the progress display matches the
                    // path actually written.
                    destPath = makeUniqueName(destPath);
                    this.listener.onPathChanged(taskRef, sourceItem.getPath(), destPath);
                    break;
                default:
                    // Any other value cancels the whole task, and the thrown InterruptedException
                    // ends the current copy or move.
                    taskRef.cancel();
                    throw new InterruptedException();
            }
        }
        return destPath;
    }

    /**
     * Deletes one item; a root, alias-less folder is emptied child by child first, depth-first,
     * and then removed itself. A stopped task returns before the folder is touched.
     */
    final void deleteFile(FileItem file, OperationTask taskRef) throws HttpResultException, org.apache.commons.compress.archivers.ArchiveException, IOException, InterruptedException {
        if (this.listener != null) {
            this.listener.onPathChanged(taskRef, file.getPath(), file.getPath());
        }
        if (file.isRoot && file.getAlias().length() <= 0 && file.isDirectory()) {
            FileSystemApi fileSystem = FileSystemRegistry.getFileSystem(file.getPath(), true);
            for (FileItem child : fileSystem.listFolder(file.getPath())) {
                if (!taskRef.isStopped()) {
                    deleteFile(child, taskRef);
                } else {
                    return;
                }
            }
            // At the root of an encrypted archive file system, its ".encfs6.xml" file inside the
            // folder is deleted once the children are gone.
            if (file.isRoot && (fileSystem instanceof EncryptedArchiveFs) && file.getPath().equals(((EncryptedArchiveFs) fileSystem).getArchive().getRootPath())) {
                new File(file.getPath(), ".encfs6.xml").delete();
            }
        }
        if (shouldSkip(taskRef, file.typeName, file.isDirectory())) {
            reportProgress(1, taskRef);
        } else {
            DeleteMode deleteMode;
            if (taskRef.options == null) {
                deleteMode = DeleteMode.NORMAL;
            } else {
                // The mode string is an ordinal into DeleteMode.values(); without options the mode
                // is NORMAL.
                deleteMode = DeleteMode.values()[Integer.parseInt(taskRef.options.getProperty(DeleteMode.MODE_KEY, DeleteMode.DEFAULT_VALUE))];
            }
            FileSystemApi targetFs = FileSystemRegistry.findFileSystem(file.getPath());
            CancelOnProgressListener callback = new CancelOnProgressListener(this, taskRef);
            boolean succeeded;
            if (deleteMode == DeleteMode.TRASH) {
                String trashDir = AppImpl.bookmarks.getVolumeOf(file.getPath()).path + "/" + StringResources.getPlainString(R.string.trash);
                String tag = Base64Utils.encode(file.getPath().getBytes(), 10);
                String trashName = trashDir + "/" + file.getFileName() + "@" + tag + ".trash";
                new File(trashDir).mkdirs();
                succeeded = targetFs.createFolderWithProgress(file, trashName, callback) != null;
            } else {
                succeeded = targetFs.setItemAttributes(file, deleteMode, callback);
            }
            if (succeeded) {
                // MOVE tasks do not add deletions to the item count.
                if (taskRef.type != OperationType.MOVE) {
                    incrementCount(taskRef.sizes, file.isDirectory());
                }
                if (this.listener != null) {
                    this.listener.onFileRemoved(file);
                }
                FileTypes.refreshFile(file, true);
                // An encrypted root file that is gone has its registered file system entry
                // dropped.
                if (file.isRoot && FileUtils.isEncryptedFile(file.getPath())) {
                    FileSystemRegistry.removeFileSystem(file.getPath());
                }
                FileIcons.getInstance().hasCachedIcon(file.getPath().hashCode());
                if (file.isDirectory()) {
                    AppImpl.settings.removeUriPrefix(file.getPath());
                }
            }
            // Deletion progress is counted in items rather than bytes, and each item counts 1
            // whether or not it succeeded.
            reportProgress(1, taskRef);
        }
    }

    /**
     * Works only in root mode. It copies the item into a temp folder named after its display name,
     * installs the "app.apk" found there, and copies the folder named after the package into that
     * app's data directory. Each return inside the try still reaches finally, which removes the
     * temp folder and reports 1.
     */
    final void extractApk(FileItem fileItem, OperationTask taskRef) throws IOException {
        File tempDir = null;
        try {
            if (!AppImpl.history.isRootMode()) {
                return;
            }
            if (this.listener != null) {
                this.listener.onPathChanged(taskRef, fileItem.getPath(), fileItem.getPath());
            }
            tempDir = new File(FileUtils.getTempDir(), FileUtils.getDisplayName(fileItem));
            // A leftover temp folder from an earlier run is removed so old files do not mix in.
            if (tempDir.exists()) {
                IoUtils.deleteRecursively(tempDir);
            }
            tempDir.mkdirs();
            FileSystemApi fileSystem = FileSystemRegistry.getFileSystem(fileItem.getPath(), true);
            if (!fileSystem.copyItem(fileItem.getPath(), tempDir.getPath(), null, null)) {
                return;
            }
            String apkPath = tempDir.getPath() + "/app.apk";
            if (!PackageUtils.installOrUninstall(apkPath, true)) {
                return;
            }
            String packageName = PackageUtils.getPackageName(apkPath, 1);
            if (TextUtils.isEmpty(packageName)) {
                return;
            }
            File targetDir = new File(PackageUtils.getAppDataDir(packageName));
            AppImpl.history.track(targetDir);
            FileSystemApi tempFs = FileSystemRegistry.findFileSystem(tempDir.getPath());
            FileItem baseItem = LocalFileSystem.toFileItem(new File(tempDir.getPath(), packageName));
            FileItem createdTemp = tempFs.createFileWithProperties(baseItem, targetDir.getPath(), null, null);
            if (createdTemp != null) {
                incrementCount(taskRef.sizes, false);
                if (this.listener != null) {
                    this.listener.onFileAdded(createdTemp);
                }
            }
        } finally {
            IoUtils.deleteRecursively(tempDir);
            reportProgress(1, taskRef);
        }
    }

    /**
     * Moves one item into destDir, rethrowing checked failures through SneakyThrows. A skipped
     * conflict re-adds the source to the listener, since the item stays where it was.
     */
    @SneakyThrows
    final void moveFile(FileItem file, String destDir, OperationTask taskRef) {
        String destFilePath = FileUtils.joinPath(destDir, file.getFileName());
        if (this.listener != null) {
            this.listener.onPathChanged(taskRef, file.getPath(), destFilePath);
        }
        boolean sourceRoot = file.isRoot;
        boolean destArchive = FileUtils.isRootPath(destFilePath);
        if (shouldSkip(taskRef, file.typeName, file.isDirectory())) {
            reportProgress(1, taskRef);
            return;
        }
        String finalPath = resolveConflict(file, destFilePath, taskRef);
        if (TextUtils.isEmpty(finalPath)) {
            reportProgress(file.getSize(), taskRef);
            if (this.listener != null) {
                this.listener.onFileAdded(file);
            }
            return;
        }
        FileItem resultFile;
        boolean sourceZip = FileUtils.isArchive(file.getPath());
        boolean destZip = FileUtils.isZipFile(destDir) || FileUtils.isArchive(destDir);
        // When either side is an archive, the move is done by the source file system with no
        // progress listener, and the full size is reported once afterwards.
        if (sourceZip || destZip) {
            resultFile = FileSystemRegistry.findFileSystem(file.getPath()).createFolderWithProgress(file, finalPath, null);
            reportProgress(file.getSize(), taskRef);
        } else if (sourceRoot && destArchive) {
            File sourceFile = new File(file.getPath());
            File targetFile = new File(finalPath);
            // A direct move needs write access to the source and to the target's parent; without
            // it, history.canRemove decides whether to merge into the target.
            boolean directMove = file.canWrite() && targetFile.getParentFile().canWrite();
            // On an existing target folder the children are moved into it one by one
            boolean mergeInto = directMove ? targetFile.isDirectory() && targetFile.exists() : AppImpl.history.canRemove(targetFile);
            if (mergeInto) {
                FileSystemRegistry.findFileSystem(destDir).getItemInfo(destDir);
                List<FileItem> subItems = FileSystemRegistry.getFileSystem(file.getPath(), true).listFolder(file.getPath());
                for (FileItem sub : subItems) {
                    if (!taskRef.isStopped()) {
                        // Children move into destDir/name, the folder that already exists at the
                        // target.
                        moveFile(sub, FileUtils.joinPath(destDir, file.getFileName()), taskRef);
                    } else {
                        return;
                    }
                }
                // The source folder is removed only when empty, so children that were skipped or
                // failed keep it. The merge path leaves resultFile null and adds no count for the
                // folder.
                if (sourceFile.list().length <= 0) {
                    sourceFile.delete();
                    this.listener.onFileRemoved(file);
                }
                resultFile = null;
            } else {
                FileSystemApi sourceFs = FileSystemRegistry.findFileSystem(file.getPath());
                resultFile = sourceFs.createFolderWithProgress(file, targetFile.getPath(), null);
            }
            reportProgress(file.getSize(), taskRef);
        } else if (sourceRoot || destArchive) {
            if (!sourceRoot) {
                throw new Exception(StringResources.getPlainString(R.string.not_supported));
            }
            throw new Exception(StringResources.getPlainString(R.string.not_supported));
        } else {
            resultFile = FileSystemRegistry.findFileSystem(file.getPath()).createFolderWithProgress(file, finalPath, null);
            reportProgress(file.getSize(), taskRef);
        }
        if (resultFile != null) {
            incrementCount(taskRef.sizes, resultFile.isDirectory());
            if (this.listener != null) {
                this.listener.onFileRemoved(file);
                this.listener.onFileAdded(resultFile);
            }
            if (sourceRoot && FileUtils.isEncryptedFile(file.getPath())) {
                FileSystemRegistry.removeFileSystem(file.getPath());
            }
            // Type caches are refreshed only when the path really changed; a case-only difference
            // counts as the same path.
            if (!file.getPath().equalsIgnoreCase(resultFile.getPath())) {
                FileTypes.refreshFile(file, true);
                FileTypes.refreshFile(resultFile, false);
            }
            if (file.isDirectory()) {
                AppImpl.settings.removeUriPrefix(file.getPath());
            }
        }
    }

    /**
     * Only root items can be decrypted, and only encrypted files; everything else throws through
     * SneakyThrows. The output name drops the last extension, so "notes.txt.aes" becomes
     * "notes.txt".
     */
    @SneakyThrows
    final void decryptFile(FileItem file, String destDir, OperationTask taskRef) {
        if (!file.isRoot) {
            throw new Exception(StringResources.getPlainString(R.string.not_supported));
        } else if (FileUtils.isEncryptedFile(file.getPath())) {
            String decryptedName = file.getFileName().substring(0, file.getFileName().lastIndexOf("."));
            String targetPath = FileUtils.joinPath(destDir, decryptedName);
            if (this.listener != null) {
                this.listener.onPathChanged(taskRef, FileUtils.joinPath(file.getPath(), decryptedName), targetPath);
            }
            String tag = taskRef.tag;
            long totalBytes = taskRef.requiredBytes;
            FileSystemApi archiveFs = FileSystemRegistry.resolveFileSystem(file.getPath(), true, tag);
            // The archive file system copies the content out; SizeAdjustingProgressListener is
            // given requiredBytes and RenameStatusListener is given destDir and the source.
            archiveFs.copyItem(file.getPath(), targetPath, new SizeAdjustingProgressListener(this, taskRef, totalBytes, file), new RenameStatusListener(this, taskRef, destDir, file));
        } else {
            throw new Exception(StringResources.getPlainString(R.string.failed));
        }
    }

    /**
     * Builds "<backup name>.mib" in destDir. The APK is copied as app.apk into a temp folder, the
     * data directory is copied through root, both are zipped next to that folder, and the zip is
     * then copied to the destination. finally removes all temp files and reports 1 unit of
     * progress.
     */
    final void backupApp(FileItem fileItem, String destDir, OperationTask taskRef) throws IOException {
        ApplicationInfo appInfo = PackageUtils.getArchiveAppInfo(fileItem.getPath(), 1);
        // Items with no readable app info are counted as done and left alone.
        if (appInfo == null) {
            reportProgress(1, taskRef);
            return;
        }
        String baseName = PackageUtils.buildBackupName(appInfo, true);
        String destZipPath = FileUtils.joinPath(destDir, baseName + ".mib");
        if (this.listener != null) {
            this.listener.onPathChanged(taskRef, fileItem.getPath(), destZipPath);
        }
        FileItem sourceDir = FileSystemRegistry.findFileSystem(appInfo.sourceDir).getItemInfo(appInfo.sourceDir);
        FileItem dataDir = !TextUtils.isEmpty(appInfo.dataDir) ? FileSystemRegistry.findFileSystem(appInfo.dataDir).getItemInfo(appInfo.dataDir) : null;
        File fSrcDir = new File(FileUtils.getTempDir(), baseName);
        if (fSrcDir.exists()) {
            IoUtils.deleteRecursively(fSrcDir);
        }
        fSrcDir.mkdirs();
        File zipFile = new File(fSrcDir.getPath() + ".mib");
        File apkFile = null;
        try {
            List<FileItem> fileList = new ArrayList<>();
            apkFile = new File(FileUtils.joinPath(fSrcDir.getPath(), "app.apk"));
            FileSystemRegistry.findFileSystem(sourceDir.getPath()).createFileWithProperties(sourceDir, apkFile.getPath(), null, null);
            fileList.add(LocalFileSystem.toFileItem(apkFile));
            if (apkFile.exists()) {
                if (dataDir != null) {
                    File targetDataDir = new File(FileUtils.joinPath(fSrcDir.getPath(), dataDir.getFileName()));
                    AppImpl.history.copyWithRoot(dataDir, targetDataDir);
                    fileList.add(LocalFileSystem.toFileItem(targetDataDir));
                }
                // Level 3 with split size 0 writes one unsplit zip, with no progress or path
                // listeners.
                FileSystemRegistry.getFileSystem(zipFile.getPath(), true).writeFileRange(new FileOutputStream(zipFile), fileList, 3, 0, null, null, null);
                FileItem zip = FileSystemRegistry.findFileSystem(zipFile.getPath()).createFileWithProperties(LocalFileSystem.toFileItem(zipFile), destZipPath, null, null);
                if (zip != null) {
                    incrementCount(taskRef.sizes, false);
                    if (this.listener != null) {
                        this.listener.onFileAdded(zip);
                    }
                }
            } else {
                reportProgress(1, taskRef);
            }
        } finally {
            IoUtils.deleteRecursively(apkFile);
            IoUtils.deleteRecursively(zipFile);
            IoUtils.deleteRecursively(fSrcDir);
            reportProgress(1, taskRef);
        }
    }

    /**
     * unbindService throws IllegalArgumentException when the connection is not bound; that is
     * caught and printed so the stop still completes.
     */
    final void stopService() {
        this.service.stopAll();
        this.service.stopSelf();
        try {
            AppImpl.appContext.unbindService(this.connection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int addTask(Set<FileItem> items, OperationType type, boolean flag) {
        return createTask(items, type, flag);
    }

    /**
     * An existing target on a root path first gets a unique name; the item is then made through
     * uploadLocalFile with typeHint. Any exception gives null, so callers see only success or
     * null.
     */
    public FileItem findFile(String dirPath, String fileName, FileType typeHint) {
        String filePath = FileUtils.joinPath(dirPath, fileName);
        try {
            if (FileUtils.isRootPath(filePath) && FileSystemRegistry.findFileSystem(filePath).findItem(filePath) != null) {
                filePath = makeUniqueName(filePath);
            }
            FileItem resultItem = FileSystemRegistry.findFileSystem(filePath).uploadLocalFile(filePath, typeHint);
            if (resultItem != null && this.listener != null) {
                this.listener.onFileAdded(resultItem);
            }
            return resultItem;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Looks up childName in baseDir joined with childPath; any exception gives null.
     */
    public FileItem findFileInDir(String baseDir, String childName, String childPath) {
        String targetDir = FileUtils.joinPath(baseDir, childPath);
        try {
            FileItem foundItem = AppImpl.history.findItemByName(targetDir, childName);
            if (foundItem != null && this.listener != null) {
                this.listener.onFileAdded(foundItem);
            }
            return foundItem;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * With createHint true the name is used as given; otherwise an existing root-path target gets
     * a unique name first. Any exception gives null.
     */
    public FileItem getFile(String parentPath, String fileName, boolean createHint) {
        String targetPath = FileUtils.joinPath(parentPath, fileName);
        try {
            if (!createHint && FileUtils.isRootPath(targetPath) && FileSystemRegistry.findFileSystem(targetPath).findItem(targetPath) != null) {
                targetPath = makeUniqueName(targetPath);
            }
            FileItem resultItem = FileSystemRegistry.findFileSystem(targetPath).resolveItem(targetPath);
            if (resultItem != null && this.listener != null) {
                this.listener.onFileAdded(resultItem);
            }
            return resultItem;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Removes only the first task with that id; an unknown id does nothing.
     */
    public void removeTask(int taskId) {
        synchronized (this.service.threads) {
            Iterator<OperationTask> iter = this.service.threads.iterator();
            while (iter.hasNext()) {
                if (((OperationTask) iter.next()).sessionId == taskId) {
                    iter.remove();
                    return;
                }
            }
        }
    }

    /**
     * synchronized guards only the thread start; the runnable does its work after this returns.
     */
    public synchronized void startThread(int taskId, String sourcePath, String destPath) {
        new Thread(new FileOperationRunnable(this, taskId, sourcePath, destPath)).start();
    }

    /**
     * An idle task is configured and submitted as it is. A running task with the same targetPath
     * only gets a toast. A running task aimed elsewhere is copied into a new task with the same
     * items, so one selection can go to two destinations at once.
     */
    public void queueOperation(int taskId, String targetDir, String tag, String label, int opType, long total, Properties props, Set<FileItem> selection) {
        OperationTask taskRef = findTask(taskId);
        taskRef.setSelection(selection);
        if (taskRef.isStopped() && !taskRef.isActive()) {
            setupTask(taskRef, targetDir, tag, label, opType, total, props);
        } else if (taskRef.targetPath.equals(targetDir)) {
            FileUtils.showToast(AppImpl.appContext, Integer.valueOf(R.string.operation_running));
        } else {
            OperationTask newTask = new OperationTask(this, taskRef.type);
            newTask.addItems(taskRef.items);
            newTask.setSelection(selection);
            synchronized (this.service.threads) {
                this.service.threads.add(newTask);
            }
            setupTask(newTask, targetDir, tag, label, opType, total, props);
        }
    }

    public synchronized void setTaskState(int taskId, boolean flag) {
        this.service.pauseOrResumeThread(taskId, flag);
    }

    /**
     * resolveConflict passes the existing target first and the source second; the listener's
     * answer arrives through ConflictResultCallback.
     */
    public void replaceFile(FileItem newFile, FileItem oldFile, OperationTask taskRef) {
        this.listener.onOperation(newFile, oldFile, taskRef.type, new ConflictResultCallback(this, newFile, taskRef));
    }

    public void renameFile(FileItem fileItem, String newName, OperationTask taskRef) throws IOException {
        if (taskRef.options != null) {
            // The rename mode is an ordinal into RenameMode.values() read from the options.
            RenameMode mode = RenameMode.values()[Integer.parseInt(taskRef.options.getProperty(RenameMode.MODE_KEY, RenameMode.DEFAULT_VALUE))];
            switch (mode) {
                case NAME:
                    // NAME keeps the extension: "b" with typeName "txt" gives "b.txt".
                    newName = newName + (!TextUtils.isEmpty(fileItem.typeName) ? "." + fileItem.typeName : "");
                    break;
                case EXTENSION:
                    // EXTENSION keeps the stem: "a.txt" renamed with "md" gives "a.md".
                    newName = FileUtils.getStem(fileItem.getFileName()) + "." + newName;
                    break;
                case REGEX:
                    String pattern = taskRef.options.getProperty(RenameMode.REGEX_KEY);
                    if (!TextUtils.isEmpty(pattern)) {
                        try {
                            pattern = AppImpl.settings.decryptSecret(pattern, true);
                            // The stored pattern is decrypted and applied with replaceAll to the
                            // current name: pattern "IMG_" with new name "" turns "IMG_001.jpg"
                            // into "001.jpg". A decryption or regex failure counts the item as
                            // done and leaves it alone.
                            newName = fileItem.getFileName().replaceAll(pattern, newName);
                            break;
                        } catch (Exception e) {
                            reportProgress(1, taskRef);
                            return;
                        }
                    }
                    break;
                case AUTO_RENAME:
                    String autoName = null;
                    // App info from the archive gives the backup name; otherwise the manifest
                    // gives package plus "_" and versionName, falling back to versionCode, e.g.
                    // "com.example.app" and "1.2" give "com.example.app_1.2.apk".
                    ApplicationInfo targetInfo = PackageUtils.getArchiveAppInfo(fileItem.getPath(), 8192);
                    if (targetInfo != null) {
                        autoName = PackageUtils.buildBackupName(targetInfo, false);
                    } else {
                        Map<String, String> manifestData = ManifestReader.parseManifest(new BufferedInputStream(ManifestReader.extractManifest(fileItem.getPath()), 65536));
                        if (manifestData != null) {
                            String version = TextUtils.isEmpty(manifestData.get("versionName")) ? manifestData.get("versionCode") : manifestData.get("versionName");
                            String packageName = manifestData.get("package");
                            String suffix = !TextUtils.isEmpty(version) ? "_" + version : "";
                            autoName = packageName + suffix;
                        }
                    }
                    if (TextUtils.isEmpty(autoName)) {
                        reportProgress(1, taskRef);
                        return;
                    }
                    newName = autoName + ".apk";
                    break;
                default:
                    break;
            }
        }
        // An empty or unchanged name counts as done without touching the file.
        if (TextUtils.isEmpty(newName) || fileItem.getFileName().equals(newName)) {
            reportProgress(1, taskRef);
        } else if (shouldSkip(taskRef, fileItem.typeName, fileItem.isDirectory())) {
            reportProgress(1, taskRef);
        } else {
            FileItem newItem;
            String newFilePath = FileUtils.joinPath(FileUtils.getParent(fileItem.getPath()), newName);
            if (this.listener != null) {
                this.listener.onPathChanged(taskRef, fileItem.getPath(), newFilePath);
            }
            if (fileItem.getPath().equals(newFilePath)) {
                newItem = fileItem;
            } else {
                // A case-only rename such as "a.txt" to "A.txt" skips the existence check, which
                // would otherwise find the file itself.
                if (!(fileItem.getPath().equalsIgnoreCase(newFilePath) || FileSystemRegistry.findFileSystem(newFilePath).findItem(newFilePath) == null)) {
                    newFilePath = makeUniqueName(newFilePath);
                }
                if (TextUtils.isEmpty(newFilePath)) {
                    reportProgress(1, taskRef);
                    return;
                }
                // createFolder receives only the new name and renames within the same parent
                // folder.
                newItem = FileSystemRegistry.findFileSystem(fileItem.getPath()).createFolder(fileItem, FileUtils.getName(newFilePath));
            }
            if (newItem != null) {
                incrementCount(taskRef.sizes, newItem.isDirectory());
                if (this.listener != null) {
                    this.listener.onFileRemoved(fileItem);
                    this.listener.onFileAdded(newItem);
                }
                if (fileItem.isRoot && FileUtils.isEncryptedFile(fileItem.getPath())) {
                    FileSystemRegistry.removeFileSystem(fileItem.getPath());
                }
                // Caches are refreshed only when the path changed by more than letter case.
                if (!fileItem.getPath().equalsIgnoreCase(newItem.getPath())) {
                    FileTypes.refreshFile(fileItem, true);
                    FileTypes.refreshFile(newItem, false);
                }
                FileIcons.getInstance().hasCachedIcon(fileItem.getPath().hashCode());
                if (fileItem.isDirectory()) {
                    AppImpl.settings.removeUriPrefix(fileItem.getPath());
                }
            }
            reportProgress(1, taskRef);
        }
    }

    public synchronized void updateTask(OperationTask taskRef) {
        this.service.updateProgressNotification(taskRef, true);
    }

    /**
     * Stops and unbinds only when no task is running. The finally block sets paused whenever a
     * service exists, including when this returns false.
     */
    public boolean closeIfIdle() {
        if (this.service == null) {
            return false;
        }
        try {
            if (this.service.getRunningCount() > 0) {
                return false;
            }
            stopService();
            return true;
        } finally {
            this.service.paused = true;
        }
    }

    /**
     * Reports whether any MOVE task holds an item whose path prefixes itemPath; isDir true limits
     * matches to folder items. Example: "/sdcard/A/b.txt" matches a move of "/sdcard/A".
     */
    public boolean isBeingMoved(String itemPath, boolean isDir) {
        if (this.service == null) {
            return false;
        }
        for (OperationTask currentTask : this.service.threads) {
            if (currentTask.type == OperationType.MOVE) {
                for (FileItem moveItem : currentTask.items) {
                    if (!isDir || moveItem.isDirectory()) {
                        if (itemPath.startsWith(moveItem.getPath())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public PackageListener getListener() {
        return this.listener;
    }

    public Set<FileItem> getTaskFiles(int taskId) {
        return findTask(taskId).items;
    }

    /**
     * Returns null for an unknown id.
     */
    public OperationTask findTask(int taskId) {
        for (OperationTask currentTask : this.service.threads) {
            if (currentTask.sessionId == taskId) {
                return currentTask;
            }
        }
        return null;
    }

    /**
     * While unbound, an empty list is returned, so callers can iterate without a null check.
     */
    public List<OperationTask> getTasks() {
        return this.service != null ? this.service.threads : new ArrayList<>();
    }

    /**
     * Polls every 100 ms and gives up silently after 15 seconds, so callers must still check
     * service afterwards.
     */
    public void waitForService() {
        long startTime = System.currentTimeMillis();
        while (this.service == null) {
            long now = System.currentTimeMillis();
            if (now - startTime >= 15000) {
                return;
            }
            FileUtils.sleep(100);
        }
    }

    public synchronized void startTaskThread(int taskId) {
        new Thread(new TaskNotifier(this, taskId)).start();
    }

    /**
     * Forces a notification refresh for every known task.
     */
    public void refreshTasks() {
        if (this.service != null) {
            for (OperationTask currentTask : this.service.threads) {
                this.service.updateProgressNotification(currentTask, true);
            }
        }
    }

    /**
     * Returns null while unbound.
     */
    public OperationDialog getQueue() {
        return this.service != null ? this.service.listener : null;
    }
}
