/*
 * Builds the ASN.1 pieces of an OCSP request through Asn1Builder: the CertID naming a certificate,
 * the nonce and acceptable-responses extensions, and SHA-1 key hashes. Each hashing method pulls
 * key bytes out of the public key and runs them through a DigestEngine from ServiceFactories. It
 * then returns the digest or wraps and encodes it. All methods are static and share no state.
 */
package com.rsa.cryptoj.cms;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

public class OcspRequests {

    /**
     * Builds a non-critical Extension whose value encapsulates an AcceptableResponses list naming
     * only the basic OCSP response type.
     */
    public static Asn1Node2 createAcceptableResponsesExtension() {

        return Asn1Builder.build("Extension", new Object[] {
            AlgorithmOid.ACCEPTABLE_RESPONSES.toAsn1(), Boolean.FALSE, Asn1Builder.encapsulate(Asn1Builder
                .build("AcceptableResponses", new Object[]{
                    AlgorithmOid.OCSP_BASIC.toAsn1()}))});
    }

    /**
     * Throws before any parsing when hashAlg is null. It also throws when the digest cannot be
     * created or AlgorithmOids has no OID for the name, so an unrecognised name fails in either
     * place with the same exception type. issuingCert supplies both the issuer name that is hashed
     * and the serial number.
     */
    public static Asn1Node2 createCertId(String hashAlg, FipsContextState internalContext,
                                          List<DeviceType> devices,
                                          X509Certificate issuingCert, PublicKey issuerPubKey)
        throws InvalidAlgorithmParameterException {

        if (hashAlg == null) {

            throw new InvalidAlgorithmParameterException("Unsupported message digest algorithm.");
        }

        byte keyHash[];
        byte issuerKeyHash[];
        
        //Get the public key's raw bytes (bit string value).
        ByteBuffer buffer = ByteBuffer.wrap(issuerPubKey.getEncoded());

        // Read the SPKI header.
        Asn1Builder.readHeader(buffer);

        // Read the algorithmIdentifier
        Asn1Builder.skipElement(buffer);

        // Read the BitString value.
        Asn1BitString bitstring = (Asn1BitString)Asn1Builder.decode(BitStringType.FALSE_VALUE, buffer);
        
        // rawKey is only the bit string's content, without the SPKI header or algorithm
        // identifier, so this hash covers less than computeKeyHash does.
        byte rawKey[] = bitstring.getBytes();

        // Consume whatever is left in the buffer.
        buffer.get(new byte[buffer.remaining()]);
        
        /*hash the certificate's issuer name and the issuer public key to create the
        issuer name hash and the issuer key hash */
        try {
            DigestEngine digestEngine = ServiceFactories.newMessageDigest(
                hashAlg, internalContext, devices);

            // The issuer name of issuingCert is hashed first. Its digest lands in keyHash, which
            // fills the name-hash slot, the first hash in the CertID below.
            byte[] encodedIssuer = issuingCert.getIssuerX500Principal().getEncoded();
            digestEngine.engineUpdate(encodedIssuer, 0, encodedIssuer.length);

            keyHash = digestEngine.engineDigest();

            // The reset between the two digests keeps the key hash from also covering the name
            // bytes.
            digestEngine.engineReset();

            digestEngine.engineUpdate(rawKey, 0, rawKey.length);
            issuerKeyHash = digestEngine.engineDigest();

            digestEngine.engineReset();

        } catch (NoSuchAlgorithmException e) {

            throw new InvalidAlgorithmParameterException("Unsupported message " +
                "digest algorithm: " + hashAlg);
        }

        AlgorithmOid hashAlgOid = AlgorithmOids.forName(hashAlg);

        if (hashAlgOid == null) {

            throw new InvalidAlgorithmParameterException("Unsupported message " +
                "digest algorithm: " + hashAlg);
        }

        // The AlgorithmIdentifier carries an explicit NULL parameter. Field order is algorithm,
        // name hash, key hash, serial number.
        Asn1Node2 idNode = Asn1Builder.build("CertID", new Object[] {
            new Object[] {hashAlgOid.toAsn1(), new Asn1NullParameters()},
            keyHash, issuerKeyHash, issuingCert.getSerialNumber()});

        return idNode;
    }

