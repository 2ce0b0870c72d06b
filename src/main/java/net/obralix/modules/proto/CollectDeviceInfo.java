/*
 * Builds the device description sent to the Workspace REST protocol from build constants, package
 * data, telephony data, the Wi-Fi MAC address and ownership mode. collect fills the fields in
 * stages, and each risky stage catches its own failures, so one missing permission or service
 * leaves only its own fields unset. copyFromDefaultDeviceInfo fills null fields from a second
 * message, and getWifiMacAddress reads the MAC through WifiManager or the wlan0 interface.
 */
package net.obralix.modules.proto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.PulseUtil;
import net.obralix.infra.PSUtils;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.pws.R;

import org.slf4j.Logger;

public class CollectDeviceInfo {
    private static Logger logger = PSUtils.getClassLogger();

    public static final String DEVICE_OS_TYPE = "android";
    public static final int BYOD_DEVICE = 0;
    public static final int CORP_OWNED_DEVICE = 1;

    /**
     * A placeholder address that WifiManager can report instead of the real one; it is treated as
     * no answer.
     */
    private static final String DEFAULT_MAC_ADDRESS = "02:00:00:00:00:00";

    @SuppressLint("MissingPermission")
    public static IWorkspaceRestProtocol.DeviceInfoMsg collect(IAndroidWrapper wrapper, Context context) {

        IWorkspaceRestProtocol.DeviceInfoMsg dim = new IWorkspaceRestProtocol.DeviceInfoMsg(null, null, 0);

        dim.client_versioncode = 699997;
        dim.client_pub_version = "9.8.1 (r699997.15)";
        dim.client_version_string = "9.8.1 (r699997.15)";
        dim.manufacturer = Build.MANUFACTURER;
        dim.model = Build.MODEL;
        dim.fingerprint = Build.FINGERPRINT;
        dim.os_version = Build.VERSION.RELEASE;
        dim.os_type = DEVICE_OS_TYPE;

        if(context==null){
            return dim;
        }

        try {
            // Use this method to check if the package exist at all, as package deactivation functions return package info even for
            // uninstalled packages
            context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            String pkg = context.getPackageName();
            // The certificate comes from the wrapper's package info, not from PackageManager; if
            // the package lookup throws, client_certificate stays unset.
            dim.client_certificate = wrapper.getPackageInfo(pkg).certificate;
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("package " + context.getPackageName() + " not found."+e.getMessage());
        }

        // In all Android versions, getDeviceId() requires READ_PHONE_STATE permission. In O only, getDeviceId also
        // requires READ_PRIVILEGED_PHONE_STATE permission (which is not available to third-party apps)
        try {
            // Any Throwable, including a security exception for a missing permission, leaves
            // serial_number as an empty string.
            dim.serial_number = PulseUtil.getAndroidDeviceId();
        } catch (Throwable th){
            dim.serial_number =  "";
        }

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            //if we know what operator it is, send it back in the response
            String operatorName = tm.getSimOperatorName();
            if (TextUtils.isEmpty(operatorName)) {
                // An empty SIM operator name falls back to a localized "unknown" string, and the
                // SIM country ISO is appended, e.g. "Carrier-us".
                operatorName = context.getString(R.string.unknown_operator);
            }
            operatorName += "-" + tm.getSimCountryIso();
            dim.carrier = operatorName;

            dim.imsi = tm.getSubscriberId();
            dim.phone_number = tm.getLine1Number();
            // mainly for Android 10 this requires new permission READ_PRIVILEGED_PHONE_STATE
            dim.android_device_id = PulseUtil.getAndroidDeviceId();
        } catch (Exception e){
            // Fields assigned before the failing call keep their values; the ones after it stay
            // null.
            logger.warn("failed to collect telephony data");
        }

        // Client software type
        dim.client_type = wrapper.getClientType().toString();

        // WiFi MAC Address
        dim.wifi_mac = getWifiMacAddress();

        //Run-time reporting of CORP-OWNED vs BYOD device ownership
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && wrapper.isDeviceOwner()) {
            // CORP_OWNED only when the app is device owner on Lollipop or later; every other case
            // reports BYOD.
            dim.owner_mode = CORP_OWNED_DEVICE;
        } else {
            dim.owner_mode = BYOD_DEVICE;
        }

        return dim;
    }

    /**
     * Walks the public fields of DeviceInfoMsg through reflection and copies a default value into
     * each field that is null in dim. Primitive fields such as owner_mode are boxed and never
     * null, so they are never overwritten. An access failure is rethrown as RuntimeException
     * naming the field.
     */
    public static void copyFromDefaultDeviceInfo(IWorkspaceRestProtocol.DeviceInfoMsg dim,
            IWorkspaceRestProtocol.DeviceInfoMsg defaultDim) {
        for (Field f : IWorkspaceRestProtocol.DeviceInfoMsg.class.getFields()) {
            try {
                if (f.get(dim) == null) {
                    f.set(dim, f.get(defaultDim));
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException("failed to set field: " + f.getName(), e);
            }
        }
    }

    /**
     * Below Android M, WifiManager's address is used unless it is null or the placeholder.
     * Otherwise the code scans network interfaces for one named wlan0, ignoring case. It returns
     * null when no interfaces exist, wlan0 is absent or has no hardware address, or listing fails.
     */
    public static String getWifiMacAddress() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            // Below android M
            WifiManager wifiMan = (WifiManager)
                    JunosApplication.getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiMan != null && wifiMan.getConnectionInfo() != null) {
                String macAddress = wifiMan.getConnectionInfo().getMacAddress();
                if (macAddress != null && !DEFAULT_MAC_ADDRESS.equals(macAddress)) {
                    return macAddress;
                }
            }
        }
        // Fallback: read the address from the wlan0 network interface
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            if (all == null) {
                return null;
            }
            for (NetworkInterface nif : Collections.list(all)) {
                if (nif == null) {
                    continue;
                }
                if (!TextUtils.isEmpty(nif.getName()) &&
                        nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return null;
                    }

                    StringBuilder macAddress = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte becomes two uppercase hex digits and a colon, e.g. bytes 0x0A
                        // and 0x1B give "0A:1B:" before the trailing colon is removed.
                        macAddress.append(String.format("%02X:", b));
                    }

                    if (macAddress.length() > 0) {
                        macAddress.deleteCharAt(macAddress.length() - 1);
                    }
                    return macAddress.toString();
                }
            }
        } catch (SocketException ex) {
            logger.error("Failed to collect WiFi MAC address", ex);
        }
        return null;
    }
}
