package com.android.mixplorer.services;

import android.os.Binder;

/**
 * Binder that gives local clients access to the running OperationService.
 */
public class OperationBinder extends Binder {
	
	/**
	 * Holds the service so local clients can reach it after binding.
	 */
	final OperationService service;

	public OperationBinder(OperationService service) {
		super();
		this.service = service;
	}

	public OperationService getService() {
		return this.service;
	}
	
}
