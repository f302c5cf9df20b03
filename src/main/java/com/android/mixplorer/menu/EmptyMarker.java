/*
 * Declares an empty package-private class with no state or behaviour.
 */
package com.android.mixplorer.menu;

class EmptyMarker {
}
