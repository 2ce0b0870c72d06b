/*
 * Decides from a policy message whether mail-sync authentication uses a certificate and where it
 * comes from: a download from the server's AFW endpoint, or SCEP enrolment, polling and renewal
 * through CertificateEnroller. applyPolicy is the only public entry; it either downloads or goes
 * through applyScepPolicy, which picks enrol, poll or renew from flags in the preferences store.
 * All state lives as strings in androidWrapper's prefs: installed and pending flags, the PKCS#12
 * blob, its alias and password, the transaction id and the SCEP config. Each run therefore acts on
 * what the previous run wrote. Every SCEP result passes through handleScepResponse. Saving either
 * kind of certificate clears the other kind.
 */
package net.obralix.modules.policy

import android.util.Log
import com.dorbeno.api.JsonWrapper
import java.io.IOException
import java.security.InvalidParameterException
import java.security.KeyPair
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.cert.CertStoreException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Date
import java.util.UUID
import org.jscep.transaction.TransactionId
import net.obralix.callbacks.ApiClient
import net.obralix.csr.CertificateEnroller
import net.obralix.csr.EnrollmentResult
import net.obralix.csr.Pkcs12Utils
import net.obralix.csr.UpnCsrCustomizer
import net.obralix.infra.ModuleRegistry
import net.obralix.modules.proto.CertificateResponseMsg
import net.obralix.modules.proto.CertificateScepResponseMsg
import net.obralix.modules.proto.IWorkspaceRestProtocol
import net.obralix.modules.proto.PolicyMsg
import net.obralix.modules.system.IAndroidWrapper

/**
 * Module responsible for managing ActiveSync.
 * Mainly responsible for applying ActiveSyncPolicy and certificate operations.
 */
