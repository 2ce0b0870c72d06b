/*
 * Permission helpers: one checks read access to the user's images on each API level, and the other
 * prompts for the notification permission.
 */
package net.jalnero.junos.pulse.android.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

object PermissionUtils {

    @JvmStatic
    fun checkStoragePermission(context: Context): Int {
        // From Android 13 (TIRAMISU), image reads need READ_MEDIA_IMAGES instead of
        // READ_EXTERNAL_STORAGE. The return value is PackageManager's granted or denied constant.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
             ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_MEDIA_IMAGES)
        else
             ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE)
    }


    /**
     * Requests the notification permission if it has not been granted yet
     */
    @JvmStatic
    fun handleNotificationPermissionForSdk33(activity: ComponentActivity) {
        if ( ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.i("Android sdk 33, need to grant notification permission")
            // The callback discards the result, so the caller learns nothing. A new launcher is
            // registered on each call that finds the permission missing.
            val requestPermissionLauncher = activity.registerForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { isGranted: Boolean? -> }
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

}
