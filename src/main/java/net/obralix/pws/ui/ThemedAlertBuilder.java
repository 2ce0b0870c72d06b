/*
 * Its only constructor passes DialogAlertStyle, so callers get themed dialogs by supplying just a
 * context.
 */
package net.obralix.pws.ui;

import android.app.AlertDialog;
import android.content.Context;

/**
 * AlertDialog.Builder that is automatically styled
 */
public class ThemedAlertBuilder extends AlertDialog.Builder {

    public ThemedAlertBuilder(Context context) {
        super(context, R.style.DialogAlertStyle);
    }

}
