/*
 * Provisions two sets of certificates and reports each result to a ProvisioningListener as a type
 * and result code. Global certificates are installed one at a time through the system install
 * screen: provisionGlobal starts the chain, and the install result must be passed back through
 * onCertificateInstalled, which starts the next certificate. When the map is empty, success is
 * reported. Local certificates are converted to CertEntry objects and saved to settings on a
 * background thread. Both maps are consumed: entries are removed as they are installed and the
 * fields are set to null when done, so neither method can be repeated on the same instance.
 */
package net.jalnero.junos.pulse.android.enterprise;

import android.app.Activity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.jalnero.junos.pulse.android.certificatestore.CertificateStore;
import net.jalnero.junos.pulse.android.provisioning.CertEntry;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.SettingsUtil;

public class CertificateProvisioningManager
{
	private final String TAG = CertificateProvisioningManager.class.getName();
    
    private HashMap<String, CertificateElement> mGlobalCertificateMap = 
            null;
    private HashMap<String, CertificateElement>	mLocalCertificateMap =
            null;
    /**
     * Counts the certificates queued, not those installed. With 3 global entries it stays 3
     * throughout.
     */
    private int  mNumCertificatesProvisioned = 0;
    private boolean mUseSamsungApi = false;

    private Activity mContext = null;
    private ProvisioningListener mCallback = null;
    private CertificateStore mCertStoreImpl = null;

    public CertificateProvisioningManager(Activity context, HashMap<String, CertificateElement> globalMap, HashMap<String, CertificateElement> localMap,
            ProvisioningListener callback)
    {
        mContext = context;
        mGlobalCertificateMap = globalMap;
        mLocalCertificateMap = localMap;
        // Taken before installNextCertificate starts removing entries, so it reflects the original
        // map size.
        mNumCertificatesProvisioned = mGlobalCertificateMap.size();
        mCallback = callback;
        mCertStoreImpl = new CertificateStore();
    }
    
    public int getNumCertificatesProvisioned()
    {
        return mNumCertificatesProvisioned;
    }
    
    /**
     * Installs the global certificates in the non-Samsung device's
     * main certificate storage via the KeyChain API.
     * 
     */
    public void provisionGlobal()
    {
        Log.d(TAG, "Provisioning global certificates.");
        // An empty map reports success at once without opening any install screen.
        if ( mGlobalCertificateMap.isEmpty() )
        {
            Log.d(TAG, "Certificate map is empty.");
	    	mCallback.onProvisionComplete(
	    			EnterpriseUtil.PROVISION_TYPE_CERT_GLOBAL, 
	    			EnterpriseUtil.PROVISION_RESULT_SUCCESS);
        }
        else
        {
            Log.d(TAG, "Provisioning certificates for non-Samsung device.");
            installNextCertificate();       // start provisioning
        }
    }

    /**
     * Adds the local certificates to the user settings.
     * 
     */
    public void provisionLocal()
    {
        Log.d(TAG, "Provisioning local certificates.");

        // The callback below runs on this new thread, not on the activity's UI thread.
        new Thread(new Runnable() 
        {
        	@Override
        	public void run() 
        	{
                try
                {
                    installLocalCertificates();
                    mCallback.onProvisionComplete(
                            EnterpriseUtil.PROVISION_TYPE_CERT_LOCAL, 
                            EnterpriseUtil.PROVISION_RESULT_SUCCESS);                    
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Failed to provision local certificates: ", e);
                    mCallback.onProvisionComplete(
                            EnterpriseUtil.PROVISION_TYPE_CERT_LOCAL, 
                            EnterpriseUtil.PROVISION_RESULT_FAIL);
                }
        	
        	}
        }).start();
    }
    
    /*
     * Called after a certificate install attempt finishes.
     */
    public void onCertificateInstalled(boolean status)
    {
        // Clears the password that installNextCertificate placed on the clipboard. This happens
        // whether or not the install succeeded.
        EnterpriseUtil.pasteToClipboard(mContext, "");
        if (status)
        {
            installNextCertificate();       // install remaining certs
        }
        else
        {
            // A failure ends the chain; the remaining entries stay in the map and are not
            // attempted.
            mCallback.onProvisionComplete(
                    EnterpriseUtil.PROVISION_TYPE_CERT_GLOBAL, 
                    EnterpriseUtil.PROVISION_RESULT_FAIL);
        }
    }
    
    // this calls into the non-samsung cert installation api
    private void installNextCertificate()
    {
    	// A fresh iterator is built on each call and only its first entry is used. The order
    	// follows HashMap iteration, not the order of insertion.
    	Iterator<Map.Entry<String, CertificateElement>> it = mGlobalCertificateMap.entrySet().iterator();

    	// An empty map here means every certificate has been installed, since each install removes
    	// its entry.
    	if ( !it.hasNext() )
		{
    		// we are done installing certs
    		mGlobalCertificateMap = null;
	    	mCallback.onProvisionComplete(
	    			EnterpriseUtil.PROVISION_TYPE_CERT_GLOBAL, 
	    			EnterpriseUtil.PROVISION_RESULT_SUCCESS);
    	} 
    	else
    	{
			Map.Entry<String, CertificateElement> entry = it.next();
			
			// The entry is removed before installing so the next call picks a different
			// certificate. The iterator is not used afterwards, so modifying the map is allowed.
			mGlobalCertificateMap.remove(entry.getKey());
	    	Log.d(TAG, "Installing certificate. alias = '" + entry.getValue().alias + "'");

	        // copy password to clipboard
	        EnterpriseUtil.pasteToClipboard(mContext, entry.getValue().password);
			
			// Only an exact CA type goes in as a plain certificate. VPN, WIFI, 0 and combined
			// flags are all sent as PKCS12 bundles.
			if( entry.getValue().type == CertificateElement.CA )
			{
				mCertStoreImpl.installCert(mContext,
	    			entry.getValue().alias, entry.getValue().certificateBase64String, "CERT");
	    	}
			else
			{
				mCertStoreImpl.installCert(mContext,
						entry.getValue().alias, entry.getValue().certificateBase64String, "PKCS12");
	    	}
    	}
    }

    private void installLocalCertificates()
    {
        // the settings keep local certificates as the onboarding profile's CertEntry
        HashMap<String, CertEntry> localCerts = new HashMap<String, CertEntry>();
        // Copies the four fields in the same order into CertEntry, the form the settings store.
        for (Map.Entry<String, CertificateElement> e : mLocalCertificateMap.entrySet())
            localCerts.put(e.getKey(), new CertEntry(e.getValue().certificateBase64String,
                    e.getValue().alias, e.getValue().password, e.getValue().type));
        SettingsUtil.setLocalCerts(localCerts);
        mLocalCertificateMap = null;
    }

    /**
     * Replaces the store used for global installs, so tests can intercept installCert calls.
     */
    public void setCertificateStoreMock(CertificateStore mockedStore)
    {
        mCertStoreImpl = mockedStore;
    }
}
