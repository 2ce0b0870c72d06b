package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.ParameterFactory;
import com.rsa.jsafe.cms.RecipientInfo;
import com.rsa.jsafe.provider.SensitiveData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a superclass for common functionality having to do with writing a private key out to the
 * key attribute data structures.
 */
public abstract class PrivateKeyWriter
{
    /**
     * An AES key size, in bits.
     */
    final static int  KEY_BITS              = 256;

    /**
     * The cipher transformation being used in storing the key information.
     */
    final static String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * The key derivation algorithm being used.
     */
    final static String KDF_ALGORITHM       = "PBKDF2WithSHA256";

    /**
     * The rsa writer singleton.
     */
    private final static PrivateKeyWriter rsaWriter;

    /**
     * The dh writer singleton.
     */
    private final static PrivateKeyWriter dhWriter;

    /**
     * The dsa writer singleton.
     */
    private final static PrivateKeyWriter dsaWriter;

    /**
     * The ec writer singleton.
     */
    private final static PrivateKeyWriter ecWriter;

    /**
     * Initialize the singletons.
     */
    static
    {
        // The singletons are stateless, so one instance per algorithm is shared by all callers.
        rsaWriter = new RsaPrivateKeyWriter();
        dsaWriter = new DsaPrivateKeyWriter();
        dhWriter = new GenericPrivateKeyWriter();
        ecWriter = new EcPrivateKeyWriter();
    }

    /**
     * Get the writer for the given key algorithm
     * @param algorithm the key algorithm for which we want the writer
     * @throws NoSuchAlgorithmException if no such algorithm is found.
     */
    static PrivateKeyWriter writerFor(String algorithm) throws NoSuchAlgorithmException
    {
        // This matches the reader lookup, so a key written under a name can be read back with the
        // same name.
        if ("dsa".equalsIgnoreCase(algorithm))
            return dsaWriter;
        else if ("dh".equalsIgnoreCase(algorithm) || "diffiehellman".equalsIgnoreCase(algorithm))
            return dhWriter;
        else if ("rsa".equalsIgnoreCase(algorithm))
            return rsaWriter;
        else if ("ec".equalsIgnoreCase(algorithm))
            return ecWriter;
        else
            throw new NoSuchAlgorithmException("Unknown/unsupported algorithm name, " + algorithm);
    }

    /**
     * Wrap the data into the appropriate Attributes structure.
     */
    abstract Asn1Node wrapAttributes(Asn1Node keyData, Object keyIdentity);

    /**
     * Parse the key attributes and make sure the key data in them is encrypted with the given
     * password.
     * @param node the node from which to get the key data
     * @param password the password to use in encrypting the key
     * @param settings the settings related to this call
     * @return the attributes with encrypted key data, or null if the key data has an unexpected tag
     * @throws IOException if an exception occurs
     */
    Asn1Node unwrapKeyContainer(Asn1Node node, char []password, FipsContextState settings) throws IOException
    {
        // The node must be an Asn1Constructed whose content parses as this writer's attribute
        // type.
        Asn1Node attributes =
            Asn1Builder.build(getAttributesName(), ((Asn1Constructed)node).getContent());

        // Component 0 holds the key data; its tag shows whether it is already encrypted.
        Asn1Node keyNode = attributes.getComponent(0);

        // If encrypted, just write it out.
        if (keyNode.getType().getNumber() == Asn1Builder.tagOf(2))
            return attributes;

        // Otherwise encrypt the plain key data.
        if (keyNode.getType().getNumber() == Asn1Builder.tagOf(0))
        {
            // The encrypted key replaces component 0, and every other component is copied in its
            // original order.
            List<Object> contents = new ArrayList<Object>();

            // encryptWithPassword clears the plain bytes it is given, which are this node's
            // content.
            contents.add(encryptWithPassword(((Asn1Constructed)keyNode).getContent(), password, settings));

            // Copy the remaining components.
            for (int i = 1; i < attributes.size(); i++)
                contents.add(attributes.getComponent(i));

            return Asn1Builder.build(getAttributesName(), contents);
        }

        // A key node that is neither tagged [2] nor tagged [0] is not handled and gives null.
        return null;
    }

