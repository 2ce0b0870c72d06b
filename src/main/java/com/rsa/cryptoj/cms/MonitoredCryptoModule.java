/*
 * Wraps a CryptoModule so that each factory call first reports the object kind and algorithm name
 * to a ListenerList and then delegates to the wrapped module. The list always holds the FIPS state
 * tracker, plus an event reporter when event configuration is enabled. The KeyBuilder handed out
 * is a MonitoredKeyBuilder that receives only that reporter. When signature checking is enabled,
 * newSignature also wraps RSA signatures in VerifiedSignature, so a produced signature can be
 * verified against the public half of the signing key before it is returned.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KDF;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.KeyGenerator;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.MAC;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.ModuleOperations;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;
import com.rsa.crypto.SignatureException;
import com.rsa.crypto.SymmCipher;
import com.rsa.jsafe.log.CryptoObjectEvent;
import com.rsa.jsafe.log.CryptoObjectEventListener;

/**
 * The instances of this class wrap the delegate <code>CryptoModule</code> and notify their
 * creations through the set of event listeners. Includes the built-in state tracking listener
 * that keeps track of the mode (FIPS140/Non-FIPS140) and role (user/operator).
 */
public class MonitoredCryptoModule implements CryptoModule
{
    /**
     * Notified before every delegated creation; a listener that throws prevents the object from
     * being created.
     */
    private final ListenerList listeners;
    private final CryptoModule delegate;
    private final FipsStateTracker stateTracker;
    /**
     * Returned by getKeyBuilder in place of the delegate's own builder, so that key and parameter
     * creation are reported too.
     */
    final private MonitoredKeyBuilder keyBuilder;

    /**
     * Constructs a new instance.
     *
     * This instance will track the FIPS140 state and, when event reporting
     * is enabled, send creation events to the configured listener.
     *
     * @param delegate module to be monitored
     * @param tracker state tracker notified of every creation
     */
    MonitoredCryptoModule(CryptoModule delegate, FipsStateTracker tracker)
    {
        super();
        this.listeners = new ListenerList();
        this.delegate = delegate;
        this.keyBuilder = new MonitoredKeyBuilder(delegate.getKeyBuilder());
        this.stateTracker = tracker;

        // The tracker is added first, so it sees each creation before the optional reporter does.
        listeners.add(tracker);

        if (EventConfig.isEnabled())
        {
            // One reporter instance serves both this module's creations and the key builder's,
            // tagged with the delegate's device type as read here. The tracker is not added to the
            // key builder, so key creation never reaches it.
            CryptoObjectEventReporter reporter = new CryptoObjectEventReporter(delegate.getDeviceType(), EventConfig.getListener());
            listeners.add(reporter);
            keyBuilder.addListener(reporter);
        }
    }

    /**
     * Reads the second '/'-separated part of the name, so callers must pass a name with at least
     * two parts. For example, "SHA256/RSA" splits into SHA256 and RSA and matches, while
     * "SHA256/ECDSA" does not. The comparison ignores case.
     */
    static boolean isRsaAlgorithm(String algString)
    {
        String[] algorithmComponents = algString.split("/");

        return ( "RSA".equalsIgnoreCase(algorithmComponents[1]) ||
                 "X931RSA".equalsIgnoreCase(algorithmComponents[1]) ||
                 "RawRSA".equalsIgnoreCase(algorithmComponents[1])
                );
    }

    public FipsStateTracker getStateTracker()
    {
        return stateTracker;
    }

    public FipsContextState getFipsContext()
    {
        return stateTracker.getContextState();
    }

    public CryptoModule getDelegate()
    {
        return delegate;
    }

    @Override
    public String getDeviceType()
    {
        return delegate.getDeviceType();
    }

    @Override
    public KeyBuilder getKeyBuilder()
    {
        return keyBuilder;
    }

    @Override
    public ModuleOperations getModuleOperations()
    {
        // Module operations and input-parameter holders are passed straight through, with no
        // listener notification.
        return delegate.getModuleOperations();
    }

    @Override
    public AlgInputParams newAlgInputParams()
    {
        return delegate.newAlgInputParams();
    }

