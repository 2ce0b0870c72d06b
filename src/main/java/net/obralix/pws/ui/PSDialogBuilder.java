package net.obralix.pws.ui;

import android.content.Context;

/**
 * The dialog builder of the pages; the styled AlertDialog.Builder.
 */
public class PSDialogBuilder extends ThemedAlertBuilder {

    public PSDialogBuilder(Context context) {
        // Adds nothing to ThemedAlertBuilder. The pages build their dialogs under this name.
        super(context);
    }
}
