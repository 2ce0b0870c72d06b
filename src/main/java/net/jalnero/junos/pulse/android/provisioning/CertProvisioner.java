/*
 * Installs shared certificates one at a time through the system installer and stores
 * server-specific ones in settings, reporting each outcome to a ProvisionCallback. provisionGlobal
 * starts a chain in which installNext takes one entry from globalCerts and opens the installer.
 * The chain advances only when onInstallResult is called with that installer's result. When the
 * map is drained it is set to null and success is reported, and the first failure stops the chain.
 * provisionLocal saves the local map on a background thread.
 */
package net.jalnero.junos.pulse.android.provisioning;

import android.app.Activity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.jalnero.junos.pulse.android.certinstall.CertInstaller;
import net.jalnero.junos.pulse.android.enterprise.CertificateElement;
import net.jalnero.junos.pulse.android.enterprise.EnterpriseUtil;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.SettingsUtil;

public class CertProvisioner {

    private final String tag = CertProvisioner.class.getName();
    
    // Map of globally provisioned (shared) certificates
    private HashMap<String, CertEntry> globalCerts = null;
    
    // Map of server-specific certificates
    private HashMap<String, CertEntry> localCerts = null;
    
    /**
     * Size of the global map at construction. It is not updated as entries are installed, so it
     * stays the total.
     */
    private int count = 0;
    
    private Activity activity = null;
    
    private ProvisionCallback callback = null;
    
    private CertInstaller installer = null;
    
    public CertProvisioner(Activity activity, HashMap<String, CertEntry> global,
            HashMap<String, CertEntry> localCerts, ProvisionCallback callback) {
        this.activity = activity;
        this.globalCerts = global;
        this.localCerts = localCerts;
        this.count = globalCerts.size();
        this.callback = callback;
        installer = new CertInstaller();
    }
    
    /**
     * Move the map of server-specific certificates to settings storage.
     */
    private void saveLocalCerts() {
        SettingsUtil.setLocalCerts(localCerts);
        localCerts = null;
    }
    
    /**
     * Install the next element of the global certificate list. Calls internal
     * certificate installer API.
     */
    private void installNext() {
        Set<Map.Entry<String, CertEntry>> entries = globalCerts.entrySet();
        Map.Entry<String, CertEntry> current = null;
        Iterator<Map.Entry<String, CertEntry>> iter = entries.iterator();
        
        // HashMap iteration order is unspecified, so certificates install in no guaranteed order.
        // Removing the entry before installing means each one is attempted once.
        if (iter.hasNext()) {
            current = iter.next();
            globalCerts.remove(current.getKey());
        } else {
            // An empty map here means every entry installed successfully, since a failure stops
            // the chain before it can return here.
            globalCerts = null;
            callback.onProvisionResult(EnterpriseUtil.PROVISION_TYPE_CERT_GLOBAL, EnterpriseUtil.PROVISION_RESULT_SUCCESS);
            return;
        }
        
        Log.d(tag, "Installing certificate. alias = '" + current.getValue().alias + "'");
        // The entry's password goes to the clipboard while the installer is shown, and
        // onInstallResult overwrites it with an empty string.
        SettingsStore.copyToClipboard(activity, current.getValue().password);

        // Invoke certificate installer for non-Samsung device
        if (current.getValue().type == CertificateElement.CA) {
            installer.install(activity, current.getValue().alias, current.getValue().certData, "CERT");
        } else {
            installer.install(activity, current.getValue().alias, current.getValue().certData, "PKCS12");
        }
    }
    
    public int getCount() {
        return this.count;
    }
    
    /**
     * Install global certificates.
     */
    public void provisionGlobal() {
        Log.d(tag, "Provisioning global certificates.");

        // An empty map reports success at once without opening any installer.
        if (this.globalCerts.isEmpty()) {
            Log.d(tag, "Certificate map is empty.");
            callback.onProvisionResult(EnterpriseUtil.PROVISION_TYPE_CERT_GLOBAL, EnterpriseUtil.PROVISION_RESULT_SUCCESS);
        } else {
            Log.d(tag, "Provisioning certificates for non-Samsung device.");
            installNext();
        }
    }
    
    /**
     * Save server-specific certificates to internal storage.
     */
    public void provisionLocal() {
        Log.d(tag, "Provisioning local certificates.");
        // Run the save operation on another thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    saveLocalCerts();
                    callback.onProvisionResult(EnterpriseUtil.PROVISION_TYPE_CERT_LOCAL,
                            EnterpriseUtil.PROVISION_RESULT_SUCCESS);
                } catch (Exception e) {
                    Log.e(tag, "Failed to provision local certificates: ", e);
                    callback.onProvisionResult(EnterpriseUtil.PROVISION_TYPE_CERT_LOCAL,
                            EnterpriseUtil.PROVISION_RESULT_FAIL);
                }
            }
        }).start();
    }
    
    /**
     * Installer status callback. Installs the next certificate on success,
     * otherwise reports the failure.
     */
    public void onInstallResult(boolean result) {
        // Clears the password copied in installNext, whether or not the install succeeded.
        SettingsStore.copyToClipboard(activity, "");
        if (result) {
            // Success continues with the next entry, or reports overall success when none remain.
            installNext();
        } else {
            callback.onProvisionResult(EnterpriseUtil.PROVISION_TYPE_CERT_GLOBAL, EnterpriseUtil.PROVISION_RESULT_FAIL);
        }
    }
}
