/*
 * Adapts a com.rsa.crypto.Signature to the JCE Signature contract: each engine call is forwarded
 * to the signature object in e, which comes from the module in d. The constructor resolves that
 * pair either from a given module or by passing the mode list to dh.b; when both are null, e and d
 * stay unset until a PKCS11SessionParameterSpec is supplied. Init methods convert the JCE key,
 * keep the converted form in f, run the a(Key) hook and then initialise e with the input
 * parameters from b(). Library SignatureExceptions and CryptoExceptions are re-thrown as their JCE
 * counterparts carrying the same message.
 */
package com.rsa.cryptoj.o;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.Key;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.PKCS11CloseSessionParameterSpec;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;

import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

public abstract class oe extends Signature implements Serializable, Cloneable {
    /**
     * Message for both string-keyed parameter methods, which always throw.
     */
    private static final String h = "JSAFE provider does not support deprecated methods.";
    private static final String a = "Key is null.";
    // Key converted for the underlying module
    Key f;
    // Module that created the signature object
    CryptoModule d;
    /**
     * Configuration handed to dh.b, cx.a and ne.a.
     */
    final cf b;
    // JSAFE algorithm name
    final String c;
    /**
     * Random given to e at sign init, as returned by cx.a for the caller's random and b; only
     * engineInitSign sets it.
     */
    SecureRandom g;
    // Underlying signature object
    com.rsa.crypto.Signature e;

    /**
     * The one-element modules array is an out-parameter: dh.b stores the chosen module in
     * modules[0] while returning the signature. A non-null module takes precedence over modeList;
     * with both null, e and d remain null and both init methods throw IllegalStateException.
     */
    public oe(String jsafeName, String jceName, cf config, List<ca> modeList, CryptoModule module) {
        super(jceName);
        CryptoModule[] modules = new CryptoModule[1];
        this.c = jsafeName;
        this.b = config;
        if (module != null) {
            this.d = module;
            this.e = this.d.newSignature(jsafeName);
        } else if (modeList != null) {
            this.e = dh.b(jsafeName, config, modeList, modules);
            this.d = modules[0];
        }
    }

    PrivateKey a(java.security.PrivateKey privateKey) throws InvalidKeyException {
        // The key converted by kn.a for key algorithm a() and module d is kept in f. When kn.a
        // yields null, f stays null and the caller's key itself must be an fm, whose b() is used
        // instead.
        this.f = kn.a(privateKey, a(), this.d);
        Key key = this.f;
        if (key == null) {
            key = ((fm) privateKey).b();
        }
        return (PrivateKey) key;
    }

    PublicKey a(java.security.PublicKey publicKey) throws InvalidKeyException {
        // Same steps as the private-key form, falling back to fn.b() when kn.a returns null.
        this.f = kn.a(publicKey, a(), this.d);
        Key key = this.f;
        if (key == null) {
            key = ((fn) publicKey).b();
        }
        return (PublicKey) key;
    }

    /**
     * Hook run on the converted key before e is initialised, for both signing and verifying; empty
     * here.
     */
    void a(Key key) {
    }

    // Input parameters passed to the signature object on init
    AlgInputParams b() {
        return null;
    }

    /**
     * Receives every spec that engineSetParameter does not handle itself; this default ignores it,
     * so such specs are accepted with no effect.
     */
    protected void a(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
    }

    // Key algorithm name used when converting JCE keys
    abstract String a();

    public void c() {
        // Passes both the signature object and the converted key to dn.a_2.a; engineSetParameter
        // calls this when given an oa spec.
        dn.a_2.a(this.e);
        dn.a_2.a(this.f);
    }

    @Override
    public Object clone() {
        try {
            // super.clone copies fields shallowly, so e is cloned separately to keep each copy's
            // update state apart; d, f, g and b remain shared.
            oe engine = (oe) super.clone();
            engine.e = (com.rsa.crypto.Signature) this.e.clone();
            return engine;
        } catch (CloneNotSupportedException e) {
            throw new Error("Object.clone() unexpectedly threw CloneNotSupportedException.");
        }
    }

