/*
 * Serves the certificates held on a crypto device through the CertStore interface. The constructor
 * unwraps a monitored module to its delegate and keeps that module's key builder.
 * engineGetCertificates walks the iterator that findCertificates returns, re-decodes each
 * certificate's encoded bytes and filters the results with the selector. CRL lookup is not
 * supported.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ncm.cert.NcmCertificate;
import com.rsa.crypto.ncm.cert.NcmCertificateIterator;
import com.rsa.crypto.ncm.cert.NcmX509Certificate;
import com.rsa.crypto.ncm.key.NcmKeyBuilder;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DeviceCertStore extends CertStoreSpi {

    private final FipsContextState provider;

    private final List<DeviceType> anchors;

    private final NcmKeyBuilder keyBuilder;

    public DeviceCertStore(CertStoreParameters pCertStoreParameters,
                           FipsContextState provider,
                           List<DeviceType> anchors,
                           CryptoModule kb)
            throws InvalidAlgorithmParameterException
    {
        super(pCertStoreParameters);
        this.provider = provider;
        this.anchors = anchors;
        CryptoModule module = kb;
        // A MonitoredCryptoModule is replaced by its delegate so that the key builder comes from
        // the wrapped module; the cast on the next line throws ClassCastException if that builder
        // is not an NcmKeyBuilder.
        if (module instanceof MonitoredCryptoModule) module = ((MonitoredCryptoModule) kb).getDelegate();
        this.keyBuilder = (NcmKeyBuilder) module.getKeyBuilder();
    }

    /**
     * @throws UnsupportedOperationException
     */
    public Collection<? extends CRL> engineGetCRLs(CRLSelector pCRLSelector) {
        throw new UnsupportedOperationException();
    }

    /**
     * Synchronized so that calls on one store take turns on the shared key builder; a null
     * selector keeps every decoded certificate.
     */
    synchronized public Collection<? extends Certificate> engineGetCertificates(CertSelector pCertSelector) throws CertStoreException {
        List certificates = new ArrayList();
        try {
            NcmCertificateIterator itr = keyBuilder.findCertificates(null, null);

            while (itr.hasNext()) {
                // The cast throws ClassCastException for any entry that is not an
                // NcmX509Certificate.
                NcmCertificate cert = (NcmX509Certificate) itr.next();
                // The selector is matched against the re-decoded DecodedCertificate built from the
                // device bytes, not against the device object.
                DecodedCertificate c = CertificateDecoder.decode(provider, ProviderServices.DEFAULT, ByteBuffer.wrap(cert.getEncoded()));

                if (pCertSelector == null || pCertSelector.match(c))
                    certificates.add(c);
            }

            // Clears the iterator's sensitive data after the loop has read every certificate.
            itr.clearSensitiveData();

            return certificates;
        } catch (CryptoException e) {
            throw new CertStoreException("Error finding certificates on the device.", e);
        } catch (CertificateException e) {
            throw new CertStoreException("Unable to decode certificate on the device.", e);
        }
    }
}
