/*
 * Runs operation tasks on a background thread pool and reports each one through its own
 * notification, keyed by the task's session id. submitThread creates an OperationExecutor when
 * none is usable and records each task's Future, which the executor removes once the task begins.
 * Notification buttons send intents back to this service. onStartCommand routes them by session id
 * to pauseOrResumeThread or stopThread, which look the task up in the shared threads list, so a
 * task must be in that list for its buttons to act. Local clients reach the service through the
 * binder built in onCreate.
 */
package com.android.mixplorer.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.android.util.UriUtils;
import com.android.mixplorer.AppImpl;
import com.android.mixplorer.FileItem;
import com.android.mixplorer.R;
import com.android.mixplorer.activities.BrowseActivity;
import com.android.mixplorer.dialogs.OperationDialog;
import com.android.mixplorer.menu.OperationTask;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeManager;
import com.android.mixplorer.options.FileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class OperationService extends WakeLockService {
	/**
	 * Every get() here returns a fresh number from idSequence rather than a stored per-thread
	 * value, so two reads never give the same id.
	 */
	public static final ThreadLocal<Integer> idCounter = new OperationIdCounter();
	/**
	 * Shared sequence behind idCounter; the first id handed out is 1.
	 */
	static final AtomicInteger idSequence = new AtomicInteger(0);

	final public List<OperationTask> threads = Collections.synchronizedList(new ArrayList<OperationTask>());
	public OperationDialog listener;
	public int maxThreads;
	public boolean paused;

	/**
	 * Futures of submitted tasks. Entries are added in submitThread and removed when the executor
	 * starts the task, when stopThread cancels it, or when a new pool replaces the old one.
	 */
	final Set<Future<?>> futures = Collections.synchronizedSet(new HashSet<Future<?>>());

	private ThreadPoolExecutor threadPool;

	private IBinder binder;

	/**
	 * Linear scan that returns the first task with a matching sessionId, or null, which every
	 * caller treats as nothing to do.
	 */
	private OperationTask findThread(int sessionId) {
		// Find the thread with specified session id
		for (OperationTask operation : threads) {
			if (operation.sessionId == sessionId) {
				return operation;
			}
		}
		return null;
	}

	private void buildNotification(OperationTask operation) {

		final String title = operation.title;

		// Crate a new notification
		operation.notification = new Notification(R.drawable.notification, title, System.currentTimeMillis());
		// The ongoing flag keeps the progress notification from being swiped away while the task
		// runs.
		operation.notification.flags |= Notification.FLAG_ONGOING_EVENT;

		// Create the content view
		operation.notification.contentView = new RemoteViews(AppImpl.appContext.getPackageName(), R.layout.notification_progress);

		// Update title
		operation.notification.contentView.setTextViewText(R.id.notification_title, title);

		if (FileUtils.supportsNotificationButtons()) {
			// Configure pause and stop buttons, Pause button
			operation.notification.contentView.setViewVisibility(R.id.notification_pause, View.VISIBLE);
			// The icon shows the current state, so a paused task shows resume and a running one
			// shows pause.
			operation.notification.contentView.setImageViewBitmap(R.id.notification_pause, (operation.paused ? ThemeManager.loadBitmap(R.drawable.ntf_resume)
					: ThemeManager.loadBitmap(R.drawable.ntf_pause)));

			Intent pause = new Intent(AppImpl.appContext, OperationService.class);
			pause.setAction("action_thread_pause_resume");
			pause.putExtra("thread_id", operation.sessionId);

			// Using the session id as the request code keeps each task's PendingIntent separate.
			// FLAG_UPDATE_CURRENT refreshes the extras when one already exists for that id and
			// action.
			PendingIntent piPause = PendingIntent.getService(AppImpl.appContext, operation.sessionId, pause, PendingIntent.FLAG_UPDATE_CURRENT);
			operation.notification.contentView.setOnClickPendingIntent(R.id.notification_pause, piPause);

			// Stop button
			operation.notification.contentView.setImageViewBitmap(R.id.notification_stop, ThemeManager.loadBitmap(R.drawable.ntf_stop));

			Intent stop = new Intent(AppImpl.appContext, OperationService.class);
			stop.setAction("action_thread_stop");
			stop.putExtra("thread_id", operation.sessionId);

			PendingIntent piStop = PendingIntent.getService(AppImpl.appContext, operation.sessionId, stop, PendingIntent.FLAG_UPDATE_CURRENT);
			operation.notification.contentView.setOnClickPendingIntent(R.id.notification_stop, piStop);
		} else {
			operation.notification.contentView.setViewVisibility(R.id.notification_pause, View.GONE);
			// Without button support the pause control is hidden and the stop slot shows only the
			// plain notification icon, with no click handler.
			operation.notification.contentView.setImageViewBitmap(R.id.notification_stop, ThemeManager.loadBitmap(R.drawable.notification));
		}

		// Clicking the notification opens the browser for this thread
		Intent dialog = new Intent(AppImpl.appContext, BrowseActivity.class);
		dialog.setAction("thread_file_exists");
		dialog.putExtra("thread_id", operation.sessionId);

		// FLAG_ONE_SHOT lets this content intent be used only once.
		operation.notification.contentIntent = PendingIntent.getActivity(AppImpl.appContext, operation.sessionId, dialog,
				PendingIntent.FLAG_ONE_SHOT);

		// The bar starts at 0 out of a fixed 100, the same scale as the percent computed in
		// updateProgressNotification.
		operation.notification.contentView.setProgressBar(R.id.notification_progress, 100, 0, false);
		operation.notification.contentView.setTextViewText(R.id.notification_percent, "0 %");
	}

	/**
	 * pauseOrResumeThread calls this before flipping the state, so a running task (paused is
	 * false) gets the resume icon it will need once paused.
	 */
	private void updatePauseButton(OperationTask operation) {

		assert (operation.notification.contentView != null);
		// Update play pause icon
		if (!operation.paused)
			operation.notification.contentView.setImageViewBitmap(R.id.notification_pause, ThemeManager.loadBitmap(R.drawable.ntf_resume));
		else
			operation.notification.contentView.setImageViewBitmap(R.id.notification_pause, ThemeManager.loadBitmap(R.drawable.ntf_pause));

		// Reposting under the same session id replaces the visible notification instead of adding
		// a new one.
		AppImpl.showNotification(operation.sessionId, operation.notification);
	}

	synchronized public void stopThread(int sessionId) {

		// Find operation with specified session id
		OperationTask operation = findThread(sessionId);

		if (null != operation) {
			// The Future leaves the set before cancel is called, so the set no longer counts this
			// task.
			futures.remove(operation.future);
			operation.cancel();
		}
	}

	synchronized public void pauseOrResumeThread(int sessionId, boolean updateNotification) {
		// Find operation with specified session id
		OperationTask operation = findThread(sessionId);
		// Unknown ids and tasks reporting isStopped() are skipped, so late button presses on them
		// do nothing.
		if (null != operation && !operation.isStopped()) {
			// Update the pause button of the notification
			if (updateNotification) {
				updatePauseButton(operation);
			}
			// Pause or resume operation
			if (operation.paused) {
				operation.resume();
			} else {
				operation.pause();
			}
		}
	}

	public void showFileExistsNotification(FileItem src, FileItem dst, OperationTask task) {

		// Acts only while the pool has queued or active work and the task already shows a progress
		// notification, which is cancelled and replaced by this alert.
		if (getRunningCount() > 0 && task.notification != null) {

			AppImpl.cancelNotification(task.sessionId);

			Notification notification = new Notification(R.drawable.notification, StringResources.getPlainString(src.isDirectory() ? R.string.folder_exists
					: R.string.file_exists), System.currentTimeMillis());

			notification.defaults |= Notification.DEFAULT_VIBRATE;

			if (FileUtils.supportsNotificationButtons()) {
				notification.flags |= (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT);
			} else {
				// Assigns a fixed flag value outright when buttons are unsupported, replacing any
				// flags set earlier.
				notification.flags = 536870912;
			}

			Intent intent = new Intent(AppImpl.appContext, BrowseActivity.class);
			intent.setAction("thread_file_exists");
			// The intent carries the parent directory as data, plus the session id, both paths and
			// whether the source is a directory, for the activity to read.
			intent.setData(UriUtils.rebuildUri(src.getParentDir()));
			intent.putExtra("thread_id", task.sessionId);
			intent.putExtra("thread_dir", src.isDirectory());
			intent.putExtra("thread_src", src.getPath());
			intent.putExtra("thread_dst", dst.getPath());

			// recoverBuilder rebuilds a Builder from the legacy notification so title, text and
			// click intent can be set before it is built again.
			notification = Notification.Builder.recoverBuilder(AppImpl.appContext, notification).setContentTitle(StringResources.getPlainString(R.string.file_exists)).setContentText(
					StringResources.getPlainString(R.string.click_to_see_options_dialog)).setContentIntent(
					PendingIntent.getActivity(AppImpl.appContext, task.sessionId, intent, PendingIntent.FLAG_ONE_SHOT)).build();

			if (!FileUtils.supportsNotificationButtons()) {
				AppImpl.showNotification(task.sessionId, notification);
			} else {
				// With buttons, the alert is posted under sessionId + 101, so it does not share
				// the task's progress id or the sessionId + 100 status id.
				AppImpl.showNotification(task.sessionId + 101, notification);
			}
		}
	}

	public void submitThread(OperationTask task) {
		// If an earlier shutdown is still in progress, this waits up to 10 seconds for it. An
		// interrupt drops the old pool so a new one is built below.
		if (threadPool != null && threadPool.isTerminating()) {
			Log.d("OperationService", "Thread pool is terminating, why?!!");
			try {
				threadPool.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				threadPool = null;
			}
		}
		// A fresh pool starts with a cleared futures set, dropping entries left from the old one.
		if (threadPool == null || threadPool.isShutdown() || threadPool.isTerminated()) {
			futures.clear();
			threadPool = new OperationExecutor(this);
		}
		task.future = this.threadPool.submit(task);
		futures.add(task.future);
	}

	public void updateProgressNotification(OperationTask task, boolean force) {

		// Null or stopped tasks get no notification updates.
		if (task == null || task.isStopped()) {
			return;
		}

		// Create new notification
		if (task.notification == null) {
			buildNotification(task);
			AppImpl.showNotification(task.sessionId, task.notification);
		}

		// Without a positive total there is no percent to show, and this also avoids dividing by
		// zero.
		if (task.requiredBytes <= 0)
			return;

		// Compute percentage
		int progress = (int) (task.processedBytes * 100 / task.requiredBytes);
		// totalCount scaled against requiredBytes, used only to decide whether to update.
		int remaining = (int) (task.totalCount * 100 / task.requiredBytes);

		// Update if forced or percent has changed
		if (force || remaining < progress) {
			// Update progress text
			if (task.notification.contentView != null) {
				// Pause is hidden when either path does not support it. Nothing in this class
				// makes the button visible again afterwards.
				if (!FileUtils.supportsPause(task.targetPath) || !FileUtils.supportsPause(task.currentPath)) {
					task.notification.contentView.setViewVisibility(R.id.notification_pause, View.GONE);
				}
				// Update progress bar
				task.notification.contentView.setProgressBar(R.id.notification_progress, 100, progress, false);
				// For 300 of 1200 bytes, progress is 25. At 0 the text reads "1 %" because of
				// Math.max, while the bar stays at 0.
				task.notification.contentView.setTextViewText(R.id.notification_percent, Math.max(1, progress) + " %");
			} else {
				Log.d("OperationService", "contentView is null, why?!!");
			}
			// Show updated notification
			AppImpl.showNotification(task.sessionId, task.notification);
		}
	}

	public void showNotification(String title, String message, OperationTask task, boolean sound) {
		// Hide previous notification
		AppImpl.cancelNotification(task.sessionId);

		// Create final status notification
		Notification notification = new Notification(R.drawable.notification, "", System.currentTimeMillis());

		// Vibrate if needed
		if (sound) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		// Configure notification
		if (FileUtils.supportsNotificationButtons()) {
			// Flags are replaced rather than added, so the notification clears when tapped.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
		} else {
			notification.flags = 536870912;
		}
		// Every task's status notification uses request code 0 and the same plain BrowseActivity
		// intent.
		notification = Notification.Builder.recoverBuilder(AppImpl.appContext, notification).setContentTitle(title).setContentText(message).setContentIntent(PendingIntent.getActivity(AppImpl.appContext, 0, new Intent(AppImpl.appContext,
				BrowseActivity.class), 0)).build();

		if (!FileUtils.supportsNotificationButtons()) {
			AppImpl.showNotification(task.sessionId, notification);
		} else {
			// The status notification uses sessionId + 100, one below the file-exists alert id.
			AppImpl.showNotification(task.sessionId + 100, notification);
		}
	}

	/**
	 * shutdownNow interrupts running workers and returns tasks that never started, or null if no
	 * pool was created. The next submitThread sees the shut-down pool and builds a new one.
	 */
	public List<Runnable> stopAll() {
		List<Runnable> pending = null;
		if (this.threadPool != null) {
			pending = this.threadPool.shutdownNow();
		}
		return pending;
	}

	synchronized public int getRunningCount() {
		int count = 0;

		if (threadPool != null) {
			// Counts tasks waiting in the queue plus threads currently running one.
			count = threadPool.getQueue().size() + threadPool.getActiveCount();
		}

		return count;
	}

	/**
	 * Returns the live synchronized set, so callers see later changes.
	 */
	public Set<Future<?>> getFutures() {
		return futures;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same binder instance, created in onCreate.
		return this.binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.binder = new OperationBinder(this);
		// Set max threads
		this.maxThreads = (int) (0.75 * (double) Runtime.getRuntime().availableProcessors());
		// Three quarters of the cores, truncated, with a minimum of 2. For example, 8 cores give
		// 6, 4 give 3, and 2 give 1, which is raised to 2.
		this.maxThreads = this.maxThreads > 1 ? this.maxThreads : 2;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the two notification actions are handled, and both return START_STICKY. A missing
		// thread_id becomes -1 and is looked up like any other id. Other or null intents return
		// START_NOT_STICKY.
		if (intent != null && "action_thread_pause_resume".equals(intent.getAction())) {
			// Make sure the bundle is not null
			assert (intent.getExtras() != null);
			// Pause or resume the operation inside UI Thread
			pauseOrResumeThread(intent.getIntExtra("thread_id", -1), true);

			return START_STICKY;
		} else if (intent != null && "action_thread_stop".equals(intent.getAction())) {
			// Make sure the bundle is not null
			assert (intent.getExtras() != null);
			// Stop the operation inside UI Thread
			stopThread(intent.getIntExtra("thread_id", -1));

			return START_STICKY;
		}
		return START_NOT_STICKY;
	}

}
