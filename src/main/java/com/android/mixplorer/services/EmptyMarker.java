/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.android.mixplorer.services;

class EmptyMarker {

}
