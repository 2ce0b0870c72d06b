package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class is responsible for decoding and wrapping a list of X.509
 * certificates as a CertPath.
 */
public class CertPathHolder extends CertPath {

    private static final String PKCS7_ENCODING = "PKCS7";
    private static final String PKI_PATH_ENCODING = "PkiPath";
    /**
     * PkiPath is the default and comes first when the encodings are iterated.
     */
    private static final String DEFAULT_ENCODING = PKI_PATH_ENCODING;
    private static final Collection<String> ENCODINGS;
    static {
        List<String> encodings = new ArrayList<String>(2);
        encodings.add(PKI_PATH_ENCODING);
        encodings.add(PKCS7_ENCODING);
        ENCODINGS = Collections.unmodifiableCollection(encodings);
    }

    public static Iterator<String> supportedEncodings() {
        return ENCODINGS.iterator();
    }

    private final List<X509Certificate> certificates;

    /**
     * Constructor for cert paths derived from decoded objects. The path
     * is stored in the reverse of its encoded order.
     * 
     * @param context  Native CryptoJ context
     * @param providers List of available providers
     * @param inputStream a stream containing the encoding of a PKIPath
     * @throws IOException If an exception is thrown on the input stream
     */
    public CertPathHolder(FipsContextState context, List<DeviceType> providers, 
                          InputStream inputStream)
                          throws IOException, CertificateException {
        // one of the supported certificate types is needed to create a 
        // CertPath object
        super("X.509");
        ByteBuffer data = Asn1Builder.readEncoding(inputStream);
        // The buffer is decoded once only to count elements, then rewound so each element can be
        // sliced and decoded separately in encoded order.
        int size = Asn1Builder.decodeBuffer("PkiPath", data).size();
        ((Buffer) data).rewind();
        // strip off the sequence tag and length
        Asn1Builder.skipHeader(data);
        certificates = new ArrayList<X509Certificate>();
        for (int i = 0; i < size; i++) {
            ByteBuffer certData = Asn1Builder.nextElement(data);
            // Each certificate goes through the shared decode cache.
            certificates.add(0, CertificateDecoder.decode(context, 
                    providers, certData));
        }
    }


    /**
     * Constructor that accepts a list of certificates, kept in the given
     * order.
     * 
     * @param certificates
     *            must be of type X509Certificate.
     * @throws CertificateException
     *             If the certificate is not X509.
     */
    public CertPathHolder (List<? extends Certificate> certificates)
            throws CertificateException {
        // one of the supported certificate types is needed to create a 
        // CertPath object
        super("X.509");
        // Every element is checked before anything is stored, so a mixed list fails with no
        // partial state, and the cast below is backed by this loop.
        for (Certificate cert : certificates) {
            if (!(cert instanceof X509Certificate)) {
                throw new CertificateException("List contains an object that is"+
                        " not a X509Certificate");
            }
        }
        // Copied so later changes to the caller's list do not alter this path.
        this.certificates = new ArrayList<X509Certificate>((List
                <X509Certificate>)certificates);
    }

    /**
     * Writes the list in reverse: certificates [a, b, c] are encoded as c, b, a.
     */
    private byte[] encodePkiPath() throws CertificateEncodingException {
        Object[] certs = new Object[certificates.size()];
        /* store certificates in reverse order */
        for (int i = certs.length - 1, n = 0; n < certs.length; i--, n++) {
            X509Certificate cert = certificates.get(n);
            certs[i] = Asn1Builder.decode("Certificate", cert.getEncoded(), 0);
        }

        Asn1Node2 pkiPath = Asn1Builder.build("PkiPath", certs);

        return Asn1Builder.encode(pkiPath);
    }

    /**
     * Keeps list order and wraps the certificates in a SignedData with version 1, no digest
     * algorithms, data content type with no content, no CRLs and no signer infos.
     */
    private byte[] encodePkcs7() throws CertificateEncodingException {
        Object[] certs = new Object[certificates.size()];
        for (int n = 0; n < certs.length; n++) {
            X509Certificate cert = certificates.get(n);
            certs[n] = Asn1Builder.decode("Certificate", cert.getEncoded(), 0);
        }

        Object[] sequence = {
            AlgorithmOid.SIGNED_DATA.getValue(), 
            new Object[] {
                Integer.valueOf(1),                        // content version
                new Object[0],                             // algorithm set
                new Object[] {
                    AlgorithmOid.DATA.getValue(),          // data
                    null                                   // no data
                },
                certs,                                     // certificate set
                null,                                      // crl set
                new Object[0]                              // signer infos
            }
        };
        Asn1Node2 pkcs7 = Asn1Builder.build("Pkcs7CertsCRLs", sequence);

        return Asn1Builder.encode(pkcs7);
    }

    /**
     * Allows an application to determine the internal ordering in the
     * underlying list.
     * 
     * @return an unmodifiable list of certificates.
     */
    @Override
    public List<X509Certificate> getCertificates() {
        return Collections.unmodifiableList(certificates);
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        return getEncoded(DEFAULT_ENCODING);
    }

    @Override
    public byte[] getEncoded(String encoding) throws CertificateEncodingException {
        // Names match case-insensitively, so "pkipath" is accepted; a null name throws
        // NullPointerException.
        if (encoding.equalsIgnoreCase(PKI_PATH_ENCODING)) {
            return encodePkiPath();
        }
        else if (encoding.equalsIgnoreCase(PKCS7_ENCODING)) {
            return encodePkcs7();
        }
        else {
            throw new CertificateEncodingException("Invalid encoding format.");
        }
    }

    @Override
    public Iterator<String> getEncodings() {
        return ENCODINGS.iterator();
    }
}
