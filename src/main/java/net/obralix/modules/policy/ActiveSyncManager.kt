/*
 * Keeps the device's ActiveSync certificate in line with the policy: when certificate
 * authentication is off it clears stored certificate state, otherwise it obtains a certificate
 * over SCEP or downloads one from the server's AFW endpoint, and attaches any result to the
 * policy's active_sync_cert_msg. All state lives in string preferences reached through
 * androidWrapper.getPrefs(), and the SCEP and AFW records exclude each other, since saving one
 * clears the other. The SCEP path runs as a state machine over those preferences: enrol, poll
 * while the server answers pending, then renew once 90 percent of the validity has passed or a
 * renewal is forced.
 */
package net.obralix.modules.policy

import android.util.Log

import com.dorbeno.api.JsonWrapper

import java.io.IOException
import java.security.InvalidParameterException
import java.security.KeyPair
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertStoreException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Date
import java.util.UUID

import net.obralix.infra.Module
import net.obralix.infra.ModuleRegistry
import net.obralix.modules.network.INetworkManager
import net.obralix.modules.proto.CertificateResponseMsg
import net.obralix.modules.proto.CertificateScepResponseMsg
import net.obralix.modules.proto.IWorkspaceRestProtocol
import net.obralix.modules.proto.PolicyMsg
import net.obralix.modules.proto.PolicyProperties
import net.obralix.modules.scep.ActiveSyncCsrAttributeAdder
import net.obralix.modules.scep.CertUtil
import net.obralix.modules.scep.IScepProtocol
import net.obralix.modules.scep.ScepResponse
import net.obralix.modules.system.IAndroidWrapper

import org.jscep.transaction.TransactionId

/**
 * Holds no state beyond constants and its constructor arguments; each call re-reads the
 * preferences, so the outcome depends on what earlier calls stored.
 */
class ActiveSyncManager(private val networkManager: INetworkManager, val androidWrapper: IAndroidWrapper) {

    private val TAG = "ActiveSyncManager"
    /**
     * Percent of a certificate's validity span after which renewal begins; getRenewalTime turns it
     * into an absolute date.
     */
    private val SCEP_CERT_RENEW_VALIDITY_PERCENTAGE = 90
    /**
     * Fixed alias given to every PKCS#12 bundle this class builds, and stored as the SCEP alias
     * preference.
     */
    private val ACTIVE_SYNC_SCEP_CERT_ALIAS = "obralix.activesync.cert"

    private val PREF_KEY_ACTIVE_SYNC_AFW_CERT_INSTALLED = "activeSyncAfwCertInstalled"
    private val PREF_KEY_ACTIVE_SYNC_AFW_CERT = "activeSyncAfwCertCertificate"

    /**********   SCEP certificate specific PREF keys    **********/
    private val PREF_KEY_ACTIVE_SYNC_SCEP_CONFIG = "activeSyncScepConfig"
    /**
     * Holds the base64 PKCS#12 bundle both while a request is pending and after it is installed;
     * renewOrPollScepCert extracts it with the stored alias and password.
     */
    private val PREF_KEY_ACTIVE_SYNC_SCEP_CERT = "activeSyncScepCert"
    private val PREF_KEY_ACTIVE_SYNC_SCEP_CERT_PASSWORD = "activeSyncScepCertPassword"
    private val PREF_KEY_ACTIVE_SYNC_SCEP_CERT_ALIAS = "activeSyncScepCertAlias"
    private val PREF_KEY_ACTIVE_SYNC_SCEP_CERT_TRANSACTION_ID = "activeSyncScepCertTransactionId"
    /**
     * True from a pending server answer until the next success or failure; while it is true the
     * SCEP path polls instead of renewing or enrolling.
     */
    private val PREF_KEY_ACTIVE_SYNC_SCEP_CERT_PENDING = "activeSyncScepCertPending"
    private val PREF_KEY_ACTIVE_SYNC_SCEP_CERT_INSTALLED = "activeSyncScepCertInstalled"

    companion object {
        /**
         * Public so code outside this class can ask for a forced renewal;
         * clearPendingScepCertDetails resets it to false.
         */
        const val PREF_KEY_ACTIVE_SYNC_SCEP_RENEW_CERT = "activeSyncScepRenewCert"
    }

