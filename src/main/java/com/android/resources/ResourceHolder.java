/*
 * Holds one Resources object and forwards plural string lookups to it.
 */
package com.android.resources;

import android.content.res.Resources;

/**
 * Keeps the Resources of the app or of a language package and formats plural strings from them.
 */
public class ResourceHolder {
	private final Resources resources;

	public ResourceHolder(Resources resources) {
		this.resources = resources;
	}

	public Resources getResources() {
		return resources;
	}

	/**
	 * quantity picks the plural form by the resources' locale rules, and args fill the format
	 * placeholders.
	 */
	public String getQuantityString(int id, int quantity, Object... args) {
		return resources.getQuantityString(id, quantity, args);
	}
}
