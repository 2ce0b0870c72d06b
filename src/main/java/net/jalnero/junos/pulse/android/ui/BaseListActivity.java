package net.jalnero.junos.pulse.android.ui;

import android.app.ListActivity;
import android.os.Bundle;

import net.jalnero.junos.pulse.android.OrientationHelper;

/**
 * Base class that provides basic functionalities such as restricting orientation.
 */
public class BaseListActivity extends ListActivity {

    /**
     * Called when the activity is first created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applies the shared orientation restriction after the list activity is created.
        super.onCreate(savedInstanceState);
        OrientationHelper.applyRestriction(this);
    }
}