    fun requestActiveSyncCertificateIfNeeded(policyMsg: PolicyMsg?) {

        // A null policy leaves all stored state untouched.
        if (policyMsg == null) return

        val props: PolicyProperties = policyMsg.properties
        // With certificate authentication off, any installed AFW or SCEP record is cleared and
        // nothing is requested.
        if (!props.activesync_allow_authentication_via_certificate) {

            if (isActiveSyncAfwCertInstalled()) {
                clearAfwCertificateDetails()
            }

            if (isActiveSyncScepCertInstalled()) {
                clearScepCertificateDetails()
            }

            return
        }

        // The policy flag picks the flow on each call, so changing it moves the device between
        // SCEP and AFW.
        if (props.activesync_use_scep_certificate) {
            requestActiveSyncScepCertificate(policyMsg)
        } else {

            requestActiveSyncAFWApiCertificate(policyMsg)
        }

    }

    /**
     * A forced update from the policy always enrols afresh, even over a pending request; otherwise
     * a pending request is polled before an installed certificate is checked for renewal, and with
     * neither present a new certificate is enrolled.
     */
    private fun requestActiveSyncScepCertificate(policy: PolicyMsg) {

        if (policy.properties.activesync_force_update_scep_certificate) {
            enrolNewScepCertificate(policy)
            return
        }

        when {
            // Pending is checked first because a renewal that went pending leaves the installed
            // flag true as well, and that request has to be polled rather than restarted.
            isPendingActiveSyncScepCertPresent() -> pollScepCertificate(policy)
            isActiveSyncScepCertInstalled() -> renewScepCert(policy)
            else ->  enrolNewScepCertificate(policy)
        }
    }

    /**
     * Fetches the SCEP configuration, stores it, removes any installed key pair from the keychain,
     * generates a new key pair of the configured size and type and enrols it; onScepCertEnrolled
     * handles the outcome.
     */
    private fun enrolNewScepCertificate(policy: PolicyMsg) {

        try {
            val scepConfig: CertificateScepResponseMsg? = getScepConfiguration()
            if (scepConfig == null) {
                Log.d(TAG, "SCEP enrolment process cancelled as SCEP configuration not found")
                return
            }

            // Persist the configuration without the challenge password
            val challengePass = scepConfig.challenge
            // Only the stored copy loses the challenge; it is restored straight after so
            // enrollCertificate still receives it. renewOrPollScepCert later parses this stored
            // string with JsonWrapper.fromJson.
            scepConfig.challenge = ""
            saveValueToPreference(PREF_KEY_ACTIVE_SYNC_SCEP_CONFIG, scepConfig.toString())
            scepConfig.challenge = challengePass

            val prevSyncCertAlias = getPreferenceValue(PREF_KEY_ACTIVE_SYNC_SCEP_CERT_ALIAS, null)
            //Remove already existing Sync certificate
            if (isActiveSyncScepCertInstalled()) {
                // Only the keychain entry is removed here; the SCEP preference record stays until
                // a later save or clear replaces it.
                val isRemoved = androidWrapper.removeKeyPairForAlias(prevSyncCertAlias)
                Log.d(TAG, "Removing existing active sync cert from keychain - $isRemoved")
            }

            val scepProtocol = ModuleRegistry.getProxy(this, IScepProtocol::class.java, null)

            //Generate a new key pair
            val keyPair = scepProtocol.generateKeyPair(scepConfig.key_size, scepConfig.key_type)

            val scepResponse =
                scepProtocol.enrollCertificate(
                    keyPair,
                    scepConfig,
                    ActiveSyncCsrAttributeAdder()
                )

            onScepCertEnrolled(policy, keyPair, scepResponse)
        } catch (ex: IOException) {
            // An IOException from any step in the block ends the attempt with a log only; the
            // other two catches cover key pair generation.
            Log.e(TAG, "Failed to retrieve scep config for active sync cert enrollment", ex)
            return
        } catch (ex: NoSuchAlgorithmException) {
            Log.e(TAG, "Error while generating key pair", ex)
        } catch (ex: InvalidParameterException) {
            Log.e(TAG, "Error while generating key pair", ex)
        }

    }

    private fun pollScepCertificate(policy: PolicyMsg) {
        renewOrPollScepCert(policy, true)
    }

