/*
 * Runs one batch of file work for an OperationManager, normally on a worker thread whose Future is
 * kept in future. run clears per-run state, takes a wake lock, and takes a Wi-Fi lock when either
 * side is not local. It then plans the batch through owner.scanItems, checks free space, and hands
 * each item to the owner method for its type. Whatever happens, its finally block reports the
 * outcome and releases the locks. pause, resume and awaitResume share pauseLock and
 * resumeCondition, while cancel and isStopped let the loop stop between items.
 */
package com.android.mixplorer.menu;

import android.app.Notification;
import android.graphics.Point;
import android.text.TextUtils;

import com.android.errors.ApiException;
import com.android.errors.HttpResultException;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.R;
import com.android.mixplorer.options.FileUtils;
import com.android.mixplorer.services.OperationService;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs one file operation (copy, move, delete, rename, compress, extract,
 * backup, restore, encrypt, decrypt) on a worker thread.
 */
public class OperationTask implements Runnable {
	/**
	 * Manager whose methods do the actual file work and whose service holds the locks,
	 * notifications and running-thread list.
	 */
	final OperationManager owner;
	public String targetPath;
	/**
	 * Items to process; addItems ignores an item the set already holds, so it is counted once.
	 */
	final public Set<FileItem> items;
	final public OperationType type;

	/**
	 * Distinct parent folders of the added items; the first entry serves as the source for the
	 * same-volume check on MOVE.
	 */
	final public List<String> paths;

	public long totalCount;
	/**
	 * x counts added files and y counts added folders, both filled by addItems and not cleared by
	 * reset.
	 */
	final public Point progressCount = new Point();
	/**
	 * Pair formatted into the done text when no other status was set; reset zeroes it before each
	 * run.
	 */
	final Point sizes = new Point();
	public long processedBytes;
	public boolean paused;
	public String currentPath;
	public String lastPath;
	public String title;
	public String label;
	public String tag;
	public int sessionId;
	public Properties options;
	public boolean confirmed;
	public ConflictAction conflictAction = ConflictAction.NONE;
	public ConflictAction lastAction = ConflictAction.NONE;

	public Notification notification;
	private boolean cancelled;
	public boolean silent;
	public long lastUpdate;
	/**
	 * Item count for DELETE, RENAME, BACKUP and RESTORE, and byte total for every other type.
	 */
	public long requiredBytes;
	public int errorCount;
	public long startTime;

	/**
	 * Guards changes to paused and owns resumeCondition, so resume's signal cannot slip between
	 * awaitResume's check and its wait.
	 */
	private ReentrantLock pauseLock = new ReentrantLock();
	private Condition resumeCondition;
	public Future future;
	public Set selection;

	/**
	 * Thread executing run; it stays null until run starts, so isStopped is true before then.
	 */
	private Thread thread;

	void setSelection(Set items) {
		this.selection = items;
	}

	OperationTask(OperationManager owner, OperationType type) {
		this.owner = owner;
		items = new HashSet();
		paths = new ArrayList();
		resumeCondition = pauseLock.newCondition();
		// Reads the service counter's current value without advancing it.
		sessionId = OperationService.idCounter.get();
		this.type = type;
	}

	/**
	 * Blocks the caller while paused, waking at least every ammount milliseconds to recheck the
	 * flag. An interrupt during the wait cancels the whole task instead of resuming it.
	 */
	void awaitResume(long ammount) {
		pauseLock.lock();
		try {
			while (paused) {
				resumeCondition.await(ammount, TimeUnit.MILLISECONDS);
			}

		} catch (InterruptedException e) {
			cancel();
		} finally {
			pauseLock.unlock();
		}
	}

	/**
	 * Runs at the start of each run so a task run again starts clean; items, paths and
	 * progressCount are kept.
	 */
	private void reset() {
		cancelled = false;
		paused = false;
		notification = null;
		requiredBytes = 0;
		processedBytes = 0;
		totalCount = 0;
		silent = false;
		confirmed = false;
		conflictAction = ConflictAction.NONE;
		lastAction = ConflictAction.NONE;
		sizes.x = sizes.y = 0;
		startTime = 0;
	}

	public void pause() {
		pauseLock.lock();
		try {
			this.paused = true;
		} finally {
			pauseLock.unlock();
		}
	}

