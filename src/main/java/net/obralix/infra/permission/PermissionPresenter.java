package net.obralix.infra.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

/**
 * Asks for runtime permissions on behalf of a screen (the view, a fragment) and reports the
 * outcome to a Handler; PermissionModel holds what was granted and whether asking is still
 * allowed. A permission the user blocked for good leads to the app settings instead.
 */
public class PermissionPresenter {

    /**
     * Results are filtered by this code. Another request in the same fragment that also uses 102
     * would be taken for this one.
     */
    public static final int REQUEST_CODE = 102;

    public interface Handler {
        void onPermissionsGranted();

        void onPermissionsDenied(boolean permanentlyDenied);
    }

    private final PermissionModel model = new PermissionModel();
    private String[] permissions;
    private Fragment view;
    private String title;
    private String messageTop;
    private String openSettingsMessage;
    private boolean showRationale;
    private Handler handler;

    public static class Builder {
        private final PermissionPresenter p = new PermissionPresenter();

        public Builder setPermissions(String[] permissions) {
            p.permissions = permissions;
            return this;
        }

        public Builder setView(Fragment view) {
            p.view = view;
            return this;
        }

        public Builder setAllowPermissionsDlgTitle(String title) {
            p.title = title;
            return this;
        }

        public Builder setAllowPermissionsDlgMessageTop(String message) {
            p.messageTop = message;
            return this;
        }

        public Builder setOpenSettingsMessage(String message) {
            p.openSettingsMessage = message;
            return this;
        }

        public Builder showRationale(boolean show) {
            p.showRationale = show;
            return this;
        }

        /**
         * Only view and permissions are required. Title, messages and rationale may stay unset.
         */
        public PermissionPresenter build() {
            if (p.view == null || p.permissions == null) {
                throw new IllegalStateException("permissions and view must be set");
            }
            return p;
        }
    }

    /**
     * An empty permissions array counts as all granted.
     */
    private boolean allGranted(Activity activity) {
        for (String permission : permissions) {
            if (!model.isPermissionGranted(activity, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * One blocked permission is enough to send the user to settings for the whole set.
     */
    private boolean askingBlocked() {
        for (String permission : permissions) {
            if (!model.isAskingAllowedForPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Granted: the handler hears it at once. Blocked for good: offers the app settings. Otherwise
     * asks, after explaining why when a rationale is wanted.
     */
    public void handlePermissions(Handler handler) {
        this.handler = handler;
        final Activity activity = view.getActivity();
        if (allGranted(activity)) {
            handler.onPermissionsGranted();
        } else if (askingBlocked()) {
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(openSettingsMessage)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", activity.getPackageName(), null)));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            // Denial is reported at once, while the dialog is still open. The handler never learns
            // whether the user went to settings.
            handler.onPermissionsDenied(true);
        } else if (showRationale) {
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(messageTop)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The rationale dialog has no cancel button. Dismissing it asks
                            // nothing and calls no handler method.
                            view.requestPermissions(permissions, REQUEST_CODE);
                        }
                    })
                    .show();
        } else {
            view.requestPermissions(permissions, REQUEST_CODE);
        }
    }

    /**
     * The system's answer: a permission refused with "don't ask again" is not asked for again.
     */
    public void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignores results for other request codes and results that arrive before handlePermissions
        // set a handler.
        if (requestCode != REQUEST_CODE || handler == null) {
            return;
        }
        Activity activity = view.getActivity();
        // An empty grantResults, as when the request is interrupted, counts as denied but not
        // permanently.
        boolean granted = grantResults.length > 0;
        boolean permanently = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                granted = false;
                // Only refused permissions are checked, and only with an attached activity. Once
                // one is flagged, later calls go to the settings path.
                if (activity != null && model.isNeverAskAgainCheckedForPermission(activity, permissions[i])) {
                    model.disallowAskingForPermission(permissions[i]);
                    permanently = true;
                }
            }
        }
        if (granted) {
            handler.onPermissionsGranted();
        } else {
            handler.onPermissionsDenied(permanently);
        }
    }
}
