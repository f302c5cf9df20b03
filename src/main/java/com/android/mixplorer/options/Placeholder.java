/*
 * Empty class that declares no fields, methods or constructors.
 */
package com.android.mixplorer.options;

public class Placeholder {

}
