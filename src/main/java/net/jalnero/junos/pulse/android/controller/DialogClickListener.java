/*
 * Empty abstract base that adds nothing to DialogInterface.OnClickListener; subclasses still
 * implement onClick.
 */
package net.jalnero.junos.pulse.android.controller;

import android.content.DialogInterface;

abstract class DialogClickListener implements DialogInterface.OnClickListener {
}