    /**
     * The criticality slot is passed as null rather than FALSE, and the nonce bytes go in as the
     * extension value exactly as given.
     */
    public static Asn1Node2 createNonceExtension(byte[] nonceBytes) {

        return Asn1Builder
            .build("Extension", new Object[] {
                AlgorithmOid.OCSP_NONCE.toAsn1(), null, nonceBytes});
    }

    public static byte[] encodeCertId(FipsContextState internalContext,
                                      List<DeviceType> devices,
                                      String hashAlgorithm, X509Certificate issuingCert,
                                      PublicKey issuerPubKey)
        throws InvalidAlgorithmParameterException {

        // Reorders the arguments into createCertId's order and encodes the result. Its exceptions
        // pass through unchanged.
        return Asn1Builder.encode(createCertId(hashAlgorithm,
            internalContext, devices, issuingCert, issuerPubKey));
    }

    /**
     * Computes a KeyHash value using the SHA-1 hash algorithm.
     *
     * @return A byte array representing a DER-encoded KeyHash.
     */
    public static byte[] computeKeyHash(PublicKey key, FipsContextState internalContext,
                                        List<DeviceType> devices) {

        byte rawKey[];
        byte keyHash[];

        // Hash everything that follows the SPKI header.
        ByteBuffer buffer = ByteBuffer.wrap(key.getEncoded());

        // Read the SPKI header.
        Asn1Builder.readHeader(buffer);

        // Everything after the outer SPKI header is hashed, algorithm identifier and bit string
        // together, unlike the bare key bytes hashed in createCertId.
        rawKey = new byte[buffer.remaining()];
        buffer.get(rawKey);

        try {
            // The engine comes from ProviderServices.allServices. A missing SHA1 surfaces as an
            // unchecked SecurityException.
            DigestEngine digestEngine = ServiceFactories.newMessageDigest("SHA1",
                internalContext, ProviderServices.allServices);

            digestEngine.engineUpdate(rawKey, 0, rawKey.length);

            keyHash = digestEngine.engineDigest();

            digestEngine.engineReset();

        } catch (NoSuchAlgorithmException e) {

            throw new SecurityException("Could not perform message digest.");
        }

        // The 20-byte SHA-1 digest is wrapped as KeyHash under context tag 2 before encoding.
        Asn1Node2 keyHashNode = Asn1Builder
            .build("KeyHash",  (Object) keyHash)
            .withTag(Asn1Builder.contextTag(2));

        return Asn1Builder.encode(keyHashNode);
    }

    public static byte[] computeKeyHashWithOption(
            PublicKey key,
            boolean encodeAsKeyHash,
            FipsContextState internalContext,
            List<DeviceType> devices) {

        EcParameterExtractor ecParams = null;
        byte keyHash[] = null;

        try {
            // Key bytes come from EcParameterExtractor rather than from parsing the SPKI here. A
            // key it rejects with InvalidKeySpecException becomes a SecurityException.
            ecParams = new EcParameterExtractor(key,
                    internalContext, devices);

            byte[] decodedKey = ecParams.getKeyBytes();

            try {
                DigestEngine digestEngine = ServiceFactories.newMessageDigest("SHA1",
                        internalContext, devices);

                digestEngine.engineUpdate(decodedKey, 0, decodedKey.length);

                keyHash = digestEngine.engineDigest();

                digestEngine.engineReset();

            } catch (NoSuchAlgorithmException e) {

                // This SecurityException is not caught by the outer handler, which only catches
                // InvalidKeySpecException, so it reaches the caller as is.
                throw new SecurityException("Could not perform message digest.");
            }

        } catch (InvalidKeySpecException e) {
            throw new SecurityException("Could not perform message digest.");
        }

        // Without encoding, return the bare hash.
        if (!encodeAsKeyHash) {
            // With encodeAsKeyHash false the caller gets the raw 20-byte digest. With true, the
            // caller gets the same context-tagged KeyHash encoding that computeKeyHash produces.
            return keyHash;
        }

        Asn1Node2 keyHashNode = Asn1Builder
                .build("KeyHash",  (Object) keyHash)
                .withTag(Asn1Builder.contextTag(2));

        return Asn1Builder.encode(keyHashNode);
    }
}
