package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.AuthenticatedDataDecoder;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.Decoder;
import com.rsa.jsafe.cms.Encoder;
import com.rsa.jsafe.cms.InfoObjectFactory;
import com.rsa.jsafe.cms.KeyContainer;
import com.rsa.jsafe.cms.ParameterFactory;
import com.rsa.jsafe.cms.PasswordRecipientInfo;
import com.rsa.jsafe.cms.RecipientInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A PKCS #15 implementation of the Java KeyStore SPI
 *
 */
public class Pkcs15KeyStore extends KeyStoreSpi {

    private static final String ADD_KEY_ERROR = "Error adding key to KeyStore ";

    private static final String DECRYPT_ERROR = "Could not decrypt key: ";
    private static final String DECODE_ERROR = "Error decoding PKCS 15 input.";

    /**
     * Tag codes of the private key and certificate object choices in a PKCS15Token; only these two
     * kinds are loaded.
     */
    private static final int PRIVATE_KEY_FLAG = 0x4000_0000;
    private static final int CERTIFICATE_FLAG = 0x4000_0004;

    /**
     * The counter is static, so generated aliases are unique across all instances, and the
     * unsynchronized increment is shared between them.
     */
    private static int nextAliasIndex;

    /** Default value for the password-based key derivation iteration count for keystore writes */
    private static final int DEFAULT_ITERATIONS = 10000;

    /** System property used to override the default number of iterations of password-based key derivation */
    private static final String ITERATION_COUNT_PROPERTY = "com.rsa.cryptoj.jce.pkcs15.iterationcount";

    private static final ContentType PKCS15_CONTENT_TYPE = ContentType.getContentType("1.2.840.113549.1.15.3.1");

    /** The number of iterations to derive the wrapping key for PKCS #15 key store encoding. */
    static int iterationCount;
    static {
        // A missing or unparsable security property falls back to 10000 iterations. A parsed value
        // is used without a range check.
        try {
            iterationCount = Security.getProperty(ITERATION_COUNT_PROPERTY) == null ? DEFAULT_ITERATIONS
                    : Integer.parseInt(Security.getProperty(ITERATION_COUNT_PROPERTY));
        } catch (Exception e) {
            iterationCount = DEFAULT_ITERATIONS;
        }
    }

    /**
     * The key and certificate entries of this keystore, by alias.
     */
    private final Map<String, Object>entries = new HashMap<>();

    /**
     * FipsContextState object for this context
     */
    private final FipsContextState context;

    /**
     * Determines which validation errors to allow during certificate validation
     */
    private final List<DeviceType> validators;

    /*
     * Parses a private key object.
     */
    private Asn1Node2 parseKeyObject(Asn1Constructed node2, Asn1Node parseType) {
        Asn1Node data = parseType.explicitlyTagged(Asn1Builder.contextTag(0));
        Asn1Node2 objs = null;

        // The explicit [0] form is tried first; if it fails to decode, the same bytes are parsed
        // again with the implicit form.
        try {
            objs = Asn1Builder.decodeAs(data, node2.contentBytes());
        } catch (Asn1Exception ex) {
            /* Fall back to implicit tagging */
            data = parseType.implicitlyTagged(Asn1Builder.contextTag(0));
            objs = Asn1Builder.decodeAs(data, node2.contentBytes());
        }
        return objs;
    }

    /**
     * Creates the alias for a new entry
     */
    private String nextAlias() {
        return String.valueOf(nextAliasIndex++);
    }

    /*
     * Retrieve the JCE algorithm string for a PKCS #15 algorithm
     */
    private static String algorithmName(int code) throws NoSuchAlgorithmException {
        int retval = Asn1Builder.tagNumber(code);

        switch (retval) {
        case 0x10: // RSA
            return "RSA";
        case 0x0: // EC
            return "EC";
        case 0x1: // DH
            return "DH";
        case 0x2: // DSA
            return "DSA";
        default:
            throw new NoSuchAlgorithmException("Key type not supported");
        }
    }