    @Override
    protected Object engineGetParameter(String param) {
        throw new InvalidParameterException(h);
    }

    @Override
    protected void engineInitSign(java.security.PrivateKey privateKey) throws InvalidKeyException {
        // Delegates with a null random, leaving the choice to cx.a in the two-argument form.
        engineInitSign(privateKey, null);
    }

    @Override
    public void engineInitSign(java.security.PrivateKey key, java.security.SecureRandom random) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException(a);
        }
        if (this.e == null) {
            throw new IllegalStateException("setParameter(AlgorithmParameterSpec) has not been called beforehand.");
        }
        // The key from any earlier init is passed to dn.a_2.a before f is overwritten;
        // engineInitVerify does the same.
        dn.a_2.a(this.f);
        try {
            PrivateKey privateKey = a(key);
            // The converted key and the algorithm name both go through cb.a with d before signing
            // is set up; verification skips these calls.
            cb.a(2, this.d, privateKey);
            cb.a(2, this.d, this.c);
            a(privateKey);
            this.g = cx.a(random, this.b);
            this.e.initSign(privateKey, b(), this.g);
        } catch (CryptoException e) {
            // Conversion and init failures reach the caller only as InvalidKeyException, with the
            // library message appended.
            throw new InvalidKeyException("Invalid key: " + e.getMessage());
        }
    }

    @Override
    public void engineInitVerify(java.security.PublicKey key) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException(a);
        }
        if (this.e == null) {
            throw new IllegalStateException("setParameter(AlgorithmParameterSpec) has not been called beforehand.");
        }
        dn.a_2.a(this.f);
        try {
            PublicKey publicKey = a(key);
            a(publicKey);
            this.e.initVerify(publicKey, b());
        } catch (CryptoException e) {
            throw new InvalidKeyException("Invalid key: " + e.getMessage());
        }
    }

    @Override
    protected void engineSetParameter(String param, Object value) {
        throw new InvalidParameterException(h);
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        CryptoModule delegate;
        if (spec instanceof oa) {
            c();
        } else if (spec instanceof PKCS11SessionParameterSpec) {
            // Replaces both module and signature object from the session spec, so any earlier init
            // is dropped and a key must be set again afterwards.
            this.d = ne.a(this.b, (PKCS11SessionParameterSpec) spec);
            this.e = this.d.newSignature(this.c);
        } else if (spec instanceof PKCS11CloseSessionParameterSpec) {
            // Closing looks through a cj wrapper to find the module that actually holds the
            // session. The call is made on that unwrapped module.
            CryptoModule cryptoModule = this.d;
            if (cryptoModule instanceof cj) {
                delegate = ((cj) cryptoModule).c();
            } else {
                delegate = cryptoModule;
            }
            if (delegate instanceof com.rsa.crypto.ncm.b_2) {
                ((com.rsa.crypto.ncm.b_2) delegate).g();
            }
        } else {
            a(spec);
        }
    }

    @Override
    public byte[] engineSign() throws SignatureException {
        try {
            return this.e.sign();
        } catch (com.rsa.crypto.SignatureException e) {
            throw new SignatureException(e.getMessage());
        }
    }

    @Override
    protected void engineUpdate(byte input) throws SignatureException {
        // Wraps the byte in a one-element array so every update goes through the array form.
        engineUpdate(new byte[]{input}, 0, 1);
    }

    @Override
    public void engineUpdate(byte[] input, int offset, int len) throws SignatureException {
        try {
            this.e.update(input, offset, len);
        } catch (com.rsa.crypto.SignatureException e) {
            throw new SignatureException(e.getMessage());
        }
    }

    @Override
    public boolean engineVerify(byte[] sigBytes) throws SignatureException {
        try {
            return this.e.verify(sigBytes);
        } catch (com.rsa.crypto.SignatureException e) {
            throw new SignatureException(e.getMessage());
        }
    }
}