	/**
	 * Adds only items not already present, counting folders in progressCount.y and files in
	 * progressCount.x. The parent of whichever item the iterator returns first is recorded once in
	 * paths. An empty set throws from iterator().next().
	 */
	public void addItems(Set addedItems) {
		for (FileItem newItem : (Set<FileItem>) addedItems) {
			if (!items.contains(newItem)) {
				items.add(newItem);
				if (newItem.isDirectory()) {
					progressCount.y++;
				} else {
					progressCount.x++;
				}
			}
		}
		String root = FileUtils.getParent(((FileItem) addedItems.iterator().next()).getPath());
		if (!paths.contains(root)) {
			paths.add(root);
		}
	}

	public void resume() {
		pauseLock.lock();
		try {
			this.paused = false;
			resumeCondition.signalAll();
		} finally {
			pauseLock.unlock();
		}
	}

	/**
	 * True before run starts, after cancel, after run ends (run's finally sets cancelled), or when
	 * the worker thread is interrupted.
	 */
	public boolean isStopped() {
		return cancelled || thread == null || thread.isInterrupted();
	}

	/**
	 * future must already be assigned. Cancelling it and waiting on get lets the worker unwind;
	 * exceptions from get are expected there and ignored. The interrupt stops blocking I/O.
	 */
	public void cancel() {
		cancelled = true;
		if (!future.isDone() && !future.isCancelled()) {
			future.cancel(true);
			try {
				future.get();
			} catch (Exception e) {
			}
		}
		if (thread != null) {
			thread.interrupt();
		}
	}

	/**
	 * Active means the service still lists this task's future, not that run is executing.
	 */
	public boolean isActive() {
		return (future != null && owner.service.getFutures().contains(future));
	}