    /*
     * Decodes the contents of a X.509 certificate object.
     */
    private X509Certificate decodeCertificate(Asn1Constructed containerObj, char[] password) throws IOException {
        CertificateReader certReader;
        Asn1Node2 parsed_obj;

        parsed_obj = Asn1Builder.decode("X509CertificateAttributes", containerObj.contentBytes());
        parsed_obj = parsed_obj.get(0);

        // The first choice compares code() and the second compares id(). Content [0] is read as a
        // plain certificate and [2] as encrypted; any other choice yields null and is skipped.
        if (parsed_obj.getTag().code() == Asn1Builder.contextTag(0)) {
            certReader = CertificateReader.plainReader;
        } else if (parsed_obj.getTag().id() == Asn1Builder.contextTag(2)) {
            certReader = CertificateReader.decryptingReader;
        } else {
            return null;
        }

        return certReader.readCertificate(parsed_obj, password, context, validators);
    }

    /*
     * loads a PrivateKey object from the keystore file.
     */
    private void loadPrivateKeyEntry(Asn1Node2 typeObj,
            String alias,
            Asn1Constructed commonAttr,
            Asn1Node2 privateKeyAttr,
            char[] password) throws IOException, NoSuchAlgorithmException {
        Asn1Node2 parsed_obj;

        // The tag of the object gives the algorithm, using the inverse of the mapping in
        // PrivateKeyEntry.algorithmCode.
        String algorithm = algorithmName(typeObj.getTag().id());

        parsed_obj = Asn1Builder.decode("CommonKeyAttributes", commonAttr.contentBytes());
        byte[] objId = ((Asn1OctetString) parsed_obj.get(0)).getOctets();

        PrivateKeyEntry entry;
        Asn1Node2 coder = PrivateKeyWriter.writerFor(algorithm).unwrapKeyContainer(privateKeyAttr, password, context);
        // The entry is created with no certificates; linkCertificateChains fills them in after all
        // objects are read.
        entry = new PrivateKeyEntry(algorithm, alias, null, coder, objId, context, validators);

        entries.put(alias, entry);
    }

    /*
     * Loads a TrustedCertificateEntry from the keystore file.
     */
    private void loadCertificateEntry(String alias,
            Asn1Constructed common,
            Asn1Constructed certAttr,
            Map certs,
            Map uniqueEntries,
            char[] password) throws IOException, CertificateEncodingException {
        Asn1Node2 parsed_obj;
        boolean isTrustedCertificate = false;

        parsed_obj = Asn1Builder.decode("CommonCertificateAttributes", common.contentBytes());
        byte[] objId = ((Asn1OctetString) parsed_obj.get(0)).getOctets();

        /* The trusted field is optional; default is false, meaning a non-trusted certificate */
        AsnBoolean trusted = (AsnBoolean) parsed_obj.findTagged(Asn1Builder.contextTag(3));

        if (trusted != null) {
            isTrustedCertificate = trusted.booleanValue();
        }

        X509Certificate cert = decodeCertificate(certAttr, password);

        if (cert != null) {
            if (isTrustedCertificate) {
                // Trusted certificate
                CertificateCredential entry = new CertificateCredential(cert, alias, context, validators);
                // Trusted certificates are keyed by their lower-case alias, so a later one with
                // the same alias replaces an earlier one before merging.
                uniqueEntries.put(alias.toLowerCase(), entry);
            } else {
                // Other certificates are indexed twice, by hex id and by subject, so chain linking
                // can start from the key id and follow issuers.
                certs.put(ArrayUtil.toHex(objId), cert);
                certs.put(cert.getSubjectX500Principal(), cert);
            }
        }
    }

    private void addUniqueEntries(Map uniqueEntries) {
        Iterator entryIter = uniqueEntries.values().iterator();

        while (entryIter.hasNext()) {
            CredentialBase trustedCertEntry = (CertificateCredential) entryIter.next();

            /*
             * If there is already an entry in the 'entries' table with the same
             * alias, store this certificate under a new alias. Else, add it under
             * its own label.
             */
            if (entries.containsKey(trustedCertEntry.getLabel())) {
                entries.put(nextAlias(), trustedCertEntry);
            } else {
                entries.put(trustedCertEntry.getLabel(), trustedCertEntry);
            }
        }
    }

