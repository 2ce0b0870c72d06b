package com.rsa.cryptoj.cms;

import com.rsa.jsafe.provider.SensitiveData;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.util.List;

/**
 * This is the superclass for classes responsible for reading private keys in different forms.
 */
public abstract class PrivateKeyReader extends EnvelopeDecryptor
{
    /**
     * The singleton RSA instance.
     */
    private final static PrivateKeyReader rsaReader = new RsaPrivateKeyReader();

    /**
     * The singleton EC instance.
     */
    private final static PrivateKeyReader ecReader = new EcPrivateKeyReader();

    /**
     * The singleton DH instance.
     */
    private final static PrivateKeyReader dhReader = new GenericPrivateKeyReader();

    /**
     * The singleton DSA instance.
     */
    private final static PrivateKeyReader dsaReader = new DsaPrivateKeyReader();

    /**
     * Get the appropriate reader, depending on the type of key.
     * @param algorithm the key algorithm for which we want a reader
     * @return a private key reader instance
     */
    static PrivateKeyReader forAlgorithm(String algorithm) throws NoSuchAlgorithmException
    {
        // Matching ignores case, so "RSA" and "rsa" select the same reader; "dh" and
        // "diffiehellman" share one reader.
        if ("dsa".equalsIgnoreCase(algorithm))
            return dsaReader;
        else if ("dh".equalsIgnoreCase(algorithm) || "diffiehellman".equalsIgnoreCase(algorithm))
            return dhReader;
        else if ("rsa".equalsIgnoreCase(algorithm))
            return rsaReader;
        else if ("ec".equalsIgnoreCase(algorithm))
            return ecReader;
        else
            throw new NoSuchAlgorithmException("The given key algorithm not supported, " + algorithm);
    }

    /**
     * Get the template handling the attributes for this type.
     * @return a template for handling the attributes for this type
     */
    abstract Asn1Template attributeTemplate();

    /**
     * Read the private key from the node, using the given algorithm and settings.
     * @param algorithm the key algorithm being used (one of "dsa", "dh", "diffiehellman", "ec", or "rsa")
     * @param node the node containing the private key attributes
     * @param password an optional password to use in decrypting the key
     * @param pubKey the certificate holding the matching public key
     * @param settings the settings related to this call
     * @param recipients the list of recipients available for use in key generation
     * @return a private key instance reconstituted from the node data
     * @throws IOException if an exception occurs
     * @throws InvalidKeyException if an invalid key is encountered
     * @throws NoSuchAlgorithmException if the algorithm is not supported
     * @throws InvalidKeySpecException if an exception occurs
     */
    PrivateKey readPrivateKey(String algorithm, Asn1Node node, char []password, Certificate pubKey,
            FipsContextState settings, List<DeviceType> recipients)
        throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException
    {
        // A SequenceValue is already parsed and used as is; a constructed node is parsed with the
        // type's attribute template.
        Asn1Node attributes = node;

        Asn1Template template = attributeTemplate();

        // Check the type.
        if (node instanceof Asn1Constructed)
            attributes = Asn1Builder.parse(template, ((Asn1Constructed)node).getContent());
        else if (!(node instanceof SequenceValue))
            throw new IOException("Type attribute is not of correct type");

        // Component 0 holds the key data, encrypted or plain; component 1 may hold optional
        // parameters.
        Asn1Node keyNode = attributes.getComponent(0);
        Asn1Node paramNode = null;

        byte []data = null;

        // The finally block clears the decrypted key bytes even when building the key throws.
        try
        {
            // If we're encrypted...
            if (keyNode.getType().getNumber() == Asn1Builder.tagOf(2))
            {
                // Only keys tagged [2] are decrypted; any other key node leaves data null, so
                // buildPrivateKey returns null.
                data = decryptWithPassword(password, settings, keyNode);
            }
            else
                data = null;

            // Parameters are used only when component 1 is a SequenceValue; otherwise paramNode
            // stays null and the readers fall back to the certificate's public key.
            Asn1Node keyNode2 = attributes.getComponent(1);

            // Optional key parameters.
            if (keyNode2 instanceof SequenceValue)
                paramNode = keyNode2.getComponent(0);

            return buildPrivateKey(data, algorithm, paramNode, pubKey, settings, recipients);
        }
        finally
        {
            SensitiveData.clear(data);
        }
    }

