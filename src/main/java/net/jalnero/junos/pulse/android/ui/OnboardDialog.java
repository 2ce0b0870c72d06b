/*
 * Base class for the onboarding dialogs. Subclasses supply the title, content view, button labels
 * and a request code, and onCreateDialog assembles them into a dark-themed AlertDialog. The
 * hosting activity is captured in onAttach as the listener. Each button reports its request code
 * and button code to that listener, so one activity can tell which dialog and which button were
 * pressed. A label hook that returns 0 leaves its button out.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import net.jalnero.junos.pulse.android.util.Log;

public abstract class OnboardDialog extends DialogFragment {

    public static int ONBOARD_DIALOG_CODE_POSITIVE = 0;

    public static int ONBOARD_DIALOG_CODE_NEUTRAL = 1;

    public static int ONBOARD_DIALOG_CODE_NEGATIVE = 2;

    private final String TAG = this.getClass().getName();

    /*
     *  Hosting activity must implement this interface
     */
    public interface OnboardDialogListener {
        public void onDialogButtonClick(int requestCode, int buttonCode);
    }

    private OnboardDialogListener mListener = null;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try {
            // The cast is the only link to the activity. If it fails, the exception is only logged
            // and mListener stays null.
            mListener= (OnboardDialogListener) activity;
        } catch (Exception e) {
            Log.e(TAG, "The activity does not implement the interface.", e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fragment lifecycle runs this after onAttach, so the click listeners built below can
        // use mListener.
        final AlertDialog.Builder builder =
            new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);

        builder.setTitle(getTitle());
        builder.setView(getContentView());

        // Each label hook is called twice, once to test and once to set, so an override must
        // return the same id both times. 0 is never a valid resource id, which is why it marks a
        // missing button.
        if (getPositiveButtonResource() != 0) {
            builder.setPositiveButton(getPositiveButtonResource(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mListener.onDialogButtonClick(getRequestCode(), ONBOARD_DIALOG_CODE_POSITIVE);
                }
            });
        }

        if (getNeutralButtonResource() != 0) {
            builder.setNeutralButton(getNeutralButtonResource(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mListener.onDialogButtonClick(getRequestCode(), ONBOARD_DIALOG_CODE_NEUTRAL);
                }
            });
        }

        if (getNegativeButtonResource() != 0) {
            builder.setNegativeButton(getNegativeButtonResource(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mListener.onDialogButtonClick(getRequestCode(), ONBOARD_DIALOG_CODE_NEGATIVE);
                }
            });
        }

        return builder.create();
    }

    protected abstract String getTitle();

    protected abstract View getContentView();

    protected int getPositiveButtonResource() {
        return 0;
    }

    protected int getNegativeButtonResource() {
        return 0;
    }

    protected int getNeutralButtonResource() {
        return 0;
    }

    protected abstract int getRequestCode();
}
