package net.jalnero.junos.pulse.android.util

import android.content.Context

import java.io.IOException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import kotlin.jvm.Throws

/**
 * This is the keystore contract for the SDP client and server CA lists and for client certificates
 * stored by alias. The get and save methods may return null, so callers must handle a missing
 * result. The SDP save methods throw on keystore or certificate errors instead of returning a
 * status. The delete methods report failure through their Boolean result.
 */
interface IKeystoreCertUtil {
    /**
     * Get SDP Client CA Certificates from the app's keystore
     * 
     * @param context Android application context
     * @return List of X509Certificate objects
     */
    fun getSDPClientCACertsFromKeystore(context: Context): List<X509Certificate>?
    
    /**
     * Save SDP Client CA Certificates to the app's keystore
     * 
     * @param context Android application context
     * @param certificates List of X509Certificate objects to save
     * @throws IOException If there was an I/O error
     * @throws KeyStoreException If there was an error with the keystore
     * @throws NoSuchAlgorithmException If a required algorithm is not available
     * @throws CertificateException If a certificate could not be processed
     */
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun saveSDPClientCACertsInKeystore(context: Context, certificates: List<X509Certificate>)
    
    /**
     * Get SDP Server CA Certificates from the app's keystore
     * 
     * @param context Android application context
     * @return List of X509Certificate objects
     */
    fun getSDPServerCACertsFromKeystore(context: Context): List<X509Certificate>?
    
    /**
     * Save SDP Server CA Certificates to the app's keystore
     * 
     * @param context Android application context
     * @param certificates List of X509Certificate objects to save
     * @throws IOException If there was an I/O error
     * @throws KeyStoreException If there was an error with the keystore
     * @throws NoSuchAlgorithmException If a required algorithm is not available
     * @throws CertificateException If a certificate could not be processed
     */
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun saveSDPServerCACertsInKeystore(context: Context, certificates: List<X509Certificate>)
    
    /**
     * Delete a certificate from the app's key store by its alias
     *
     * @param context The application context.
     * @param alias   The alias of the certificate to be deleted.
     * @return True if the certificate was deleted successfully, false otherwise.
     */

    fun deleteCertificate(context: Context, alias: String): Boolean
    
    /**
     * Delete the CA certificate from the app's key store
     *
     * @param context The application context.
     * @return True if the certificate was deleted successfully, false otherwise.
     */
    fun deleteCACertificate(context: Context): Boolean
    /**
     * Get the client certificate
     *
     * @param  context Android application context
     * @param  alias The alias of the certificate
     * @param  password Client certificate password
     * @return A ClientCertificate object, or null
     */
    fun getCertificate(context: Context, alias: String, password: String?): ClientCertificate?
    /**
     * Save the client certificate in the keystore
     *
     * @param context         Android application context
     * @param alias          The alias of the certificate
     * @param certificateData Certificate data
     * @param password        The password of the certificate
     * @return The Certificate built from the certificateData
     */
    fun saveCertificateInKeystore(
        context: Context, alias: String, certificateData: String,
        password: String?
    ): Certificate?
}
