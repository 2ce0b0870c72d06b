/*
 * Decodes a Base64 certificate and opens the system KeyChain install screen for it; the outcome
 * comes back as an activity result with CertificateStore.REQUEST_CODE_INSTALL_CERT.
 */
package net.jalnero.junos.pulse.android.certinstall;

import android.app.Activity;
import android.content.Intent;
import android.security.KeyChain;
import android.util.Base64;

import net.jalnero.junos.pulse.android.certificatestore.CertificateStore;
import net.jalnero.junos.pulse.android.util.Log;

public class CertInstaller {

    public void install(Activity activity, String alias, String certDataBase64EncodedForm, String format) {
        try { 
	    byte[] certData =Base64.decode(certDataBase64EncodedForm, Base64.DEFAULT);

            Intent installIntent = KeyChain.createInstallIntent();
            installIntent.putExtra("name", alias);
            // format names the intent extra that carries the bytes, for example "CERT" or
            // "PKCS12".
            installIntent.putExtra(format, certData);
            activity.startActivityForResult(installIntent, CertificateStore.REQUEST_CODE_INSTALL_CERT);
        } catch (IllegalArgumentException e) {
            // Bad Base64 only logs here, so no install screen opens and no activity result
            // follows.
            Log.e("IllegalArgumentException in decoding Base64 certificate string: " + e.getMessage());
        }
    }
  
}
