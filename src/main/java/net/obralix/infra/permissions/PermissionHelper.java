/*
 * Checks Android runtime permission state and keeps a per-permission requested flag in the
 * preferences from the IAndroidWrapper proxy, keyed by the permission string. isGranted also sets
 * that flag whenever the permission is granted.
 */
package net.obralix.infra.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.system.IAndroidWrapper;

public class PermissionHelper
{
    public boolean isPermanentlyDenied(Activity activity, String permission)
    {
        // Not granted and no rationale wanted counts as permanently denied; the system also
        // reports no rationale before the first request, so an unrequested permission matches too.
        return !isGranted(activity, permission) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public boolean isGranted(Activity activity, String permission)
    {
        boolean result = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        if (result)
            markRequested(permission);
        return result;
    }

    public boolean wasRequested(String permission)
    {
        // A missing entry reads as true, so only a flag cleared by clearRequested reads as false.
        return ModuleRegistry.getProxy(PermissionHelper.class.getSimpleName(), IAndroidWrapper.class, null)
                .getPrefs().getBoolean(permission, true);
    }

    public void markRequested(String permission)
    {
        ModuleRegistry.getProxy(PermissionHelper.class.getSimpleName(), IAndroidWrapper.class, null)
                .getPrefs().putBoolean(permission, true);
    }

    public void clearRequested(String permission)
    {
        ModuleRegistry.getProxy(PermissionHelper.class.getSimpleName(), IAndroidWrapper.class, null)
                .getPrefs().putBoolean(permission, false);
    }

}
