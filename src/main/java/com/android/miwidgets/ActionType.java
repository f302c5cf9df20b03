/*
 * Enumerates four action kinds: none, back, next and reload.
 */
package com.android.miwidgets;

public enum ActionType {
  NONE, BACK, NEXT, RELOAD
}
