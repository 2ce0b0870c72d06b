/*
 * Shows one snackbar at a time across the app, kept in a static field that init replaces on every
 * show. show builds the bar with the app's colors and posts it to the UI thread if it is not
 * already shown or queued, and dismiss closes it. When the activity has no content view, the text
 * falls back to a short Toast.
 */
package net.obralix.pws.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.IntDef;

import com.google.android.material.snackbar.Snackbar;

import net.obralix.infra.PSUtils;
import net.obralix.pws.R;

import org.slf4j.Logger;

public class PSSnackBar {

    /**
     * Shared by show, dismiss and the click listeners; the synchronized methods stop one thread
     * from replacing it while another is showing it.
     */
    private static Snackbar snackbar;

    public static final int LENGTH_LONG = Snackbar.LENGTH_LONG;

    public static final int LENGTH_INDEFINITE = Snackbar.LENGTH_INDEFINITE;

    public static final int LENGTH_SHORT = Snackbar.LENGTH_SHORT;

    private static final int BACKGROUND_COLOR = R.color.ps_snack_bar_bkg;
    private static final int TEXT_COLOR = R.color.ColorWhite;

    private static Logger logger = PSUtils.getClassLogger();

    @IntDef({LENGTH_LONG, LENGTH_SHORT, LENGTH_INDEFINITE})
    public @interface Duration {

    }

    private static void init(Activity activity, CharSequence text, @Duration int duration) {
        ViewGroup container = activity.findViewById(android.R.id.content);
        if (container == null) {
            logger.warn("Could not find root element at activity:{}", activity.getLocalClassName());
            Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            return;
        }
        snackbar = Snackbar.make(container, text, duration);
        snackbar.getView().setBackgroundColor(container.getResources().getColor(BACKGROUND_COLOR));
        snackbar.setActionTextColor(container.getResources().getColor(TEXT_COLOR));
        // Indefinite bars never time out, so tapping the bar or its Close action is what dismisses
        // them.
        if (duration == LENGTH_INDEFINITE) {
            snackbar.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            });
            snackbar.setAction(R.string.close, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            });
        }
    }

    public static synchronized void show(Activity activity, CharSequence text, @Duration int duration) {
        init(activity, text, duration);
        if (snackbar != null && !snackbar.isShownOrQueued()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    snackbar.show();
                }
            });
        }
    }

    public static synchronized void dismiss() {
        // Does nothing when no bar was ever built or the current one is neither shown nor queued.
        if (snackbar != null && snackbar.isShownOrQueued()) {
            snackbar.dismiss();
        }
    }
}
