/*
 * Runs a runtime permission request from an Activity, a platform Fragment or an AndroidX Fragment,
 * set up through Builder and reported to a Callback. request first checks every permission. If one
 * is missing, it opens a settings prompt (when an earlier check found a permanent denial and the
 * prompt is on), a rationale dialog, or the system request directly. The host must pass its
 * onRequestPermissionsResult here; the result either reports success or records denials through
 * PermissionHelper, whose flags choose the next request's path. Screens are held through weak
 * references.
 */
package net.obralix.infra.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.obralix.R;
import net.obralix.pws.ui.ThemedAlertBuilder;

public class PermissionRequester
{
    private PermissionHelper helper;

    /**
     * Sent with every system request; onRequestPermissionsResult ignores results with any other
     * code.
     */
    public static final int REQUEST_CODE = 101;

    /**
     * Set by every view setter, since both fragment setters also store the fragment's activity;
     * dialogs and permission checks read it.
     */
    private WeakReference<Activity> activityRef;
    private WeakReference<android.app.Fragment> fragmentRef;
    private WeakReference<androidx.fragment.app.Fragment> supportFragmentRef;

    private Callback callback;
    private String message, title, rationaleMessage, rationaleTitle;
    private String[] permissions;
    private boolean showRationale = true;
    private boolean showCheckbox = false;
    private boolean showSettingsPrompt = true;

    public static class Builder
    {
        /**
         * One instance per Builder, so build returns the same object each time and later setter
         * calls still change it.
         */
        private PermissionRequester r = new PermissionRequester(new PermissionHelper());

        public Builder setRationaleTitle(String rationaleTitle)
        {
            r.rationaleTitle = rationaleTitle;
            return this;
        }

        public Builder setTitle(String title)
        {
            r.title = title;
            return this;
        }

        public Builder setMessage(String message)
        {
            r.message = message;
            return this;
        }

        public Builder setShowSettingsPrompt(boolean showSettingsPrompt)
        {
            r.showSettingsPrompt = showSettingsPrompt;
            return this;
        }

        public Builder setShowRationale(boolean showRationale)
        {
            r.showRationale = showRationale;
            return this;
        }

        public Builder setActivity(Activity activity)
        {
            r.activityRef = new WeakReference<>(activity);
            return this;
        }

        public Builder setFragment(android.app.Fragment fragment)
        {
            r.fragmentRef = new WeakReference<>(fragment);
            // The activity is taken from the fragment now, so the fragment should already be
            // attached when it is set.
            r.activityRef = new WeakReference<>(fragment.getActivity());
            return this;
        }

        public Builder setSupportFragment(androidx.fragment.app.Fragment fragment)
        {
            r.supportFragmentRef = new WeakReference<>(fragment);
            r.activityRef = new WeakReference<>(fragment.getActivity());
            return this;
        }

        public Builder setPermissions(String[] permissions)
        {
            r.permissions = permissions;
            return this;
        }

        public Builder setRationaleMessage(String rationaleMessage)
        {
            r.rationaleMessage = rationaleMessage;
            return this;
        }

        public Builder setShowCheckbox(boolean showCheckbox)
        {
            r.showCheckbox = showCheckbox;
            return this;
        }

        public PermissionRequester build()
        {
            // Only a view is checked here; permissions and callback are not, though request
            // iterates permissions.
            if (r.fragmentRef == null && r.activityRef == null && r.supportFragmentRef == null)
                throw new RuntimeException("Did you forget to set the view ? Use the appropriate setView() method to do so before calling build().");
            return r;
        }
    }

    private PermissionRequester(PermissionHelper helper)
    {
        this.helper = helper;
    }

