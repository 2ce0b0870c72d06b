/*
 * Decides a certificate's revocation status over OCSP. checkRevocation gathers responder URLs from
 * the certificate's authority information access extension and from configured responders. For
 * each URL it picks a responder config, builds an OcspRequest and tries the cache; otherwise it
 * posts the request over HTTP, validates the response and caches it. It returns the first good,
 * revoked or unknown status it gets. Validation settles which key must have signed the response: a
 * configured trusted responder, the issuer itself, or a delegated responder whose certificate is
 * path-validated. Failures are recorded in errorMessage, which the final undetermined result and
 * getErrorMessage report.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jcp.OCSPResponderConfig;
import com.rsa.jcp.OCSPWithRespondersParameters;
import com.rsa.jsafe.provider.CacheInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class OcspRevocationChecker implements RevocationChecker {

    /**
     * Size of each read chunk when collecting the HTTP response body.
     */
    private static final int BUFFER_SIZE = 1000;
    private static final String CONTENT_LENGTH_HEADER = "Content-length";
    private static final String OCSP_REQUEST_MIME_TYPE = "application/ocsp-request";
    private static final String CONTENT_TYPE_HEADER = "Content-type";
    private final DebugLog logger = new DebugLog();
    /**
     * Holds the latest failure text. The validation, path-building and HTTP helpers write it and
     * never clear it, so it can still hold text from an earlier check on this instance.
     */
    private String errorMessage;
    private final List<DeviceType> certificates;
    private final CacheInterface cache;
    private final FipsContextState context;
    private final PKIXParameters pkixParams;
    private final List<OCSPResponderConfig> responderConfigs;
    /**
     * overrideAia drops the certificate's own responder URLs in favour of configured ones, and
     * supplementAia adds configured URLs after them. Both are false through the public
     * constructor.
     */
    private final boolean overrideAia;
    private final boolean supplementAia;

    public OcspRevocationChecker(FipsContextState context, List<DeviceType> certificates) {
        // Passes no PKIX parameters and no OCSP parameters, so there is no cache and no configured
        // responders, and both AIA flags are false, so the null responderConfigs field is never
        // iterated. searchCertStores finds nothing, so delegated responders can only come from the
        // response itself.
        this(context, certificates, null, null, false, false);
    }

    OcspRevocationChecker(FipsContextState context, List<DeviceType> certificates, PKIXParameters params,
                          OCSPWithRespondersParameters ocspParams) {

        // ocspParams is dereferenced before delegation, so this constructor needs it non-null.
        this(context, certificates, params, ocspParams,
            ocspParams.isOverrideAIAEnabled(),
            ocspParams.isSupplementAIAEnabled());
    }

    private OcspRevocationChecker(FipsContextState context, List<DeviceType> certificates, PKIXParameters params,
                                  OCSPWithRespondersParameters ocspParams, boolean overrideAia, boolean supplementAia) {

        this.context = context;
        this.certificates = certificates;
        pkixParams = params;

        this.overrideAia = overrideAia;
        this.supplementAia = supplementAia;

        CacheInterface localCache = null;
        List<OCSPResponderConfig> localResponderConfigs = null;

        // Without OCSP parameters both cache and responderConfigs stay null. The helpers check
        // cache for null, and checkRevocation copies responderConfigs only when non-null.
        if (ocspParams != null) {
            localResponderConfigs = ocspParams.getResponderConfigurations();
            localCache = ocspParams.getCache();
        }

        cache = localCache;
        responderConfigs = localResponderConfigs;
    }

    /*
     * Searches the local cache for an OCSP response corresponding to the given request.
     */
    private OcspResponse.SingleResponse findCachedResponse(OcspRequest ocspRequest, OCSPResponderConfig responderConfig,
                                                           IssuerInfo validationParams, Date date) {

        if (cache == null) {
            return null;
        }

        // The cache is keyed by the request's CertID. A hit is re-parsed and passed through the
        // full isResponseValid checks against the given date, just like a fresh response.
        byte[] cachedResponseBytes = cache.getItem(ocspRequest.getCertId());

        if (cachedResponseBytes == null) {
            return null;
        }

        OcspResponse cachedResponse = new OcspResponse(context, certificates,
            cachedResponseBytes);

        if (isResponseValid(ocspRequest, cachedResponse, responderConfig, validationParams, date)) {

            OcspResponse.SingleResponse singleResponse = cachedResponse.getSingleResponse(ocspRequest.getCertId());

            int status = singleResponse.getStatus();

            // Only good (0) and revoked (1) hits are used. An unknown status or a response failing
            // validation yields null, which sends the caller to the network, and a failed
            // validation also leaves its reason in errorMessage.
            if (status == 0 || status == 1) {
                
                if (DebugLog.isEnabled()) {
                    logger.log("OCSP response found in OCSP cache.");
                }
                
                return singleResponse;
            }
        }

        return null;
    }

    /**
     * Chooses the config for one responder URL. A config whose URL equals responderUrl wins at
     * once and is removed from the passed list. URL-less configs fill four ranked slots, first
     * found per slot, each cloned so setting its URL leaves the original untouched: trusted cert
     * passing matchesIssuer, trusted cert issued under the certificate's issuer name, any trusted
     * cert, no trusted cert. The best filled slot wins; failing that, a fresh config with only the
     * URL is returned. E.g. for configs [A without URL or cert, B with URL u], u gives B and any
     * other URL gives a clone of A.
     */
    private OCSPResponderConfig selectResponderConfig(String responderUrl, IssuerInfo validationParams,
                                                      List<OCSPResponderConfig> responderConfigs) {

        // Tracks the chosen responder configs.
        OCSPResponderConfig[] possibleConfigs = new OCSPResponderConfig[4];

        // Look through the configs for a match or a default.
        for (int i = 0; i < responderConfigs.size(); i++) {

            OCSPResponderConfig responderConfig = responderConfigs.get(i);

            if (responderConfig.getOCSPResponderURL() == null) {

                // A config without a URL is applied to the given responder URL.
                X509Certificate trustedCert = responderConfig.getTrustedResponderCert();

                // A config whose slot is already filled falls through to the next test, so a
                // second issuer-matching cert can still take slot 1 or 2.
                if (trustedCert != null && validationParams.matchesIssuer(trustedCert) && possibleConfigs[0] == null) {

                    // This is the first trusted cert candidate.
                    possibleConfigs[0] = (OCSPResponderConfig)responderConfig.clone();
                    possibleConfigs[0].setResponderURL(responderUrl);
                } else if (trustedCert != null &&
                     trustedCert.getIssuerX500Principal().equals(validationParams.getIssuerName())
                    && possibleConfigs[1] == null) {

                    // This is the first trusted cert that is issued by the cert's issuer.
                    possibleConfigs[1] = (OCSPResponderConfig)responderConfig.clone();
                    possibleConfigs[1].setResponderURL(responderUrl);
                } else if (trustedCert != null && possibleConfigs[2] == null) {

                    // This is the first trusted cert.
                    possibleConfigs[2] = (OCSPResponderConfig)responderConfig.clone();
                    possibleConfigs[2].setResponderURL(responderUrl);
                } else if (trustedCert == null && possibleConfigs[3] == null) {

                    // This is the first config without a trusted cert.
                    possibleConfigs[3] = (OCSPResponderConfig)responderConfig.clone();
                    possibleConfigs[3].setResponderURL(responderUrl);
                }

            } else if (responderConfig.getOCSPResponderURL().equals(responderUrl)) {

                // Remove config from the main list.
                responderConfigs.remove(responderConfig);
                // The list is checkRevocation's local copy, so the removal leaves the configured
                // list alone. The method returns right after it, so the index-based loop is never
                // disturbed.
                return responderConfig;
            }
        }

        // Lower index means higher rank, so the first non-null slot is the best match.
        for (int i = 0; i < possibleConfigs.length; i++) {

            if (possibleConfigs[i] != null) {

                return possibleConfigs[i];
            }
        }

        // If there is no match, assume this responder is valid for everything.
        return new OCSPResponderConfig(responderUrl);
    }

    /**
     * Returns the first certificate carried in the response that matches its ResponderID.
     * Otherwise it falls back to searchCertStores, which returns null when no PKIX parameters were
     * supplied.
     */
    private X509Certificate findResponderCertificate(OcspResponse ocspResponse) {

        X509Certificate result = null;

        for (X509Certificate cert : ocspResponse.getCertificates()) {

            // Is the signer in the response?
            if (ocspResponse.matchesResponderId(cert)) {

                result =  cert;
                break;
            }
        }

        if (result == null) {

            // If the response does not provide the responder certificate, search
            // the trust anchors and cert stores.
            result =  searchCertStores(ocspResponse);
        }

        return result;
    }

    /**
     * Adds the OCSP response to the cache, if it exists.
     */
    private void cacheResponse(OcspResponse.SingleResponse singleResponseStatus,
                               OcspRequest ocspRequest, byte[] ocspResponse) {

        // Only good or revoked responses that state nextUpdate are cached, since the time-to-live
        // is derived from it. With nextUpdate one hour ahead, ttl is 3,600,000 ms.
        if (cache != null && singleResponseStatus.getNextUpdate() != null
                && (singleResponseStatus.getStatus() == 0 ||
                              singleResponseStatus.getStatus() == 1)) {
        
            if (DebugLog.isEnabled()) {
                logger.log("Adding OCSP response to OCSP Cache.");
            }
            
            long ttl = singleResponseStatus.getNextUpdate().getTime() -
                System.currentTimeMillis();

            cache.updateItem(ocspRequest.getCertId(), ocspResponse, ttl);
        }
    }

    /**
     * Returns true only when every check passes. Each failure leaves its reason in errorMessage,
     * either directly on the early returns or through tempError at the end. The signing key comes
     * from a configured trusted responder, from the issuer, or from a delegated responder that
     * passes the issuer-name, extended key usage and path checks. Only then are the signature, the
     * nonce, the presence of a status for this CertID and the time window tested, in that order.
     */
    private boolean isResponseValid(OcspRequest ocspRequest, OcspResponse ocspResponse,
                                    OCSPResponderConfig responderConfig, IssuerInfo validationParams,
                                    Date date) {

        // Assign any error message to this temp and store it through return if invalid.
        String tempError;

        if (!ocspResponse.isSuccessful()) {

            tempError = ocspResponse.getErrorMessage();
        } else {

            PublicKey signingKey = null;
            X509Certificate trustedResponder = responderConfig.getTrustedResponderCert();

            if (trustedResponder != null) {

                // A configured trusted responder is used as is: there are no issuer, EKU or path
                // checks, only a match with the ResponderID.
                if (!ocspResponse.matchesResponderId(trustedResponder)) {

                    tempError = "ResponderID in response did not match responder certificate.";
                    errorMessage = tempError;
                    return false;
                }

                signingKey = trustedResponder.getPublicKey();

            } else {
                // Is the signer the Issuer?
                if (ocspResponse.isSignedByIssuer(validationParams)) {

                    signingKey = validationParams.getIssuerPublicKey();
                } else {
                    // Check for delegation.
                    trustedResponder = findResponderCertificate(ocspResponse);

                    if (trustedResponder == null) {

                        tempError = "No responder certificate available to verify OCSP response.";
                        errorMessage = tempError;
                        return false;
                    }

                    // A delegated responder must be issued under the same issuer name as the
                    // certificate being checked.
                    if (!trustedResponder.getIssuerX500Principal().equals(validationParams.getIssuerName())) {

                        errorMessage = "Responder was not authorized for signing OCSP " +
                                "responses.";
                        return false;
                    }

                    // Check EKU.

                    List<String> ekuValues = null;

                    try {

                        ekuValues = trustedResponder.getExtendedKeyUsage();

                    } catch (CertificateParsingException e) {
                        errorMessage = "Certificate contained invalid extension: " + e.getMessage();
                    }

                    // A null list, from a missing extension or a parse failure above, is treated
                    // the same as a list lacking the OCSP signing OID. Both cases end with the
                    // same message.
                    if (ekuValues == null || !ekuValues
                        .contains(AlgorithmOid.OCSP_SIGNING.toString())) {

                        errorMessage = "Responder was not authorized for signing OCSP " +
                            "responses.";
                        return false;
                    }

                    // Do delegated path validation. If the cert has the no-check extension
                    // or responder revocation checking is disabled, do not check
                    // revocation.

                    Asn1Node2 noCheckExtension = CertExtensions
                        .getExtension(trustedResponder, AlgorithmOid.OCSP_NO_CHECK);

                    boolean useRevocation = true;

                    // Revocation of the responder itself is skipped when its certificate carries
                    // the no-check extension or the config turns responder revocation checking
                    // off.
                    if (noCheckExtension != null || !responderConfig.isResponderRevocationCheckingEnabled()) {

                        useRevocation = false;
                    }

                    if (!validateDelegatedResponder(trustedResponder, validationParams, useRevocation)) {
                        return false;
                    }

                    signingKey = trustedResponder.getPublicKey();
                }
            }

            if (!ocspResponse.verifySignature(signingKey)) {

                tempError = "Could not verify OCSP response.";

            } else if (!ocspResponse.matchesNonce(ocspRequest.getNonce())) {

                tempError = "Incorrect nonce returned in response.";

            } else {

                // Time tolerance is in seconds and widens the window at both ends. With tolerance
                // 300, a thisUpdate 240 s after date passes, because shifted back 300 s it lies 60
                // s before date. A nextUpdate 240 s before date passes likewise, and a missing
                // nextUpdate skips the second test.
                OcspResponse.SingleResponse singleResponse = ocspResponse.getSingleResponse(ocspRequest.getCertId());

                if (singleResponse == null) {

                    tempError = "OCSP Response did not contain the status for the certificate.";

                } else if (new Date(singleResponse.getThisUpdate().getTime() -
                                    responderConfig.getTimeTolerance() * 1000
                ).after(date)) {

                    tempError = "Unreliable responder: thisUpdate was later than current time.";
                } else if (singleResponse.getNextUpdate() != null && new Date(singleResponse.getNextUpdate().getTime() +
                                                                        responderConfig.getTimeTolerance() * 1000)
                    .before(date)) {

                    tempError = "Unreliable responder: nextUpdate was earlier than current time.";

                } else {

                    return true;

                }
            }
        }

        errorMessage = tempError;
        return false;
    }

    /**
     * Builds a PKIX path to the responder certificate, selected by subject. The path is anchored
     * at the trust anchor of the certificate's path or, when there is none, at the issuer
     * certificate. Candidates come from the caller's PKIX cert stores plus a collection store
     * holding the responder certificate. Any build failure is recorded in errorMessage and
     * reported as false.
     */
    private boolean validateDelegatedResponder(X509Certificate responderCert, IssuerInfo issuingPath,
                                               boolean checkRevocation) {

        try {

            X509CertSelector certSelector = new X509CertSelector();
            certSelector.setSubject(responderCert.getSubjectX500Principal().getEncoded());

            Set<TrustAnchor> trustedCerts = new HashSet<TrustAnchor>();

            if (issuingPath.getTrustAnchor() != null) {

                trustedCerts.add(issuingPath.getTrustAnchor());
            } else {

                trustedCerts.add(new TrustAnchor(issuingPath.getIssuerCertificate(), null));
            }

            PKIXBuilderParameters builderParams = new PKIXBuilderParameters(trustedCerts, certSelector);

            CertStore certStore = CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Arrays.asList(responderCert)),
                com.rsa.jsafe.provider.JsafeProviders.getProvider(context, ProviderServices.allServices));

            // pkixParams is dereferenced here, so the delegated-responder path needs the
            // constructor that takes PKIX parameters.
            builderParams.setCertStores(pkixParams.getCertStores());

            builderParams.addCertStore(certStore);

            builderParams.setRevocationEnabled(checkRevocation);

            builderParams.addCertStore(certStore);

            new PkixCertPathBuilder(context, certificates).engineBuild(builderParams);

        } catch (GeneralSecurityException e) {

            errorMessage = "Could not validate delegated responder certificate: " + e.getMessage();
            return false;

        } catch (IOException e) {

            errorMessage = "Could not validate delegated responder certificate: " +
                e.getMessage();
            return false;
        }

        return true;
    }

    /**
     * Looks for the responder certificate outside the response. When the response names its
     * responder, trust anchors are tried before cert stores, and the first subject match is
     * returned. Otherwise every certificate in every store is tested against the ResponderID.
     * Stores that throw CertStoreException are skipped.
     */
    private X509Certificate searchCertStores(OcspResponse ocspResponse) {

        // Search the trust anchors of the PKIX parameters first, then their cert stores.
        X500Principal responderId = ocspResponse.getResponderName();

        // Without PKIX parameters, as with the public constructor, there is nowhere to search.
        if (pkixParams == null) {
            return null;
        }

        List<CertStore> certStores = pkixParams.getCertStores();

        if (responderId != null) {

            // Search trusted certificates for a match.
            Collection<TrustAnchor> trustAnchors = pkixParams.getTrustAnchors();
            X509Certificate trustedCert;

            for (TrustAnchor anchor : trustAnchors) {

                trustedCert = anchor.getTrustedCert();

                if (trustedCert != null) {
                    // Is this one?
                    if (ocspResponse.matchesResponderId(trustedCert)) {

                        return trustedCert;
                    }
                }
            }

            X509CertSelector selector = new X509CertSelector();
           
            try {
                selector.setSubject(responderId.getEncoded());
            } catch(IOException e) {
                /*
                 * The selector cannot be built, so no certificate can be found.
                 */
                return null;
            }
            
            for (CertStore certStore : certStores) {

                try {

                    Collection<? extends Certificate> certs = certStore.getCertificates(selector);

                    if (!certs.isEmpty()) {

                        // The first certificate of the first store with a subject match is taken,
                        // and the signature check in isResponseValid then uses its key.
                        return (X509Certificate)certs.iterator().next();
                    }

                } catch (CertStoreException unused) {
                    // Ignore and move on to the next certificate store.
                }
            }
        }
        else {
            /*
             * The response has no responder name.
             * Search through all certificates to see if we can find a match.
             */
            for (CertStore certStore : certStores) {
                
                try {
                    // An empty X509CertSelector matches every certificate, so each store is listed
                    // in full.
                    Collection<? extends Certificate> certs = certStore.getCertificates(
                            new X509CertSelector());

                    for (X509Certificate cert : (Collection<X509Certificate>)certs) {
                        if (ocspResponse.matchesResponderId(cert)) {
                            return cert;
                        }
                    }
                }
                catch (CertStoreException e) {
                    // Ignore and move on to the next certificate store.
                }
            }
        }

        // Not found.
        return null;
    }
    
    @Override
    public RevocationResult checkRevocation(X509Certificate certificate, IssuerInfo validationParams, Date date)
        throws InvalidAlgorithmParameterException {
        // Determine which OCSP Responder to query.

        Set<String> aiaResponderUrls = new LinkedHashSet<>();

        // Unless overridden, the certificate's own OCSP access locations come first. Only access
        // descriptions whose method is the OCSP access method contribute, and a missing extension
        // gives zero.
        if (!overrideAia) {
            // Get AIA extensions from the certificate.
            String uri;

            Asn1Node2 extension = CertExtensions.getExtension(certificate, AlgorithmOid.AUTHORITY_INFO_ACCESS);
            int numAccess = extension == null ? 0 : extension.size();

            for (int i = 0 ; i < numAccess ; i++) {

                Asn1Node2 ad = extension.get(i);

                if (ad.get(0).equals(AlgorithmOid.OCSP_ACCESS_METHOD.toAsn1())) {

                    uri = (String)new GeneralName(ad.get(1)).getValue();

                    aiaResponderUrls.add(uri);
                }

            }
        }

        // If the AIA should be supplemented or overridden, add the appropriate
        // responder(s).
        if (supplementAia || overrideAia) {
            // Configured URLs are appended after the AIA ones. The LinkedHashSet keeps that order
            // and drops a URL already present, so a responder listed both ways is queried once.
            // URL-less configs add nothing here; they are applied per URL in
            // selectResponderConfig.
            for (OCSPResponderConfig responderConfig : responderConfigs) {

                String configUri = responderConfig.getOCSPResponderURL();

                if (configUri != null) {

                    aiaResponderUrls.add(configUri);
                }	
            }
        }

        // No responder sources available.
        if (!overrideAia && !supplementAia && aiaResponderUrls.isEmpty()) {
            // Reached only when neither flag is set and the certificate names no OCSP responder.
            // With either flag set and still no URLs, the loop below is skipped and the final
            // undetermined result is returned instead.
            return new RevocationResult(2,
                "No OCSP responders are configured.", AlgorithmOid.AUTHORITY_INFO_ACCESS);
        }

        OcspResponse.SingleResponse singleResponseStatus;
        byte[] responseBytes = null;
        OcspResponse ocspResponse;

        // Set up a List of responder configs.
        List<OCSPResponderConfig> responderConfigs =
            new ArrayList<OCSPResponderConfig>();

        // Works on a copy because selectResponderConfig removes configs that match by URL. The
        // field's list stays intact across calls.
        if (this.responderConfigs != null) {

            responderConfigs.addAll(this.responderConfigs);
        }

        OcspRequest certRequest;
        OCSPResponderConfig responderConfig;

        // Responders are tried in set order. A transport failure, an invalid response or any
        // status other than 0, 1 or 2 moves on to the next URL. A good, revoked or unknown status
        // ends the search at once.
        for (String uri : aiaResponderUrls) {

            responderConfig = selectResponderConfig(uri,
                validationParams, responderConfigs);

            certRequest = new OcspRequest(context,
                certificates, certificate, validationParams.getIssuerPublicKey(),
                responderConfig);

            singleResponseStatus = findCachedResponse(certRequest, responderConfig,
                validationParams, date);

            // Use a valid cached response if there is one. Otherwise, make an
            // HTTP request to the responder.
            if (singleResponseStatus == null) {

                // The proxy, if any, comes from the selected config. A null return means
                // sendHttpRequest has already set errorMessage.
                responseBytes = sendHttpRequest(certRequest, uri, responderConfig.getOCSPProxy());

                if (responseBytes == null) {
                    continue;
                }

                ocspResponse = new OcspResponse(context, certificates,
                    responseBytes);

                if (!isResponseValid(certRequest, ocspResponse, responderConfig,
                    validationParams, date)) {
                    continue;
                }

                singleResponseStatus = ocspResponse.getSingleResponse(certRequest.getCertId());

                // Caching happens only after validation, so stored bytes passed isResponseValid
                // when they were added.
                cacheResponse(singleResponseStatus, certRequest, responseBytes);
            }

            int status = singleResponseStatus.getStatus();

            if (status == 0) {

                return new RevocationResult(0, null, AlgorithmOid.AUTHORITY_INFO_ACCESS);

            } else if (status == 1) {

                return new RevocationResult(1,
                    "Certificate revoked on " + singleResponseStatus.getRevocationTime() + " for " +
                    "reason: " + CrlReasons.REASON_NAMES
                        .get(singleResponseStatus.getRevocationReason()), AlgorithmOid.AUTHORITY_INFO_ACCESS);

            } else if (status == 2) {

                errorMessage = "OCSP responded with CertStatus unknown.";
                return new RevocationResult(2,
                    errorMessage, AlgorithmOid.AUTHORITY_INFO_ACCESS);
            }
        }

        // The last recorded failure explains the result. The fallback text covers the case where
        // no URL was tried and nothing was recorded earlier.
        if (errorMessage == null) {
            errorMessage = "No valid OCSP Responder URLs specified.";
        }

        // If this is reached, there was no valid OCSPResponse.
        return new RevocationResult(2,
            "Could not determine revocation status: " + errorMessage, AlgorithmOid.AUTHORITY_INFO_ACCESS);
    }

    /**
     * Text of the latest recorded failure, or null if none has been recorded on this instance.
     */
    public String getErrorMessage() {

        return errorMessage;
    }

    /**
     * Posts the encoded request with OCSP content-type and length headers and returns the response
     * body. It returns null with errorMessage set on a non-200 code, an IOException or a
     * CertPathValidatorException.
     */
    public byte[] sendHttpRequest(OcspRequest certRequest, String uri, String proxy) {

        HttpURLConnection conn = null;
        URL responderUrl = null;
        InputStream responseInputStream = null;
        OutputStream requestOutputStream = null;

        try {
            byte[] request = certRequest.getEncoded();

            // With a proxy, the connection goes to the proxy's protocol, host and port, and the
            // whole responder URI becomes the file part, so the request line carries the absolute
            // responder URI.
            if (proxy != null) {
                URL proxyUrl = new URL(proxy);

                // Connect to the proxy's host and port, with the responder URL as the file.
                responderUrl = new URL(proxyUrl.getProtocol(),
                    proxyUrl.getHost(), proxyUrl.getPort(),
                    uri);
            } else {
                responderUrl = new URL(uri);
            }

            conn = (HttpURLConnection)responderUrl.openConnection();
            
            // A configured timeout of zero leaves the connection's default in place.
            if (FipsConfig.getConnectTimeout() != 0) {
                conn.setConnectTimeout(FipsConfig.getConnectTimeout());
            }

            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty(CONTENT_TYPE_HEADER,
                OCSP_REQUEST_MIME_TYPE);
            conn.setRequestProperty(CONTENT_LENGTH_HEADER,
                String.valueOf(request.length));

            requestOutputStream = conn.getOutputStream();

            requestOutputStream.write(request);

            requestOutputStream.flush();
            requestOutputStream.close();

            int responseCode = conn.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                errorMessage = "HTTP response code was " + conn.getResponseCode();
                return null;
            }

            responseInputStream = conn.getInputStream();

            byte[] buffer;
            int contentLength = conn.getContentLength();

            int nBytesRead;

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] readBuffer = new byte[BUFFER_SIZE];

            // With a declared length, reading stops after that many bytes or at end of stream,
            // whichever comes first; for 2500 bytes the reads are capped at 1000, 1000 and 500.
            // Without a declared length, the stream is read to its end.
            if (contentLength >= 0) {

                int remaining = contentLength;

                while (remaining > 0 && (nBytesRead = responseInputStream
                    .read(readBuffer, 0, Math.min(readBuffer.length, remaining))) != -1) {

                    bout.write(readBuffer, 0, nBytesRead);
                    remaining -= nBytesRead;
                }

            } else {

                while ((nBytesRead = responseInputStream
                    .read(readBuffer, 0, readBuffer.length)) != -1) {

                    bout.write(readBuffer, 0, nBytesRead);
                }

            }

            // The chunk buffer is wiped once its bytes are copied into bout.
            Sensitive.Wiper.clear(readBuffer);
            buffer = bout.toByteArray();

            return buffer;

        } catch (IOException e) {
            errorMessage = e.getMessage();
            return null;
        } catch (CertPathValidatorException e) {
            errorMessage = e.getMessage();
            return null;
        } finally {

            // Close failures are ignored so they cannot replace the returned result or the
            // exception already being handled.
            if (responseInputStream != null) {

                try {

                    responseInputStream.close();

                } catch (IOException e) {

                    // Ignore.
                }
            }

            if (requestOutputStream != null) {

                try {

                    requestOutputStream.close();

                } catch (IOException e) {

                    // Ignore.
                }
            }
        }
    }

}