	@Override
	public void run() {
		boolean error = false;
		boolean targetSD = false;
		boolean sourceSD = false;
		String msg = "";
		String status = "";
		boolean encryptEnabled = false;
		// Clears state from any earlier run before the thread is recorded and work starts.
		reset();
		thread = Thread.currentThread();
		List list = new ArrayList(items);
		targetSD = FileUtils.isLocalPath(targetPath);

		sourceSD = FileUtils.areLocalPaths(paths);

		owner.markRecent(paths, targetPath);

		OperationPlan plan;
		owner.service.acquireWakeLock("OperationHelper", true);
		// The Wi-Fi lock is paired with the release in the finally block, which tests the same
		// condition.
		if (!sourceSD || !targetSD) {
			owner.service.acquireWifiLock("OperationHelper");
		}

		if (notification == null && owner.listener != null) {
			owner.listener.onTaskStarted(this);
		}

		try {
			try {
				encryptEnabled = owner.isFolderClash(paths, targetPath, type);
				// Plan op
				plan = owner.scanItems(list, encryptEnabled, this);
				title = StringResources.getActionProgressText(type,
						FileUtils.formatCount(plan.counts));
				// For example, 3 files and 2 folders to delete give requiredBytes 5, while a copy
				// of the same items uses the planned byte total.
				requiredBytes = (type == OperationType.DELETE || type == OperationType.RENAME
						|| type == OperationType.BACKUP || type == OperationType.RESTORE) ? plan.counts.x
						+ plan.counts.y
						: plan.totalBytes;
				// Space is checked only for a local target and a type other than DELETE or RENAME.
				// A MOVE is checked only when it crosses volumes. For example, 10 MB needed with 4
				// MB free sets the status to both sizes and fails the task.
				if (targetSD && type != OperationType.DELETE && type != OperationType.RENAME
						&& (type != OperationType.MOVE
								|| !AppImpl.bookmarks.isSameVolume((String) paths.get(0), targetPath))) {
					// Check free space
					long[] space = VolumeManager.getSpace(AppImpl.bookmarks.getVolumeOf(targetPath).path);
					if (space[0] < plan.totalBytes) {
						status = StringResources.getFormattedString(
								R.string.not_enough_free_space,
								new Object[] { FileUtils.formatSize(plan.totalBytes), FileUtils.formatSize(space[0]) });
						throw new Exception(StringResources.getPlainString(R.string.operation_failed));
					}
				}
			} finally {
				// The start time is set even when planning fails
				startTime = System.currentTimeMillis();
			}

			// COMPRESS hands the whole list to one pack call instead of looping per item.
			if (type == OperationType.COMPRESS) {
				// special case
				owner.packFiles(list, this);
				if (isStopped()) {
					throw new InterruptedException();
				}
			} else {
				for (FileItem item : (List<FileItem>) list) {
					// Checking before each item makes a cancel take effect between items.
					if (isStopped()) {
						throw new InterruptedException();
					}
					switch (type) {
						case RENAME :
							owner.renameFile(item, targetPath, this);
							break;
						case BACKUP :
							owner.backupApp(item, targetPath, this);
							break;
						case RESTORE : {
							owner.extractApk(item, this);
							break;
						}
						case MOVE : {
							// A move that cannot be done in place becomes a copy whose callback
							// removes each source once its copy matches.
							if (FileUtils.canMoveDirectly(item, targetPath)) {
								owner.moveFile(item, targetPath, this);
							} else {
								owner.copyFile(item, targetPath, this,
										new ItemOverwriteListener(this));
							}
							break;
						}
						case ENCRYPT :
						case COPY :
						case DECRYPT : {
							owner.copyFile(item, targetPath, this, null);
							break;
						}
						case DELETE : {
							// Each item is deleted one by one only when the batch attempt declines
							// it.
							if (!owner.tryBatchOperation(item, this)) {
								owner.deleteFile(item, this);
							}
							break;
						}
						case EXTRACT : {
							owner.decryptFile(item, targetPath, this);
							break;
						}
						// Types not listed here, including COMPRESS, do nothing in the loop.
						default :
							break;
					}
				}
			}

			// A cancel during the last item is reported as cancelled rather than finished.
			if (isStopped()) {
				throw new InterruptedException();
			}

			msg = StringResources.getPlainString(R.string.operation_finished);
			// A MOVE leaves the service's thread list only on success; DELETE, RENAME and RESTORE
			// leave it in the finally block regardless.
			if (type == OperationType.MOVE) {
				synchronized (owner.service.threads) {
					owner.service.threads.remove(this);
				}
			}

		} catch (Exception e) {
			// Interrupt-type failures are reported as cancelled, and this includes an IOException
			// whose text contains "Interrupted".
			if (e instanceof InterruptedException || e instanceof InterruptedIOException
					|| (e instanceof IOException && e.toString().contains("Interrupted"))) {
				msg = StringResources.getPlainString(R.string.operation_canceled);
			} else if (e instanceof HttpResultException || e instanceof ApiException) {
				msg = StringResources.getPlainString(R.string.lock);
			} else if (e instanceof SocketTimeoutException) {
				msg = StringResources.getPlainString(R.string.try_again);
			} else {
				msg = FileUtils.formatError(e.toString());
			}
			// Every caught exception, cancellation included, marks the run as failed for the
			// listener and notification.
			error = true;
		} finally {
			if (type == OperationType.DELETE || type == OperationType.RENAME
					|| type == OperationType.RESTORE) {
				synchronized (owner.service.threads) {
					owner.service.threads.remove(this);
				}
			}

			// A status already set by the free-space check is kept; otherwise the done text is
			// built from sizes.
			if (TextUtils.isEmpty(status)) {
				status = StringResources.getActionDoneText(type,
						FileUtils.formatCount(sizes));
			}
			// Leaves the task stopped and unpaused, so isStopped stays true after completion.
			cancelled = true;
			paused = false;

			if (notification != null) {
				owner.service.showNotification(msg, status, this, error);
			}

			if (owner.listener != null) {
				// The message is passed only on error; a successful run sends an empty string.
				owner.listener.onTaskFinished(this, error, error ? msg : "", status, type,
						paths);
			}

			owner.service.releaseWakeLock();
			if (!sourceSD || !targetSD) {
				owner.service.releaseWifiLockIfHeld();
			}

			// When at most one task is counted as running, the service stops everything, then
			// either stops itself and exits the app if paused, or runs garbage collection.
			if (owner.service.getRunningCount() <= 1) {
				owner.service.stopAll();
				if (owner.service.paused) {
					owner.stopService();
					AppImpl.exitApp();
				} else {
					AppImpl.runGc();
				}
			}
		}
	}
}
