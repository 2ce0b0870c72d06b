/*
 * Decodes a Base64 certificate and opens the system KeyChain install screen for it. The screen is
 * started for a result, so the calling activity receives the outcome under
 * REQUEST_CODE_INSTALL_CERT. If decoding fails, the error is logged and no screen is started.
 */
package net.jalnero.junos.pulse.android.certificatestore;

import android.app.Activity;
import android.content.Intent;
import android.security.KeyChain;
import android.util.Base64;

import net.jalnero.junos.pulse.android.util.Log;

public class CertificateStore {

	/**
	 * The parent activity's onActivityResult must check for this code to tell a certificate
	 * install result apart from other results.
	 */
	public static final int REQUEST_CODE_INSTALL_CERT = 2;

	private final String TAG = "CertificateStore";



	public void installCert(final Activity parentActivity,
			String certificateName, String certificateBase64String, String certType) {
		try
		{
			// Base64.decode throws IllegalArgumentException on malformed input, which the catch
			// below handles.
			byte[] certificate = Base64.decode(certificateBase64String, Base64.DEFAULT);
			Intent certInstall = KeyChain.createInstallIntent();
			certInstall.putExtra("name", certificateName);
			// certType is used as the extra key, so it must be one of KeyChain's extra names,
			// "CERT" or "PKCS12", for the installer to find the bytes.
			certInstall.putExtra(certType, certificate);
			parentActivity.startActivityForResult(certInstall,
					REQUEST_CODE_INSTALL_CERT);
		}
		catch ( IllegalArgumentException e ) {
			Log.e( "IllegalArgumentException in decoding Base64 certificate string: " + e.getMessage() );
		}
	}
	
}