    /**
     * Encrypt the given key with the given password and wrap it into the key attributes.
     * @param keyNode the key to encrypt
     * @param password the password to use for encryption
     * @param settings the settings related to this call
     * @return an encrypted node as dictated by the attributes, or null if the object is not a key
     * @throws IOException if an exception occurs
     */
    Asn1Node encryptKey(Object keyNode, char []password, FipsContextState settings) throws IOException
    {
        // A non-Key object gives null, not an exception.
        Asn1Node encryptedNode = null;

        // We need to actually encrypt.
        if (keyNode instanceof Key)
        {
            // The identity is taken before encryption because encryptWithPassword clears the
            // encoded key bytes.
            Object keyIdentity = getKeyIdentity((Key)keyNode);
            byte data[] = encodeKey(keyNode);
            encryptedNode = encryptWithPassword(data, password, settings);

            // Wrap into the attributes and re-tag them.
            encryptedNode = wrapAttributes(encryptedNode, keyIdentity);
            // The attributes are retagged as [1] for the outer object.
            encryptedNode = encryptedNode.withTag(Asn1Builder.tagOf(1));
        }

        return encryptedNode;
    }

    /**
     * Encrypt the key data with the given password into an enveloped data node.
     */
    Asn1Node encryptWithPassword(byte []keyData, char []password, FipsContextState settings) throws IOException
    {
        ByteArrayOutputStream bos = null;
        OutputStream cos = null;
        try
        {
            // Store the key data using the provided password.
            bos = new ByteArrayOutputStream();

            // Each key gets a single password recipient, using PBKDF2 with SHA-256 and the
            // keystore's iteration count.
            RecipientInfo recip =
                new PasswordRecipientInfo(password, KDF_ALGORITHM, Pkcs15KeyStore.iterationCount);

            RecipientInfo []recips = new RecipientInfo[] {recip};

            // AES-CBC with PKCS#5 padding; the key size is passed as is to the parameter factory.
            EncryptionRecipientParameters params =
                (EncryptionRecipientParameters)ParameterFactory.newEnvelopedDataParameters(recips, CIPHER_TRANSFORMATION, KEY_BITS,
                                                                                           null, null, null);
            cos = new EnvelopedDataEncoder(bos, null, params, settings).getContentOutputStream(ContentType.DATA);

            cos.write(keyData);
            // Closing finishes the envelope, so the output buffer is read only after this.
            cos.close();

            // -94 is 0xA2, context-specific constructed [2], which is the tag readers check to
            // decide a key needs decrypting.
            byte []data = bos.toByteArray();

            // Re-tag the encoding as context-specific constructed [2].
            data[0] = -94;

            return new Asn1Constructed(data);
        }
        finally
        {
            if (cos != null)
            {
                try
                {
                    // The second close is for when the write fails; its errors are ignored so they
                    // don't hide the first exception.
                    cos.close();
                }
                catch (IOException ioex)
                {
                }
            }

            // The caller's plain key bytes are cleared whether encryption works or fails, so
            // callers must not reuse them.
            SensitiveData.clear(keyData);
        }
    }

    /**
     * Get the appropriate key attributes name
     */
    abstract String getAttributesName();

    /**
     * Get the encoded bytes for the given key node.
     */
    abstract byte []encodeKey(Object keyNode);

    /**
     * Get the key identity data for the given key.
     */
    abstract Object getKeyIdentity(Object keyNode);

    /**
     * Private key writer for EC types.
     */
    private static class EcPrivateKeyWriter extends GenericPrivateKeyWriter
    {
        /**
         * Constructor.
         */
        private EcPrivateKeyWriter()
        {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        Object parseKeyBytes(byte []keyBytes)
        {
            // The private value is component 1 of the ECPrivateKey, read as an unsigned big-endian
            // integer.
            Asn1Node keyObj = Asn1Builder.build("ECPrivateKey", keyBytes);

            BigInteger rawData =
                new BigInteger(1, ((Asn1OctetString)keyObj.getComponent(1)).getBytes());

            return rawData;
        }
    }

    /**
     * Private key writer for DSA types.
     */
    private static class DsaPrivateKeyWriter extends GenericPrivateKeyWriter
    {
        /**
         * Constructor.
         */
        private DsaPrivateKeyWriter()
        {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        Asn1Node passThrough(Asn1Node params)
        {
            // Dss-Parms is ordered p, q, g and DomainParameters p, g, q, so components 1 and 2 are
            // swapped; the last two fields are left empty.
            Asn1Node dsaParams = Asn1Builder.build("Dss-Parms", ((Asn1Constructed)params).getContent());

            return Asn1Builder.build("DomainParameters",
                                     new Object[] { dsaParams.getComponent(0),
                                                    dsaParams.getComponent(2),
                                                    dsaParams.getComponent(1), null, null});
        }
    }