    private void loadPkcs15Token(byte[] token, char[] password) throws IOException, NoSuchAlgorithmException, CertificateEncodingException {
        try {
            Asn1Node2 xObject = Asn1Builder.decode("PKCS15Token", token);
            // Element 2 of the token holds the object sequences.
            xObject = xObject.get(2);

            int objCount = xObject.size();
            Asn1Node2 s, p;
            Map certs = new HashMap();
            Map uniqueEntries = new HashMap();

            for (int i = 0; i < objCount; ++i) {
                s = xObject.get(i);
                int objTag = s.getTag().code();

                if (objTag == PRIVATE_KEY_FLAG || objTag == CERTIFICATE_FLAG) {
                    if (s.getTag().id() == Asn1Builder.contextTag(0)) {
                        loadObjects(password, certs, uniqueEntries, s, objTag);
                    } else if (s.getTag().id() == Asn1Builder.contextTag(2)) {
                        /* Decrypt and process contents */
                        p = s;
                        // A null result means nothing is loaded for this object.
                        byte[] pObj = EnvelopeDecryptor.decryptWithPassword(password, context, p);
                        if (pObj != null) {
                            loadObjects(password,
                                    certs,
                                    uniqueEntries,
                                    (Asn1Sequence) Asn1Builder.decode("ObjectTypeSequence", pObj),
                                    objTag);
                        }
                    }
                }
            }

            // The chains are linked before trusted entries are merged, so only key entries are
            // walked here.
            linkCertificateChains(certs);
            addUniqueEntries(uniqueEntries);
        } catch (Asn1Exception ex) {
            throw new IOException(DECODE_ERROR + ex.getMessage());
        }
    }

    /*
     * Loads the private key or certificate objects of one PKCS #15 object sequence.
     */
    private void loadObjects(char[] password, Map certs, Map uniqueEntries, Asn1Node2 typeObjects, int objTag) throws IOException,
            NoSuchAlgorithmException,
            CertificateEncodingException {
        Asn1Node2 type = typeObjects;
        if (type instanceof Asn1Constructed) {
            /* The objects are still encoded; parse them as a type sequence. */
            Asn1Constructed commonCtr = (Asn1Constructed) type;

            if (objTag == PRIVATE_KEY_FLAG) {
                Asn1Node parseType = TypeRegistry.INSTANCE.getType("PrivateKeyTypeSequence");
                type = parseKeyObject(commonCtr, parseType);
            } else if (objTag == CERTIFICATE_FLAG) {
                Asn1Node parseType = TypeRegistry.INSTANCE.getType("CertificateTypeSequence");
                type = parseKeyObject(commonCtr, parseType);
            }
        }

        // If the node was not constructed or the tag matched neither kind, the node is iterated as
        // it is.
        for (int i = 0; i < type.size(); i++) {
            String alias;
            Asn1Node2 commonObjectAttributes, keyAttr;
            Asn1Constructed commonAttr, obj;
            Asn1Node2 curObj = type.get(i);

            if (curObj instanceof Asn1Constructed) {
                curObj = Asn1Builder.decode("PKCS15Object", ((Asn1Constructed) curObj).contentBytes());
            }

            /*
             * Get the label value of the PKCS #15 object to use as alias. Store the key-cert
             * pairs that are related under this same alias. If a label is not present, will
             * create one.
             */

            commonObjectAttributes = curObj.get(0);
            Asn1Node2 commonAlias = commonObjectAttributes.get(0);

            if (commonAlias == null) {
                alias = nextAlias();
            } else {
                // Labels are lower-cased because every public lookup lower-cases the alias.
                alias = commonAlias.toString().toLowerCase();
            }

            commonAttr = (Asn1Constructed) curObj.get(1);
            // Element 3 holds the type-specific attributes: the key container or the certificate
            // attributes.
            obj = (Asn1Constructed) curObj.get(3);

            if (objTag == PRIVATE_KEY_FLAG) {
                keyAttr = curObj;
                loadPrivateKeyEntry(keyAttr, alias, commonAttr, obj, password);
            } else if (objTag == CERTIFICATE_FLAG) {
                loadCertificateEntry(alias,
                        commonAttr,
                        obj,
                        certs,
                        uniqueEntries,
                        password);
            }
        }
    }

