package net.obralix.psui;

import android.content.Context;
import android.util.AttributeSet;

import net.obralix.psui.lines.BaseLine;

public class PSLinesView extends PSList<BaseLine> {
  public PSLinesView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
