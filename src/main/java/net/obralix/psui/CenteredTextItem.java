/*
 * A TextLine drawn with the centered-text layout instead of its own.
 */
package net.obralix.psui;

import net.obralix.psui.lines.TextLine;

public class CenteredTextItem extends TextLine {
  public CenteredTextItem(String text) {
    super(text);
  }

  @Override
  protected int getLayoutResource() {
    return R.layout.line_centered_text_layout;
  }
}