    /*
     * Create PKCS#15 elements for all certs and keys in keystore.
     */
    private List<Asn1Node2> buildTokenSequences() throws NoSuchAlgorithmException, CertificateEncodingException {
        List<Asn1Node2> keyObjects = new ArrayList<>();
        List<Asn1Node2> certObjects = new ArrayList<>();

        Iterator eIter = entries.keySet().iterator();
        while (eIter.hasNext()) {
            Object curObj = entries.get(eIter.next());

            if (curObj instanceof PrivateKeyEntry) {
                PrivateKeyEntry pe = (PrivateKeyEntry) curObj;

                /* Get private key PKCS #15 object in keyObjects */
                Asn1Node2 keyObject = pe.getKeyObject();
                keyObjects.add(keyObject);

                /* Get cert PKCS #15 objects in certObjects */
                List<Asn1Node2> chainObjs = pe.getChainObjects();
                if (chainObjs != null) {
                    certObjects.addAll(chainObjs);
                }
            } else if (curObj instanceof CertificateCredential) {
                /*
                 * Get trusted certificate PKCS #15 objects in certObjects
                 */
                CertificateCredential cEntry = (CertificateCredential) curObj;
                Asn1Node2 certObject = cEntry.getIdentifier();
                certObjects.add(certObject);
            }
        }

        /* Wrap each list above in a TypeObjectSequence */
        Asn1Node2 keyObjSeq = Asn1Builder.buildSequence("PrivateKeyTypeSequence", keyObjects)
                .implicitTag(Asn1Builder.contextTag(0)).explicitTag(Asn1Builder.contextTag(0));
        Asn1Node2 certObjSeq = Asn1Builder.buildSequence("CertificateTypeSequence", certObjects)
                .implicitTag(Asn1Builder.contextTag(0)).explicitTag(Asn1Builder.contextTag(4));

        List<Asn1Node2> typeSequences = new ArrayList<>();

        typeSequences.add(keyObjSeq);
        typeSequences.add(certObjSeq);

        return typeSequences;
    }