    /**
     * Build the private key given the following arguments.
     * @param data the raw key bytes
     * @param algorithm the key algorithm
     * @param params algorithm parameters, or null
     * @param pubKeyCert the certificate holding the public key (used by the generic readers when no parameters are given)
     * @param settings the settings related to this call
     * @param recipients the list of recipients available for use in key generation
     * @return a private key instance consistent with the spec data, or null if there is no data
     * @throws InvalidKeyException if an invalid key is encountered
     * @throws NoSuchAlgorithmException if the algorithm is not supported
     * @throws InvalidKeySpecException if an exception occurs
     */
    abstract PrivateKey buildPrivateKey(byte []data, String algorithm, Asn1Node params,
            Certificate pubKeyCert, FipsContextState settings, List<DeviceType> recipients)
        throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException;

    /**
     * Reader responsible for RSA keys.
     */
    private static class RsaPrivateKeyReader extends PrivateKeyReader
    {
        /**
         * {@inheritDoc}
         */
        @Override
        Asn1Template attributeTemplate()
        {
            return TypeRegistry.INSTANCE.getType("PrivateRSAKeyAttributes");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        PrivateKey buildPrivateKey(byte []data, String algorithm, Asn1Node params,
                Certificate pubKeyCert, FipsContextState settings, List<DeviceType> recipients)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException
        {
            // No decrypted data means no key, so null is returned rather than an exception.
            if (data == null)
                return null;

            try
            {
                // Components 0 to 7 follow the RSA private key order: modulus, public exponent,
                // private exponent, two primes, two prime exponents, coefficient.
                Asn1Node rsaSeq = Asn1Builder.build("RSAPrivateKeyObject", data, 0);
                
                Asn1Integer modulus  = (Asn1Integer) rsaSeq.getComponent(0);
                Asn1Integer publicExponent = (Asn1Integer) rsaSeq.getComponent(1);
                Asn1Integer privateExponent = (Asn1Integer) rsaSeq.getComponent(2);
                Asn1Integer prime1  = (Asn1Integer)rsaSeq.getComponent(3);
                Asn1Integer prime2  = (Asn1Integer)rsaSeq.getComponent(4);
                Asn1Integer exponent1 = (Asn1Integer)rsaSeq.getComponent(5);
                Asn1Integer exponent2 = (Asn1Integer)rsaSeq.getComponent(6);
                Asn1Integer coefficient = (Asn1Integer)rsaSeq.getComponent(7);

                // Modulus and private exponent are the minimum needed for any RSA key spec.
                if (modulus == null || privateExponent == null)
                    throw new InvalidKeySpecException("Could not construct RSA key from data.");

                // The CRT spec is used only when all six extra values are present; if any is
                // missing, only modulus and private exponent are kept.
                RSAPrivateKeySpec keyspec = publicExponent != null
                    && prime1 != null && prime2 != null
                    && exponent1 != null && exponent2 != null && coefficient != null
                    ? new RSAPrivateCrtKeySpec(modulus.getBytes(),
                                               publicExponent.getBytes(),
                                               privateExponent.getBytes(),
                                               prime1.getBytes(),
                                               prime2.getBytes(),
                                               exponent1.getBytes(),
                                               exponent2.getBytes(),
                                               coefficient.getBytes())
                        : new RSAPrivateKeySpec(modulus.getBytes(), privateExponent.getBytes());

                return ServiceFactories.newKeyFactory(algorithm, settings, recipients, null).engineGeneratePrivate(keyspec);
            }
            catch (Asn1Exception e)
            {
                // ASN.1 decoding errors are reported as invalid key data; the cause is not kept.
                throw new InvalidKeyException("Invalid key data.");
            }
        }
    }

    /**
     * Reader responsible for generic keys.
     */
    private static class GenericPrivateKeyReader extends PrivateKeyReader
    {
        /**
         * {@inheritDoc}
         */
        @Override
        Asn1Template attributeTemplate()
        {
            // DH keys, and through subclasses DSA and EC keys, share the
            // "OtherPrivateKeyAttributes" template.
            return TypeRegistry.INSTANCE.getType("OtherPrivateKeyAttributes");
        }