    private fun renewScepCert(policy: PolicyMsg) {
        renewOrPollScepCert(policy, false)
    }

    /**
     * Rebuilds the stored certificate, key pair and saved SCEP configuration. It then either polls
     * a pending request by its saved transaction id or, for an installed certificate, enrols anew
     * when it has expired and renews once the renewal point is reached or a renewal is forced.
     */
    private fun renewOrPollScepCert(policy: PolicyMsg, poll: Boolean) {

        //Extract the existing cert and key from the stored PKCS#12 keystore
        val encodedBase64String = getPreferenceValue(PREF_KEY_ACTIVE_SYNC_SCEP_CERT, null)
        val encodedScepConfig = getPreferenceValue(PREF_KEY_ACTIVE_SYNC_SCEP_CONFIG, null)
        val password = getPreferenceValue(PREF_KEY_ACTIVE_SYNC_SCEP_CERT_PASSWORD, null)
        val alias = getPreferenceValue(PREF_KEY_ACTIVE_SYNC_SCEP_CERT_ALIAS, null)
        val certDetails = CertUtil.extractPKCS12Keystore(encodedBase64String, alias, password)
        // If the bundle cannot be extracted or no configuration was stored, nothing is changed.
        if (certDetails == null || encodedScepConfig == null) {
            Log.d(TAG, "Unable to ${if (poll) "poll" else "renew"} " +
                    "as existing certificate details not found")
            return
        }

        // This configuration has an empty challenge, since enrolNewScepCertificate blanked it
        // before storing.
        val packageObj = JsonWrapper.fromJson(encodedScepConfig, CertificateScepResponseMsg::class.java) as CertificateScepResponseMsg
        val cert: X509Certificate = certDetails.certificate
        // The public key comes from the stored certificate and the private key from the bundle;
        // when polling, that certificate is the one built from the pending response's identity.
        val keyPair = KeyPair(cert.publicKey, certDetails.privateKey)
        val scepProtocol = ModuleRegistry.getProxy(this, IScepProtocol::class.java, null)
        if (poll) {
            Log.d(TAG, "Performing certificate polling as pending certificate exists")

            // The transaction id was stored as a string, so its bytes are wrapped back into a
            // TransactionId; with no id stored, polling is skipped and the pending flag stays set.
            getPreferenceValue(PREF_KEY_ACTIVE_SYNC_SCEP_CERT_TRANSACTION_ID, null)
                    ?.let { transactionId ->

                        val scepResponse = scepProtocol.pollCertificate(cert, keyPair, TransactionId(transactionId.toByteArray()), packageObj, ActiveSyncCsrAttributeAdder())

                        onScepCertEnrolled(policy, keyPair, scepResponse)
                    } ?: kotlin.run { Log.d(TAG, "Certificate polling not done as transaction id is not found") }

        } else {

            val nowDate = Date()

            //check certificate expiry
            if (nowDate.time > cert.notAfter.time) {
                Log.w(TAG, "Active sync certificate expired")
                clearScepCertificateDetails()

                enrolNewScepCertificate(policy)
                return
            }

            // A missing key reads as "false" through the default, and parseBoolean is true only
            // for the text true, in any letter case.
            val forceRenewSyncCert = java.lang.Boolean.parseBoolean(getPreferenceValue(PREF_KEY_ACTIVE_SYNC_SCEP_RENEW_CERT, false.toString()))

            /**
             * Begin renewal process
             * - at cert renewal validity % lifetime OR
             * - when requested to force renew the certificate
             */
            val renewTime = getRenewalTime(cert.notBefore, cert.notAfter, SCEP_CERT_RENEW_VALIDITY_PERCENTAGE)
            // Example: for a certificate valid from day 0 to day 100 the renewal point is day 90,
            // so a call on day 89 returns without contacting the server unless the force flag is
            // set.
            if (forceRenewSyncCert || nowDate.time >= renewTime.time) {
                Log.d(TAG, "Initiating renew certificate")

                // Renewal reuses the existing key pair, which onScepCertEnrolled then stores along
                // with the new certificate.
                val scepResponse = scepProtocol.renewCertificate(cert, keyPair, packageObj, ActiveSyncCsrAttributeAdder())

                onScepCertEnrolled(policy, keyPair, scepResponse)
            } else {
                return
            }

        }

    }

