/*
 * Checks Android runtime permissions for an activity. It also keeps a flag per permission saying
 * whether the app may still ask for it, stored in the IAndroidWrapper module's prefs with the
 * permission string as the key.
 */
package net.obralix.infra.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.obralix.infra.Module;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.system.IAndroidWrapper;

public class PermissionModel
{
    public boolean isPermissionGranted(final Activity activity, final String permission)
    {
        // A granted permission resets its ask flag to true. Calling this, directly or through
        // isNeverAskAgainCheckedForPermission, therefore writes prefs.
        boolean isGranted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        if (isGranted)
        {
            allowAskingForPermission(permission);
        }
        return isGranted;
    }

    public boolean isNeverAskAgainCheckedForPermission(final Activity activity, final String permission)
    {
        // Also true before the permission was ever requested, because the rationale check returns
        // false in that case as well.
        return !isPermissionGranted(activity, permission) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public boolean isAskingAllowedForPermission(final String permission)
    {
        // With no stored entry the default true is returned, so asking stays allowed until
        // disallowAskingForPermission runs.
        return ModuleRegistry.getProxy(PermissionModel.class.getSimpleName(), IAndroidWrapper.class, null)
                .getPrefs().getBool(permission, true);
    }

    public void disallowAskingForPermission(final String permission)
    {
        ModuleRegistry.getProxy(PermissionModel.class.getSimpleName(), IAndroidWrapper.class, null)
                .getPrefs().putBool(permission, false);
    }

    public void allowAskingForPermission(final String permission)
    {
        ModuleRegistry.getProxy(PermissionModel.class.getSimpleName(), IAndroidWrapper.class, null)
                .getPrefs().putBool(permission, true);
    }
}
