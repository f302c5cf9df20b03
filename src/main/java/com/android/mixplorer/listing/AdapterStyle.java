/*
 * Chooses ItemAdapter row text colors and the dialog-specific icon margin.
 */
package com.android.mixplorer.listing;

public enum AdapterStyle {
  DIALOG, POPUP, DRAWER
}