    /**
     * Fetches the SCEP settings with a GET request and parses the body with JsonWrapper; the
     * result supplies the key size, key type and challenge for enrolment.
     */
    private fun getScepConfiguration() : CertificateScepResponseMsg? {
        val response = networkManager.sendHttpRequest("/afw/spaces/%s/scep-configuration", "GET", null)
        return JsonWrapper.fromJson(response.result, CertificateScepResponseMsg::class.java)  as CertificateScepResponseMsg
    }


    /**
     * All three flag readers default a missing key to "false", so a fresh install counts as
     * nothing pending and nothing installed.
     */
    private fun isPendingActiveSyncScepCertPresent(): Boolean {
        return java.lang.Boolean.parseBoolean(
            getPreferenceValue(
                PREF_KEY_ACTIVE_SYNC_SCEP_CERT_PENDING,
                false.toString()
            )
        )
    }

    private fun isActiveSyncAfwCertInstalled(): Boolean {
        return java.lang.Boolean.parseBoolean(
            getPreferenceValue(PREF_KEY_ACTIVE_SYNC_AFW_CERT_INSTALLED, false.toString())
        )
    }

    private fun isActiveSyncScepCertInstalled(): Boolean {
        return java.lang.Boolean.parseBoolean(
            getPreferenceValue(PREF_KEY_ACTIVE_SYNC_SCEP_CERT_INSTALLED, false.toString())
        )
    }


    /******************************** Methods for AFW Flow *************************************/
    private fun requestActiveSyncAFWApiCertificate(policy: PolicyMsg) {

        try {

            // Sends the version of the stored AFW record; with no record stored it is null.
            val version = getCertificateVersionNumber()
            val jsonMsg = JsonWrapper.toJson(IWorkspaceRestProtocol.CertificateRequestMsg(version))
            val httpResponse = networkManager.sendHttpRequest("/afw/spaces/%s/activesync-certificate", "POST", jsonMsg)
            val responseMsg = JsonWrapper.fromJson(httpResponse.result, CertificateResponseMsg::class.java) as CertificateResponseMsg?
            if (
                isNewCertAvailable(responseMsg)) {
                Log.d(TAG, "AFW API certificate downloaded from server")

                //Add the Sync certificate along with the msg
                policy.active_sync_cert_msg = responseMsg
                saveAfwCertificateDetails(httpResponse.result)
            } else {
                Log.d(TAG, "New certificate not found, client already have latest AFW API certificiate")
                // Otherwise the previously stored AFW JSON is parsed and attached, so the policy
                // still carries the last certificate when the server sends nothing new.
                policy.active_sync_cert_msg =
                    JsonWrapper.fromJson(
                        getPreferenceValue(PREF_KEY_ACTIVE_SYNC_AFW_CERT, null),
                        CertificateResponseMsg::class.java
                    )
            }
        } catch (e: IOException) {
            // On a network failure no preference changes and the policy keeps whatever
            // active_sync_cert_msg it already had.
            Log.w(TAG, "Failed to retrieve active sync certificate certificate", e)
        }

    }

    private fun getCertificateVersionNumber(): String? {
        val certMsg = JsonWrapper.fromJson(getPreferenceValue(PREF_KEY_ACTIVE_SYNC_AFW_CERT, null), CertificateResponseMsg::class.java) as CertificateResponseMsg?
        return certMsg?.version
    }


    /**
     * Success installs the certificate. Failure clears the pending state and the force flag but
     * keeps any installed certificate. A pending answer stores a bundle built from the response
     * identity together with the transaction id, so pollScepCertificate can resume. A missing
     * response or enrollment response does nothing.
     */
    private fun onScepCertEnrolled(policy: PolicyMsg, keyPair: KeyPair, response: ScepResponse?) {

        if (response?.enrollmentResponse == null) return

        if (response.enrollmentResponse.isSuccess) {
            attachScepActiveSyncCert(policy, keyPair,  response)
        } else if (response.enrollmentResponse.isFailure) {
            clearPendingScepCertDetails()
            Log.e(
                TAG,
                "Error while enrolling/renewing the certificate: ${response.enrollmentResponse.failInfo}"
            )
        } else {
            Log.d(
                TAG,
                "Received pending response from the server, require certificate poll."
            )

            val certResponseMsg = createScepCertResponseMsg(response.identity, keyPair)
            savePendingCertDetails(response.enrollmentResponse.transactionId.toString(), certResponseMsg)
        }
    }

