/*
 * Runs OperationService tasks on a fixed-size pool whose core and maximum sizes both equal the
 * service's maxThreads, so that value must be set before this executor is built. Its beforeExecute
 * hook removes a task's Future from the service's futures set as the task starts.
 */
package com.android.mixplorer.services;

import android.util.Log;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class OperationExecutor extends ThreadPoolExecutor {

	final OperationService service;

	public OperationExecutor(OperationService service) {
		super(service.maxThreads, service.maxThreads, 1L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
				new ThreadPoolExecutor.CallerRunsPolicy());
		this.service = service;
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);

		// submit wraps each task in a FutureTask, so tasks that reach the pool through
		// OperationService.submitThread pass this check.
		if (r instanceof Future<?>) {
			service.futures.remove(r);
		} else {
			Log.e("OperationService", "Runnable is not instance of Future");
		}
	}

}