    @Override
    public AlgParamGenerator newAlgParamGenerator(String alg)
    {
        // Listeners run before the delegate, so an event is recorded even when the delegate then
        // fails to create the object.
        listeners.onParamGenerator(alg);
        return delegate.newAlgParamGenerator(alg);
    }

    @Override
    public Cipher newAsymmetricCipher(String alg)
    {
        listeners.onAsymmetricCipher(alg);
        return delegate.newAsymmetricCipher(alg);
    }

    @Override
    public KDF newKDF(String alg)
    {
        listeners.onKdf(alg);
        return delegate.newKDF(alg);
    }

    @Override
    public KeyAgreement newKeyAgreement(String alg)
    {
        listeners.onKeyAgreement(alg);
        return delegate.newKeyAgreement(alg);
    }

    @Override
    public KeyGenerator newKeyGenerator(String alg)
    {
        listeners.onKeyGenerator(alg);
        return delegate.newKeyGenerator(alg);
    }

    @Override
    public KeyPairGenerator newKeyPairGenerator(String alg)
    {
        listeners.onKeyPairGenerator(alg);
        return delegate.newKeyPairGenerator(alg);
    }

    @Override
    public Cipher newKeyWrapCipher(String alg)
    {
        listeners.onKeyWrapCipher(alg);
        return delegate.newKeyWrapCipher(alg);
    }

    @Override
    public MAC newMAC(String alg)
    {
        listeners.onMac(alg);
        return delegate.newMAC(alg);
    }

    @Override
    public MessageDigest newMessageDigest(String alg)
    {
        listeners.onMessageDigest(alg);
        return delegate.newMessageDigest(alg);
    }

    @Override
    public SecureRandom newSecureRandom(String alg)
    {
        listeners.onRandom(alg);
        return delegate.newSecureRandom(alg);
    }

    @Override
    public Signature newSignature(String alg)
    {
        // Reported as a signature creation whether or not the result ends up wrapped.
        listeners.onSignature(alg);

        Signature s = delegate.newSignature(alg);

        // The wrapper is given the delegate's own key builder, not the monitored one, so the
        // public key it builds for checking raises no key event.
        return ( JvmSupport.isSignCheckEnabled()
                 && isRsaAlgorithm(alg)
        ) ? new VerifiedSignature(s, alg, delegate.getKeyBuilder()) : s;
    }

    @Override
    public SymmCipher newSymmetricCipher(String alg)
    {
        listeners.onSymmetricCipher(alg);
        return delegate.newSymmetricCipher(alg);
    }


    /**
     * Checks each produced RSA signature by verifying it with the public key
     * derived from the signing private key.
     */
    static class VerifiedSignature implements Signature
    {
        /**
         * Not final because clone replaces it in the copy.
         */
        private Signature delegate;
        private final String algorithm;
        /**
         * Non-null only after an initSign with a key that has CRT information and a public
         * exponent, and until the next initVerify, initSign or clearSensitiveData; sign, update
         * and reInit use it only then.
         */
        private Signature verifier;
        private final KeyBuilder keyBuilder;

        private final static String SIGN_FAILURE_MESSAGE = "RSA private key operation failed";

        VerifiedSignature(Signature delegate, String algorithm, KeyBuilder keyBuilder)
        {
            this.delegate = delegate;
            this.algorithm = algorithm;
            this.keyBuilder = keyBuilder;
        }

        /**
         * Rebuilds the RSA public key from the private key's modulus N and public exponent E, each
         * taken as an octet string.
         */
        private PublicKey getPublicKey(RSAPrivateKey key)
        {
            byte pn[] = key.getN().toOctetString();
            byte pe[] = key.getE().toOctetString();
            return keyBuilder.newRSAPublicKey(pn, pe);
        }

        private void destroyVerifier()
        {
            if (verifier != null)
            {
                // Sensitive data is cleared only when the device is not "Java"; with a Java device
                // the verifier reference is simply dropped. The device type comes from the wrapped
                // signature's module.
                if (!getCryptoModule().getDeviceType().equals("Java"))
                {
                    verifier.clearSensitiveData();
                }
                verifier = null;
            }
        }

        private void initVerifier(PrivateKey privateKey)
        {
            initVerifier(privateKey, null);
        }