    private void showRationaleDialog()
    {
        // Continue dismisses and issues the system request; Cancel reports denial, and since the
        // dialog is not cancelable there is no other way out.
        AlertDialog dialog = new ThemedAlertBuilder(activityRef.get())
                .setTitle(title)
                .setPositiveButton(R.string.continue_btn, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();
                        requestPermissions();
                    }
                })
                .setNegativeButton(activityRef.get().getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        notifyDenied();
                    }
                })
                .setCancelable(false)
                .create();

        // The rationale title and message go into the inflated view, while the dialog title comes
        // from title; the checkbox is hidden unless showCheckbox is set.
        View dontShowAgain = activityRef.get().getLayoutInflater().inflate(R.layout.checkboxdialog, null);

        if (showCheckbox == false)
            dontShowAgain.findViewById(R.id.dont_show_checkbox).setVisibility(View.GONE);
        ((TextView) dontShowAgain.findViewById(R.id.txtChkTitle)).setText(rationaleTitle);
        ((TextView) dontShowAgain.findViewById(R.id.txtChkMessage)).setText(rationaleMessage);

        dialog.setView(dontShowAgain);
        dialog.show();
    }

    private void showSettingsDialog()
    {
        Context context = activityRef.get();
        Dialog dialog = new ThemedAlertBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both buttons record denials, refreshing the permanent-denial flags from
                        // system state; dismissing by back or an outside touch calls notifyDenied
                        // instead.
                        ModuleRegistry.getProxy(this, IAndroidWrapper.class, null).openAppDetailsSettings();
                        recordDenials();
                        dialog.dismiss();

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        recordDenials();
                        dialog.dismiss();
                    }
                })
                .create();

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                notifyDenied();
            }
        });

        dialog.show();
    }

    private void requestPermissions()
    {
        // An added fragment is preferred so the result reaches its onRequestPermissionsResult;
        // otherwise the activity receives it.
        if (fragmentRef != null && fragmentRef.get().isAdded())
            fragmentRef.get().requestPermissions(permissions, REQUEST_CODE);
        else if (supportFragmentRef != null && supportFragmentRef.get().isAdded())
            supportFragmentRef.get().requestPermissions(permissions, REQUEST_CODE);
        else
            ActivityCompat.requestPermissions(activityRef.get(), permissions, REQUEST_CODE);
    }

    private void notifyGranted()
    {
        // Marking every permission as requested clears any earlier permanent-denial flag.
        for (String permission : permissions)
        {
            helper.markRequested(permission);
        }
        // Posting delays the callback until the current call returns; new Handler() binds to the
        // calling thread's looper, which must exist.
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onPermissionsGranted();
            }
        });
    }

    private void notifyDenied()
    {
        // first is true when any permission has a cleared flag, that is, an earlier check found it
        // permanently denied. It is passed to the callback directly, not posted.
        boolean first = false;
        for (String permission : permissions)
        {
            if (helper.wasRequested(permission) == false)
            {
                first = true;
                break;
            }
        }

        callback.onPermissionsDenied(first);
    }

    public void request(Callback callback)
    {
        this.callback = callback;

        // isGranted marks each granted permission as requested; the loop stops at the first
        // missing one.
        boolean allGranted = true;
        for (String permission : permissions)
        {
            if (!helper.isGranted(activityRef.get(), permission))
            {
                allGranted = false;
                break;
            }
        }

        if (allGranted == false)
        {
            boolean prevDenials = false;

            // A cleared flag marks an earlier permanent denial. Example: if CAMERA was denied with
            // "don't ask again", its flag is false, so with showSettingsPrompt true the settings
            // dialog opens instead of a request the system would refuse at once.
            for (String permission : permissions)
            {
                if (!helper.wasRequested(permission))
                {
                    prevDenials = true;
                    break;
                }
            }

            if (prevDenials && showSettingsPrompt)
            {
                showSettingsDialog();
                return;
            } else if (showRationale)
            {
                showRationaleDialog();
                return;
            } else
            {
                requestPermissions();
            }
        } else
            notifyGranted();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == REQUEST_CODE)
        {
            // Every result must be granted and the arrays must match in length. An empty result,
            // which the system sends when the request is interrupted, counts as granted only if
            // permissions is empty too.
            boolean allGranted = grantResults.length == permissions.length;
            for (int i = 0; allGranted && i < grantResults.length; i++)
            {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    allGranted = false;
            }
            if (allGranted)
                notifyGranted();
            else
                recordDenials();
        }
    }

    /**
     * Each permission is reclassified from current state: permanently denied ones get a cleared
     * flag and the others are marked requested, so one denied without "don't ask again" stays on
     * the rationale path. The callback gets true when at least one is permanently denied.
     */
    private void recordDenials()
    {
        boolean hasDenied = false;
        for (String permission : permissions)
        {
            if (helper.isPermanentlyDenied(activityRef.get(), permission))
            {
                helper.clearRequested(permission);
                hasDenied = true;
            } else
            {
                helper.markRequested(permission);
            }
        }
        final boolean neverAskAgain = hasDenied;
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onPermissionsDenied(neverAskAgain);
            }
        });
    }

    public interface Callback
    {
        void onPermissionsGranted();

        /**
         * neverAskAgain is true when at least one permission is flagged as permanently denied.
         */
        void onPermissionsDenied(boolean neverAskAgain);
    }
}
