/*
 * Declares an empty package-private class holding no state or behaviour.
 */
package com.android.mixplorer.menu;

class UnusedStub {
}