    /**
     * Private key writer for the generic type.
     */
    private static class GenericPrivateKeyWriter extends PrivateKeyWriter
    {
        /**
         * Convert the key parameters; the generic writer keeps them unchanged.
         */
        Asn1Node passThrough(Asn1Node params)
        {
            // The parameters are returned unchanged; DSA reorders them.
            return params;
        }

        /**
         * Wrap the attrs.
         */
        @Override
        Asn1Node wrapAttributes(Asn1Node keyData, Object keyIdentity)
        {
            // The key identity is stored as domain parameters in ParamsAndOps; the second field is
            // left empty.
            return Asn1Builder.build("OtherPrivateKeyAttributes",
                                     new Object[] { keyData, Asn1Builder.build("ParamsAndOps", new Object[] {(Asn1Node)keyIdentity, null})});
        }

        /**
         * Parse the raw private key bytes into the value stored in the key object.
         */
        Object parseKeyBytes(byte []keyBytes)
        {
            // The raw key bytes are decoded as a bare integer value.
            return Asn1Builder.parse(Asn1ParameterTypes.INSTANCE, keyBytes);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        String getAttributesName()
        {
            return "OtherPrivateKeyAttributes";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        byte []encodeKey(Object keyNode)
        {
            Key key = (Key)keyNode;

            // getEncoded must return PKCS#8 PrivateKeyInfo; component 2 is the inner private key
            // octets.
            byte []encodedInfo = key.getEncoded();
            byte []encodedKey  = null;

            try
            {
                Asn1Node keyInfoNode = Asn1Builder.build("PrivateKeyInfo", encodedInfo);
                encodedKey = ((Asn1OctetString)keyInfoNode.getComponent(2)).getBytes();
                keyInfoNode = Asn1Builder.build("PrivateKeyObject", parseKeyBytes(encodedKey));
                return Asn1Builder.encode(keyInfoNode);
            }
            finally
            {
                // Both the PKCS#8 encoding and the inner key bytes are cleared even when parsing
                // fails.
                SensitiveData.clear(encodedKey);
                SensitiveData.clear(encodedInfo);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        Object getKeyIdentity(Object keyNode)
        {
            Key key = (Key)keyNode;

            Asn1Node keyInfoNode = Asn1Builder.build("PrivateKeyInfo", key.getEncoded());

            // Component 1 is the algorithm identifier and its component 1 the parameters, turned
            // into the stored form.
            return passThrough(keyInfoNode.getComponent(1).getComponent(1));
        }
    }

    /**
     * Private key writer for RSA private key type objects.
     */
    private static class RsaPrivateKeyWriter extends PrivateKeyWriter
    {
        /**
         * Wrap the attrs.
         */
        @Override
        Asn1Node wrapAttributes(Asn1Node keyData, Object keyIdentity)
        {
            // The modulus bit length is stored as the key identity; the third field is left empty.
            return Asn1Builder.build("PrivateRSAKeyAttributes", new Object[] {keyData, keyIdentity, null});
        }

        /**
         * {@inheritDoc}
         */
        @Override
        String getAttributesName()
        {
            return "PrivateRSAKeyAttributes";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        byte []encodeKey(Object keyNode)
        {
            // The key must be an RSAPrivateCrtKey or the cast fails, even on the modulus-only
            // path.
            java.security.interfaces.RSAPrivateCrtKey privKey =
                (java.security.interfaces.RSAPrivateCrtKey)keyNode;

            Asn1Node keyObj;

            // If the key has no encoding, write only the modulus and private exponent.
            if (privKey.getEncoded().length == 0)
                keyObj = Asn1Builder.build("RSAPrivateKeyObject", new Object[] {privKey.getModulus(),
                                                                                null,
                                                                                privKey.getPrivateExponent(),
                                                                                null, null, null, null, null});
            else
                keyObj = Asn1Builder.build("RSAPrivateKeyObject", new Object[] {privKey.getModulus(),
                                                                                privKey.getPublicExponent(),
                                                                                privKey.getPrivateExponent(),
                                                                                privKey.getPrimeP(),
                                                                                privKey.getPrimeQ(),
                                                                                privKey.getPrimeExponentP(),
                                                                                privKey.getPrimeExponentQ(),
                                                                                privKey.getCrtCoefficient()});

            return Asn1Builder.encode(keyObj);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        Object getKeyIdentity(Object keyNode)
        {
            // The identity is the modulus size, e.g. 2048 for a 2048-bit key.
            return ((RSAPrivateKey)keyNode).getModulus().bitLength();
        }
    }
}