    /*
     * Now that all the certificates are read, go back &add the actual trust chain that the private key entry refers to
     */
    private void linkCertificateChains(Map certs) {
        Iterator pIt = entries.values().iterator();

        while (pIt.hasNext()) {
            CredentialBase genericEntry = (CredentialBase) pIt.next();
            if (genericEntry instanceof PrivateKeyEntry) {
                PrivateKeyEntry entry = (PrivateKeyEntry) genericEntry;
                Object idOrIssuer = ArrayUtil.toHex(entry.getKeyId());

                /* Build the certificate chain */
                X509Certificate nextCert, cert;

                // Lookup starts with the hex key id and then follows issuer names. It stops at a
                // self-signed certificate, at a missing issuer, or at a certificate already in the
                // chain.
                List<X509Certificate> seen = new ArrayList<>();
                while ((cert = (X509Certificate) certs.get(idOrIssuer)) != null) {
                    if (seen.contains(cert)) {
                        break;
                    }
                    seen.add(cert);
                    entry.addCertificate(cert);
                    nextCert = cert;
                    idOrIssuer = nextCert.getIssuerX500Principal();
                    if (nextCert.getIssuerX500Principal().equals(nextCert.getSubjectX500Principal())) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Creates a new empty instance.
     */
    public Pkcs15KeyStore(FipsContextState context, List<DeviceType> validators) {
        this.context = context;
        this.validators = validators;
    }

    /**
     * Returns a list of all of the aliases in this keystore.
     */
    public synchronized Enumeration<String> engineAliases() {
        // A Hashtable snapshot is used to get an Enumeration; later changes to the keystore do not
        // affect it.
        return new Hashtable<>(entries).keys();
    }

    /**
     * Returns true if this keystore contains an entry with the alias
     * specified.
     */
    public synchronized boolean engineContainsAlias(String alias) {
        // Aliases are matched case-insensitively by lower-casing. A null alias throws
        // NullPointerException.
        return entries.get(alias.toLowerCase()) != null;
    }

    /**
     * Deletes a particular key entry from this keystore. Does nothing
     * if there is no such entry.
     */
    public synchronized void engineDeleteEntry(String alias) {
        entries.remove(alias.toLowerCase());
    }

    /**
     * Returns the certificate associated with the given alias in this keystore.
     * If there is no such alias in this keystore, null is returned.
     * If the given alias is associated with a trusted certificate entry,
     * the trusted certificate is returned. Otherwise, if the given alias
     * is associated with a key entry, the first certificate of the
     * certificate chain for that key entry, if it exists, is returned.
     */
    public synchronized Certificate engineGetCertificate(String alias) {
        Object entry = entries.get(alias.toLowerCase());

        if (entry == null) {
            return null;
        }

        if (entry instanceof PrivateKeyEntry) {
            return ((PrivateKeyEntry) entry).getCertificate();
        } else {
            return ((CertificateCredential) entry).getCertificate();
        }
    }

    /**
     * Returns the alias that refers to the first entry in this
     * keystore with the given certificate.
     * If there is no such entry in this keystore, null is returned.
     */
    public synchronized String engineGetCertificateAlias(Certificate certificate) {
        if (certificate == null) {
            return null;
        }

        Iterator i = entries.keySet().iterator();
        while (i.hasNext()) {
            Object obj = entries.get(i.next());
            Certificate keyCert = null;
            CredentialBase entry = (CredentialBase) obj;

            if (entry instanceof PrivateKeyEntry) {
                PrivateKeyEntry pe = (PrivateKeyEntry) entry;
                keyCert = pe.getCertificate();
            } else if (entry instanceof CertificateCredential) {
                keyCert = ((CertificateCredential) entry).getCertificate();
            }

            if (certificate.equals(keyCert)) {
                // The entry's own label is returned, which may differ in case from the map key or
                // be replaced by a generated alias.
                return entry.getLabel();
            }
        }

        return null;
    }

    /**
     * Returns the certificate chain associated with the given alias.
     * If the given alias is not associated with a key entry,
     * null is returned.
     */
    public synchronized Certificate[] engineGetCertificateChain(String alias) {
        Object entry = entries.get(alias.toLowerCase());
        if (entry instanceof PrivateKeyEntry) {
            return ((PrivateKeyEntry) entry).getCertificates();
        } else {
            return null;
        }
    }

    /**
     * Returns the creation date of the entry with the given alias.
     */
    public synchronized Date engineGetCreationDate(String alias) {
        CredentialBase e = (CredentialBase) entries.get(alias.toLowerCase());
        if (e == null) {
            return null;
        } else {
            return e.getCreationDate();
        }
    }

    /**
     * Returns the key associated with the given alias, using the given
     * password to recover it.
     */
    public synchronized Key engineGetKey(String alias, char[] password)
        throws NoSuchAlgorithmException,
        UnrecoverableKeyException {
        CredentialBase entry = (CredentialBase) entries.get(alias.toLowerCase());

        if (!(entry instanceof PrivateKeyEntry)) {
            return null;
        }

        try {
            return ((PrivateKeyEntry) entry).recoverPrivateKey(password);
        } catch (IOException ex) {
            throw new UnrecoverableKeyException(DECRYPT_ERROR + ex.getMessage());
        } catch (InvalidKeyException ex) {
            throw new UnrecoverableKeyException(DECRYPT_ERROR + ex.getMessage());
        } catch (InvalidKeySpecException ex) {
            throw new UnrecoverableKeyException(DECRYPT_ERROR + ex.getMessage());
        }
    }

    /**
     * Returns true if the entry identified by the given alias is a
     * trusted certificate entry, false otherwise.
     */
    public synchronized boolean engineIsCertificateEntry(String alias) {
        return entries.get(alias.toLowerCase()) instanceof CertificateCredential;
    }

    /**
     * Returns true if the entry identified by the given alias is a
     * key entry, false otherwise.
     */
    public synchronized boolean engineIsKeyEntry(String alias) {
        return entries.get(alias.toLowerCase()) instanceof PrivateKeyEntry;
    }

    /**
     * Loads the keystore from the given input stream.
     *
     */
    public synchronized void engineLoad(InputStream stream, char[] password) throws IOException,
            NoSuchAlgorithmException,
            CertificateEncodingException {
        byte[] pObj = null;

        // A null stream leaves the current entries unchanged; any other load clears them first.
        if (stream == null) {
            return;
        }

        entries.clear();

        try {
            Decoder contentDecoder = new ContentDecoder(stream, null, context);

            if (contentDecoder.getContentType().equals(PKCS15_CONTENT_TYPE)) {
                // Unprotected content is rejected when a password is given, so a caller cannot
                // assume integrity that is not there.
                if (password != null) {
                    throw new IOException("Integrity-protection not present.");
                }

                loadPkcs15Token(contentDecoder.getContentBytes(), password);
                return;
            } else if (contentDecoder.getContentType().equals(ContentType.AUTHENTICATED_DATA)) {
                if (password == null) {
                    IOException ioe = new IOException();
                    ioe.initCause(new UnrecoverableKeyException("Could not load keystore: integrity check failed"));
                    throw ioe;
                }

                boolean decrypted = false;
                AuthenticatedDataDecoder authDecoder = (AuthenticatedDataDecoder) contentDecoder.getContentDecoder();
                if (authDecoder.getContentType().equals(PKCS15_CONTENT_TYPE)) {
                    RecipientInfo[] recInfos = authDecoder.getRecipientInfos();
                    // Only the first password recipient is tried; a wrong password ends the load
                    // at once.
                    for (int i = 0; i < recInfos.length; i++) {

                        if (recInfos[i] instanceof PasswordRecipientInfo) {

                            try {
                                authDecoder.decryptAuthenticationKey(recInfos[i], new KeyContainer(password));
                                decrypted = true;
                                break;
                            } catch (CMSException e) {
                                IOException ioe = new IOException();
                                ioe.initCause(new UnrecoverableKeyException("Could not load keystore: invalid password"));
                                throw ioe;
                            }
                        }
                    }

                    pObj = authDecoder.getContentBytes();

                    // The content is parsed only after a recipient decrypted the key and the MAC
                    // verified. If there is no password recipient, the load fails as an integrity
                    // error.
                    if (decrypted && authDecoder.verify()) {
                        loadPkcs15Token(pObj, password);
                    } else {
                        IOException ioe = new IOException();
                        ioe.initCause(new UnrecoverableKeyException("Could not load keystore: integrity check failed"));
                        throw ioe;
                    }
                } else {
                    throw new IOException(DECODE_ERROR);
                }
            } else {
                throw new IOException(DECODE_ERROR);
            }
        } catch (CMSException ex) {
            throw new IOException(DECODE_ERROR + ex.getMessage());
        } catch (Asn1Exception ex) {
            throw new IOException(DECODE_ERROR + ex.getMessage());
        }
    }

    /**
     * Assigns the given certificate to the given alias.
     */
    public synchronized void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        Object oldentry = entries.get(alias.toLowerCase());
        if (oldentry != null && !(oldentry instanceof CertificateCredential)) {
            throw new KeyStoreException("Can not override an entry which is not a trusted certificate entry.");
        }
        if (!(cert instanceof X509Certificate)) {
            throw new KeyStoreException("Unsupported certificate class. Expected java.security.cert.X509Certificate");
        }

        try {
            CredentialBase entry = new CertificateCredential((X509Certificate) cert, alias,
                    context, validators);

            entries.put(alias.toLowerCase(), entry);
        } catch (CertificateEncodingException e) {
            throw new KeyStoreException("Unable to encode certificate", e);
        }
    }

    /**
     * Assigns the given key and chain to the given alias.
     *
     * The given key is encrypted with the given password.
     *
     */
    public synchronized void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        throws KeyStoreException {
        if (alias == null) {
            throw new KeyStoreException("Alias must be present");
        }

        if (!(key instanceof PrivateKey)) {
            throw new KeyStoreException("Only PrivateKey storage is supported.");
        }

        if (chain == null) {
            throw new KeyStoreException("Certificate chain is required");
        }

        // An empty password is rejected because the key is encrypted with it.
        if (password == null || password.length == 0) {
            throw new KeyStoreException("Password must be non-null and must not be of length 0.");
        }

        try {
            Asn1Node2 wrappedKey = PrivateKeyWriter.writerFor(key.getAlgorithm()).encryptKey(key, password, context);
            // A null id makes the key id come from the first certificate's subject key id when the
            // object is built.
            PrivateKeyEntry entry = new PrivateKeyEntry(key.getAlgorithm(), alias, chain, wrappedKey, null, context, validators);

            entries.put(alias.toLowerCase(), entry);
        } catch (Exception ex) {
            throw new KeyStoreException(ADD_KEY_ERROR + ex.getMessage());
        }
    }

    /**
     * Storing an already protected key is not supported; always throws.
     */
    public synchronized void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException(ADD_KEY_ERROR + " Operation not supported");
    }

    /**
     * Returns the number of entries in this keystore.
     */
    public synchronized int engineSize() {
        return entries.size();
    }

    /**
     * Stores this keystore to the given output stream. If a password is
     * given, the integrity of the output is protected with it.
     */
    public synchronized void engineStore(OutputStream stream, char[] password) throws IOException,
            NoSuchAlgorithmException,
            CertificateEncodingException {
        Integer version = 0;
        List<Asn1Node2> typeObjects = buildTokenSequences();
        Asn1Node2 token = Asn1Builder.build("PKCS15Token", new Object[] { version, null, typeObjects });

        if (password != null) {
            /*
             * Wrap the encoded PKCS15Token in password-based authenticated data.
             */
            Encoder encoder = null;
            OutputStream authLevel = null;
            OutputStream encryptLevel = null;
            try {
                encoder = new ContentEncoder(stream, null, context);
                authLevel = encoder.getContentOutputStream(ContentType.AUTHENTICATED_DATA);

                // Written keystores use PBKDF2 with SHA-256 and the configured iteration count,
                // with an HMAC-SHA256 integrity check.
                AuthenticatedDataParams params = (AuthenticatedDataParams) ParameterFactory.newAuthenticatedDataParameters(
                        new RecipientInfo[] {InfoObjectFactory.newPasswordRecipientInfo(password, "PBKDF2WithSHA256", iterationCount)},
                        "HmacSHA256");
                encryptLevel = new AuthenticatedDataEncoder(authLevel, null, params, context).getContentOutputStream(PKCS15_CONTENT_TYPE);

                byte[] pm = Asn1Builder.encode(token);
                encryptLevel.write(pm);
                // The inner stream is closed first so its content is finished before the outer
                // layer. The finally block closes it again and ignores errors.
                encryptLevel.close();
                authLevel.close();
                authLevel = null;
            } finally {
                if (authLevel != null) {
                    try {
                        authLevel.close();
                    } catch (Exception ex) {
                    } // ignore close exceptions
                }

                if (encryptLevel != null) {
                    try {
                        encryptLevel.close();
                    } catch (Exception ex) {
                    } // Ignore close errors...
                }
            }
        } else {
            // Without a password the token is written as a plain ContentInfo with an explicit [0]
            // content, which engineLoad accepts only when no password is given.
            token = token.explicitTag(Asn1Builder.contextTag(0));
            Asn1Node2 contentInfo = Asn1Builder.build("ContentInfo",
                    new Object[] { PKCS15_CONTENT_TYPE.getIdentifier(),
                            token });

            byte[] buf = Asn1Builder.encode(contentInfo);
            stream.write(buf);
        }
    }
}
