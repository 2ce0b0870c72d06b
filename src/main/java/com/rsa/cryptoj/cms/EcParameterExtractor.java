/*
 * Parses a SubjectPublicKeyInfo into its algorithm identifier and raw key octets, and turns it
 * into a PublicKey using a key factory chosen by the algorithm name. The constructor does all the
 * work in a fixed order: read fields, normalize the node, then generate the key. The getters only
 * return those results. An EC key without parameters keeps only its octets, so getPublicKey then
 * throws.
 */
package com.rsa.cryptoj.cms;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * This class is responsible for decoding a SubjectPublicKeyInfo structure
 * associated with a certificate, along with providing methods
 * for accessing the algorithm, the parameters, and the key value.
 *
 */
public class EcParameterExtractor {

    private final FipsContextState context;
    private final List<DeviceType> providers;
    private final AlgorithmIdentifier algorithm;
    /**
     * Octets of the subjectPublicKey BIT STRING; an empty value is rejected at construction.
     */
    private final byte[] subjectKey;

    /**
     * Stays null for an EC key without parameters.
     */
    private PublicKey publicKey;
    /**
     * SEQUENCE-tagged form of the key info that encodeKey re-encodes for the key factory.
     */
    private Asn1Node2 encodedKey;

    /**
     * Accepts either a SubjectPublicKeyInfo node object, or a encoded public
     * key value.
     */
    public EcParameterExtractor(Asn1Node2 keyNode, FipsContextState context, List<DeviceType> providers)
            throws NoSuchAlgorithmException, InvalidKeySpecException {

        this.context = context;
        this.providers = providers;

        algorithm = new AlgorithmIdentifier(keyNode.getField("algorithm"));

        Asn1BitString bits = (Asn1BitString)keyNode.getField("subjectPublicKey");
        subjectKey = bits.getOctets();
        if (subjectKey.length == 0) {
            throw new Asn1Exception("Invalid subject public key value.");
        }
        // normalize must come before generatePublicKey, which encodes the node set here.
        normalize(keyNode);
        generatePublicKey();
    }

    public EcParameterExtractor(PublicKey keyData, FipsContextState context, List<DeviceType> providers)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        this(Asn1Builder.decode("SubjectPublicKeyInfo", keyData.getEncoded(), 0),
             context, providers);
    }

    /**
     * A node whose implicit tag is not the SEQUENCE tag is rebuilt from its components as a plain
     * SubjectPublicKeyInfo, so the bytes given to X509EncodedKeySpec begin with a SEQUENCE.
     */
    private void normalize(Asn1Node2 keyNode) {
        // 16 is the SEQUENCE tag
        encodedKey = keyNode.getType().getImplicitTag() !=
                    16 ?
            Asn1Builder.build("SubjectPublicKeyInfo",
                    ((SequenceValue)keyNode).getComponents()) :
            keyNode;
    }


    private void generatePublicKey() throws NoSuchAlgorithmException,
            InvalidKeySpecException {
        // A null name means the algorithm OID was not recognized.
        if (algorithm.getName() == null) {
            throw new NoSuchAlgorithmException("Unrecognized public key.");
        }

        // an EC key without parameters is not turned into a PublicKey
        if (algorithm.getName().equals("EC") &&
            algorithm.getParameterBytes() == null) {
            return;
        }

        // The key spec uses the whole normalized SubjectPublicKeyInfo, not just the key octets.
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(encodeKey());
        // Any failure from the factory, including runtime exceptions, becomes
        // InvalidKeySpecException; the original exception is not attached.
        try {
            this.publicKey = ServiceFactories.newKeyFactory(
                    algorithm.getName(), context, providers, null)
                    .engineGeneratePublic(x509KeySpec);
        }
        catch (Exception e) {
            throw new InvalidKeySpecException("Invalid " + algorithm +
                    " public key encoding.");
        }
    }

    private byte[] encodeKey() {
        return Asn1Builder.encode(encodedKey);
    }
    
    public PublicKey getPublicKey() {
        // Throws rather than returning null, which is the case for EC keys without parameters.
        if (publicKey == null) {
            throw new SecurityException("Could not construct a public key.");
        }
        return publicKey;
    }

    public String getAlgorithmName() {
        return algorithm.getName();
    }

    public byte[] getSubjectKey() {
        return subjectKey;
    }

    public byte[] getAlgorithmParameters() {
        return algorithm.getParameterBytes();
    }
    
    @Override
    public String toString() {
        // Algorithm description, then the raw key octets in hex on the next line.
        return new StringBuffer()
           .append(algorithm.toString())
           .append(NativeProviderService.LINE_SEPARATOR)
           .append("    Key value: ")
           .append(ByteUtil.toHex(getSubjectKey()))
           .toString();
    }

}
