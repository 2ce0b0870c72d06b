/*
 * Fetches the profile's client certificate and private key, adds the keystore's SDP client CA
 * certs when they apply, and runs the certificate HTTP request against the fallback url. A
 * KeyChainException sets the pending url on SignInViewController and asks the controller for a
 * certificate alias instead. A certificate with no chain or key posts CertFailureToast to the main
 * handler. Otherwise the success flag and resulting url go to AuthResultTask through
 * runOnUiThread.
 */
package net.jalnero.junos.pulse.android.controller;

import android.annotation.SuppressLint;
import android.security.KeyChainException;
import android.text.TextUtils;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.callbacks.ClientAuthenticator;
import net.jalnero.junos.pulse.android.http.CertificateHttpClient;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.CertUtil;
import net.jalnero.junos.pulse.android.util.ClientCertificate;
import net.jalnero.junos.pulse.android.util.KeystoreCertUtil;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.vpn.Profile;
import net.obralix.obralix.R;

/**
 * Process certificate authentication and allow VPN authentication.
 */
class CertAuthTask implements Runnable {
    final SignInViewController controller;
    final Profile profile;
    /**
     * Passed on when a certificate alias is requested and used by AuthResultTask's UI-less path;
     * the HTTP request itself goes to fallbackUrl.
     */
    final String url;
    /**
     * Target of the certificate HTTP request, and the result used when that request returns null.
     */
    final String fallbackUrl;
    final String userAgent;
    final String cookies;
    /**
     * Only null-checked by AuthResultTask before UI-less authentication; the certificate lookup
     * here takes the profile, not this field.
     */
    final String alias;
    final ClientAuthenticator authenticator;

    CertAuthTask(SignInViewController controller, Profile profile,
                 String url, String fallbackUrl, String userAgent,
                 String cookies, String alias, ClientAuthenticator authenticator) {
        this.controller = controller;
        this.profile = profile;
        this.url = url;
        this.fallbackUrl = fallbackUrl;
        this.userAgent = userAgent;
        this.cookies = cookies;
        this.alias = alias;
        this.authenticator = authenticator;
    }

    @Override
    @SuppressLint("NewApi")
    public void run() {
        ClientCertificate cert;
        try {
            cert = CertUtil.getCertificate(profile);
        } catch (KeyChainException e) {
            Log.d("SignInViewController", "executeCertClient KeyChain exception: " + e);
            // pendingCertUrl is set before the request, which reads it back as its url argument;
            // the task then returns without an AuthResultTask.
            SignInViewController.pendingCertUrl = url;
            SignInViewController.storeCertAlias(profile.getCertAlias());
            controller.requestCertificateAlias(SignInViewController.pendingCertUrl, SignInViewController.pendingCertAlias, SignInViewController.RESULT_GET_CLIENT_CERT);
            return;
        }

        // The certificate, its chain and its key are all required; lacking any posts
        // CertFailureToast, which also cancels the sign-in.
        if (cert == null || cert.getCertArray() == null || cert.getPrivateKey() == null) {
            controller.mainHandler.post(new CertFailureToast(this));
            return;
        }

        PrivateKey pk = cert.getPrivateKey();

        // The cast requires the profile to be a VpnProfile. For an SDP profile on SDP version 3,
        // the CA certs are added before the chain is read below.
        if (((VpnProfile)profile).isSDPProfile() && JunosApplication.getApplication().isSDPVersion3()) {
            KeystoreCertUtil util = new KeystoreCertUtil();
            cert.addCertArray(util.getSDPClientCACertsFromKeystore(JunosApplication.getApplication()));
        }

        X509Certificate[] certArray = cert.getCertArray();

        if(pk == null || certArray == null) {
            controller.mainHandler.post(new ConnectionErrorToast(this));
        }

        CertificateHttpClient httpClient;

        // failed stays true unless execute returns, so an exception while building or running the
        // client reports failure with result left empty.
        String result = "";
        boolean failed = true;
        try {
            controller.showLoader(controller.getStringRes(R.string.loading));

            // Client certificate use is flagged only when the profile has a non-empty cert alias.
            httpClient = new CertificateHttpClient(controller.activity,
                    fallbackUrl, !TextUtils.isEmpty(profile.getCertAlias()), pk,
                    certArray, controller.getApp(), userAgent, cookies);
            result = httpClient.execute();
            Log.d("StopView executeCertClient", result);
            if (result == null) {
                result = fallbackUrl;
            }
            failed = false;
        } catch (Exception e) {
            Log.e("SignInViewController", "CertificateHttpClient exception: " + e);
            Log.d("SignInViewController",  controller.activity.getString(R.string.sign_in_failed));
            controller.hideLoader();
        }

        // Reached after every request attempt, successful or not.
        controller.activity.runOnUiThread(new AuthResultTask(this, failed, result));
    }
}