        private void initVerifier(PrivateKey privateKey, AlgorithmParams params)
        {
            // Any verifier from an earlier initSign is dropped first, so re-initialising never
            // leaves one bound to the previous key.
            destroyVerifier();

            // A private key that is not an RSAPrivateKey fails with ClassCastException here, after
            // the delegate has already been initialised with it.
            RSAPrivateKey key = (RSAPrivateKey)privateKey;
            // Keys that lack CRT information or a public exponent leave the verifier null, and
            // signatures made with them are returned unchecked.
            if (!key.hasCRTInfo() || key.getE() == null)
            {
                return;
            }

            PublicKey publicKey = getPublicKey(key);

            // A fresh Signature for the same algorithm name, taken from the wrapped signature's
            // module, checks each output.
            verifier = delegate.getCryptoModule().newSignature(algorithm);

            // The verifier is initialised with the same parameters as the signer, so both sides
            // are set up alike.
            if (params != null)
            {
                verifier.initVerify(publicKey, params);
            }
            else
            {
                verifier.initVerify(publicKey);
            }
        }

        @Override
        public void clearSensitiveData()
        {
            // The wrapped signature is cleared before the verifier is released.
            delegate.clearSensitiveData();
            destroyVerifier();
        }

        @Override
        public Object clone()
        {
            VerifiedSignature clone;

            try
            {
                // Object.clone copies fields shallowly, so algorithm and keyBuilder stay shared
                // between the two objects; delegate and verifier are then replaced with the
                // results of ArrayCopier.copy.
                clone = (VerifiedSignature) super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                // Rethrown as CryptoException, since clone here declares no checked exception.
                throw new CryptoException("Object.clone() unexpectedly threw " +
                    "CloneNotSupportedException.");
            }

            clone.delegate = (Signature) ArrayCopier.copy(delegate);
            clone.verifier = (Signature) ArrayCopier.copy(verifier);

            return clone;
        }

        @Override
        public String getAlg()
        {
            return delegate.getAlg();
        }

        @Override
        public CryptoModule getCryptoModule()
        {
            return delegate.getCryptoModule();
        }

        @Override
        public int getSignatureSize()
        {
            return delegate.getSignatureSize();
        }

        @Override
        public void initSign(PrivateKey key)
        {
            // The delegate is initialised first; if that throws, initVerifier is not reached and
            // the previous verifier stays in place.
            delegate.initSign(key);
            initVerifier(key);
        }

        @Override
        public void initSign(PrivateKey key, AlgorithmParams algParams)
        {
            delegate.initSign(key, algParams);
            initVerifier(key, algParams);
        }

        @Override
        public void initSign(PrivateKey key, AlgorithmParams algParams, SecureRandom random)
        {
            delegate.initSign(key, algParams, random);
            // The random source goes only to the signer; the verifier takes just the key and the
            // parameters.
            initVerifier(key, algParams);
        }

        @Override
        public void initSign(PrivateKey key, SecureRandom random)
        {
            delegate.initSign(key, random);
            initVerifier(key);
        }

        @Override
        public void initVerify(PublicKey key)
        {
            delegate.initVerify(key);
            // Verification needs no cross-check, so any verifier left from an earlier signing
            // setup is released.
            destroyVerifier();
        }

        @Override
        public void initVerify(PublicKey key, AlgorithmParams algParams)
        {
            delegate.initVerify(key, algParams);
            destroyVerifier();
        }

        @Override
        public void reInit(AlgorithmParams algParams)
        {
            delegate.reInit(algParams);
            // Keeps the verifier's parameters in step with the signer's.
            if (verifier != null) verifier.reInit(algParams);
        }

        @Override
        public int sign(byte[] buffer, int offset)
        {
            // Goes through sign() so that this form is checked as well. The buffer must have room
            // for the whole signature from offset onwards, or arraycopy throws
            // IndexOutOfBoundsException.
            byte sig[] = sign();
            System.arraycopy(sig, 0, buffer, offset, sig.length);
            return sig.length;
        }

