/*
 * Each get returns the next number from ObexClient's shared counter, starting at 1.
 */
package com.android.obex.bluetooth;

class ThreadIdSequence extends ThreadLocal {

	public Integer nextId() {
		return ObexClient.threadIdCounter.incrementAndGet();
	}

	@Override
	public Object get() {
		return nextId();
	}	
}