    /**
     * Packs the certificate and private key into a base64 PKCS#12 bundle under the fixed alias
     * with a new random UUID as password, and returns it with the serial number and validity in
     * epoch milliseconds; any of the four caught exceptions yields null.
     */
    private fun createScepCertResponseMsg(cert: X509Certificate, keyPair: KeyPair): CertificateResponseMsg? {

        try {
            // Each bundle gets its own password, so bundle and password must always be saved
            // together.
            val pass = UUID.randomUUID().toString()

            val encodedBase64String = CertUtil.convertToPKCS12Base64(
                cert,
                keyPair.private,
                ACTIVE_SYNC_SCEP_CERT_ALIAS,
                pass
            )

            val certResponseMsg = CertificateResponseMsg()
            certResponseMsg.certificate = encodedBase64String
            certResponseMsg.cert_alias = ACTIVE_SYNC_SCEP_CERT_ALIAS
            certResponseMsg.serialNumber = cert.serialNumber
            certResponseMsg.password = pass
            certResponseMsg.validFrom = cert.notBefore.time
            certResponseMsg.validTo = cert.notAfter.time
            return certResponseMsg
        } catch (ex: CertificateException) {
            Log.d(TAG, "Error while creating PKCS#12 base64 encoded string", ex)
        } catch (ex: NoSuchAlgorithmException) {
            Log.d(TAG, "Error while creating PKCS#12 base64 encoded string", ex)
        } catch (ex: KeyStoreException) {
            Log.d(TAG, "Error while creating PKCS#12 base64 encoded string", ex)
        } catch (ex: IOException) {
            Log.d(TAG, "Error while creating PKCS#12 base64 encoded string", ex)
        }

        return null
    }

    /**
     * Takes the first certificate the store returns for a null selector, packs it with the key
     * pair, records it as installed, clears pending state, schedules the renewal alarm and
     * attaches the message to the policy; if packing fails nothing is stored and the pending state
     * remains.
     */
    private fun attachScepActiveSyncCert(policy: PolicyMsg, keyPair: KeyPair, response: ScepResponse) {
        try {
            val certStore = response.enrollmentResponse.certStore
            val certs = certStore.getCertificates(null)
            val iterator = certs.iterator()
            val cert = iterator.next() as X509Certificate

            val pkcsBase64String = createScepCertResponseMsg(cert, keyPair)
            pkcsBase64String?.apply {
                saveScepCertificateDetails(pkcsBase64String)
                clearPendingScepCertDetails()

                // Schedule the renewal alarm
                val renewValue = getRenewalTime(Date(), Date(pkcsBase64String.validTo), SCEP_CERT_RENEW_VALIDITY_PERCENTAGE)
                androidWrapper.scheduleAlarm(5, renewValue.time)

                // Inside apply, this is the new CertificateResponseMsg.
                policy.active_sync_cert_msg = this

                Log.d(TAG, "Cert enrollment completed SN: " + cert.serialNumber.toString(16) +
                        ", Issuer: " + cert.issuerDN)
            }

        } catch ( ex : CertStoreException) {
            Log.e(TAG, "Error while accessing the certificate", ex)
        }
    }


    /**
     * Returns from plus renewWindow percent of the span up to expiry. Division comes before
     * multiplication, so the span is cut to whole hundredths: from = 0 and expiry = 1,000,000 ms
     * give 10,000 * 90 = 900,000 ms, while a span of 1,050 ms gives 10 * 90 = 900 ms, not 945.
     */
    private fun getRenewalTime(from: Date, expiry: Date, renewWindow: Int): Date {
        val one = expiry.time - from.time
        val renewValue = one / 100 * renewWindow
        return Date(from.time + renewValue)
    }


    /**
     * Stores the raw response JSON, which getCertificateVersionNumber and the AFW fallback parse
     * later; installing an AFW record clears any SCEP record.
     */
    private fun saveAfwCertificateDetails(certDetailJsonString: String) {
        saveValueToPreference(PREF_KEY_ACTIVE_SYNC_AFW_CERT_INSTALLED, true.toString())
        saveValueToPreference(PREF_KEY_ACTIVE_SYNC_AFW_CERT, certDetailJsonString)

        if (isActiveSyncScepCertInstalled())
            clearScepCertificateDetails()

    }


