/*
 * Symmetric cipher that tracks its setup state in field j across two init paths, one calling
 * v.init with mode 1 and one with mode 2. Both paths restore an IV saved in x into y when j is 4,
 * 5, 8 or 9, store the random in z and a key clone in w. They then either initialize v at once or
 * leave it uninitialized when an IV is required but y is empty. The mode-1 path records 2 or 3 in
 * j, the mode-2 path 6 or 7. clearSensitiveData resets j to 1, and getDERAlgorithmID feeds IV, key
 * length and feedback size into u before encoding.
 */
package com.rsa.cryptoj.o;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_SymmetricCipher;
import com.rsa.jsafe.JSAFE_UnimplementedException;

public class eh extends JSAFE_SymmetricCipher {
    public eh(CryptoModule module, SymmCipher cipher, ef algorithm) throws JSAFE_UnimplementedException {
        super(module, cipher, algorithm);
    }

    /**
     * True only for ISO 10126 padding, whose pad bytes are random, so that scheme needs a random
     * source.
     */
    private boolean b() {
        return (u.l() != null) && (u.l().equalsIgnoreCase("ISO10126Padding"));
    }

    @Override
    protected byte[] a(SecretKey key, SecureRandom random) throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
        // In these states a value saved in x is copied into a fresh y and x is then dropped, so it
        // is restored only once.
        if ((this.j == 5) || (this.j == 9) || (this.j == 4) || (this.j == 8)) {
            if (this.x != null) {
                this.y = new byte[this.x.length];
                System.arraycopy(this.x, 0, this.y, 0, this.x.length);
                this.x = null;
            }
        }
        // Checked before any field changes, so a rejected call leaves the cipher state untouched.
        if ((random == null) && (b())) {
            throw new JSAFE_InvalidUseException("Padding scheme requires a random.");
        }
        this.z = random;
        this.w = ((SecretKey)key.clone());
        try {
            // The original key goes to cb.a with 3 and t; an InvalidKeyException from it is
            // rewrapped as the JSAFE type.
            cb.a(3, this.t, key);
        }
        catch (InvalidKeyException e) {
            throw new JSAFE_InvalidKeyException(e);
        }
        byte[] iv = this.y;
        // Example: y null and isIVRequired true takes the else branch, leaving v uninitialized
        // with j = 3; a non-empty y or a cipher without IV initializes v and sets j = 2.
        if (((iv != null) && (iv.length != 0)) || (!this.v.isIVRequired())) {
            try {
                this.v.init(1, this.w, a(), this.z);
                this.j = 2;
            }
            catch (InvalidAlgorithmParameterException e) {
                throw new JSAFE_InvalidUseException(e);
            }
            catch (InvalidKeyException e) {
                throw new JSAFE_InvalidKeyException(e);
            }
        }
        else {
            this.j = 3;
        }
        return null;
    }

    @Override
    public byte[] b(SecretKey key, SecureRandom random) {
        if ((this.j == 5) || (this.j == 9) || (this.j == 4) || (this.j == 8)) {
            if (this.x != null) {
                // Unlike the mode-1 path this copies into the existing y, so y must already be
                // non-null and at least as long as x.
                System.arraycopy(this.x, 0, this.y, 0, this.x.length);
                this.x = null;
            }
        }
        this.z = random;
        this.w = ((SecretKey)key.clone());
        // 6 means v was initialized; 7 means an IV is required but y is empty, so v.init is
        // skipped.
        int i = 6;
        byte[] iv = this.y;
        if (((iv == null) || (iv.length == 0)) && (this.v.isIVRequired())) {
            i = 7;
        }
        else {
            AlgInputParams params = null;
            // Algorithm parameters are passed only when u.h() is false; otherwise v gets null.
            if (!this.u.h()) {
                params = a();
            }
            this.v.init(2, this.w, params, this.z);
        }
        // j is written only after v.init returns.
        this.j = i;
        return null;
    }

    @Override
    public void clearSensitiveData() {
        super.clearSensitiveData();
        dk.a(this.y);
        dk.a(this.x);
        if (this.w != null) {
            this.w.clearSensitiveData();
        }
        // State 1 follows clearing y, x and the stored key clone.
        this.j = 1;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public byte[] getDERAlgorithmID()
            throws JSAFE_UnimplementedException {
        this.u.b(this.y);
        if (this.w != null) {
            // Key length is taken from the stored clone, so it is only set after one of the init
            // paths has run.
            this.u.a(this.w.getKeyData().length);
        }
        if (this.v.getFeedbackSize() > 0) {
            // Feedback size is converted to bits, e.g. 8 bytes becomes 64.
            this.u.b(this.v.getFeedbackSize() * 8);
        }
        return this.u.e();
    }
}