        /**
         * Get the public key params necessary for this type.
         */
        Asn1Node publicKeyParams(Asn1Node params, Certificate pubKeyCert)
        {
            Asn1Node pubKeyParams = params;

            // If null, we get them from the public key.
            if (pubKeyParams == null)
            {
                // Without stored parameters, the algorithm parameters are the second field of the
                // AlgorithmIdentifier, which is the first field of the certificate's
                // SubjectPublicKeyInfo.
                Asn1Node publicKeyInfo = Asn1Builder.build("SubjectPublicKeyInfo", pubKeyCert.getPublicKey().getEncoded());
                Asn1Node paramSeq = publicKeyInfo.getComponent(0);
                pubKeyParams = paramSeq.getComponent(1);
            }

            return pubKeyParams;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        PrivateKey buildPrivateKey(byte []data, String algorithm, Asn1Node params,
                Certificate pubKeyCert, FipsContextState settings, List<DeviceType> recipients)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException
        {
            if (data == null)
                return null;

            try
            {
                Asn1ObjectIdentifier oid = AlgorithmOids.lookup(algorithm);

                Asn1Node pubKeyParams = publicKeyParams(params, pubKeyCert);

                // The stored key is rebuilt as a PKCS#8 PrivateKeyInfo so the standard key factory
                // can decode it.
                Asn1Node paramSeq =
                    Asn1Builder.build("PrivateKeyAlgorithmIdentifier", new Object[] {oid.toNode(), pubKeyParams});

                byte []keyBytes = rawKeyBytes(data);

                // Version 0, the algorithm identifier and the private key bytes; the optional
                // attributes are left absent.
                Asn1Node keyInfo =
                    Asn1Builder.build("PrivateKeyInfo", new Object[] {Integer.valueOf(0), paramSeq, keyBytes, null});

                PKCS8EncodedKeySpec keyspec = new PKCS8EncodedKeySpec(Asn1Builder.encode(keyInfo));

                return ServiceFactories.newKeyFactory(algorithm, settings, recipients, null).engineGeneratePrivate(keyspec);
            }
            catch (Asn1Exception e)
            {
                throw new InvalidKeyException("Invalid key data.");
            }
        }

        /**
         * Get the raw key bytes.  For most algorithms, this is just the raw data we were given.
         * @param data the raw key data
         * @return the raw key bytes for the pkcs8 bytes
         */
        byte []rawKeyBytes(byte []data)
        {
            // The generic reader does not copy the data, so clearing the caller's array also
            // clears these bytes.
            return data;
        }
    }

    /**
     * Reader responsible for DSA keys.  The difference between this reader and the generic one is
     * that given parameters are re-encoded as Dss-Parms.
     */
    private static class DsaPrivateKeyReader extends GenericPrivateKeyReader
    {
        /**
         * Only the enclosing class creates the DSA singleton.
         */
        private DsaPrivateKeyReader()
        {
            super();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        Asn1Node publicKeyParams(Asn1Node params, Certificate pubKeyCert)
        {
            // Stored DSA parameters are reduced to p, q and g in Dss-Parms order, the form the
            // PKCS#8 algorithm identifier expects.
            Asn1Node pubKeyParams = params;

            // If null, we get them from the public key.
            if (pubKeyParams == null)
                pubKeyParams = super.publicKeyParams(pubKeyParams, pubKeyCert);
            else
            {
                // Otherwise, try to extract what we can from the domainParameters we got.
                if (pubKeyParams instanceof Asn1Constructed)
                    pubKeyParams =
                        Asn1Builder.build("DomainParameters",
                                          ((Asn1Constructed)pubKeyParams).getContent());

                // Each of p, q and g is looked up by name; a parameter set missing one of them
                // gives a null field here.
                pubKeyParams = Asn1Builder.build("Dss-Parms", new Object[] {pubKeyParams.getByIdentifier("p"),
                                                                            pubKeyParams.getByIdentifier("q"),
                                                                            pubKeyParams.getByIdentifier("g")});
            }

            return pubKeyParams;
        }
    }

    /**
     * Reader responsible for EC keys.  The raw private value is re-encoded as an ECPrivateKey.
     */
    private static class EcPrivateKeyReader extends GenericPrivateKeyReader
    {
        /**
         * Only the enclosing class creates the EC singleton.
         */
        private EcPrivateKeyReader()
        {
            super();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        byte []rawKeyBytes(byte []data)
        {
            // The stored EC value is a bare integer; it is wrapped as an ECPrivateKey with version
            // 1 and with no parameters or public key.
            Asn1Integer privateKey =
                (Asn1Integer) Asn1Builder.parse(Asn1ParameterTypes.INSTANCE, data);

            return Asn1Builder.toBytes(Asn1Builder.build("ECPrivateKey",
                                                         new Object[] {Integer.valueOf(1),
                                                                       BigIntegerCodec.encode(privateKey.getBytes()), null, null}));
        }
    }

}