    /**
     * Bundle, alias and password are stored together because extraction needs all three; pending
     * flags are left to the caller.
     */
    private fun saveScepCertificateDetails(certDetails: CertificateResponseMsg) {
        saveValueToPreference(PREF_KEY_ACTIVE_SYNC_SCEP_CERT_INSTALLED, true.toString())
        saveValueToPreference(PREF_KEY_ACTIVE_SYNC_SCEP_CERT, certDetails.certificate)
        saveValueToPreference(PREF_KEY_ACTIVE_SYNC_SCEP_CERT_ALIAS, certDetails.cert_alias)
        saveValueToPreference(PREF_KEY_ACTIVE_SYNC_SCEP_CERT_PASSWORD, certDetails.password)

        if (isActiveSyncAfwCertInstalled())
            clearAfwCertificateDetails()
    }

    private fun clearAfwCertificateDetails() {
        saveValueToPreference(PREF_KEY_ACTIVE_SYNC_AFW_CERT_INSTALLED, false.toString())
        saveValueToPreference(PREF_KEY_ACTIVE_SYNC_AFW_CERT, null)

    }

    /**
     * Clears every SCEP record, including the pending state and force-renew flag; the keychain
     * entry is not removed here.
     */
    private fun clearScepCertificateDetails() {
        saveValueToPreference(PREF_KEY_ACTIVE_SYNC_SCEP_CERT_INSTALLED, false.toString())
        saveValueToPreference(PREF_KEY_ACTIVE_SYNC_SCEP_CERT_ALIAS, null)
        saveValueToPreference(PREF_KEY_ACTIVE_SYNC_SCEP_CERT_PASSWORD, null)
        saveValueToPreference(PREF_KEY_ACTIVE_SYNC_SCEP_CERT, null)
        clearPendingScepCertDetails()
    }


    /**
     * Uses the same keys as an installed certificate, so a pending request overwrites the
     * installed bundle while the installed flag stays as it was; responseMsg must be non-null, as
     * the !! throws otherwise.
     */
    private fun savePendingCertDetails(transactionId: String, responseMsg: CertificateResponseMsg?) {
        saveValueToPreference(PREF_KEY_ACTIVE_SYNC_SCEP_CERT_PENDING, true.toString())
        saveValueToPreference(PREF_KEY_ACTIVE_SYNC_SCEP_CERT_TRANSACTION_ID, transactionId)
        saveValueToPreference(PREF_KEY_ACTIVE_SYNC_SCEP_CERT, responseMsg!!.certificate)
        saveValueToPreference(PREF_KEY_ACTIVE_SYNC_SCEP_CERT_ALIAS, responseMsg.cert_alias)
        saveValueToPreference(PREF_KEY_ACTIVE_SYNC_SCEP_CERT_PASSWORD, responseMsg.password)
    }

    /**
     * Also resets the force-renew flag, so a forced renewal is asked for once and cleared after
     * the next final success or failure, or by a full SCEP clear.
     */
    private fun clearPendingScepCertDetails() {
        saveValueToPreference(PREF_KEY_ACTIVE_SYNC_SCEP_CERT_PENDING, false.toString())
        saveValueToPreference(PREF_KEY_ACTIVE_SYNC_SCEP_CERT_TRANSACTION_ID, null)
        saveValueToPreference(PREF_KEY_ACTIVE_SYNC_SCEP_RENEW_CERT, false.toString())
    }


    /**
     * All preference access in this class goes through this pair of helpers, so every value,
     * booleans included, is stored as a string.
     */
    private fun saveValueToPreference(key: String, value: String?) {
        androidWrapper.getPrefs().putString(key, value)
    }


    private fun getPreferenceValue(key: String, defaultValue: String?): String?
    {
        return androidWrapper.getPrefs().getString(key, defaultValue);
    }

    /**
     * Only null-ness is checked, so any parsed response replaces the stored AFW record.
     */
    private fun isNewCertAvailable(resp: CertificateResponseMsg?): Boolean {
        return resp != null
    }



}
