package net.jalnero.junos.pulse.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.jalnero.junos.pulse.android.JunosApplication;

/**
 * This device as the gateway sees it: a UUID made once per install (the password of the in-memory
 * key stores of certificate sign-in, and the device id of onboarding), and the attributes sent with
 * a device registration.
 */
public class DeviceInfo {
    private static final String PREFS = "device_info";
    private static final String KEY_UUID = "device_uuid";

    public synchronized String getDeviceUuidString() {
        Context context = JunosApplication.getContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }

    /** "name=value" lines: platform, OS release, API level, maker, model and the device id. */
    public String getBase64EnterpriseDeviceInfo() {
        String attrs = "platform=android\n"
                + "os_version=" + Build.VERSION.RELEASE + "\n"
                + "api_level=" + Build.VERSION.SDK_INT + "\n"
                + "manufacturer=" + Build.MANUFACTURER + "\n"
                + "model=" + Build.MODEL + "\n"
                + "device_id=" + getDeviceUuidString() + "\n";
        return Base64.encodeToString(attrs.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