        @Override
        public byte[] sign()
        {
            byte sig[] = delegate.sign();

            if (verifier != null)
            {
                boolean ok = false;
                // Any failure during verification, including a thrown Error, counts as a failed
                // check instead of propagating.
                try { ok = verifier.verify(sig); } catch (Throwable ignored) { }
                if (!ok)
                {
                    // A signature that fails the check is never returned to the caller.
                    throw new SignatureException(SIGN_FAILURE_MESSAGE);
                }
            }

            return sig;
        }

        @Override
        public void update(byte b[])
        {
            delegate.update(b);
            // Each input chunk goes to both objects, so the verifier sees exactly the data that
            // was signed.
            if (verifier != null) verifier.update(b);
        }

        @Override
        public void update(byte b[], int offset, int len)
        {
            delegate.update(b, offset, len);
            if (verifier != null) verifier.update(b, offset, len);
        }

        @Override
        public boolean verify(byte sig[])
        {
            // Verification is handled by the wrapped signature alone; the cross-check applies only
            // to signing.
            return delegate.verify(sig);
        }

        @Override
        public boolean verify(byte sig[], int offset, int length)
        {
            return delegate.verify(sig, offset, length);
        }
    }

    /**
     * Turns each creation callback into a CryptoObjectEvent and passes it to the configured event
     * listener. Each event carries the device type given at construction, a fixed label for the
     * object kind and the algorithm name.
     */
    static class CryptoObjectEventReporter implements ObjectCreationListener
    {
        private final String deviceType;
        private final CryptoObjectEventListener eventListener;

        public CryptoObjectEventReporter(String deviceType, CryptoObjectEventListener eventListener)
        {
            super();
            this.deviceType = deviceType;
            this.eventListener = eventListener;
        }

        @Override
        public void onMac(String alg)
        {
            eventListener.objectCreated(new CryptoObjectEvent(deviceType, "MAC", alg));
        }

        @Override
        public void onMessageDigest(String alg)
        {
            eventListener.objectCreated(new CryptoObjectEvent(deviceType, "Message digest", alg));
        }

        @Override
        public void onSymmetricCipher(String alg)
        {
            eventListener.objectCreated(new CryptoObjectEvent(deviceType, "Symmetric Cipher", alg));
        }

        @Override
        public void onAsymmetricCipher(String alg)
        {
            eventListener.objectCreated(new CryptoObjectEvent(deviceType, "Asymmetric cipher", alg));
        }

        @Override
        public void onKeyWrapCipher(String alg)
        {
            eventListener.objectCreated(new CryptoObjectEvent(deviceType, "Key wrap cipher", alg));
        }

        @Override
        public void onSignature(String alg)
        {
            eventListener.objectCreated(new CryptoObjectEvent(deviceType, "Signature", alg));
        }

        @Override
        public void onKdf(String alg)
        {
            eventListener.objectCreated(new CryptoObjectEvent(deviceType, "KDF", alg));
        }

        @Override
        public void onKeyPairGenerator(String alg)
        {
            eventListener.objectCreated(new CryptoObjectEvent(deviceType, "Key-Pair generator", alg));
        }

        @Override
        public void onKeyGenerator(String alg)
        {
            eventListener.objectCreated(new CryptoObjectEvent(deviceType, "Key generator", alg));
        }

        @Override
        public void onRandom(String alg)
        {
            eventListener.objectCreated(new CryptoObjectEvent(deviceType, "Random", alg));
        }

        @Override
        public void onKeyAgreement(String alg)
        {
            eventListener.objectCreated(new CryptoObjectEvent(deviceType, "Key agreement", alg));
        }

        @Override
        public void onParamGenerator(String alg)
        {
            eventListener.objectCreated(new CryptoObjectEvent(deviceType, "Param generator", alg));
        }

        @Override
        public void onPublicKey(String alg)
        {
            eventListener.objectCreated(new CryptoObjectEvent(deviceType, "Public key", alg));
        }

        @Override
        public void onPrivateKey(String alg)
        {
            eventListener.objectCreated(new CryptoObjectEvent(deviceType, "Private key", alg));
        }

        @Override
        public void onSecretKey(String alg)
        {
            eventListener.objectCreated(new CryptoObjectEvent(deviceType, "Secret key", alg));
        }

        @Override
        public void onParameters(String alg)
        {
            eventListener.objectCreated(new CryptoObjectEvent(deviceType, "Parameters", alg));
        }

    }
}
