/*
 * Checks and requests Android runtime permissions, and keeps a per-permission preference flag that
 * records whether the app may still ask. The static helpers check grant state, and any check that
 * finds a permission granted sets its flag back to true in the preferences reached through the
 * IAndroidWrapper proxy from ModuleRegistry. An instance, usually made by PermissionBuilder, holds
 * one request's permissions, request code and dialog texts. handlePermissions either shows an
 * explanation dialog whose positive button starts the request, or it requests at once.
 */
package net.obralix.modules.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import net.obralix.infra.Module;
import net.obralix.infra.ModuleRegistry;
import net.obralix.pws.R;
import net.obralix.pws.ui.PSDialogBuilder;

public class PermissionUtils {
    /**
     * Request codes for callers; the platform hands the code given to requestPermissions back with
     * the result, so separate requests can be told apart.
     */
    public static final int MY_PERMISSIONS_GET_ACCOUNTS = 1;
    public static final int MY_PERMISSIONS_READ_PHONE_STATE = 2;
    public static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 3;

    private String[] mPermissions;
    private int mRequestCode;
    private String mTitle;
    private String mMsgTop;
    private String mMsgBottom = null;
    private boolean mShowRationale = false;
    private boolean mShowImage = false;

    public interface RuntimePermissions {
        void permissionsDenied();
    }

    public PermissionUtils(String[] permissions, int pRequestCode, String pTitle, String pMsgTop, String pMsgBottom, boolean pShowRationale, boolean pShowImage) {
        this.mPermissions = permissions;
        this.mRequestCode = pRequestCode;
        this.mTitle = pTitle;
        this.mMsgTop = pMsgTop;
        this.mMsgBottom = pMsgBottom;
        this.mShowRationale = pShowRationale;
        this.mShowImage = pShowImage;
    }

    /**
     * Returns true only for PERMISSION_GRANTED. In that case it also sets the ask flag back to
     * true, which undoes an earlier disallowAskingForPermission.
     */
    public static boolean isPermissionGranted(Activity activity,String permission){
        int permissionCheck = ContextCompat.checkSelfPermission(activity,
                permission);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            allowAskingForPermission(permission);
            return true;
        }
        return false;
    }

    /**
     * True when the permission is not granted and the platform reports that no rationale should be
     * shown.
     */
    public static boolean isNeverAskAgainCheckedForPermission(Activity activity,String permission){
        return !isPermissionGranted(activity,permission) && !ActivityCompat.shouldShowRequestPermissionRationale(activity,
                permission);
    }

    /**
     * Reads the preference keyed by the raw permission string. It defaults to true when nothing is
     * stored, so asking stays allowed until disallowAskingForPermission writes false.
     */
    public static boolean isAskingAllowedForPermission(String permission) {
        IAndroidWrapper androidWrapper = ModuleRegistry.getProxy(PermissionUtils.class.getSimpleName(), IAndroidWrapper.class, null);
        return androidWrapper.getPrefs().getBool(permission, true);
    }

    public static void disallowAskingForPermission(String permission) {
        IAndroidWrapper androidWrapper = ModuleRegistry.getProxy(PermissionUtils.class.getSimpleName(), IAndroidWrapper.class, null);
        androidWrapper.getPrefs().putBool(permission, false);
    }

    public static void allowAskingForPermission(String permissionName){
        IAndroidWrapper androidWrapper = ModuleRegistry.getProxy(PermissionUtils.class.getSimpleName(),IAndroidWrapper.class,null);
        androidWrapper.getPrefs().putBool(permissionName,true);
    }

    /**
     * Does nothing for a null activity or for a null or empty permission array. When a fragment is
     * given, the request goes through the fragment so that its result callback receives the
     * answer, and the request is skipped if the fragment is no longer added.
     */
    public void handlePermissions(final Activity activity, final Fragment fragment) {
        if (activity == null || mPermissions == null || mPermissions.length == 0) {
            return;
        }

        final WeakReference<Activity> weakActivity = new WeakReference<>(activity);
        final WeakReference<Fragment> weakFragment = new WeakReference<>(fragment);

        if (mShowRationale) {
            // setCancelable(false) stops back presses and outside touches from closing the dialog,
            // which leaves the continue button as the way on to the request.
            AlertDialog.Builder builder = new PSDialogBuilder(weakActivity.get()).setTitle(mTitle).setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (fragment != null) {
                        if(weakFragment.get().isAdded()) {
                            weakFragment.get().requestPermissions(mPermissions, mRequestCode);
                        }
                    } else {
                        ActivityCompat.requestPermissions(weakActivity.get(), mPermissions, mRequestCode);
                    }
                }
            }).setCancelable(false);

            AlertDialog dialog = builder.create();

            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflated without a parent because setView places the layout into the dialog
            // afterwards.
            View dialogLayout = inflater.inflate(R.layout.dialog_request_permission, null);
            if(!mShowImage){
                View imageView = dialogLayout.findViewById(R.id.imageView);
                imageView.setVisibility(View.GONE);
            }
            TextView tvMessage = (TextView) dialogLayout.findViewById(R.id.textViewMsgTop);
            tvMessage.setText(mMsgTop);
            TextView tvMessageBottom = (TextView) dialogLayout.findViewById(R.id.textViewMsgBottom);
            tvMessageBottom.setText(mMsgBottom);

            dialog.setView(dialogLayout);
            dialog.show();
        } else {
            if (fragment != null) {
                if (weakFragment.get().isAdded()) {
                    weakFragment.get().requestPermissions(mPermissions, mRequestCode);
                }
            } else {
                ActivityCompat.requestPermissions(weakActivity.get(), mPermissions, mRequestCode);
            }
        }

    }

    /**
     * True if either READ_PHONE_STATE or WRITE_EXTERNAL_STORAGE is missing. Both checks always
     * run, so each permission that is granted also gets its ask flag reset.
     */
    public static boolean areSupportPermissionsNotGranted(Activity activity) {
        boolean readPhoneState = isPermissionGranted(activity, "android.permission.READ_PHONE_STATE");
        boolean writeExternalStorage = isPermissionGranted(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
        return !(readPhoneState && writeExternalStorage);
    }
}
