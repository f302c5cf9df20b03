package com.android.miwidgets;

/**
 * Has no members, so only its type can carry any meaning.
 */
class EmptyMarker {
}
