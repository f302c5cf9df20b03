package com.android.mixplorer.services;

/**
 * A ThreadLocal only in type. Nothing is stored per thread.
 */
class OperationIdCounter extends ThreadLocal<Integer> {
	/**
	 * Increments current the thread safe ID counter.
	 * 
	 * @return nextId The new ID to be used.
	 */
	public Integer nextId() {
		return OperationService.idSequence.incrementAndGet();
	}

	/**
	 * Always get the new ID within this method.
	 *
	 * @see java.lang.ThreadLocal#get()
	 */
	@Override
	public Integer get() {
		// Every call advances the shared sequence, so two reads never return the same id.
		return nextId();
	}
};
