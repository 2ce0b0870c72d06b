/*
 * Shows one styled snackbar at a time over an activity's content view. A single static field holds
 * the current snackbar. showSnackbar builds a new one into that field and shows it on the UI
 * thread, and dismissSnackbar closes it if it is shown. Both methods are synchronized on the
 * class.
 */
package net.obralix.pws.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import org.slf4j.Logger;

import net.obralix.infra.CommonUtils;

public class SnackbarHelper {

    private static Snackbar snackbar;
    private static Logger log = CommonUtils.getCallerLogger();

    public static synchronized void showSnackbar(Activity activity,
                                                 CharSequence message,
                                                 int duration) {
        buildSnackbar(activity, message, duration);

        // Shown only if it is not already on screen. runOnUiThread lets callers on other threads
        // use this method.
        if (snackbar != null && !snackbar.isShown()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    snackbar.show();
                }
            });
        }
    }

    private static void buildSnackbar(Activity activity, CharSequence message, int duration) {

        // Without a content view, a short toast with the message is shown instead and no snackbar
        // is built.
        ViewGroup view = (ViewGroup) activity.findViewById(android.R.id.content);
        if (view == null) {
            log.warn("Could not find root element at activity:{}", activity.getLocalClassName());
            Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            return;
        }

        snackbar = Snackbar.make(view, message, duration);

        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(view.getResources().getColor(R.color.dialogHeaderBackground));

        snackbar.setActionTextColor(view.getResources().getColor(R.color.textPrimary));

        // An indefinite snackbar never times out, so both a tap on its body and the Close action
        // dismiss it.
        if (duration == Snackbar.LENGTH_INDEFINITE) {
            snackbar.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            });

            snackbar.setAction(R.string.close, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.dismiss();
                }
            });
        }
    }

    public static synchronized void dismissSnackbar() {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }
}
