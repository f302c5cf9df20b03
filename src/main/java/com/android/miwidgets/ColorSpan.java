/*
 * Character span that paints the text it covers in one fixed color; it holds its editor, but
 * drawing uses only the color.
 */
package com.android.miwidgets;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

class ColorSpan extends CharacterStyle {
  final MiEditText editor;
  private final int color;

  public ColorSpan(MiEditText editor, int color) {
    this.editor = editor;
    this.color = color;
  }

  @Override
  public void updateDrawState(TextPaint dirty) {
    dirty.setColor(color);
  }
}
