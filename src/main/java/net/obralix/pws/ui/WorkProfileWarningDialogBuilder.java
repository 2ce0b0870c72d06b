package net.obralix.pws.ui;

import android.content.Context;

/**
 * The styled dialog builder for the work-profile warnings (app opened outside the work profile,
 * device not compliant), with a warning icon.
 */
public class WorkProfileWarningDialogBuilder extends ThemedAlertBuilder {

    public WorkProfileWarningDialogBuilder(Context context) {
        super(context);
        // Set in the constructor, so every dialog from this builder gets the icon unless a caller
        // replaces it.
        setIcon(android.R.drawable.ic_dialog_alert);
    }
}
