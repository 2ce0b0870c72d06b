/*
 * Base AppCompat activity that applies the OrientationHelper orientation restriction in onCreate,
 * right after the superclass setup, for subclasses.
 */
package net.jalnero.junos.pulse.android.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.jalnero.junos.pulse.android.OrientationHelper;

public class BaseAppCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OrientationHelper.applyRestriction(this);
    }
}