class ActiveSyncCertManager(
        private val networkManager: ApiClient,
        private val androidWrapper: IAndroidWrapper
) {

    private val logTag = "ActiveSyncManager"

    // the SCEP cert is renewed once this percentage of its validity period has elapsed
    private val renewalThresholdPercent = 90

    // certAlias used during pkcs#12 generation
    private val certAlias = "obralix.activesync.cert"

    // store AFW API certificate
    private val afwCertKey = "activeSyncAfwCertCertificate"
    /**
     * Flags in this class are stored as the strings "true" or "false" and read back with
     * toBoolean, so a missing key or any other text reads as false.
     */
    private val afwCertInstalledKey = "activeSyncAfwCertInstalled"

    // store SCEP config (we store in pref so that we will be able to poll for certificate later)
    // we remove challenge before storing
    private val scepConfigKey = "activeSyncScepConfig"

    // store ActiveSync certificate PKCS#12 blob in base64 format
    private val scepCertKey = "activeSyncScepCert"

    // pending SCEP transaction related details
    private val scepTransactionIdKey = "activeSyncScepCertTransactionId"

    // store SCEP certificate details
    private val scepCertInstalledKey = "activeSyncScepCertInstalled"
    /**
     * Set only by savePendingScep and reset by clearScepPendingState; while it is true,
     * applyScepPolicy polls instead of renewing.
     */
    private val scepCertPendingKey = "activeSyncScepCertPending"
    /**
     * The alias and password are stored next to the PKCS#12 blob because pollOrRenewScep needs all
     * three to reopen the key pair; the password is the random UUID made in
     * buildCertificateResponse.
     */
    private val scepCertAliasKey = "activeSyncScepCertAlias"
    private val scepCertPasswordKey = "activeSyncScepCertPassword"

    /**
     * A null policy is ignored. If certificate authentication is off, both kinds of stored
     * certificate state are cleared; otherwise exactly one source is applied. The download and
     * install paths hand their result back by setting policy.active_sync_cert_msg.
     */
    fun applyPolicy(policy: PolicyMsg?) {
        policy?.let {
            val policyProperties = it.properties

            if (!policyProperties.activesync_allow_authentication_via_certificate) {
                if (isAfwCertInstalled()) {
                    clearAfwCert()
                }

                if (isScepCertInstalled()) {
                    clearScepCertState()
                }
            } else {
                // if SCEP this is enabled perform SCEP certificate enrolment or poll or renew
                if (policyProperties.activesync_use_scep_certificate) {
                    applyScepPolicy(it)
                } else {
                    // if SCEP certificate retrieval is not enabled, download AFW API certificate
                    downloadActiveSyncCert(it)
                }
            }
        }
    }

    /**
     * The order of checks matters: a forced update always enrols again, even over a pending or
     * installed certificate. Otherwise a pending transaction is polled before any renewal is
     * considered, and with neither state present the device enrols for the first time.
     */
    private fun applyScepPolicy(policy: PolicyMsg) {
        if (policy.properties.activesync_force_update_scep_certificate) {
            enrollScep(policy)
        } else {
            if (isScepCertPending()) {
                pollScepCertificate(policy)
            } else if (isScepCertInstalled()) {
                renewScepCertificate(policy)
            } else {
                enrollScep(policy)
            }
        }
    }

    /**
     * The clear methods pass null through storeString to blank a key, and every getter supplies
     * its own default.
     */
    private fun getString(key: String, defaultValue: String?): String? {
        return androidWrapper.getPrefs().getString(key, defaultValue)
    }

    private fun storeString(key: String, value: String?) {
        androidWrapper.getPrefs().putString(key, value)
    }

    private fun isAfwCertInstalled(): Boolean =
            getString(afwCertInstalledKey, "false").toBoolean()

    private fun isScepCertInstalled(): Boolean =
            getString(scepCertInstalledKey, "false").toBoolean()

    private fun isScepCertPending(): Boolean =
            getString(scepCertPendingKey, "false").toBoolean()

    private fun isCertResponsePresent(certificateMsg: CertificateResponseMsg?): Boolean {
        return certificateMsg != null
    }

    /**
     * Reads only the version field of the full stored JSON response; the download path sends it so
     * the server can answer with nothing when the client's copy is current.
     */
    private fun getAfwCertVersion(): String? =
            JsonWrapper.fromJson(getString(afwCertKey, null), CertificateResponseMsg::class.java)?.version

    /**
     * The raw server JSON is stored, not a re-serialised object, so later reads see exactly what
     * the server sent.
     */
    private fun saveAfwCert(certificateJson: String) {
        storeString(afwCertInstalledKey, "true")
        // store the complete response, which contains the base-64 blob and metadata
        storeString(afwCertKey, certificateJson)

        // Installing the AFW certificate drops any SCEP certificate, so at most one kind is marked
        // installed.
        if (isScepCertInstalled()) {
            clearScepCertState()
        }
    }

    private fun clearAfwCert() {
        storeString(afwCertInstalledKey, "false")
        storeString(afwCertKey, null)
    }

    /**
     * Mirrors saveAfwCert: the SCEP certificate replaces any AFW certificate.
     */
    private fun saveScepCertificateState(certificateMsg: CertificateResponseMsg) {
        storeString(scepCertInstalledKey, "true")
        storeString(scepCertKey, certificateMsg.certificate)
        storeString(scepCertAliasKey, certificateMsg.cert_alias)
        storeString(scepCertPasswordKey, certificateMsg.password)

        // clear AFW certificate if exists
        if (isAfwCertInstalled()) {
            clearAfwCert()
        }
    }

    /**
     * Also clears the pending state and the manual-renew flag through clearScepPendingState;
     * scepConfigKey is left in place.
     */
    private fun clearScepCertState() {
        storeString(scepCertInstalledKey, "false")
        storeString(scepCertAliasKey, null)
        storeString(scepCertPasswordKey, null)
        storeString(scepCertKey, null)
        clearScepPendingState()
    }

    /**
     * Stores the key material of the request that is still waiting, so a later poll can rebuild
     * the same key pair. The installed flag is not changed.
     */
    private fun savePendingScep(transactionId: String, certificateMsg: CertificateResponseMsg?) {
        storeString(scepCertPendingKey, "true")
        storeString(scepTransactionIdKey, transactionId)
        // for poll we will require certificate to be available, so storing even pending state
        storeString(scepCertKey, certificateMsg!!.certificate)
        storeString(scepCertAliasKey, certificateMsg.cert_alias)
        storeString(scepCertPasswordKey, certificateMsg.password)
    }

    /**
     * Resetting scepRenewCertKey here means a manual renewal request is used up by the next
     * success or failure.
     */
    private fun clearScepPendingState() {
        storeString(scepCertPendingKey, "false")
        storeString(scepTransactionIdKey, null)
        storeString(scepRenewCertKey, "false")
    }

    /**
     * Both wrappers only choose the branch inside pollOrRenewScep.
     */
    private fun pollScepCertificate(policy: PolicyMsg) {
        pollOrRenewScep(policy, true)
    }

    private fun renewScepCertificate(policy: PolicyMsg) {
        pollOrRenewScep(policy, false)
    }

    // fetches the SCEP configuration from the server
    private fun fetchScepConfig(): CertificateScepResponseMsg? {
        // Sent through networkManager with method "GET" and no body; the path's %s is passed along
        // unfilled.
        val certScanJsonResponse = networkManager.post(
                "/afw/spaces/%s/scep-configuration",
                "GET",
                null
        )

        val certificateResponse: CertificateScepResponseMsg = JsonWrapper.fromJson(certScanJsonResponse.value, CertificateScepResponseMsg::class.java)
        // enrollScep treats a null result as meaning that no SCEP configuration exists.
        return certificateResponse
    }

    /**
     * Steps in order: fetch the config, store it without the challenge, remove any old key pair
     * under the stored alias, generate a key pair of the configured size and type, enrol with a
     * UpnCsrCustomizer, then hand the result to handleScepResponse. Only the three caught
     * exception types are logged; any other exception propagates to applyPolicy's caller.
     */
    private fun enrollScep(policy: PolicyMsg) {
        try {
            // retrieve scep configuration like challenge, key size and key-type
            val scepConfig: CertificateScepResponseMsg? = fetchScepConfig()

            // if no scep config found return
            if (scepConfig == null) {
                Log.d(logTag, "SCEP enrolment process cancelled as SCEP configuration not found")
                return
            }

            // The challenge is held aside because the stored copy must not contain it, while the
            // enrolment call still needs it.
            val challenge = scepConfig.challenge

            // remove challenge before storing
            scepConfig.challenge = ""

            // store scep config, we store in pref so we will be able to poll for certificate later
            storeString(scepConfigKey, scepConfig.toString())

            // put back challenge as it's required for enrolment
            scepConfig.challenge = challenge

            // The old alias is read before anything is overwritten, so the previous keychain entry
            // can still be found and removed.
            val certAlias = getString(scepCertAliasKey, null)

            // remove the existing certificate if it is not cleared until now
            if (isScepCertInstalled()) {
                val success = androidWrapper.removeKeyPairForAlias(certAlias)
                Log.d(logTag, "Removing existing active sync cert from keychain - $success")
            }

            // key pair generation
            val certificateEnroller: CertificateEnroller = ModuleRegistry.getProxy(this, CertificateEnroller::class.java, null)
            val keyPair = certificateEnroller.generateKeyPair(scepConfig.key_size, scepConfig.key_type)

            // perform enrolment
            val response = certificateEnroller.enrollWithCustomizer(keyPair, scepConfig, UpnCsrCustomizer())

            handleScepResponse(policy, keyPair, response)
        } catch (ioException: IOException) {
            Log.e(logTag, "Failed to retrieve scep config for active sync cert enrollment", ioException)
        } catch (ex: NoSuchAlgorithmException) {
            Log.e(logTag, "Error while generating key pair", ex)
        } catch (ex: InvalidParameterException) {
            Log.e(logTag, "Error while generating key pair", ex)
        }
    }

    /**
     * Both branches rebuild the key pair from the stored PKCS#12 blob, alias and password. If the
     * blob cannot be parsed or no config was stored, the call logs and returns without changing
     * any state.
     */
    private fun pollOrRenewScep(policy: PolicyMsg, isPoll: Boolean) {
        val activeSyncCertBase64 = getString(scepCertKey, null)
        val scepConfigJson = getString(scepConfigKey, null)

        val activeSyncAlias = getString(scepCertAliasKey, null)
        val activeSyncPassword = getString(scepCertPasswordKey, null)
        val keyPair = Pkcs12Utils.parsePkcs12(activeSyncCertBase64, activeSyncAlias, activeSyncPassword)

        if (keyPair == null || scepConfigJson == null) {
            Log.d(logTag, "Unable to ${if (isPoll) "poll" else "renew"} as existing certificate details not found")
            return
        }

        val scepConfig: CertificateScepResponseMsg = JsonWrapper.fromJson(scepConfigJson, CertificateScepResponseMsg::class.java) as CertificateScepResponseMsg
        val certificate: X509Certificate = keyPair.certificate
        val privateKey: PrivateKey = keyPair.privateKey
        // Pairs the certificate's public key with the stored private key to form the java.security
        // KeyPair that the enroller and handleScepResponse expect.
        val javaKeyPair = KeyPair(certificate.publicKey, privateKey)
        val certificateEnroller: CertificateEnroller = ModuleRegistry.getProxy(this, CertificateEnroller::class.java, null)

        if (isPoll) {
            Log.d(logTag, "Performing certificate polling as pending certificate exists")

            val transactionId = getString(scepTransactionIdKey, null)
            if (transactionId != null) {
                // The transaction id is rebuilt from the bytes of the string that
                // handleScepResponse saved from getTransactionId().toString().
                val response = certificateEnroller.pollWithCustomizer(certificate, javaKeyPair, TransactionId(transactionId.toByteArray()), scepConfig, UpnCsrCustomizer())
                handleScepResponse(policy, javaKeyPair, response)
            } else {
                Log.d(logTag, "Certificate polling not done as transaction id is not found")
            }
        } else {
            // check whether certificate is expired or not
            val utcTime = Date()
            val certificateExpiryDate = certificate.notAfter
            // The comparison is inclusive, so a certificate counts as still valid at exactly its
            // notAfter instant.
            if (utcTime.time <= certificateExpiryDate.time) { // renewal
                val forceRenew: Boolean = getString(scepRenewCertKey, "false").toBoolean()

                val certificateIssuedOnDate = certificate.notBefore
                val certificateExpiresOnDate = certificate.notAfter
                // With a 365-day certificate and the 90% threshold, renewal becomes due about
                // 328.5 days after notBefore.
                val certificateRenewOnDate = computeRenewalDate(certificateIssuedOnDate, certificateExpiresOnDate, renewalThresholdPercent)

                // A manual renewal request skips the date check. With neither condition met,
                // nothing happens and no alarm is set here.
                if (forceRenew || utcTime.time >= certificateRenewOnDate.time) {
                    Log.d(logTag, "Initiating renew certificate")
                    val response = certificateEnroller.renewWithCustomizer(certificate, javaKeyPair, scepConfig, UpnCsrCustomizer())
                    handleScepResponse(policy, javaKeyPair, response)
                }
            } else { // expired not much to do, trigger new enrolment
                // An expired certificate cannot be renewed, so all SCEP state is cleared and a
                // fresh enrolment starts, which also fetches a new config.
                Log.w(logTag, "Active sync certificate expired")
                clearScepCertState()
                enrollScep(policy)
            }
        }
    }

    /**
     * Example: issued at 0 ms, expires at 1,000,000 ms, 90% gives (1,000,000 / 100) * 90 = 900,000
     * ms. The division happens first in Long arithmetic, so a span of 1,099 ms gives 10 * 90 =
     * 900, not 989.
     */
    private fun computeRenewalDate(from: Date, to: Date, percentage: Int): Date {
        val certIssuedOnTime: Long = from.time
        val certExpiresOnTime: Long = to.time

        // time to renew the certificate
        val diffTime = certExpiresOnTime - certIssuedOnTime
        val renewTime: Long = certIssuedOnTime + (diffTime / 100) * percentage
        return Date(renewTime)
    }

    /**
     * A null result, or one without a response, leaves all stored state unchanged. Otherwise there
     * are three outcomes: success installs the certificate, failure clears the pending state, and
     * anything else is stored as pending for a later poll.
     */
    private fun handleScepResponse(policy: PolicyMsg, keyPair: KeyPair, scepResponse: EnrollmentResult?) {
        if (scepResponse?.response == null) {
            return
        }

        val response = scepResponse.response

        if (response.isSuccess()) { // no error. certificate available, install it
            installEnrolledCertificate(policy, keyPair, scepResponse)
        } else {
            if (response.isFailure()) { // handle error
                clearScepPendingState()
                Log.e(logTag, "Error while enrolling/renewing the certificate: ${response.getFailInfo()}")
            } else { // if pending, we receive transaction-id, that can be used to poll SCEP server for the response
                Log.d(logTag, "Received pending response from the server, require certificate poll.")

                // In the pending case, the certificate carried by the EnrollmentResult is wrapped
                // with keyPair, so the next poll can reopen the same keys and sign its request.
                val certificate: X509Certificate = scepResponse.certificate
                val certificateResponse = buildCertificateResponse(certificate, keyPair)

                // store the pending transaction state
                val transactionId: String = response.getTransactionId().toString()
                savePendingScep(transactionId, certificateResponse)
            }
        }
    }

    /**
     * The existing version is sent to the server. A null reply means the stored certificate is
     * still current, and the policy is then filled from the stored JSON instead.
     */
    private fun downloadActiveSyncCert(policy: PolicyMsg) {
        try {
            // version of existing certificate
            val activeSyncCertVersion: String? = getAfwCertVersion()

            // sync active sync certificate
            val certificateRequestMsg: IWorkspaceRestProtocol.CertificateRequestMsg =
                    IWorkspaceRestProtocol.CertificateRequestMsg(activeSyncCertVersion)

            val url: String = "/afw/spaces/%s/activesync-certificate"
            val data = JsonWrapper.toJson(certificateRequestMsg)
            val certScanJsonResponse = networkManager.post(
                    url,
                    "POST",
                    data
            )

            // A non-null parsed reply means the server sent a newer certificate; its raw JSON is
            // stored so that getAfwCertVersion can read the version on the next run.
            val certificateMsg: CertificateResponseMsg? = JsonWrapper.fromJson(certScanJsonResponse.value, CertificateResponseMsg::class.java)
            if (isCertResponsePresent(certificateMsg)) {
                Log.d(logTag, "AFW API certificate downloaded from server") // store the certificate data
                policy.active_sync_cert_msg = certificateMsg
                val certificateJson: String = certScanJsonResponse.value
                saveAfwCert(certificateJson)
            } else {
                Log.d(logTag, "New certificate not found, client already have latest AFW API certificiate")
                // use the existing certificate
                val activeSyncCertJson: String? = getString(afwCertKey, null)
                // The policy receives whatever was stored earlier; if nothing was saved, the value
                // comes from parsing a null string.
                policy.active_sync_cert_msg = JsonWrapper.fromJson(activeSyncCertJson, CertificateResponseMsg::class.java)
            }
        } catch (ex: IOException) {
            // On IOException only a warning is logged, and policy.active_sync_cert_msg is left as
            // it was.
            Log.w(logTag, "Failed to retrieve active sync certificate certificate", ex)
        }
    }

    /**
     * Takes the first certificate from the response's CertStore and repackages it with keyPair.
     * Only a CertStoreException is caught here.
     */
    private fun installEnrolledCertificate(policy: PolicyMsg, keyPair: KeyPair, scepResponse: EnrollmentResult) {
        try {
            val certStore = scepResponse.response.getCertStore()
            val certificateIterator = certStore.getCertificates(null).iterator()
            val certificate: X509Certificate = certificateIterator.next() as X509Certificate
            val certificateResponseMsg: CertificateResponseMsg? = buildCertificateResponse(certificate, keyPair)

            // install certificate if certificateResponseMsg is not null
            if (certificateResponseMsg != null) {
                // save the state
                saveScepCertificateState(certificateResponseMsg)

                // clear the pending state, as SCEP operation is success
                clearScepPendingState()

                // schedule next renewal
                val utcTime = Date()
                // The renewal time is measured from now, not from notBefore: if validTo is 100
                // days away, the alarm fires in 90 days.
                val renewDate = computeRenewalDate(utcTime, Date(certificateResponseMsg.validTo), renewalThresholdPercent)
                // The result is also published on the policy, just like the AFW download path
                // does.
                androidWrapper.scheduleAlarm(5, renewDate.time)

                policy.active_sync_cert_msg = certificateResponseMsg
                Log.d(logTag, "Cert enrollment completed SN: ${certificate.serialNumber.toString(16)}, Issuer: ${certificate.issuerDN}")
            }
        } catch (ex: CertStoreException) {
            Log.e(logTag, "Error while accessing the certificate", ex)
        }
    }

    /**
     * Wraps the certificate and private key into a base64 PKCS#12 under the fixed certAlias with a
     * new random UUID password, so each call produces a different password. The four caught
     * exceptions are logged and give null, which installEnrolledCertificate treats as nothing to
     * install.
     */
    private fun buildCertificateResponse(certificate: X509Certificate, keys: KeyPair): CertificateResponseMsg? {
        try {
            val password = UUID.randomUUID().toString()
            val certBase64 = Pkcs12Utils.toPkcs12Base64(certificate, keys.private, certAlias, password)

            val certificateInfo = CertificateResponseMsg()
            certificateInfo.certificate = certBase64
            certificateInfo.cert_alias = certAlias
            // validFrom and validTo are stored as epoch milliseconds; installEnrolledCertificate
            // turns validTo back into a Date to schedule the renewal.
            certificateInfo.serialNumber = certificate.serialNumber

            certificateInfo.password = password
            certificateInfo.validFrom = certificate.notBefore.time
            certificateInfo.validTo = certificate.notAfter.time

            return certificateInfo
        } catch (ex: CertificateException) {
            Log.d(logTag, "Error while creating PKCS#12 base64 encoded string", ex)
        } catch (ex: NoSuchAlgorithmException) {
            Log.d(logTag, "Error while creating PKCS#12 base64 encoded string", ex)
        } catch (ex: KeyStoreException) {
            Log.d(logTag, "Error while creating PKCS#12 base64 encoded string", ex)
        } catch (ex: IOException) {
            Log.d(logTag, "Error while creating PKCS#12 base64 encoded string", ex)
        }

        return null
    }

    companion object {
        /**
         * Kept in the companion object so that other code can request a renewal by key. The renew
         * branch of pollOrRenewScep reads it, and clearScepPendingState resets it.
         */
        const val scepRenewCertKey = "activeSyncScepRenewCert" // to enable manual cert renewal whenever required
    }

}
