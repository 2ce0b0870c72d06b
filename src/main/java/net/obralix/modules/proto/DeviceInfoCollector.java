/*
 * Builds the device-description message for the workspace REST protocol. Build and version fields
 * are always filled. When a context is given, it then adds the package certificate, device ID,
 * telephony data, client type, wlan0 MAC address and device-owner flag. The certificate, device-ID
 * and telephony reads each sit in their own try block, so a failure there leaves only those fields
 * at their defaults and collection goes on. getWifiMacAddress can also be called by itself, and
 * below API 23 it reads the application object.
 */
package net.obralix.modules.proto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.PulseUtil;
import net.obralix.infra.CommonUtils;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.obralix.R;

public class DeviceInfoCollector {
    private static org.slf4j.Logger log = CommonUtils.getCallerLogger();
    
    @SuppressLint("MissingPermission")
    public static IWorkspaceRestProtocol.DeviceInfoMsg collectDeviceInfo(IAndroidWrapper wrapper, Context context) {
        IWorkspaceRestProtocol.DeviceInfoMsg deviceInfo = new IWorkspaceRestProtocol.DeviceInfoMsg(null, null, 0);
        String package_name = null;

        // The version fields are fixed constants; they are not read from the package info fetched
        // below.
        deviceInfo.client_versioncode = 899854;
        deviceInfo.client_pub_version = "22.6.1 (r899854.8)";
        deviceInfo.client_version_string = "22.6.1 (r899854.8)";
        deviceInfo.manufacturer = Build.MANUFACTURER;
        deviceInfo.model = Build.MODEL;
        deviceInfo.fingerprint = Build.FINGERPRINT;
        deviceInfo.os_version = Build.VERSION.RELEASE;
        deviceInfo.os_type = "android";

        // With no context, only the fields set above are returned; certificate, serial, telephony
        // fields, client type, MAC and owner mode keep whatever the constructor gave them.
        if (null == context) {
            return deviceInfo;
        }

        try {
            // This call is made only for its NameNotFoundException: if the app's own package is
            // not found, package_name and client_certificate stay unset. The certificate itself
            // comes from the wrapper, not from this PackageInfo.
            context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            package_name = context.getPackageName();
            deviceInfo.client_certificate = wrapper.getPackageInfo(package_name).certificate;
        } catch (PackageManager.NameNotFoundException e) {
            log.error("package " + context.getPackageName() + " not found." + e.getMessage());
        }

        try {
            // Catching Throwable means any failure, even an Error, gives an empty serial number
            // instead of ending collection.
            deviceInfo.serial_number = PulseUtil.getAndroidDeviceId();
        } catch (Throwable e) {
            deviceInfo.serial_number = "";
        }

        try {
            // All telephony fields share one try block, so the first exception skips every later
            // assignment, including android_device_id, which then stays unset even though
            // serial_number may already hold the same ID.
            TelephonyManager tel_manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String carrierName = tel_manager.getSimOperatorName();
            if (TextUtils.isEmpty(carrierName)) {
                carrierName = context.getString(R.string.unknown_operator);
            }
            // An empty operator name is replaced by the localized fallback, and the SIM country
            // ISO is appended as returned, so an empty ISO gives a value ending in "-".
            deviceInfo.carrier = carrierName + "-" + tel_manager.getSimCountryIso();
            deviceInfo.imsi = tel_manager.getSubscriberId();
            deviceInfo.phone_number = tel_manager.getLine1Number();
            deviceInfo.android_device_id = PulseUtil.getAndroidDeviceId();
        } catch (Exception e) {
            log.warn("failed to collect telephony data");
        }


        deviceInfo.client_type = wrapper.getClientType().toString();
        deviceInfo.wifi_mac = getWifiMacAddress();

        // owner_mode is 1 only on API 21 or later when the wrapper reports device owner; on older
        // releases isDeviceOwner is never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && wrapper.isDeviceOwner()) {
            deviceInfo.owner_mode = 1;
        } else {
            deviceInfo.owner_mode = 0;
        }
        return deviceInfo;
    }
    
    /**
     * Returns the wlan0 MAC as uppercase colon-separated hex, or null when no address can be read.
     */
    public static String getWifiMacAddress() {
        /* Below API level 23 ask the WifiManager.
           Fallback: Attempt to read MAC address from network interface wlan0. */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            WifiManager manager = (WifiManager) JunosApplication.getApplication().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (manager != null && manager.getConnectionInfo() != null) {
                String macAddress = manager.getConnectionInfo().getMacAddress();
                // A null address, or one equal to the fixed value compared here, falls through to
                // the interface scan instead of being returned.
                if (macAddress != null && !"02:00:00:00:00:00".equals(macAddress))
                    return macAddress;
            }
        }

        try {
            Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            //Let's read the MAC address using the wlan0 interface.
            if (networkInterfaceEnumeration == null) {
                return null;
            }
            // Only the first interface named wlan0 (any case) counts; if it has no hardware
            // address the method returns null without looking further.
            for (NetworkInterface networkInterface :  Collections.list(networkInterfaceEnumeration)) {
                if (networkInterface != null && !TextUtils.isEmpty(networkInterface.getName()) &&
                        networkInterface.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = networkInterface.getHardwareAddress();
                    if (macBytes == null) {
                        return null;
                    }
                    StringBuilder macAddress = new StringBuilder();
                    for (byte b : macBytes) {
                        // %02X formats each byte as unsigned, so a byte of -1 prints as "FF";
                        // bytes {0x0A, 0xFF} build "0A:FF:".
                        macAddress.append(String.format("%02X:", b));
                    }

                    // Drops the trailing colon, giving "0A:FF"; an empty hardware address skips
                    // this and returns "".
                    if (macAddress.length() > 0) {
                        macAddress.deleteCharAt(macAddress.length() - 1);
                    }
                    return macAddress.toString();
                }
            }
        } catch (SocketException e) {
            // The error is only logged, and the method then returns null.
            log.error("Failed to collect WiFi MAC address", e);
        }

        return null;
    }
}
