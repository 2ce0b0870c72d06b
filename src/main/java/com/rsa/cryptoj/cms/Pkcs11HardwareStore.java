/*
 * Stores private keys and certificates on a PKCS #11 device and enumerates them through iterators.
 * Certificates are stored from their encoded bytes, given an optional ID and label, and stored.
 * Keys from JCA interfaces or provider wrappers are first rebuilt as crypto module key objects,
 * then treated the same way. The key and certificate iterators wrap native device iterators. Each
 * keeps the last item it returned as the target for getId, getLabel and remove, and releases
 * native state when exhausted or stopped. The store's public methods are synchronized on the
 * store.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.SensitiveData;
import com.rsa.jsafe.provider.HardwareIterator;
import com.rsa.jsafe.provider.HardwareStore;
import com.rsa.jsafe.provider.HardwareStoreException;
import com.rsa.jsafe.provider.HardwareStoreSpi;
import com.rsa.jsafe.provider.PKCS11CertIteratorParameters;
import com.rsa.jsafe.provider.PKCS11KeyIteratorParameters;

import java.nio.ByteBuffer;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * PKCS #11 hardware store backed by a native crypto module.
 */
public class Pkcs11HardwareStore extends HardwareStoreSpi {

    /**
     * Context handed to the certificate decoder while iterating certificates.
     */
    private final FipsContextState config;

    private final List<DeviceType> providers;

    private final CryptoModule cryptoModule;

    /**
     * Device key builder from the unwrapped module; it creates the iterators and certificates,
     * while setKey builds keys through the module's own builder.
     */
    private final com.rsa.crypto.ncm.key.DeviceKeyBuilder keyBuilder;

    /**
     * A new PKCS #11 store.
     * @param config context used when decoding certificates
     * @param providers the provider services
     * @param cryptoModule Crypto-J crypto module wrapper
     */
    public Pkcs11HardwareStore(FipsContextState config,
	    List<DeviceType> providers, CryptoModule cryptoModule) {
	super();
	this.config = config;
	this.providers = providers;
	this.cryptoModule = cryptoModule;
	// A monitored module is unwrapped to its delegate, and only the delegate's key builder is cast
	// to the device builder. A module whose builder is of another class fails here with
	// ClassCastException.
	CryptoModule internalCryptoModule = cryptoModule instanceof MonitoredCryptoModule
		? ((MonitoredCryptoModule) cryptoModule).getDelegate()
		: cryptoModule;
	this.keyBuilder = (com.rsa.crypto.ncm.key.DeviceKeyBuilder) internalCryptoModule.getKeyBuilder();
    }

    @Override
    public synchronized HardwareIterator<Certificate> engineCertificateIterator(
	    HardwareStore.CertIteratorParameters params) throws HardwareStoreException {
        // Only PKCS #11 parameters are accepted; anything else, including null, is rejected with
        // IllegalArgumentException rather than a store exception.
        if (!(params instanceof PKCS11CertIteratorParameters)) {
            throw new IllegalArgumentException("Unknown parameter type");
        }

        PKCS11CertIteratorParameters pkcs11params =
            (PKCS11CertIteratorParameters) params;

        com.rsa.crypto.ncm.cert.DeviceCertIterator iterator;

        try {
            // A device failure while creating the iterator is wrapped in HardwareStoreException.
            iterator = keyBuilder.newCertIterator(pkcs11params.getId(),
        	    pkcs11params.getLabel());
        } catch (CryptoException e) {
            throw new HardwareStoreException("Failed to "
        	    + "initialize key iterator.", e);
        }

        // From here on, the returned iterator holds the native iterator and releases it on
        // exhaustion or stop.
        return new CertificateIterator(iterator);
    }

    @Override
    public synchronized HardwareIterator<Key> engineKeyIterator(
	    HardwareStore.KeyIteratorParameters params) throws HardwareStoreException {
        if (!(params instanceof PKCS11KeyIteratorParameters)) {
            throw new IllegalArgumentException("Unknown parameter type");
        }

        PKCS11KeyIteratorParameters pkcs11params =
            (PKCS11KeyIteratorParameters) params;

        com.rsa.crypto.ncm.key.DeviceKeyIterator iterator;

        try {
            // The requested algorithm goes to the native iterator and is also kept by KeyIterator,
            // which wraps every returned key with it.
            iterator = keyBuilder.newKeyIterator(pkcs11params.getAlg(),
        	    pkcs11params.getId(), pkcs11params.getLabel());
        } catch (CryptoException e) {
            throw new HardwareStoreException("Failed to "
        	    + "initialize key iterator.", e);
        }

        return new KeyIterator(iterator, pkcs11params.getAlg());
    }

