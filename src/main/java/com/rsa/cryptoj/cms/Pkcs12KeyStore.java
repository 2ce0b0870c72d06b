/*
 * Implements a PKCS #12 keystore over an in-memory map of key and certificate entries keyed by
 * lower-cased alias. engineLoad decodes the PFX and walks its AuthenticatedSafe through
 * processContentInfo and processSafeContents. It keeps private keys as encrypted bytes, gathers
 * certificate bags in a CertificateCollector, attaches certificate chains to keys and then checks
 * the optional MAC. engineStore reverses this: key entries go into a plain Data content of
 * shrouded key bags, certificates go into a password-encrypted content, and a MAC over the encoded
 * AuthenticatedSafe is added when JvmSupport enables it. The scheme for new encryption (PBES2 with
 * triple DES, or legacy PKCS #12 PBE) is read from JvmSupport on each use, and stored keys are
 * converted to it when saved.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.provider.SensitiveData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Pkcs12KeyStore extends KeyStoreSpi {
    /**
     * Salt length in bytes for each random salt drawn by randomSalt, used for key encryption,
     * content encryption and the MAC.
     */
    private static final int KEY_SALT_LENGTH = 20;
    
    /**
     * IV length in bytes, matching the 8-byte block of the triple-DES CBC cipher used for PBES2;
     * an IV is drawn only when the PBES2 format is active.
     */
    private static final int IV_LENGTH = 8;
    
    private static final String ADD_KEY_ERROR_MSG = "Error adding key to KeyStore ";
    
    private static final String DECRYPT_KEY_ERROR_MSG = "Could not decrypt key: ";

    /**
     * The only PFX version engineLoad accepts, and the version engineStore writes.
     */
    private static final int PFX_VERSION = 3;
    
    private static final String SHA1_ALGORITHM = "SHA1";
    
    /**
     * Prefix of the MAC service name; computeMac appends the digest name, so SHA1 gives
     * HmacPKCS12PBESHA1.
     */
    private static final String HMAC_PKCS12PBE_ALGORITHM = "HmacPKCS12PBE";

    private static final String PKCS12PBE_ALGORITHM = "PKCS12PBE";
    
    /**
     * Same value as Cipher.ENCRYPT_MODE; it is passed to the legacy PBE cipher in
     * encryptPbesLegacy.
     */
    private static final int ENCRYPT_MODE = 1;
    
    /**
     * Iteration count for the key, content and MAC derivations this class performs when it writes
     * or adds entries.
     */
    private static final int ITERATION_COUNT = 1024;

    private static final String INVALID_PASSWORD_MSG = "Invalid password.";
    
    private static final String PASSWORD_REQUIRED_MSG = "Password required.";
    
    private static final String DECODE_ERROR_MSG = "Error decoding PKCS 12 input.";
    
    private static final String PUBLIC_KEY_PROTECTION_MSG = 
            "Key store does not support public-key protection of data.";
    
    /**
     * Static, so all keystore instances share it; resolveAlias turns it into numeric aliases "0",
     * "1", ... for bags that carry no friendly name.
     */
    private static int friendlyNameCounter = 0;
    
    private static final String DECRYPT_DATA_ERROR_MSG = "Could not decrypt data.";

    /**
     * Digest algorithm identifier written into MacData by engineStore; it must agree with
     * SHA1_ALGORITHM, which is used to compute the MAC value itself.
     */
    private static final AlgorithmOid DEFAULT_OID = AlgorithmOid.SHA1;
    /**
     * context and providers select the key factories, ciphers, MACs and random source used in
     * every cryptographic step.
     */
    private final ProviderConfig context;
    private final List <ProviderMode> providers;
    
    /**
     * Entries keyed by normalized alias; during engineLoad it receives only key entries until
     * collectEntries adds the certificates that were not chained.
     */
    private final Pkcs12KeyStore.EntryMap entries = new Pkcs12KeyStore.EntryMap();
    /**
     * State for nextCreationDate: lastCreationDate is the last base date taken from the clock, and
     * dateSequence is the offset added to repeat readings in the same millisecond.
     */
    private long dateSequence = 1;
    private Date lastCreationDate;

    /**
     * Parses the X.509 certificate bags in loadCertBag.
     */
    private final JavaCertificateFactory certificateFactory;
    
    public Pkcs12KeyStore(ProviderConfig context, List <ProviderMode> providers) {
        this.context = context;
        this.providers = providers;
        this.certificateFactory = new JavaCertificateFactory(context, providers);
    }
    
    /**
     * Wraps the certificate's DER encoding as an explicitly tagged [0] octet string under the
     * X.509 certificate type OID to form a CertBag; encodeSafeContents then takes the tagged [0]
     * child as the bag value.
     */
    private Asn1Node2 buildCertBag(CertEntry entry) throws CertificateEncodingException {
        Object certValue = Asn1Builder.encodeValue(
                OctetStringType.INSTANCE.explicit(Asn1Builder.tagNumber(0)),
                (Object) entry.getCertificate().getEncoded());
        Object node = Asn1Builder.build("CertBag",
                new Object[] {
                        AlgorithmOid.X509_CERTIFICATE.toOid(), certValue});
        
        return (Asn1Node2)node;
    }
    
    /**
     * Dispatches on entry type; anything that is not a KeyEntry is cast to CertEntry, so the store
     * must hold only these two kinds.
     */
    private Asn1Node2 encodeEntry(StoreEntry entry, char[] password) throws IOException, CertificateEncodingException {
        if (entry instanceof KeyEntry) {
            return encryptKeyEntry((KeyEntry)entry, password);
        } else {
            return buildCertBag((CertEntry)entry);
        }
    }
    
    /**
     * Brings a key entry's encryption in line with the current PBE format before encoding it as
     * EncryptedPrivateKeyInfo. If the format is PBES2 but the entry still has PKCS #12 PBE
     * parameters, the key is decrypted and re-encrypted with triple DES under a fresh IV, keeping
     * the old salt and iteration count. The reverse conversion is done for the PKCS12PBE format.
     * Both conversions decrypt with the store password given to engineStore, so they succeed only
     * for entries encrypted under that password. The entry's bytes and parameters are replaced on
     * the entry itself.
     */
    private Asn1Node2 encryptKeyEntry(KeyEntry keyEntry, char[] password) throws IOException {
        if (currentPbeFormat() == AlgorithmOid.PBES2
                && keyEntry.getParams() instanceof Pbes1Params) {
            try {
                Pbes1Params params = (Pbes1Params)keyEntry.getParams();
                byte[] privateKey = decryptPkcs12Pbe(PKCS12PBE_ALGORITHM,
                        keyEntry.getAlgorithmOid().toString(), params.getSalt(),
                        params.getIterations(), password,
                        keyEntry.getEncryptedKey());

                byte[] iv = randomIv();
                byte[] newKey = encryptPkcs5Des(params.getSalt(),
                        params.getIterations(), password, privateKey, iv);

                keyEntry.setEncryptedKey(newKey);
                keyEntry.setParams(new Pbes2Params(params.getSalt(),
                        params.getIterations(), iv));

                SensitiveData.clear(privateKey);
            } catch (NoSuchAlgorithmException ex) {
                throw new IOException(ex.getMessage());
            }
        }
        
        if (currentPbeFormat() == AlgorithmOid.PKCS12_PBE
                && keyEntry.getParams() instanceof Pbes2Params) {
            try {
                Pbes2Params params = (Pbes2Params)keyEntry.getParams();
                byte[] privateKey = decryptPbeWithIv(params.getPrfName(),
                        params.getCipherName(), params.getSalt(),
                        params.getIterations(), password,
                        keyEntry.getEncryptedKey(), params.getIv(),
                        params.getKeyLength());

                byte[] newKey = encryptPbesLegacy(AlgorithmOid.PKCS12_PBE,
                        params.getSalt(), params.getIterations(), password,
                        privateKey);

                keyEntry.setEncryptedKey(newKey);
                keyEntry.setParams(new Pbes1Params(params.getSalt(),
                        params.getIterations()));

                SensitiveData.clear(privateKey);
            } catch (NoSuchAlgorithmException ex) {
                throw new IOException(ex.getMessage());
            }
        }
        
        // Encodes the parameters for the current format through encodeEncryptedData, matching
        // whichever conversion ran above.
        return (Asn1Node2)Asn1Builder.build("EncryptedPrivateKeyInfo", 
                new Object[] {
                        encodeEncryptedData(keyEntry.getParams().getSalt(),
                                keyEntry.getParams().getIterations(),
                                keyEntry.getParams().getIv()), 
                                keyEntry.getEncryptedKey() });
    }

    /**
     * Builds one SafeBag per entry, all tagged with the bag type oid chosen by the caller. Each
     * bag takes the encoded entry's [0] child as its value and carries a friendlyName attribute,
     * plus localKeyId when one exists. An empty list gives an empty SafeContents.
     */
    private Asn1Node2 encodeSafeContents(List entries, AlgorithmOid oid, char[] password) throws IOException, CertificateEncodingException {
        List safeBags = new ArrayList();
        
        Iterator iter = entries.iterator();
        while (iter.hasNext()) {
            StoreEntry next = (StoreEntry)iter.next();
            
            Object node = Asn1Builder.build("SafeBag",
                    new Object[] {
                            oid.toOid(), 
                            encodeEntry(next, password).getChildAt(Asn1Builder.tagNumber(0)),
                            buildBagAttributes(next) });
            
            safeBags.add(node);
        }
        
        return (Asn1Node2)Asn1Builder.build("SafeContents", safeBags);
    }

    /**
     * Encrypts all certificate bags as one block. The DER of the SafeContents is encrypted with a
     * fresh salt, the current format's IV and 1024 iterations, then wrapped as EncryptedData
     * (version 0, Data content type, tagged ciphertext) inside a ContentInfo of type
     * encryptedData. The literal 1024 here and ITERATION_COUNT in the encoded parameters must stay
     * equal, so that the stored parameters reproduce the key.
     */
    private Asn1Node2 encryptSafeContents(List entries, char[] password) throws IOException, CertificateEncodingException {
        Asn1Node2 safeContents = encodeSafeContents(entries, AlgorithmOid.CERT_BAG, password);
        byte[] salt = randomSalt();
        byte[] iv = randomIv();
        byte[] encoded = encryptPbe(currentPbeFormat(), salt, 1024, password, Asn1Builder.encodeBytes(safeContents), iv);
        
        Object encryptedData = Asn1Builder.build("EncryptedData", 
                new Object[] {
                        0,
                        new Object[] {
                                AlgorithmOid.DATA.toOid(), 
                                encodeEncryptedData(salt, ITERATION_COUNT, iv),
                                Asn1Builder.encodeValue((Asn1Type) OctetStringType.INSTANCE,
                                        (Object) encoded).encodeDer(Asn1Builder.tagNumber(0)) } });

        return (Asn1Node2)Asn1Builder.build("ContentInfo",
                new Object[] {
                        AlgorithmOid.ENCRYPTED_DATA.toOid(),
                        ((Asn1Node2)encryptedData).getChildAt(Asn1Builder.tagNumber(0)) });
    }
    
    /**
     * Returns algorithm parameters for the current format. PBES2 parameters need an IV, so a new
     * random one is drawn when the caller passes null. PKCS #12 PBE parameters carry only salt and
     * iteration count.
     */
    private Asn1Node2 encodeEncryptedData(byte[] salt, int iterations, byte[] iv) throws IOException {
        if (currentPbeFormat() == AlgorithmOid.PBES2) {
            return Pbes2Params.encode(salt, iterations, iv == null ? randomIv() : iv);
        } else {
            return Pbes1Params.encode(salt, iterations);
        }
    }

    /**
     * Builds a key entry from encrypted key bytes and the bag's attributes. The friendly name
     * becomes the alias (a counter value if it is absent), and localKeyId is kept to link the key
     * with its certificate.
     */
    private KeyEntry readKeyEntry(byte[] encryptedKey, Asn1Node2 attributes) {
        Object[] attrs = parseBagAttributes(attributes);
        String alias = resolveAlias((String)attrs[0]);
        byte[] localId = (byte[])attrs[1];
        return new KeyEntry(alias, encryptedKey, localId);
    }

    /**
     * Reads the algorithm name from the decrypted PrivateKeyInfo so that the matching key factory
     * can be chosen. Bytes that do not decode, as from a wrong password whose padding happened to
     * check, are reported as an unrecoverable key.
     */
    private String privateKeyAlgorithm(byte[] bytes) throws UnrecoverableKeyException {
        try {
            Asn1Node2 node = (Asn1Node2) Asn1Builder.decode("PrivateKeyInfo", bytes, 0);
            AlgorithmIdentifier alg = new AlgorithmIdentifier(node
                    .getField("privateKeyAlgorithm"));
            return alg.getName();
        } catch (Asn1Exception ex) {
            throw new UnrecoverableKeyException("Key was not a valid PrivateKey.");
        }
    }
    
    /**
     * Handles one ContentInfo of the AuthenticatedSafe. Plain Data holds SafeContents directly and
     * is parsed with encrypted set to false, so unshrouded key bags in it are ignored.
     * EncryptedData is decrypted and parsed only when a password is supplied; with a null password
     * it is skipped and only the plain parts load. Any other content type, such as public-key
     * enveloped data, is rejected.
     */
    private void processContentInfo(Asn1Node2 child, char[] password, Pkcs12KeyStore.CertificateCollector collector) throws IOException {
        ObjectIdentifier contentType = (ObjectIdentifier)child.getField("contentType");
        Asn1Constructed content = (Asn1Constructed)child.getField("content");
        byte[] contentBytes = content.getBytes();
        
        if (contentType.equals(AlgorithmOid.DATA.toOid())) {
            Object data = Asn1Builder.decode("Data", contentBytes, 0);
            byte[] rawBytes = ((Asn1OctetString)data).getValue();
            processSafeContents(rawBytes, collector, password, false);
        
        } else if (contentType.equals(AlgorithmOid.ENCRYPTED_DATA.toOid())) {
            if (password != null) {
                processAuthenticatedSafe(contentBytes, password, collector);
            }
            
        } else {
            throw new IOException(PUBLIC_KEY_PROTECTION_MSG);
        }
    }

    /**
     * Loads a PKCS #8 shrouded key bag without decrypting it: the encrypted bytes and the
     * encryption algorithm identifier are stored, and engineGetKey decrypts them later with the
     * key password. A bag without a localKeyId attribute is dropped. Any failure, decode errors
     * included, becomes a generic IOException without the cause.
     */
    private void loadKeyBag(Asn1Constructed bag, Asn1Node2 attributes) throws IOException {
        try {
            Asn1Node2 node = (Asn1Node2) Asn1Builder.decode("PKCS8ShroudedKeyBag", bag
                    .copyBytes(), 0);
            AlgorithmIdentifier algId = new AlgorithmIdentifier(node
                    .getField("encryptionAlgorithm"));
        
            byte[] encrytedBytes = ((Asn1OctetString)node.getField("encryptedData")).getValue();
            KeyEntry keyEntry = readKeyEntry(encrytedBytes, attributes);
            if (keyEntry.getLocalId() != null) {
                keyEntry.setAlgorithmIdentifier(algId);
                entries.putEntry(keyEntry.getAlias(), keyEntry);
            }
        } catch (Exception ex) {
            IOException exception = new IOException("Error loading key into keystore.");
            throw exception;
        }
    }
    
    /**
     * Reads an X.509 certificate from a CertBag and hands it to the collector, with its alias and
     * localKeyId, instead of putting it in entries, so chains can be built after every bag has
     * been seen. Bags with other certificate types are skipped without error.
     */
    private void loadCertBag(Asn1Constructed bag, Asn1Node2 attributes, Pkcs12KeyStore.CertificateCollector collector) {
        Asn1Node2 node = (Asn1Node2) Asn1Builder.decode("CertBag", bag
                .copyBytes(), 0);
        ObjectIdentifier oid = (ObjectIdentifier)node.getField("certId"); 
        if (!oid.equals(AlgorithmOid.X509_CERTIFICATE.toOid())) {
            return;
        }
        
        // The certificate factory parses the bytes left in the buffer after
        // Asn1Builder.prepareBuffer.
        ByteBuffer buffer = ((Asn1Constructed)node.getField("certValue")).toByteBuffer();
        Asn1Builder.prepareBuffer(buffer);
        byte[] raw = new byte[buffer.remaining()];
        buffer.get(raw);
        
        X509Certificate cert = (X509Certificate)certificateFactory.engineGenerateCertificate(
                new ByteArrayInputStream(raw));
        
        Object[] attrs = parseBagAttributes(attributes);
        String alias = resolveAlias((String)attrs[0]);
        byte[] localId = (byte[])attrs[1];
        
        collector.addCertificate(new CertEntry(
                cert, alias, localId));
     }

    /**
     * Handles an unshrouded key bag found inside encrypted content. The bag bytes are encrypted
     * under the store password in the current format, with a fresh salt and IV, so the entry is
     * held like a shrouded key and engineGetKey later needs that same password. As in loadKeyBag,
     * bags without a localKeyId are dropped and every failure becomes a generic IOException.
     */
    private void loadEncryptedKeyBag(Asn1Constructed bag, Asn1Node2 attributes, char[] password) throws IOException {
        try {
            byte[] salt = randomSalt();
            byte[] iv = randomIv();
            byte[] newKey = encryptPbe(currentPbeFormat(), salt, ITERATION_COUNT, password, bag.copyBytes(), iv);
            
            KeyEntry keyEntry = readKeyEntry(newKey, attributes);
            if (keyEntry.getLocalId() != null) {
                keyEntry.encrypt(currentPbeFormat(), salt, ITERATION_COUNT, iv);
                entries.putEntry(keyEntry.getAlias(), keyEntry);
            }
        } catch (Exception ex) {
            IOException exception = new IOException("Error loading key into keystore.");
            throw exception;
        }
    }

    /**
     * Checks the PFX MacData against a MAC recomputed over the AuthenticatedSafe bytes, and the
     * iteration count defaults to 1 when that optional field is absent. A mismatch, as from a
     * wrong password, raises an IOException whose cause is UnrecoverableKeyException. A missing
     * MAC algorithm is rethrown unchecked through sneakyThrow because the method declares only
     * IOException.
     */
    private void verifyMac(byte[] authSafe, Asn1Node2 macData, char[] password) throws IOException {
        try {
            if (password == null) {
                throw new IOException(PASSWORD_REQUIRED_MSG);
            }
        
            AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(macData
                    .getField("mac").getField("digestAlgorithm"));
            String alg = digestAlgorithm.getName();
        
            byte[] expectedMac = ((Asn1OctetString)macData.getField("mac").getField("digest")).getValue();
            byte[] salt = ((Asn1OctetString)macData.getField("macSalt")).getValue();
            Asn1Integer intIterationCount = (Asn1Integer)macData.getField("iterations");
            int iterationCount = intIterationCount == null ? 1 : intIterationCount.toInt();
            byte[] computedMac = computeMac(authSafe, alg, salt, iterationCount, password);
        
            if (!Arrays.equals(expectedMac, computedMac)) {
                IOException exception = new IOException("Failed PKCS12 integrity checking.");
                exception.initCause(new UnrecoverableKeyException());
                throw exception;
            }
        } catch (NoSuchAlgorithmException ex) {
            throw sneakyThrow(ex);
        }
    }
    
    /**
     * Fills a new array from the secure random source configured for this context.
     */
    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RandomConfig.getSecureRandomFor(context).nextBytes(bytes);
        return bytes;
    }
    
    /**
     * Shared PBES2 routine for encryption and decryption. The password, salt and iteration count
     * go through the PRF key factory (for example PBKDF2WithSHA1) to derive keyLength bits. Those
     * raw bytes become a key for the transformation's base cipher, which is set to the
     * transformation's mode and padding and run with the given IV; a keyLength of -1 means the
     * cipher's default length. Bad padding is reported with an UnrecoverableKeyException cause for
     * an invalid password, missing algorithms and SecurityException pass through, and other
     * failures become a plain IOException.
     */
    private byte[] cipherPbe(int encryptionMode, String prfName, String cipherName, byte[] salt, int iterationCount, char[] password, byte[] data, byte[] iv, int keyLength) throws IOException, NoSuchAlgorithmException {
        IvParameterSpec spec;
        
        SecretKey secretKey = null;
        byte[] byteKey = null;
        SecretKey cipherKey = null;
        BaseCipher cipher = null;
        
        try {
            // the PRF derives an initial key, which is then turned into a key for the base cipher
            String cipherBase = TransformationParser.getAlgorithm(cipherName);
            if (keyLength == -1){
                keyLength = TransformationParser.getDefaultKeyLength(cipherName);
            }
            
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password, salt, iterationCount, keyLength);
            SecretKeyFactorySpi spi = ServiceFactories.newSecretKeyFactory(prfName, context, providers, null);
            secretKey = spi.engineGenerateSecret(pbeKeySpec);
            byteKey = secretKey.getEncoded();
            
            spi = ServiceFactories.newSecretKeyFactory(cipherBase, context, providers, null);
            SecretKeySpec actualKeySpec = new SecretKeySpec(byteKey, cipherBase);
            cipherKey = spi.engineGenerateSecret(actualKeySpec);

            spec = new IvParameterSpec(iv);
            
            cipher = (BaseCipher)ServiceFactories.newCipher(cipherBase, context, providers);
            cipher.engineSetMode(TransformationParser.getMode(cipherName));
            cipher.engineSetPadding(TransformationParser.getPadding(cipherName));
            
            cipher.engineInit(encryptionMode, cipherKey, spec, null);
            return cipher.engineDoFinal(data, 0, data.length);
        } catch (BadPaddingException ex) {
            IOException exception = new IOException(DECRYPT_DATA_ERROR_MSG);
            exception.initCause(new UnrecoverableKeyException(INVALID_PASSWORD_MSG));
            throw exception;
        } catch (NoSuchAlgorithmException ex) {
            throw ex;
        } catch (SecurityException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException(DECRYPT_DATA_ERROR_MSG);
        } finally {
            // Derived keys and cipher state are wiped on every path, failures included.
            if (cipher != null) {
                cipher.clearCipher();
            }
            SensitiveData.clear(secretKey);
            SensitiveData.clear(byteKey);
            SensitiveData.clear(cipherKey);
        }
    }
    
    /**
     * Unwraps the outer ContentInfo, which must be Data, to the raw AuthenticatedSafe bytes. Each
     * inner ContentInfo is processed with one shared collector, so certificates from any part can
     * chain to keys from any other part. The raw bytes are returned because the MAC is computed
     * over exactly these bytes.
     */
    private byte[] readAuthenticatedSafe(Asn1Node2 child, char[] password) throws IOException {
        ObjectIdentifier contentType = (ObjectIdentifier)child.getField("contentType");
        if (!contentType.equals(AlgorithmOid.DATA.toOid())) {
            throw new IOException(PUBLIC_KEY_PROTECTION_MSG);
        }
    
        Asn1Constructed content = (Asn1Constructed)child.getField("content");
        byte[] contentBytes = content.copyBytes();
        
        Asn1OctetString dataNode = (Asn1OctetString)Asn1Builder.decode(
                OctetStringType.INSTANCE, contentBytes, 0);
    
        byte[] authSafe = dataNode.getValue();
        Pkcs12KeyStore.CertificateCollector collector = new Pkcs12KeyStore.CertificateCollector();
        Asn1Node2 authenticatedSafe = (Asn1Node2) Asn1Builder.decode("AuthenticatedSafe", authSafe, 0);
        for (int i = 0; i < authenticatedSafe.size(); i++) {
            Asn1Node2 nextChild = authenticatedSafe.getElement(i);
            processContentInfo(nextChild, password, collector);
        }
        
        collectEntries(collector);
        return authSafe;
    }
    
    /**
     * Encrypts with the legacy PKCS #12 PBE cipher named by oid. The key comes from the PKCS12PBE
     * factory over the password alone, and salt and iteration count travel in the parameter spec.
     * Every failure becomes an IOException that carries only the message.
     */
    private byte[] encryptPbesLegacy(AlgorithmOid oid, byte[] salt, int iterationCount, char[] password, byte[] data) throws IOException {
        SecretKey secretKey = null;
        BaseCipher cipher = null;
        PBEKeySpec keySpec = null;
        
        try {
            PBEParameterSpec paramSpec;
            keySpec = new PBEKeySpec(password);
            secretKey = ServiceFactories.newSecretKeyFactory(
                    PKCS12PBE_ALGORITHM, context, providers, null).engineGenerateSecret(keySpec);
            
            paramSpec = new PBEParameterSpec(salt, iterationCount);
            
            cipher = (BaseCipher)ServiceFactories.newCipher(oid.toString(), context, providers);
            cipher.engineInit(ENCRYPT_MODE, secretKey, paramSpec, null);
            
            return cipher.engineDoFinal(data, 0, data.length);
        } catch (Exception ex) {
            throw new IOException(ex.getMessage());
        } finally {
            if (cipher != null) {
                cipher.clearCipher();
            }
            SensitiveData.clear(secretKey);
        }
    }

    /**
     * Chooses the scheme from currentPbeFormat, not from oid: oid only names the legacy cipher,
     * and iv is used only for PBES2.
     */
    private byte[] encryptPbe(AlgorithmOid oid, byte[] salt, int iterationCount, char[] password, byte[] data, byte[] iv) throws IOException {
        if (currentPbeFormat() == AlgorithmOid.PBES2) {
            return encryptPkcs5Des(salt, iterationCount, password, data, iv);
        } else {
            return encryptPbesLegacy(oid, salt, iterationCount, password, data);
        }
    }
    
    /**
     * Legacy PKCS #12 PBE decryption, where hashAlgorithm names the key factory and
     * encryptionAlgorithm names the cipher (callers pass an OID string). Errors map as in
     * cipherPbe, with bad padding taken as a wrong password.
     */
    private byte[] decryptPkcs12Pbe(String hashAlgorithm, String encryptionAlgorithm, byte[] salt, int iterationCount, char[] password, byte[] encryptedData) throws IOException, NoSuchAlgorithmException {
        SecretKey secretKey = null;
        BaseCipher cipher = null;
        
        try {
            PBEKeySpec keySpec = new PBEKeySpec(password);
            SecretKeyFactorySpi spi = ServiceFactories.newSecretKeyFactory(
                    hashAlgorithm, context, providers, null);
            secretKey = spi.engineGenerateSecret(keySpec);
            
            PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
            cipher = (BaseCipher)ServiceFactories.newCipher(encryptionAlgorithm, context, providers);
           
            cipher.engineInit(Cipher.DECRYPT_MODE, secretKey, paramSpec, null);
            return cipher.engineDoFinal(encryptedData, 0, encryptedData.length);
        } catch (BadPaddingException ex) {
            IOException exception = new IOException(DECRYPT_DATA_ERROR_MSG);
            exception.initCause(new UnrecoverableKeyException(INVALID_PASSWORD_MSG));
            throw exception;
        } catch (NoSuchAlgorithmException ex) {
            throw ex;
        } catch (SecurityException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException(DECRYPT_DATA_ERROR_MSG);
        } finally {
            if (cipher != null) {
                cipher.clearCipher();
            }
            SensitiveData.clear(secretKey);
        }
    }
    
    private byte[] decryptPbeWithIv(String prfName, String cipherName, byte[] salt, int iterationCount, char[] password, byte[] encryptedData, byte[] iv, int keyLength) throws IOException, NoSuchAlgorithmException {
        return cipherPbe(Cipher.DECRYPT_MODE, prfName, cipherName, salt, iterationCount, password, encryptedData, iv, keyLength);
    }

    /**
     * PBES2 encryption with fixed choices: PBKDF2 with SHA-1 derives a 192-bit key for triple DES
     * in CBC mode with PKCS #5 padding. Missing algorithms are wrapped in IOException so callers
     * handle one checked type.
     */
    private byte[] encryptPkcs5Des(byte[] salt, int iterations, char[] password, byte[] data, byte[] iv) throws IOException {
        try {
            return cipherPbe(Cipher.ENCRYPT_MODE, "PBKDF2WithSHA1", "DES_EDE/CBC/PKCS5PADDING", salt, iterations, password, data, iv, 192);
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException(ex);
        }
    
    }
    
    /**
     * Computes the PKCS #12 password MAC. The service name joins the HmacPKCS12PBE prefix with the
     * digest name, the PKCS12PBE factory makes the key from the password, and salt and iteration
     * count are supplied through PBEParameterSpec. Used both to verify on load and to produce
     * MacData on store.
     */
    private byte[] computeMac(byte[] authSafe, String digestAlgorithm, byte[] salt, int iterationCount, char[] password) throws IOException, NoSuchAlgorithmException {
        SecretKey secretKey = null;
        CryptoMac mac = null;
           
        try {
            PBEParameterSpec spec = new PBEParameterSpec(salt, iterationCount);
            String macAlgorithm = HMAC_PKCS12PBE_ALGORITHM
                + digestAlgorithm;
        
            mac = ServiceFactories.newMac(macAlgorithm, context, providers);
        
            PBEKeySpec keySpec = new PBEKeySpec(password);
            secretKey = ServiceFactories.newSecretKeyFactory(
                    PKCS12PBE_ALGORITHM, context, providers, null).engineGenerateSecret(keySpec);

            mac.engineInit(secretKey, spec);
            mac.engineUpdate(authSafe, 0, authSafe.length);
        
            return mac.engineDoFinal();
        } catch (NoSuchAlgorithmException ex3) {
            throw ex3;
    
        } catch (Exception ex) {
            throw new IOException("Error performing Mac: " + ex.getMessage());
        
        } finally {
            SensitiveData.clear(secretKey);
            if (mac != null) {
                mac.clear();
            }
        }
    }

    /**
     * Decrypts PBES2-encrypted content using the PRF, cipher, salt, iterations, IV and key length
     * read from the AlgorithmIdentifier's parameter bytes; content without encryptedContent is
     * rejected.
     */
    private byte[] decryptPbes2Content(char[] password, Asn1Node2 contentInfo, AlgorithmIdentifier contentEncryptionAlgorithm) throws IOException {
        Pbes2Params params = new Pbes2Params(contentEncryptionAlgorithm.getParameterBytes());
        Asn1OctetString encryptedContentField = (Asn1OctetString)contentInfo.getField("encryptedContent");
        byte[] encryptedContent = null;
        if (encryptedContentField == null) {
            throw new IOException("No encrypted content is present.");
        }
            
        encryptedContent = encryptedContentField.getValue();
        try {
            return decryptPbeWithIv(params.getPrfName(), params.getCipherName(), params.getSalt(), params.getIterations(), password, encryptedContent, params.getIv(), params.getKeyLength());
        } catch (NoSuchAlgorithmException ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Extracts the friendlyName (BMP string) and localKeyId (octet string) attributes into a
     * two-element array of name and id. Null attributes give two nulls, a missing attribute leaves
     * its slot null, and only the first value of each attribute is read. A repeated attribute
     * overwrites the earlier one.
     */
    private Object[] parseBagAttributes(Asn1Node2 attributes) {
        if (attributes == null) {
            return new Object[2];
        }
            
        String friendlyName = null;
        byte[] localId = null;

        for (int j = 0; j < attributes.size(); j++) {
            Asn1Node2 attr = attributes.getElement(j);
            ObjectIdentifier type = (ObjectIdentifier)attr.getField("type");
            Asn1Node2 values = attr.getField("values");
                
            if (type.equals(AlgorithmOid.FRIENDLY_NAME.toOid())) {
                if (values.size() != 0) {
                    byte[] rawBytes = ((Asn1Constructed)values.getElement(0)).copyBytes();
                    Object bmpString = Asn1Builder.decode(
                            CharacterStringType.BMP_STRING, rawBytes, 0);
                    friendlyName = ((CharacterStringValue)bmpString).toString();
                }

            } else if (type.equals(AlgorithmOid.LOCAL_KEY_ID.toOid())) {
                if (values.size() != 0) {
                    byte[] rawBytes = ((Asn1Constructed)values.getElement(0)).copyBytes();
                    Object octets = Asn1Builder.decode(OctetStringType.INSTANCE, rawBytes, 0);
                    localId = ((Asn1OctetString)octets).getValue();
                }
            }
        }
        
        return new Object[] {friendlyName, localId};
    }

    /**
     * Builds the bag attributes for storing. friendlyName is always written from the alias, and
     * localKeyId only when the entry has a local id; on reload that id lets loadKeyBag keep the
     * key and lets the collector link its certificate.
     */
    private Object[] buildBagAttributes(StoreEntry entry) {
        Object friendlyName = Asn1Builder.build("PKCS12Attribute", 
                new Object[] {
                        AlgorithmOid.FRIENDLY_NAME.toOid(),
                        new Object[] {
                                new CharacterStringValue
                                (CharacterStringType.BMP_STRING, entry.getAlias())}});

        if (entry.getLocalId() == null) { 
            return new Object[] { friendlyName };
        }

        Object localKeyId = Asn1Builder.build("PKCS12Attribute",
                new Object[] {  
                        AlgorithmOid.LOCAL_KEY_ID.toOid(),
                        new Object[] {
                                new Asn1OctetString(entry.getLocalId().getBytes())}});
            
        return new Object[] { friendlyName, localKeyId };
    }
    
    /**
     * Splits entries into keys and certificates for engineStore. Each key's chain is flattened
     * into certificate entries aliased by the normalized subject DN. Only the first chain
     * certificate gets the key's local id, which matches how attachCertificateChains starts a
     * chain; the rest are found again by issuer name. A key entry that has a chain must therefore
     * have a local id.
     */
    private List[] partitionEntries() {
        List allKeys = new ArrayList();
        List allCerts = new ArrayList();

        Iterator iter = entries.keySet().iterator();
        while (iter.hasNext()) {
            String alias = (String)iter.next();
            Object obj = entries.get(alias);
            
            if (obj instanceof KeyEntry) {
                allKeys.add(obj);
                
                KeyEntry entry = (KeyEntry)obj;
                Certificate[] chain = entry.getCertificateChain();
                if (chain == null) {
                    continue;
                }
                
                for (int i = 0; i < chain.length; i++) {
                    CertEntry certEntry = new CertEntry(
                            (X509Certificate)chain[i], 
                            normalizeAlias(((X509Certificate)chain[i]).getSubjectX500Principal().getName()), 
                            i == 0 ? entry.getLocalId().getBytes() : null);
                    allCerts.add(certEntry);
                }
                
            } else if (obj instanceof CertEntry) {
                allCerts.add(obj);
            }
        }
        
        List entryList[] = new List[] { allKeys, allCerts };
        return entryList;
    }

    /**
     * Wraps the shrouded key bags in a plain Data ContentInfo. encryptKeyEntry has already
     * encrypted each key on its own, so this part of the AuthenticatedSafe is not encrypted again.
     */
    private Asn1Node2 wrapSafeContents(List entries, char[] password) throws IOException, CertificateEncodingException {
        Asn1Node2 safeContents = encodeSafeContents(entries, AlgorithmOid.PKCS8_SHROUDED_KEY_BAG, password);
        return (Asn1Node2)Asn1Builder.build("ContentInfo",
                new Object[] {
                        AlgorithmOid.DATA.toOid(),
                        Asn1Builder.encodeValue(OctetStringType.INSTANCE.explicit(Asn1Builder.tagNumber(0)), 
                                (Object) Asn1Builder.encode(safeContents)) });
    }
    
    /**
     * With a fresh counter, two unnamed bags load as aliases "0" and "1"; named bags are
     * normalized.
     */
    private String resolveAlias(String alias) {
        if (alias == null) {
            return String.valueOf(friendlyNameCounter++);
        }
        
        return normalizeAlias(alias);
    }
    
    /**
     * Returns null for the legacy PKCS #12 PBE format, whose cipher takes only salt and iteration
     * count here.
     */
    private byte[] randomIv() throws IOException {
        if (currentPbeFormat() == AlgorithmOid.PBES2) {
            return randomBytes(IV_LENGTH);
        }
        return null;
    }
    
    /**
     * Decrypts content protected by legacy PKCS #12 PBE; the algorithm OID string names the
     * cipher, and the pkcs-12PbeParams supply salt and iterations.
     */
    private byte[] decryptPkcs12Content(char[] password, Asn1Node2 contentInfo, AlgorithmIdentifier contentEncryptionAlgorithm) throws IOException {
        Asn1Node2 params = (Asn1Node2)Asn1Builder.decode("pkcs-12PbeParams", contentEncryptionAlgorithm.getParameterBytes(), 0);
        Pbes1Params realParams = new Pbes1Params(params);
        Asn1OctetString encryptedContentField = (Asn1OctetString)contentInfo.getField("encryptedContent");
        byte[] encryptedContent = null;
        if (encryptedContentField == null) {
            throw new IOException("No encrypted content is present.");
        }
            
        encryptedContent = encryptedContentField.getValue();
        try {
            return decryptPkcs12Pbe(PKCS12PBE_ALGORITHM, contentEncryptionAlgorithm.getOid()
                    .toString(), realParams.getSalt(), realParams.getIterations(), password,
                    encryptedContent);
        } catch (NoSuchAlgorithmException ex) {
            throw sneakyThrow(ex);
        }
    }

    private byte[] randomSalt() {
        return randomBytes(KEY_SALT_LENGTH);
    }
    
    /**
     * Hands out creation dates that differ between calls, and the first call returns the current
     * time. A call in the same millisecond as lastCreationDate returns it plus dateSequence and
     * then increments dateSequence. A later call is raised to at least lastCreationDate plus
     * dateSequence and becomes the new base. Example: base 1000 ms; two calls at 1000 give 1001
     * and 1002, leaving dateSequence at 3; a call at 1001 is raised to 1003, which becomes the
     * base with dateSequence reset to 1.
     */
    private Date nextCreationDate() {
        if (lastCreationDate == null) {
            lastCreationDate = new Date();
            return lastCreationDate;
        }
        long dateMs = System.currentTimeMillis();
        if (dateMs == lastCreationDate.getTime()) {
            dateMs = dateMs + dateSequence++;
        }
        else {
            if (dateMs < lastCreationDate.getTime() + dateSequence) {
                dateMs = lastCreationDate.getTime() + dateSequence;
            }

            lastCreationDate = new Date(dateMs);
            dateSequence = 1;
        }
        return new Date(dateMs);
    }
    
    /**
     * Reads the configured format on each call, case-insensitively, so a change in JvmSupport
     * applies to the next operation; any value other than PBES2 or PKCS12PBE fails with
     * IOException.
     */
    private AlgorithmOid currentPbeFormat() throws IOException {
    	if (JvmSupport.getPbeFormat().equalsIgnoreCase(
    			"PBES2")) {
    		return AlgorithmOid.PBES2;
    	} else if (JvmSupport.getPbeFormat().equalsIgnoreCase(
    			PKCS12PBE_ALGORITHM)) {
    		return AlgorithmOid.PKCS12_PBE;
    	} else {
    		throw new IOException("Unsupported PBE format");
    	}
    }
    
    /**
     * Every alias lookup, insert and removal in EntryMap passes through here, so a subclass
     * overriding this changes how aliases match. Lower-casing makes "MyKey" and "mykey" name the
     * same entry.
     */
    protected String normalizeAlias(String alias) {
        return alias.toLowerCase();
    }
    
    /**
     * Runs at the end of loading to attach chains and move leftover certificates into entries.
     */
    protected void collectEntries(Pkcs12KeyStore.CertificateCollector collector) {
        collector.attachCertificateChains(entries);
    }
    
    /**
     * Parses SafeContents and routes each bag by type. Certificate bags go to the collector,
     * shrouded key bags are stored still encrypted, plain key bags load only when the content was
     * encrypted, and nested SafeContents bags recurse with the same flag. Unknown bag types are
     * ignored. A decode failure is reported as an invalid password, since decrypting with a wrong
     * password that still passes padding yields bytes that do not parse.
     */
    protected void processSafeContents(byte[] bytes, Pkcs12KeyStore.CertificateCollector collector, char[] password, boolean encrypted) throws IOException {
        Asn1Node2 node;
        
        try {
            node = (Asn1Node2) Asn1Builder.decode("SafeContents", bytes, 0);
        } catch (Asn1Exception ex) {
            IOException exception = new IOException(INVALID_PASSWORD_MSG);
            exception.initCause(new UnrecoverableKeyException());
            throw exception;
        }
            
        for (int i = 0; i < node.size(); i++) {
            Asn1Node2 bag = node.getElement(i);
            ObjectIdentifier bagId = (ObjectIdentifier)bag.getField("bagId");
            Asn1Constructed bagValue = (Asn1Constructed)bag.getField("bagValue");
            Asn1Node2 bagAttributes = bag.getField("bagAttributes");
        
            if (bagId.equals(AlgorithmOid.CERT_BAG.toOid())) {
                loadCertBag(bagValue, bagAttributes, collector);
                
            } else if (bagId.equals(AlgorithmOid.PKCS8_SHROUDED_KEY_BAG.toOid())) {
                loadKeyBag(bagValue, bagAttributes);

            } else if (encrypted && bagId.equals(AlgorithmOid.KEY_BAG.toOid())) {
                loadEncryptedKeyBag(bagValue, bagAttributes, password);
            
            } else if (bagId.equals(AlgorithmOid.SAFE_CONTENTS_BAG.toOid())) {
                processSafeContents(bagValue.copyBytes(), collector, password, encrypted);
            }
        }
    }
    
    /**
     * Decrypts an EncryptedData content and parses its SafeContents with encrypted set, which
     * enables loading plain key bags from it.
     */
    protected void processAuthenticatedSafe(byte[] contentBytes, char[] password, Pkcs12KeyStore.CertificateCollector collector) throws IOException {
        byte[] authSafe = decryptContent(contentBytes, password);
        processSafeContents(authSafe, collector, password, true);
    }

    /**
     * Accepts only Data as the inner content. The scheme follows the content-encryption OID: PBES2
     * or, for any other OID, legacy PKCS #12 PBE.
     */
    protected byte[] decryptContent(byte[] contentBytes, char[] password) throws IOException {
        Asn1Node2 encryptedData = (Asn1Node2) Asn1Builder.decode("EncryptedData",
                contentBytes, 0);
        Asn1Node2 contentInfo = encryptedData.getField("encryptedContentInfo");
        
        if (!((ObjectIdentifier)contentInfo.getField("contentType")).equals(AlgorithmOid.DATA.toOid())) {
            throw new IOException("Only Data is supported as encrypted content.");
        }
        
        AlgorithmIdentifier contentEncryptionAlgorithm = new AlgorithmIdentifier(contentInfo.getField("contentEncryptionAlgorithm"));

        if (contentEncryptionAlgorithm.getOid().equals(AlgorithmOid.PBES2)) {
            return decryptPbes2Content(password, contentInfo, contentEncryptionAlgorithm);
        } else {
            return decryptPkcs12Content(password, contentInfo, contentEncryptionAlgorithm);
        }
    }

    /** 
     * Returns an enumeration of the aliases in the keystore.
     */
    @Override
    public synchronized Enumeration engineAliases() {
        // Copies the map into a Hashtable, so the returned enumeration is a snapshot that later
        // changes do not affect.
        return (new Hashtable(entries)).keys();
    }

    /**
     * Checks to see whether or not an alias exists in the keystore.
     */
    @Override
    public synchronized boolean engineContainsAlias(String alias) {
        return (entries.getEntry(alias) != null);
    }

    /**
     * Deletes an entry from the keystore.
     */
    @Override
    public synchronized void engineDeleteEntry(String alias) {
        entries.removeEntry(alias);
    }
    
    /**
     * Gets a certificate from the keystore.
     */
    @Override
    public synchronized Certificate engineGetCertificate(String alias) {
        StoreEntry entry = entries.getEntry(alias);
        if (entry == null) {
            return null;
        }
        
        if (entry instanceof KeyEntry) {
            return ((KeyEntry)entry).getCertificate();
        } else {
            return ((CertEntry)entry).getCertificate();
        }
    }

    /**
     * Gets the alias associated with a certificate. 
     */
    @Override
    public synchronized String engineGetCertificateAlias(Certificate cert) {
    	// Scans every key and certificate entry and returns the alias of the first whose
    	// certificate equals cert. If several match, the result depends on HashMap iteration
    	// order.
    	if (cert == null) {
    		return null;
    	}
        
        Iterator iter = entries.keySet().iterator();
        while (iter.hasNext()) {
            StoreEntry next = (StoreEntry)entries.get(iter.next());
            Certificate nextCert;
            
            if (next instanceof KeyEntry) {
                nextCert = ((KeyEntry)next).getCertificate();
            } else if (next instanceof CertEntry) {
                nextCert = ((CertEntry)next).getCertificate();
            } else {
                nextCert = null;
            }
            
            if (cert.equals(nextCert)) {
                return next.getAlias();
            }
        }

        return null;
    }

    /**
     * Gets the certificate chain associated with a key alias.
     */
    @Override
    public synchronized Certificate[] engineGetCertificateChain(String alias) {
        // Both trusted certificate entries and missing aliases give null.
        StoreEntry entry = entries.getEntry(alias);
        
        if (entry instanceof KeyEntry) {
            return ((KeyEntry)entry).getCertificateChain();
        } else {
            return null;
        }
    }

    /**
     * Gets the creation date of an entry.
     */
    @Override
    public synchronized Date engineGetCreationDate(String alias) {
        StoreEntry entry = entries.getEntry(alias);

        if (entry == null) {
            return null;
        }

        return entry.getCreationDate();
    }

    /**
     * Gets a Key from the keystore.
     */
    @Override
    public synchronized Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        // Decrypts the stored key with the given password, using the scheme recorded for the entry
        // (PBES2 or legacy PKCS #12 PBE). It then reads the algorithm from the PrivateKeyInfo and
        // rebuilds the key through that algorithm's key factory. Missing or non-key aliases return
        // null. Decryption and key-spec errors become UnrecoverableKeyException, with their
        // message kept.
        StoreEntry entry = entries.getEntry(alias);
        if (!(entry instanceof KeyEntry)) {
            return null;
        }
            
        KeyEntry keyEntry = (KeyEntry)entry;

        try {
            byte[] bytes;
            
            if (keyEntry.getAlgorithmOid().equals(AlgorithmOid.PBES2)) {
                Pbes2Params params = (Pbes2Params)keyEntry.getParams();
                bytes = decryptPbeWithIv(params.getPrfName(),
                        params.getCipherName(), params.getSalt(),
                        params.getIterations(), password, keyEntry.getEncryptedKey(),
                        params.getIv(), params.getKeyLength());
            } else {
                bytes = decryptPkcs12Pbe(Pkcs12KeyStore.PKCS12PBE_ALGORITHM,
                    keyEntry.getAlgorithmOid().toString(),
                    keyEntry.getParams().getSalt(), keyEntry.getParams().getIterations(),
                    password, keyEntry.getEncryptedKey());
            }

            String alg = privateKeyAlgorithm(bytes);
            if (alg == null) {
                throw new UnrecoverableKeyException("Unsupported key.");
            }
            
            return ServiceFactories.newKeyFactory(alg, context, providers, null)
                    .engineGeneratePrivate(new PKCS8EncodedKeySpec(bytes));
            
        } catch (IOException ex) {
            throw new UnrecoverableKeyException(DECRYPT_KEY_ERROR_MSG
                    + ex.getMessage());
            
        } catch (InvalidKeySpecException ex) {
            throw new UnrecoverableKeyException(DECRYPT_KEY_ERROR_MSG
                    + ex.getMessage());
        }
    }

    /**
     * Determines whether an entry is a certificate.
     */
    @Override
    public synchronized boolean engineIsCertificateEntry(String alias) {
        StoreEntry entry = entries.getEntry(alias);
        return (entry instanceof CertEntry);
    }

    /**
     * Determines whether an entry is a key.
     */
    @Override
    public synchronized boolean engineIsKeyEntry(String alias) {
        StoreEntry entry = entries.getEntry(alias);
        return (entry instanceof KeyEntry);
    }

    /**
     * Load a keystore from a stream. 
     */
    @Override
    public synchronized void engineLoad(InputStream stream, char[] password) throws IOException {
        // A null stream leaves the current entries as they are (an empty keystore if nothing was
        // loaded before); otherwise existing entries are discarded before parsing.
        if (stream == null) {
            return;
        }
        
        entries.clear();
        
        try {
            Asn1Node2 pfx = (Asn1Node2) Asn1Builder.decode("PFX", Asn1Builder
                    .readStream(stream));
            int version = ((Asn1Integer)pfx.getField("version")).toInt();
            
            if (version != PFX_VERSION) {
                throw new IOException("PKCS #12 keystore must be in V3 format.");
            }

            // The MAC is checked after the entries are parsed, because it covers the authSafe
            // bytes that readAuthenticatedSafe returns. With a null password, or without MacData,
            // integrity is not checked.
            byte[] authSafe = readAuthenticatedSafe(pfx.getField("authSafe"), password);
            if (password != null) {
                Asn1Node2 macData = pfx.getField("macData");
                if (macData != null) {
                    verifyMac(authSafe, macData, password);
                }
            }
        
        } catch (Asn1Exception ex) {
            // An Asn1Exception reaching this point during decoding is reported with one generic
            // message.
            throw new IOException(DECODE_ERROR_MSG);
        }
    }
    
    /**
     * Sets a certificate as a trusted certificate entry in the keystore.
     */
    @Override
    public synchronized void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        // A trusted certificate may replace another trusted certificate but not a key entry, and
        // only X.509 certificates are accepted.
        StoreEntry existingEntry = entries.getEntry(alias);
        if (existingEntry != null && !(existingEntry instanceof CertEntry)) {
            throw new KeyStoreException(
                "Cannot override an entry which is not a trusted certificate entry."); 
        }

        if (!(cert instanceof X509Certificate)) {
            throw new KeyStoreException(
                "Unsupported certificate class. Expected java.security.cert.X509Certificate");
        }

        CertEntry certEntry = new CertEntry(
            (X509Certificate)cert, normalizeAlias(alias), null);
        entries.putEntry(alias, certEntry);
    }

    /**
     * Sets a Key in the keystore. The key is passed in unencrypted. This method 
     * handles encrypting it using password-based encryption.
     */
    @Override
    public synchronized void engineSetKeyEntry(String alias, Key key, char[] password, Certificate chain[]) throws KeyStoreException {
        // Stores a private key encrypted under the key password, which must be non-null and
        // non-empty. The encoded key is encrypted with a new 20-byte salt, 1024 iterations and,
        // for PBES2, a new 8-byte IV. The same parameters are recorded on the entry through
        // encrypt, so they can be encoded on store and used to decrypt later.
        if (!(key instanceof PrivateKey)) {
            throw new KeyStoreException("Only PrivateKey storage is supported.");
        }

        if (password == null || password.length == 0) {
            throw new KeyStoreException(
                "Password must be non-null and must not be of length 0.");
        }

        try {
            byte[] salt = randomSalt();
            byte[] iv = randomIv();
            byte[] encryptedKey = encryptPbe(currentPbeFormat(), salt, ITERATION_COUNT, password, key.getEncoded(), iv);
            
            KeyEntry keyEntry = new KeyEntry(
                alias, encryptedKey, nextCreationDate(), chain);
            keyEntry.encrypt(currentPbeFormat(), salt, ITERATION_COUNT, iv);
            entries.putEntry(alias, keyEntry);
            
        } catch (IOException ex) {
            throw new KeyStoreException(ADD_KEY_ERROR_MSG + ex.getMessage());
        }
    }

    /**
     * Sets a Key in the keystore. The passed Key is an encoded EncryptedPrivateKeyInfo structure.
     */
    @Override
    public synchronized void engineSetKeyEntry(
        String alias, byte[] encryptedKey, Certificate[] chain)
        throws KeyStoreException {
        // Keeps the EncryptedPrivateKeyInfo as given, neither decrypting nor re-encrypting it;
        // only its algorithm identifier and ciphertext are split out. Decode failures and other
        // errors are reported as KeyStoreException.
        try {
            Asn1Node2 node = (Asn1Node2) Asn1Builder.decode("EncryptedPrivateKeyInfo",
                    encryptedKey, 0);
        
            AlgorithmIdentifier algId = new AlgorithmIdentifier(node
                    .getField("encryptionAlgorithm"));
            byte[] encryptedData = ((Asn1OctetString)node.getField("encryptedData")).getValue();
            
            KeyEntry keyEntry = new KeyEntry(
                normalizeAlias(alias), encryptedData, nextCreationDate(), chain);
            keyEntry.setAlgorithmIdentifier(algId);
            entries.putEntry(alias, keyEntry);

        } catch (Asn1Exception ex) {
            throw new KeyStoreException(
                "Input key bytes do not contain a valid EncryptedPrivateKeyInfo.");
        
        } catch (Exception ex) {
            throw new KeyStoreException(ADD_KEY_ERROR_MSG + ex.getMessage());
        }
    }

    /**
     * Gets the size of the keystore.
     */
    @Override
    public synchronized int engineSize() {
        return entries.size();
    }

    /**
     * Stores a keystore to an output stream.
     */
    @Override
    public synchronized void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateEncodingException {
        // The store password is required because it protects the certificate content and keys the
        // MAC.
        if (password == null || password.length == 0) {
            throw new IOException("Password must be non-null and must not be of length 0.");
        }

        // entrySet[0] holds keys and entrySet[1] certificates. The AuthenticatedSafe holds the
        // plain shrouded-key part first, then the encrypted certificate part.
        List[] entrySet = partitionEntries();

        byte[] encoded = Asn1Builder.encode(Asn1Builder.build(
                "AuthenticatedSafe", new Object[] {
                        wrapSafeContents(entrySet[0], password),
                        encryptSafeContents(entrySet[1], password) }));
        
        // Wraps the encoded AuthenticatedSafe as the Data octet string of the outer ContentInfo,
        // mirroring what readAuthenticatedSafe unwraps.
        Object contentInfo = Asn1Builder.build("ContentInfo", new Object[] {
                AlgorithmOid.DATA.toOid(),
                Asn1Builder.encodeValue((Asn1Type) OctetStringType.INSTANCE, (Object) encoded)
                .getChildAt(Asn1Builder.tagNumber(0)) });

        Asn1Node2 macData = null;
        // MacData holds the SHA-1 algorithm identifier with NULL parameters, the MAC value, the
        // salt and the iteration count. The MAC is computed over the same encoded bytes that
        // engineLoad verifies. When MAC is disabled, macData stays null and null is passed in its
        // place.
        if (JvmSupport.isMacEnabled()) {
            byte[] salt = randomSalt();
        
            macData = (Asn1Node2) Asn1Builder.build("MacData", new Object[] {
                                new Object[] {
                                        new Object[] {
                                                DEFAULT_OID.toOid(),
                                                Asn1Builder.encodeValue((Asn1Type) NullType.INSTANCE, (Object) null) },
                                        computeMac(encoded, SHA1_ALGORITHM, salt, ITERATION_COUNT, password) },
                        salt, ITERATION_COUNT });
        }
        
        byte[] pfx = Asn1Builder.encode(Asn1Builder.build("PFX", new Object[] {
                PFX_VERSION, contentInfo, macData }));
        
        stream.write(pfx);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, and T is inferred as an unchecked type at the call site, so the
        // checked exception escapes undeclared. Callers write "throw sneakyThrow(ex)" only to
        // satisfy the compiler, because the method never returns.
        throw (T) thrown;
    }
    
    /*
     * Wraps a generic Map with the convenience of StoreEntry retrieval
     */
    class EntryMap extends HashMap {
        /**
         * Each alias goes through normalizeAlias before it reaches the HashMap, so lookups are
         * case-insensitive under the default normalization.
         */
        public StoreEntry getEntry(String alias) {
            return (StoreEntry)super.get(normalizeAlias(alias));
        }
        
        public StoreEntry putEntry(String alias, StoreEntry entry) {
            return (StoreEntry)super.put(normalizeAlias(alias), entry);
        }
        
        public StoreEntry removeEntry(String alias) {
            return (StoreEntry)super.remove(normalizeAlias(alias));
        }
        
        /**
         * Routes generic put calls through putEntry so they are normalized too; the key must be a
         * String and the value a StoreEntry.
         */
        @Override
        public Object put(Object alias, Object entry) {
            return putEntry((String)alias, (StoreEntry)entry);
        }
    }
    
    /* 
     * Provides the bookkeeping and management capabilities needed to
     * put together a certificate chain 
     */
    class CertificateCollector {
        /**
         * keysByLocalId holds certificates that carry a local key id, and certsBySubject holds, by
         * subject, those without one, for following issuer links. certsByAlias holds every
         * certificate with an alias; after chaining it keeps only those that become trusted
         * entries.
         */
        private Map keysByLocalId;
        private Map certsByAlias;
        private Map certsBySubject;
        
        CertificateCollector() {
            keysByLocalId  = new HashMap();
            certsByAlias   = new HashMap();
            certsBySubject = new HashMap();
        }
        
        /**
         * A certificate goes into exactly one of keysByLocalId or certsBySubject, and a later
         * certificate with an equal id or subject replaces the earlier one there.
         */
        protected void addCertificate(CertEntry certEntry) {
            if (certEntry.getAlias() != null) {
                certsByAlias.put(certEntry.getAlias(), certEntry);
            }
            
            if (certEntry.getLocalId() != null) {
                keysByLocalId.put(certEntry.getLocalId(), certEntry);
            } else {
                certsBySubject.put(
                    certEntry.getCertificate().getSubjectX500Principal(), certEntry);
            }
        }
        
        /**
         * Builds each key's chain: it starts from the certificate that shares the key's local id
         * and follows issuer names through certsBySubject. It stops at a self-signed certificate,
         * at an issuer that is not found, or at a repeat. Example: a key with id L, a leaf (id L,
         * issued by CA), a CA (no id, issued by Root) and a self-signed Root give the chain leaf,
         * CA, Root. Chained certificates leave certsByAlias, and the rest are added to entryMap as
         * trusted entries. Every entryMap value is cast to KeyEntry, so entryMap must hold only
         * keys when this runs.
         */
        protected void attachCertificateChains(EntryMap entryMap) {
            for (Iterator iter = entryMap.values().iterator(); iter.hasNext();) {
                KeyEntry keyEntry = (KeyEntry) iter.next();
                CertEntry certEntry = (CertEntry)keysByLocalId.get(keyEntry.getLocalId());
                
                // Because the matched certificate is removed, a second key with an equal local id
                // finds no starting certificate.
                keysByLocalId.remove(keyEntry.getLocalId());
                List visited = new ArrayList();
    
                while (certEntry != null) {
                  // visited stops issuer loops, such as two certificates issued by each other.
                  if (visited.contains(certEntry)) {
                      break;
                  }
                  visited.add(certEntry);
                  keyEntry.addChainCert(certEntry.getCertificate());
                  certEntry.markChained();
                  
                  certsByAlias.remove(certEntry.getAlias());
                  if (certEntry.getCertificate().getIssuerX500Principal().equals(
                      certEntry.getCertificate().getSubjectX500Principal())) {
                      break;
                  }
                  
                  certEntry = (CertEntry)certsBySubject.get(
                      certEntry.getCertificate().getIssuerX500Principal());
                }
            }
            
            entryMap.putAll(certsByAlias);
        }
    }
}
