/*
 * Exposes the certificates and private keys on a PKCS #11 token as a Java KeyStore. engineLoad
 * scans the token into an in-memory map from alias to ChainEntry. Getters read only that map,
 * while setters and deletes write to the token first and then update the map. Loading works in
 * four steps: it groups certificates by label, makes shared labels unique, matches private keys to
 * certificates by equal ID, and then moves issuer certificates into the chain of each key entry.
 * Other calls need a load first, and any duplicate label or ID seen during the load makes the
 * store read-only.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.SensitiveData;
import com.rsa.crypto.ncm.cert.TokenCertificate;
import com.rsa.crypto.ncm.cert.TokenCertificateIterator;
import com.rsa.crypto.ncm.key.TokenKeyBuilder;
import com.rsa.crypto.ncm.key.TokenKeyIterator;
import com.rsa.crypto.ncm.key.TokenPrivateKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

public class Pkcs11KeyStore extends KeyStoreSpi {
    /**
     * Used to turn an alias into its token ID and a printable ID back into a label.
     */
    private static final Charset utf8 = Charset.forName("UTF-8");
    /**
     * Maps alias to entry; insertion order follows the token's listing, so engineAliases reports
     * aliases in token order.
     */
    private final Map<String, ChainEntry> entries = new LinkedHashMap();
    /**
     * IDs of token private keys that matched no certificate; setting an entry whose ID is listed
     * here is refused.
     */
    private final List<byte[]> orphanKeyIds = new ArrayList();
    /**
     * Set only at the very end of loadEntries, so a load that fails partway leaves every getter
     * throwing "Not loaded".
     */
    private boolean loaded = false;
    /**
     * This flag and the next two are raised during loading and make checkWritable reject every
     * write until a load finds no duplicates.
     */
    private boolean duplicateLabel = false;
    private boolean duplicateCertId = false;
    private boolean duplicateKeyId = false;
    private final ProviderConfig context;
    private final List<ProviderMode> parsers;
    private final CryptoModule cryptoModule;
    /**
     * Token-level builder used to find, fetch and create token objects; new keys are built through
     * cryptoModule instead.
     */
    private final TokenKeyBuilder tokenManager;

    public Pkcs11KeyStore(ProviderConfig context, List<ProviderMode> parsers, CryptoModule cryptoModule) {
        this.context = context;
        this.parsers = parsers;
        this.cryptoModule = cryptoModule;
        // A monitoring wrapper is unwrapped so that the builder cast to TokenKeyBuilder comes from
        // the underlying module; the wrapped module is still kept for key wrapping and key
        // construction.
        CryptoModule delegate = cryptoModule instanceof MonitoredCryptoModule ? ((MonitoredCryptoModule)cryptoModule).getDelegate() : cryptoModule;
        this.tokenManager = (TokenKeyBuilder)delegate.getKeyBuilder();
    }

    /**
     * Fetches the key by the entry's first certificate ID, because loadKeys pairs a key with a
     * certificate only when their IDs are equal. Returns null for a missing entry or a
     * trusted-certificate entry, whose algorithm is null. An unrecognised algorithm name or a
     * token error becomes a SecurityException.
     */
    private TokenPrivateKey loadPrivateKey(ChainEntry entry) {
        if(entry == null) {
            return null;
        } else {
            byte[] certId = entry.getCertId();
            String algorithm = entry.getAlgorithm();
            if(algorithm != null) {
                try {
                    if("RSA".equals(algorithm)) {
                        return this.tokenManager.getRSAPrivateKey(certId);
                    }

                    if("DSA".equals(algorithm)) {
                        return this.tokenManager.getDSAPrivateKey(certId);
                    }

                    if("EC".equals(algorithm)) {
                        return this.tokenManager.getECPrivateKey(certId);
                    }

                    throw new SecurityException("Unknown key algorithm: " + algorithm);
                } catch (CryptoException e) {
                    throw new SecurityException("Error loading PKCS11 key", e);
                }
            } else {
                return null;
            }
        }
    }

    // With inChain every certificate ID of a chain is compared, otherwise only the first one
    private Pkcs11KeyStore.ChainEntry findEntry(byte[] certId, boolean inChain) {
        // A linear scan over entries in map order, returning the first match; a null ID matches
        // nothing.
        if(certId == null) {
            return null;
        }

        for(Pkcs11KeyStore.ChainEntry entry : this.entries.values()) {
            if(inChain) {
                for(byte[] cid : entry.getCertIds()) {
                    if(Arrays.equals(cid, certId)) {
                        return entry;
                    }
                }
                continue;
            }

            if(Arrays.equals(entry.getCertId(), certId)) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Builds a name of the form base/issuer/serial from the certificate's canonical issuer name
     * and its decimal serial. For example, base "signer", issuer "cn=root" and serial 5 give
     * "signer/cn=root/5".
     */
    private String buildAlias(String baseAlias, X509Certificate cert) {
        return baseAlias + "/" + cert.getIssuerX500Principal().getName("CANONICAL") + "/" + cert.getSerialNumber().toString();
    }

    /**
     * Rebuilds the whole map from the token; callers reach it only through engineLoad, which turns
     * its SecurityExceptions into an IOException.
     */
    private void loadEntries() {
        // Resetting first means a reload starts with no entries and clears any earlier read-only
        // state.
        this.entries.clear();
        this.loaded = false;
        this.duplicateLabel = false;
        this.duplicateCertId = false;
        this.duplicateKeyId = false;
        // Token certificates grouped by label, in token order
        Map<String, List<Pkcs11KeyStore.ChainEntry>> certs = new LinkedHashMap();

        try {
            TokenCertificateIterator iterator = this.tokenManager.findCertificates(null, null);

            while(iterator.hasNext()) {
                TokenCertificate tokenCert = iterator.next();
                byte[] certId = tokenCert.getCertID();
                String label = tokenCert.getCertLabel();
                byte[] encoded = tokenCert.getEncoded();
                // The token object is cleared as soon as its ID, label and encoding have been
                // read.
                tokenCert.clearSensitiveData();

                DecodedCertificate decoded;
                try {
                    // A single undecodable certificate aborts the whole load. This path decodes
                    // with the primary services rather than the configured parsers.
                    decoded = CertificateDecoder.decode(this.context, ProviderServices.primaryServices, ByteBuffer.wrap(encoded));
                } catch (CertificateException e) {
                    throw new SecurityException("Failed to decode a certificate.");
                }

                // A certificate without a label is named from its ID through encodeId; one with
                // neither a label nor an ID is skipped.
                if(label == null) {
                    if(certId == null) {
                        continue;
                    }

                    label = this.encodeId(certId);
                }

                // A certificate with a null ID is not kept at all, even if it has a label.
                if(certId != null) {
                    boolean dup = false;

                    // Every certificate kept so far is compared by ID content. Only the first
                    // holder of an ID is kept, and any repeat marks the store read-only.
                    for(List<Pkcs11KeyStore.ChainEntry> group : certs.values()) {
                        for(Pkcs11KeyStore.ChainEntry old : group) {
                            byte[] oldCertId = old.getCertId();
                            if(oldCertId != null && Arrays.equals(oldCertId, certId)) {
                                dup = true;
                                break;
                            }
                        }

                        if(dup) {
                            break;
                        }
                    }

                    if(dup) {
                        this.duplicateCertId = true;
                    } else {
                        List<Pkcs11KeyStore.ChainEntry> sameLabel = certs.get(label);
                        if(sameLabel == null) {
                            sameLabel = new ArrayList();
                            certs.put(label, sameLabel);
                        }

                        sameLabel.add(new Pkcs11KeyStore.ChainEntry(certId, decoded));
                    }
                }
            }

            iterator.clearSensitiveData();
        } catch (CryptoException e) {
            throw new SecurityException("Error searching for PKCS11 certificates", e);
        }

        // First alias found for each subject, used to link issuer chains
        Map<X500Principal, String> aliasBySubject = new HashMap();

        // Groups are visited in the order their labels were first seen on the token.
        for(Map.Entry<String, List<Pkcs11KeyStore.ChainEntry>> group : certs.entrySet()) {
            String label = group.getKey();
            List<Pkcs11KeyStore.ChainEntry> sameLabel = group.getValue();
            X500Principal subject;
            // A unique label becomes the alias unchanged. Only the first alias seen for a given
            // subject is recorded for chain linking.
            if(sameLabel.size() == 1) {
                Pkcs11KeyStore.ChainEntry entry = sameLabel.get(0);
                this.entries.put(label, entry);
                subject = entry.getCert().getSubjectX500Principal();
                if(!aliasBySubject.containsKey(subject)) {
                    aliasBySubject.put(subject, label);
                }
            } else {
                // A shared label is made unique by issuer and serial number
                for(Pkcs11KeyStore.ChainEntry entry : sameLabel) {
                    X509Certificate cert = entry.getCert();
                    String alias = this.buildAlias(label, cert);
                    // If the built alias clashes with another label or with an alias already used,
                    // that certificate gets no entry. The read-only flag is raised in either case.
                    if(!certs.containsKey(alias) && !this.entries.containsKey(alias)) {
                        this.entries.put(alias, entry);
                        subject = cert.getSubjectX500Principal();
                        if(!aliasBySubject.containsKey(subject)) {
                            aliasBySubject.put(subject, alias);
                        }
                    }
                }

                this.duplicateLabel = true;
            }
        }

        // Algorithms are tried in this order. If an RSA key has already claimed an ID, a later DSA
        // or EC key with the same ID only raises the duplicate-key flag.
        this.loadKeys("RSA", aliasBySubject);
        this.loadKeys("DSA", aliasBySubject);
        this.loadKeys("EC", aliasBySubject);
        // Chains are linked only once every key is matched, so an issuer holding its own key
        // stays an entry of its own.
        for(Pkcs11KeyStore.ChainEntry entry : new ArrayList<Pkcs11KeyStore.ChainEntry>(this.entries.values())) {
            if(entry.getAlgorithm() != null) {
                this.linkChain(entry, aliasBySubject);
            }
        }
        this.loaded = true;
    }

    // Moves the issuer certificates found on the token from standalone entries into the owner's chain
    private void linkChain(Pkcs11KeyStore.ChainEntry owner, Map<X500Principal, String> found) {
        X509Certificate cert = owner.getCert();
        X500Principal issuerP = cert.getIssuerX500Principal();
        List<byte[]> ids = new ArrayList();
        List<X509Certificate> issuers = new ArrayList();

        while(issuerP != null && !issuerP.equals(cert.getSubjectX500Principal())) {
            String label = found.get(issuerP);
            if(label != null) {
                Pkcs11KeyStore.ChainEntry entry = this.entries.get(label);
                cert = entry.getCert();
                // IDs and certificates are gathered in step so that certIds and certs in the entry
                // stay parallel.
                ids.add(entry.getCertId());
                issuers.add(cert);
                this.entries.remove(label);
                // Removing the subject means each issuer joins at most one chain, and it stops the
                // walk if two certificates name each other as issuer.
                found.remove(issuerP);
                issuerP = cert.getIssuerX500Principal();
                continue;
            }

            issuerP = null;
        }

        owner.addChain(ids, issuers);
    }

    private void deleteEntry(String alias) {
        // An unknown alias does nothing. The alias leaves the map before any token call is made.
        Pkcs11KeyStore.ChainEntry entry = this.entries.get(alias);
        if(entry != null) {
            this.entries.remove(alias);
            // A key entry removes its chain certificates, then its private key, then its own
            // certificate; a trusted-certificate entry removes only the certificate.
            if(entry.getAlgorithm() != null) {
                try {
                    byte[][] certIds = entry.getCertIds();

                    // Counts down to 1 so issuers go last-first; index 0 is the entry's own
                    // certificate, which the common step at the end deletes.
                    for(int i = certIds.length - 1; i > 0; --i) {
                        TokenCertificate cert = this.loadCertificate(certIds[i]);
                        cert.deleteCertFromDevice();
                        cert.clearSensitiveData();
                    }
                } catch (CryptoException e) {
                    throw new SecurityException("Error deleting certificate chain", e);
                }

                try {
                    // The key is found by the same ID as the first certificate, as loadPrivateKey
                    // does.
                    TokenPrivateKey key = this.loadPrivateKey(entry);
                    key.deleteKeyFromDevice();
                    ((PrivateKey)key).clearSensitiveData();
                } catch (CryptoException e) {
                    throw new SecurityException("Error deleting private key", e);
                }
            }

            try {
                TokenCertificate cert = this.loadCertificate(entry.getCertId());
                cert.deleteCertFromDevice();
                cert.clearSensitiveData();
            } catch (CryptoException e) {
                throw new SecurityException("Error deleting certificate", e);
            }
        }

    }

    /**
     * Scans the token keys of one algorithm and gives that algorithm to the entry whose first
     * certificate ID equals the key ID. Keys without an ID are ignored, and keys with no matching
     * certificate are recorded once each as orphans.
     */
    private void loadKeys(String algo, Map<X500Principal, String> found) {
        try {
            TokenKeyIterator keys = this.tokenManager.findPrivateKeys(algo, null, null);

            while(keys.hasNext()) {
                TokenPrivateKey pk = keys.next();
                // Only the ID is needed, so the key object is cleared right after it is read.
                byte[] pkId = pk.getKeyID();
                ((PrivateKey)pk).clearSensitiveData();
                if(pkId != null) {
                    // Only first IDs are compared, because chains have not been linked yet at this
                    // point.
                    Pkcs11KeyStore.ChainEntry entry = this.findEntry(pkId, false);
                    if(entry != null) {
                        if(entry.getAlgorithm() == null) {
                            entry.setAlgorithm(algo);
                            // The owner's own subject is dropped, so no chain linked after the
                            // keys pulls a key entry, the owner included, in as an issuer.
                            found.remove(entry.getCert().getSubjectX500Principal());
                        } else {
                            this.duplicateKeyId = true;
                        }
                    } else if(!this.hasOrphanKey(pkId)) {
                        this.orphanKeyIds.add(pkId);
                    }
                }
            }

            keys.clearSensitiveData();
        } catch (CryptoException e) {
            throw new SecurityException("Error searching for PKCS11 keys or certs", e);
        }
    }

    private void checkLabelConflict(byte[] certId, String label) throws KeyStoreException {
        // Throws when the ID is already used anywhere in some entry's chain, unless the entry now
        // under this label starts with that same ID. Re-setting alias "a", whose first ID is the
        // bytes of "a", passes; a new alias whose ID appears in another entry's chain is refused.
        Pkcs11KeyStore.ChainEntry existing = this.entries.get(label);
        if((existing == null || !Arrays.equals(existing.getCertId(), certId)) && this.findEntry(certId, true) != null) {
            throw new KeyStoreException("Unable to set entry. An existing certificate has the same PKCS #11 ID but a different label");
        }
    }

    private void storeCertificate(byte[] certId, String label, byte[] enc) {
        // Writes the encoding as a new token certificate under the given ID. A null label stores
        // no label, so on reload encodeId supplies the name from the ID.
        TokenCertificate cert = this.tokenManager.newCertificate(enc, 0, enc.length);
        cert.setCertID(certId);
        if(label != null) {
            cert.setCertLabel(label);
        }

        cert.store();
        cert.clearSensitiveData();
    }

    /**
     * Compares IDs by content, as byte arrays do not override equals.
     */
    private boolean hasOrphanKey(byte[] certId) {
        for(byte[] id : this.orphanKeyIds) {
            if(Arrays.equals(id, certId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null for a missing or trusted-certificate entry, so engineGetKey gives null in both
     * cases. Otherwise the token key is wrapped together with the crypto module.
     */
    private PrivateKeyHandle keyFor(Pkcs11KeyStore.ChainEntry entry) {
        TokenPrivateKey key = this.loadPrivateKey(entry);
        return key != null?PublicKeyWrapper.wrap(entry.getAlgorithm(), (PrivateKey)key, this.cryptoModule):null;
    }

    // Printable ASCII IDs are used as text, any other ID as hex
    private String encodeId(byte[] id) {
        // Each byte is widened to a char, so any byte at or above 0x80 becomes a value above 126
        // and forces hex. For example, the bytes of "key1" stay "key1", while the bytes 01 FF give
        // "0x" followed by their hex.
        int length = id.length;
        boolean text = true;

        for(int i = 0; i < length; ++i) {
            char ch = (char)id[i];
            if(ch < 32 || ch > 126) {
                text = false;
                break;
            }
        }

        if(text) {
            return new String(id, utf8);
        } else {
            return "0x" + ArrayUtil.toHex(id);
        }
    }

    private void checkLoaded() {
        if(!this.loaded) {
            throw new SecurityException("Not loaded");
        }
    }

    private TokenCertificate loadCertificate(byte[] certId) {
        try {
            return this.tokenManager.getCertificate(certId);
        } catch (CryptoException e) {
            throw new SecurityException("Error loading PKCS11 certificate", e);
        }
    }

    private void checkWritable() throws KeyStoreException {
        // Only the first raised flag is reported, checked in the order label, certificate ID, key
        // ID.
        if(this.duplicateLabel) {
            throw new KeyStoreException("This KeyStore is readonly: duplicate PKCS #11 certificate label.");
        } else if(this.duplicateCertId) {
            throw new KeyStoreException("This KeyStore is readonly: duplicate PKCS #11 certificate id.");
        } else if(this.duplicateKeyId) {
            throw new KeyStoreException("This KeyStore is readonly: duplicate PKCS #11 key id.");
        }
    }

    /**
     * Prevents a new certificate from sharing an ID with a stored key that has no certificate,
     * which loadKeys would otherwise pair on the next load.
     */
    private void checkNoOrphanKey(byte[] certId) throws KeyStoreException {
        if(this.hasOrphanKey(certId)) {
            throw new KeyStoreException("Unable to set entry. An existing private key without a certificate chain has same PKCS #11 ID");
        }
    }

    @Override
    public synchronized Enumeration<String> engineAliases() {
        this.checkLoaded();
        // The aliases follow the map, so issuer certificates folded into a chain are not listed.
        return Collections.enumeration(this.entries.keySet());
    }

    @Override
    public synchronized boolean engineContainsAlias(String alias) {
        this.checkLoaded();
        return this.entries.containsKey(alias);
    }

    @Override
    public synchronized void engineDeleteEntry(String alias) throws KeyStoreException {
        this.checkLoaded();
        this.checkWritable();
        this.deleteEntry(alias);
    }

    @Override
    public synchronized Certificate engineGetCertificate(String alias) {
        this.checkLoaded();
        Pkcs11KeyStore.ChainEntry entry = this.entries.get(alias);
        return entry != null?entry.getCert():null;
    }

    @Override
    public synchronized String engineGetCertificateAlias(Certificate cert) {
        this.checkLoaded();

        // Compares only the first certificate of each entry, so an issuer held inside a chain is
        // never reported; the first match in map order wins.
        for(Map.Entry<String, Pkcs11KeyStore.ChainEntry> e : this.entries.entrySet()) {
            if(e.getValue().getCert().equals(cert)) {
                return e.getKey();
            }
        }

        return null;
    }

    @Override
    public synchronized Certificate[] engineGetCertificateChain(String alias) {
        this.checkLoaded();
        Pkcs11KeyStore.ChainEntry entry = this.entries.get(alias);
        // Trusted-certificate entries give null here even though they hold a certificate.
        return entry != null && entry.getAlgorithm() != null?entry.getCertChain():null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        // Creation dates are not tracked for token objects.
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter pp) throws KeyStoreException {
        this.checkLoaded();
        if(pp != null) {
            throw new KeyStoreException("ProtectionParameter must be null");
        } else {
            Pkcs11KeyStore.ChainEntry entry = this.entries.get(alias);
            if(entry != null) {
                // A null algorithm means no key was matched, so the entry is returned as a trusted
                // certificate; otherwise a private-key entry is returned with its whole chain.
                if(entry.getAlgorithm() == null) {
                    return new KeyStore.TrustedCertificateEntry(entry.getCert());
                }

                return new KeyStore.PrivateKeyEntry(this.keyFor(entry), entry.getCertChain());
            } else {
                return null;
            }
        }
    }

    @Override
    public synchronized Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException {
        this.checkLoaded();
        // Token access needs no password, so a non-null one is refused rather than ignored.
        if(password != null) {
            throw new NoSuchAlgorithmException("Password must be null");
        } else {
            return this.keyFor(this.entries.get(alias));
        }
    }

    @Override
    public synchronized boolean engineIsCertificateEntry(String alias) {
        this.checkLoaded();
        Pkcs11KeyStore.ChainEntry entry = this.entries.get(alias);
        if(entry != null) {
            return entry.getAlgorithm() == null;
        } else {
            return false;
        }
    }

    @Override
    public synchronized boolean engineIsKeyEntry(String alias) {
        this.checkLoaded();
        Pkcs11KeyStore.ChainEntry entry = this.entries.get(alias);
        if(entry != null) {
            return entry.getAlgorithm() != null;
        } else {
            return false;
        }
    }

    @Override
    public synchronized void engineLoad(InputStream is, char[] pwd) throws IOException {
        // The token itself is the store, so neither a stream nor a password is accepted; a reload
        // rebuilds all state.
        if(is != null) {
            throw new IOException("stream must be null");
        } else if(pwd != null) {
            throw new IOException("password must be null");
        } else {
            try {
                this.loadEntries();
            } catch (SecurityException e) {
                throw new IOException("Error initializing KeyStore", e);
            }
        }
    }

    @Override
    public synchronized void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
        this.checkLoaded();
        this.checkWritable();
        // The UTF-8 bytes of the alias become the certificate's PKCS #11 ID, so alias "trust1" is
        // stored with ID "trust1".
        byte[] certId = alias.getBytes(utf8);
        this.checkLabelConflict(certId, alias);
        this.checkNoOrphanKey(certId);
        DecodedCertificate decoded;
        byte[] encoded;
        try {
            encoded = certificate.getEncoded();
            // Decoding runs before deleteEntry, so a bad certificate leaves the current entry and
            // token objects untouched.
            decoded = CertificateDecoder.decode(this.context, this.parsers, ByteBuffer.wrap(encoded));
        } catch (CertificateException e) {
            throw new KeyStoreException("Bad certificate", e);
        }

        try {
            // Replacing an alias removes whatever it held, including the private key and chain of
            // a key entry.
            this.deleteEntry(alias);
        } catch (SecurityException e) {
            throw new KeyStoreException("Error while deleting current entry", e);
        }

        try {
            this.storeCertificate(certId, alias, encoded);
        } catch (CryptoException e) {
            throw new KeyStoreException("Error saving certificate", e);
        }

        // The new entry has a null algorithm, marking it as a trusted certificate.
        this.entries.put(alias, new Pkcs11KeyStore.ChainEntry(certId, decoded));
    }

    @Override
    public synchronized void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter pp) throws KeyStoreException {
        this.checkLoaded();
        this.checkWritable();
        if(pp != null) {
            throw new KeyStoreException("ProtectionParameter must be null");
        } else {
            // Delegates by entry type; a private-key entry is stored with a null password, which
            // engineSetKeyEntry requires.
            if(entry instanceof KeyStore.TrustedCertificateEntry) {
                KeyStore.TrustedCertificateEntry pe = (KeyStore.TrustedCertificateEntry)entry;
                this.engineSetCertificateEntry(alias, pe.getTrustedCertificate());
            } else {
                if(!(entry instanceof KeyStore.PrivateKeyEntry)) {
                    throw new KeyStoreException("Unsupported entry type");
                }

                KeyStore.PrivateKeyEntry pe1 = (KeyStore.PrivateKeyEntry)entry;
                this.engineSetKeyEntry(alias, pe1.getPrivateKey(), null, pe1.getCertificateChain());
            }

        }
    }

    @Override
    public synchronized void engineSetKeyEntry(String alias, Key key, char[] pwd, Certificate[] chain) throws KeyStoreException {
        this.checkLoaded();
        this.checkWritable();
        if(!(key instanceof java.security.PrivateKey)) {
            throw new KeyStoreException("Only PrivateKey storage is supported.");
        } else if(chain != null && chain.length >= 1) {
            if(pwd != null) {
                throw new KeyStoreException("Password must be null");
            } else {
                // The first certificate and the key share the alias bytes as their ID, which lets
                // loadKeys pair them again on reload.
                byte[] certId = alias.getBytes(utf8);
                this.checkLabelConflict(certId, alias);
                this.checkNoOrphanKey(certId);
                byte[][] encodings = new byte[chain.length][];
                X509Certificate[] certs = new X509Certificate[chain.length];
                byte[][] certIds = new byte[chain.length][];

                for(int i = 0; i < chain.length; ++i) {
                    if(!(chain[i] instanceof X509Certificate)) {
                        throw new KeyStoreException("Unknown certificate type: " + chain[i].getClass().getName());
                    }

                    try {
                        encodings[i] = chain[i].getEncoded();
                        certs[i] = CertificateDecoder.decode(this.context, this.parsers, ByteBuffer.wrap(encodings[i]));
                        // Chain certificates use canonical subject, issuer and serial, for example
                        // "cn=ca/cn=root/7", so they cannot clash with the alias ID.
                        if(i >= 1) {
                            // Chain certificates are stored under an ID made from subject, issuer and serial number
                            X509Certificate cert = certs[i];
                            byte[] chainId = this.buildAlias(cert.getSubjectX500Principal().getName("CANONICAL"), cert).getBytes(utf8);
                            this.checkLabelConflict(chainId, alias);
                            this.checkNoOrphanKey(chainId);
                            certIds[i] = chainId;
                        } else {
                            certIds[i] = certId;
                        }
                    } catch (CertificateException e) {
                        throw new KeyStoreException("Failed to encode certificate chain", e);
                    }
                }

                // All checks and encodings happen before this delete, so a rejected chain leaves
                // the old entry in place.
                try {
                    this.deleteEntry(alias);
                } catch (SecurityException e) {
                    throw new KeyStoreException("Error while deleting current entry", e);
                }

                String algorithm;
                SensitiveData privateKey = null;

                try {
                    KeyBuilder keyBuilder = this.cryptoModule.getKeyBuilder();
                    // A handle from this store is converted for the module, or cloned when
                    // conversion returns null. Other key types are rebuilt from their numeric
                    // parts.
                    if(key instanceof PrivateKeyHandle) {
                        algorithm = key.getAlgorithm();
                        PrivateKey handleKey = ((PrivateKeyHandle)key).getKey();
                        PrivateKey converted = (PrivateKey)KeyConverter.convertKey(handleKey, this.cryptoModule);
                        privateKey = converted == null ? (PrivateKey)handleKey.clone() : converted;
                    } else if(key instanceof RSAPrivateKey) {
                        algorithm = "RSA";
                        if(key instanceof RSAPrivateCrtKey) {
                            RSAPrivateCrtKey c2 = (RSAPrivateCrtKey)key;
                            privateKey = keyBuilder.newRSAPrivateKey(BigIntegerCodec.toUnsignedBytes(c2.getModulus()), BigIntegerCodec.toUnsignedBytes(c2.getPublicExponent()), BigIntegerCodec.toUnsignedBytes(c2.getPrivateExponent()), BigIntegerCodec.toUnsignedBytes(c2.getPrimeP()), BigIntegerCodec.toUnsignedBytes(c2.getPrimeQ()), BigIntegerCodec.toUnsignedBytes(c2.getPrimeExponentP()), BigIntegerCodec.toUnsignedBytes(c2.getPrimeExponentQ()), BigIntegerCodec.toUnsignedBytes(c2.getCrtCoefficient()), null);
                        } else {
                            RSAPrivateKey rsaKey = (RSAPrivateKey)key;
                            // A non-CRT RSA key is rebuilt from the modulus and private exponent
                            // only.
                            privateKey = keyBuilder.newRSAPrivateKey(BigIntegerCodec.toUnsignedBytes(rsaKey.getModulus()), BigIntegerCodec.toUnsignedBytes(rsaKey.getPrivateExponent()));
                        }
                    } else if(key instanceof DSAPrivateKey) {
                        algorithm = "DSA";
                        DSAPrivateKey dsaKey = (DSAPrivateKey)key;
                        PQGParams pqg = keyBuilder.newPQGParams(BigIntegerCodec.toUnsignedBytes(dsaKey.getParams().getP()), BigIntegerCodec.toUnsignedBytes(dsaKey.getParams().getQ()), BigIntegerCodec.toUnsignedBytes(dsaKey.getParams().getG()));
                        privateKey = keyBuilder.newDSAPrivateKey(BigIntegerCodec.toUnsignedBytes(dsaKey.getX()), pqg);
                    } else {
                        if(!(key instanceof ECPrivateKey)) {
                            throw new KeyStoreException("Unknown key type");
                        }

                        algorithm = "EC";
                        ECPrivateKey ecKey = (ECPrivateKey)key;
                        ECParams ecParams = EcKeyFactory.toECParams(ecKey.getParams(), keyBuilder);
                        privateKey = keyBuilder.newECPrivateKey(BigIntegerCodec.toUnsignedBytes(ecKey.getS()), ecParams);
                    }

                    // The cast requires the module's key builder to produce token keys; the key is
                    // tagged with the alias ID before it is stored.
                    TokenPrivateKey tokenKey = (TokenPrivateKey)privateKey;
                    tokenKey.setKeyID(certId);
                    tokenKey.storeOnDevice();
                } catch (CryptoException e) {
                    throw new KeyStoreException("Failed to save key", e);
                } finally {
                    // The in-memory key is cleared whether storing succeeded or failed.
                    if(privateKey != null) {
                        privateKey.clearSensitiveData();
                    }

                }

                try {
                    // Only the first certificate carries the alias as its label; issuers are
                    // stored unlabelled under their derived IDs.
                    this.storeCertificate(certId, alias, encodings[0]);

                    for(int i = 1; i < chain.length; ++i) {
                        this.storeCertificate(certIds[i], null, encodings[i]);
                    }
                } catch (CryptoException e) {
                    throw new KeyStoreException("Failed to encode certificate", e);
                }

                // The entry holds the full chain with parallel IDs, and setting the algorithm
                // marks it as a key entry.
                Pkcs11KeyStore.ChainEntry newEntry = new Pkcs11KeyStore.ChainEntry(certIds, certs);
                newEntry.setAlgorithm(algorithm);
                this.entries.put(alias, newEntry);
            }
        } else {
            throw new KeyStoreException("Certificate chain is required");
        }
    }

    @Override
    public synchronized void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        // Keys in encoded byte form are not accepted.
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized int engineSize() {
        this.checkLoaded();
        return this.entries.size();
    }

    @Override
    public void engineStore(OutputStream os, char[] password) {
        // Changes reach the token as they are made, so there is nothing to write to a stream.
        throw new UnsupportedOperationException();
    }

    /**
     * Index 0 of both lists is the entry's own certificate and ID, and later indexes are issuers
     * in chain order. The two lists grow together, so an ID and its certificate share an index.
     */
    private static class ChainEntry {
        private List<byte[]> certIds = new ArrayList();
        private List<X509Certificate> certs = new ArrayList();
        // Key algorithm; null for a trusted certificate entry
        private String algorithm;

        public ChainEntry(byte[] certId, X509Certificate cert) {
            this.certIds.add(certId);
            this.certs.add(cert);
        }

        public ChainEntry(byte[][] certIds, X509Certificate[] certs) {
            for(byte[] certId : certIds) {
                this.certIds.add(certId);
            }

            for(X509Certificate cert : certs) {
                this.certs.add(cert);
            }

        }

        public void setAlgorithm(String algo) {
            this.algorithm = algo;
        }

        /**
         * Appends the issuers found by linkChain after the existing certificates.
         */
        public void addChain(List<byte[]> ids, List<X509Certificate> ca) {
            this.certIds.addAll(ids);
            this.certs.addAll(ca);
        }

        /**
         * Reads index 0, so it expects at least one certificate; both constructors add one
         * whenever they are given a non-empty input.
         */
        public byte[] getCertId() {
            return this.certIds.get(0);
        }

        public X509Certificate getCert() {
            return this.certs.get(0);
        }

        public X509Certificate[] getCertChain() {
            // Returns a new array on each call, so callers cannot change the stored list through
            // it.
            return this.certs.toArray(new X509Certificate[this.certs.size()]);
        }

        public byte[][] getCertIds() {
            return this.certIds.toArray(new byte[this.certIds.size()][]);
        }

        public String getAlgorithm() {
            return this.algorithm;
        }
    }
}
