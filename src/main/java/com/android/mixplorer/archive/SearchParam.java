/*
 * Names search parameters; toString returns each constant's lowercase key instead of its enum
 * name.
 */
package com.android.mixplorer.archive;

public enum SearchParam {
	TEXT("text"),
	RECURSIVELY("recursively"),
	MODE("mode"),
	BEFORE("before"),
	AFTER("after"),
	BIGGER("bigger"),
	SMALLER("smaller");

	private final String key;
	
	SearchParam(String name){
		key = name;
	}
	
	public String toString(){
		return key;
	}
}