    @Override
    public synchronized void setCertificate(byte[] id, String label,
	    Certificate cert) throws HardwareStoreException {
        byte[] encoded;

        try {
            // The device receives the certificate's standard encoding; an encoding failure aborts
            // before any native object exists.
            encoded = cert.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new HardwareStoreException("Failed to encode certificate.", e);
        }

        com.rsa.crypto.ncm.cert.DeviceCertificate nativeCert = null;

        try {
            nativeCert = keyBuilder.newCertificate(encoded, 0, encoded.length);
            // A null ID or label skips its setter, so only the attributes given are applied before
            // storing.
            if (id != null) {
        	nativeCert.setCertID(id);
            }
            if (label != null) {
        	nativeCert.setCertLabel(label);
            }
            nativeCert.store();
        } catch (CryptoException e) {
            throw new HardwareStoreException("Failed to "
        	    + "store cert to the device.", e);
        } finally {
            // Once created, the native certificate is cleared in every case, after a successful
            // store or after a failure.
            if (nativeCert != null) {
                nativeCert.clearSensitiveData();
            }
        }
    }

    @Override
    public synchronized void setKey(byte[] id, String label, Key key)
	    throws HardwareStoreException {
	// Anything that is not a java.security.PrivateKey is refused before any key object is built.
	if (!(key instanceof PrivateKey)) {
	    throw new HardwareStoreException("Must be a private key.");
	}
        SensitiveData keyObject = null;

        try {
            KeyBuilder builder = cryptoModule.getKeyBuilder();
            // Provider-wrapped keys are first passed through KeyConverter with this store's
            // module.
            if (key instanceof AbstractPrivateKeyImpl) {
        	com.rsa.crypto.PrivateKey handledKey =
        		((AbstractPrivateKeyImpl) key).getKey();
        	keyObject = (com.rsa.crypto.PrivateKey)
        		KeyConverter.convertKey(handledKey, cryptoModule);
        	// A null result falls back to a clone of the wrapped key. The finally block then
        	// clears the converted or cloned object, not the wrapped key itself.
        	if (keyObject == null) {
        	    keyObject = (com.rsa.crypto.PrivateKey) handledKey.clone();
        	}
            } else {
        	if (key instanceof RSAPrivateKey) {
        	    // A CRT key passes all eight components as unsigned bytes plus a null last
        	    // argument; a plain RSA key supplies only the modulus and the private exponent.
        	    if (key instanceof RSAPrivateCrtKey) {
        		RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey) key;
        		keyObject = builder.newRSAPrivateKey(
			    BigIntegerCodec.toUnsignedBytes(rsaKey.getModulus()),
			    BigIntegerCodec.toUnsignedBytes(
				    rsaKey.getPublicExponent()),
				    BigIntegerCodec.toUnsignedBytes(
					    rsaKey.getPrivateExponent()),
					    BigIntegerCodec.toUnsignedBytes(
						    rsaKey.getPrimeP()),
						    BigIntegerCodec.toUnsignedBytes(
							    rsaKey.getPrimeQ()),
							    BigIntegerCodec.toUnsignedBytes(
								    rsaKey.getPrimeExponentP()),
								    BigIntegerCodec.toUnsignedBytes(
									    rsaKey.getPrimeExponentQ()),
									    BigIntegerCodec.toUnsignedBytes(
										    rsaKey.getCrtCoefficient()),
										    null);
        	    } else {
        		RSAPrivateKey rsaKey = (RSAPrivateKey) key;
        		keyObject = builder.newRSAPrivateKey(
			    BigIntegerCodec.toUnsignedBytes(rsaKey.getModulus()),
			    BigIntegerCodec.toUnsignedBytes(
				    rsaKey.getPrivateExponent()));
        	    }
        	} else if (key instanceof DSAPrivateKey) {
        	    DSAPrivateKey dsaKey = (DSAPrivateKey) key;
        	    // DSA domain parameters P, Q and G are built into a module parameter object first,
        	    // then paired with the private value X.
        	    PQGParams pqgParams = builder.newPQGParams(
			    BigIntegerCodec.toUnsignedBytes(
				    dsaKey.getParams().getP()),
				    BigIntegerCodec.toUnsignedBytes(
					    dsaKey.getParams().getQ()),
					    BigIntegerCodec.toUnsignedBytes(
						    dsaKey.getParams().getG()));
        	    keyObject = builder.newDSAPrivateKey(
			    BigIntegerCodec.toUnsignedBytes(dsaKey.getX()),
			    pqgParams);
        	} else if (key instanceof ECPrivateKey) {
        	    ECPrivateKey ecKey = (ECPrivateKey) key;
        	    // EC domain parameters are translated by EcKeyFactory with the same builder, then
        	    // paired with the private scalar S.
        	    ECParams params = EcKeyFactory.toECParams(
        	    	    ecKey.getParams(), builder);
        	    keyObject = builder.newECPrivateKey(
			    BigIntegerCodec.toUnsignedBytes(ecKey.getS()),
			    params);
        	} else {
        	    // Any other private key type is rejected while keyObject is still null, so the
        	    // finally block has nothing to clear.
        	    throw new HardwareStoreException("Unknown key type.");
        	}
            }

            // Whatever was built must be a device key; a key of another class makes this cast
            // throw ClassCastException, which is not caught as a CryptoException. The finally
            // block still clears it.
            com.rsa.crypto.ncm.key.DeviceKey nativeKey =
        	    (com.rsa.crypto.ncm.key.DeviceKey) keyObject;
            if (id != null) {
        	nativeKey.setKeyID(id);
            }
            if (label != null) {
        	nativeKey.setKeyLabel(label);
            }

            nativeKey.store();
        } catch (CryptoException e) {
            throw new HardwareStoreException("Failed to save key.", e);
        } finally {
            // Key material built above is cleared whether storing succeeded, failed, or threw.
            if (keyObject != null) {
        	keyObject.clearSensitiveData();
            }
        }
    }

    /**
     * Wraps a native key iterator. currentKey is the key most recently returned by nextKey and the
     * only target of getId, getLabel and remove. A null keyIterator means enumeration has ended or
     * been stopped.
     */
    private class KeyIterator implements HardwareIterator {

        private com.rsa.crypto.ncm.key.DeviceKey currentKey = null;
        private com.rsa.crypto.ncm.key.DeviceKeyIterator keyIterator;
        private final String algorithm;

        public KeyIterator(com.rsa.crypto.ncm.key.DeviceKeyIterator keyIterator,
        	String algorithm) {
            super();
            this.keyIterator = keyIterator;
            this.algorithm = algorithm;
        }

        public synchronized Key nextKey() {
            try {
                // currentKey is reset first, so a failed or exhausted fetch leaves no stale key
                // for getId, getLabel or remove.
                currentKey = null;

                if (keyIterator == null) {
                    throw new NoSuchElementException();
                }

                currentKey = keyIterator.next();
            } catch (CryptoException e) {
                throw new SecurityException("Failed to get next key.", e);
            }
            // The native key is wrapped as a provider key of the algorithm given when the iterator
            // was created.
            return ProviderKeyFactory.createKey(algorithm,
                    (com.rsa.crypto.PrivateKey) currentKey,
                    cryptoModule);
        }

        public synchronized byte[] getId() {
            // A current key exists only between nextKey and the next remove, removeNext, stop or
            // failed fetch.
            if (currentKey == null) {
                throw new IllegalStateException("No key available.");
            }
            try {
                return currentKey.getKeyID();
            } catch (CryptoException e) {
                throw new SecurityException("Failed to "
                	+ "retrieve the PKCS #11 key ID.", e);
            }
        }

        public synchronized String getLabel() {
            if (currentKey == null) {
                throw new IllegalStateException("No key available.");
            }
            try {
                return currentKey.getKeyLabel();
            } catch (CryptoException e) {
                throw new SecurityException("Failed to "
                	+ "retrieve the PKCS #11 key label.", e);
            }
        }

        public synchronized boolean hasNext() {
            if (this.keyIterator == null) {
                return false;
            }
            try {
                // When the device reports no more keys, the native iterator is released and
                // dropped. Later calls to hasNext then return false, and nextKey throws
                // NoSuchElementException.
                boolean result = keyIterator.hasNext();
                if (!result) {
                    keyIterator.clearSensitiveData();
                    keyIterator = null;
                }
                return result;
            } catch (CryptoException e) {
                throw new SecurityException("Failed to "
                	+ "check for next key.", e);
            }
        }

        @Override
        public Object next() {
            // Not synchronized itself, but it takes the lock through nextKey.
            return nextKey();
        }

        public synchronized void remove() {
            if (currentKey == null) {
                throw new IllegalStateException("No key to remove.");
            }
            try {
                // The key is deleted from the device and then forgotten, so a second remove
                // without a new nextKey throws IllegalStateException.
                currentKey.deleteKeyFromDevice();
                currentKey = null;
            } catch (CryptoException e) {
                throw new SecurityException("Failed to "
                	+ "remove key from the device.", e);
            }
        }

        public synchronized void removeNext() {
            try {
                currentKey = null;

                if (keyIterator == null) {
                    throw new NoSuchElementException();
                }

                // The following key is deleted and cleared without ever becoming current, and the
                // previous current key is dropped as well.
                com.rsa.crypto.ncm.key.DeviceKey keyToRemove =
                        keyIterator.next();
                keyToRemove.deleteKeyFromDevice();
                ((com.rsa.crypto.PrivateKey) keyToRemove).clearSensitiveData();
            } catch (CryptoException e) {
                throw new SecurityException("Failed to "
                	+ "remove next key.", e);
            }
        }

        @Override
        public synchronized void stop() {
            // Repeated calls do nothing further; afterwards hasNext returns false and nextKey
            // throws NoSuchElementException.
            currentKey = null;
            if (keyIterator != null) {
                keyIterator.clearSensitiveData();
                keyIterator = null;
            }
        }
    }

    /**
     * Follows the same protocol as KeyIterator for certificates. In addition, the previously
     * returned native certificate is cleared as soon as the iterator advances, removes or stops.
     */
    private class CertificateIterator implements HardwareIterator {

        private com.rsa.crypto.ncm.cert.DeviceCertificate currentCert = null;
        private com.rsa.crypto.ncm.cert.DeviceCertIterator certIterator;

        public CertificateIterator(com.rsa.crypto.ncm.cert.DeviceCertIterator certIterator) {
            super();
            this.certIterator = certIterator;
        }

        public synchronized Certificate nextCertificate() {
            try {
                // The prior native certificate is cleared before advancing, so only the newest one
                // remains for getId, getLabel and remove.
                if (currentCert != null) {
                    currentCert.clearSensitiveData();
                    currentCert = null;
                }
                if (certIterator == null) {
                    throw new NoSuchElementException();
                }
                currentCert = certIterator.next();
                byte[] certEncoded = currentCert.getEncoded();
                // Decoding uses the store's context with the primary provider services, not the
                // provider list the store was built with.
                return CertificateDecoder.decode(config,
                	ProviderServices.primaryServices,
                	ByteBuffer.wrap(certEncoded));
            } catch (CryptoException e) {
                throw new SecurityException("Failed "
                	+ "to get next certificate.", e);
            } catch (CertificateException e) {
                throw new SecurityException("Failed to "
                	+ "decode the found certificate.", e);
            }
        }

        public synchronized byte[] getId() {
            if (currentCert == null) {
                throw new IllegalStateException("No certificate available.");
            }
            try {
                return currentCert.getCertID();
            } catch (CryptoException e) {
                throw new SecurityException("Failed to "
                	+ "retrieve the PKCS #11 certificate ID.", e);
            }
        }

        public synchronized String getLabel() {
            if (currentCert == null) {
                throw new IllegalStateException("No certificate available.");
            }
            try {
                return currentCert.getCertLabel();
            } catch (CryptoException e) {
                throw new SecurityException("Failed to "
                	+ "retrieve the PKCS #11 certificate label.", e);
            }
        }

        public synchronized boolean hasNext() {
            if (this.certIterator == null) {
                return false;
            }
            try {
                // Exhaustion releases the native iterator, after which nextCertificate throws
                // NoSuchElementException.
                boolean result = certIterator.hasNext();
                if (!result) {
                    certIterator.clearSensitiveData();
                    certIterator = null;
                }
                return result;
            } catch (CryptoException e) {
                throw new SecurityException("Failed to "
                	+ "check for next certificate.", e);
            }
        }

        @Override
        public Object next() {
            return nextCertificate();
        }

        public synchronized void remove() {
            if (currentCert == null) {
                throw new IllegalStateException("No certificate to remove.");
            }
            try {
                // The certificate is deleted, cleared and forgotten, so a repeated remove throws
                // IllegalStateException.
                currentCert.deleteCertFromDevice();
                currentCert.clearSensitiveData();
                currentCert = null;
            } catch (CryptoException e) {
                throw new SecurityException("Failed to "
                	+ "remove certificate from the device.", e);
            }
        }

        public synchronized void removeNext() {
            try {
                if (currentCert != null) {
                    currentCert.clearSensitiveData();
                    currentCert = null;
                }

                if (certIterator == null) {
                    throw new NoSuchElementException();
                }

                // As with keys, the next certificate is deleted and cleared without becoming
                // current.
                com.rsa.crypto.ncm.cert.DeviceCertificate certToRemove =
                        certIterator.next();
                certToRemove.deleteCertFromDevice();
                certToRemove.clearSensitiveData();
            } catch (CryptoException e) {
                throw new SecurityException("Failed to "
                	+ "remove next certificate.", e);
            }
        }

        @Override
        public synchronized void stop() {
            // Releases both the current certificate and the native iterator; repeated calls do
            // nothing further.
            if (currentCert != null) {
                currentCert.clearSensitiveData();
                currentCert = null;
            }
            if (certIterator != null) {
                certIterator.clearSensitiveData();
                certIterator = null;
            }
        }
    }
}
