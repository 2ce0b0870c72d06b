/*
 * Wraps a DSA public key, kept in the inherited field b, for the JSAFE public-key API and moves
 * its data in and out under named formats. getKeyData(String) and setKeyData(String, byte[][])
 * dispatch on the format string. The BER get formats both go through b(String), and the other get
 * formats build their output from the key's parameters and its public value Y. The set formats
 * pass the data to inherited helpers first, and some then rebuild b through bl or the module's key
 * builder.
 */
package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DSAPublicKey;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.ncm.key.e_2;
import com.rsa.crypto.ncm.key.g_2;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

public final class ep extends JSAFE_PublicKey {
    static final String m = "DSAPublicKey";
    static final String n = "DSAPublicKeyExtended";
    static final String o = "DSAPublicValue";
    static final String p = "DSAPublicKeyBER";
    static final String q = "DSAPublicKeyX957BER";

    /**
     * Takes its algorithm name from the wrapped key, so the key must be non-null.
     */
    ep(CryptoModule module, PublicKey key) {
        super(module, key.getAlg());
        this.b = key;
    }

    /**
     * Leaves b null, so the get methods return empty results until setKeyData supplies a key.
     */
    ep(CryptoModule module, String algorithm) {
        super(module, algorithm);
    }

    /**
     * With no key the result is empty. A null encoding with k set returns a() as is. Otherwise the
     * bytes from bk.a are used, and for a null encoding they are also handed to a(byte[]) and a
     * clone is returned, so the caller's array is separate from the one given to a.
     */
    public byte[][] b(String encoding) {
        if (this.b == null) {
            return new byte[0][];
        } else if (encoding == null && this.k) {
            return new byte[][]{this.a()};
        } else {
            byte[] encoded = bk.a(encoding, (DSAPublicKey)this.b);
            if (encoding == null) {
                this.a(encoded);
                return new byte[][]{(byte[])encoded.clone()};
            } else {
                return new byte[][]{encoded};
            }
        }
    }

    @Override
    protected boolean c() {
        // Other methods check this before producing output that needs the domain parameters.
        return this.b != null && ((DSAPublicKey)this.b).getParams() != null;
    }

    @Override
    protected DomainParams d() {
        return this.g();
    }

    @Override
    protected byte[] e() {
        // Assumes b is set; callers check b before calling it.
        return ((DSAPublicKey)this.b).getY().toOctetString();
    }

    protected PQGParams g() {
        return ((DSAPublicKey)this.b).getParams();
    }

    @Override
    public byte[][] getKeyData() {
        // Empty unless a key with parameters exists. Otherwise bo.a("DSA", params) and the
        // one-element array holding Y are passed together to dp.b.
        return this.b != null && this.c() ? dp.b(bo.a("DSA", ((DSAPublicKey)this.b).getParams()), new byte[][]{this.e()}) : new byte[0][];
    }

    @Override
    public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
        if ("DSAPublicKey".equals(format)) {
            return this.getKeyData();
        } else if ("DSAPublicKeyBER".equals(format)) {
            // A null encoding lets b(String) reuse the bytes from a() when k is set.
            return this.b((String)null);
        } else if ("DSAPublicKeyX957BER".equals(format)) {
            return this.b("DSAX957");
        } else {
            byte[][] result;
            if ("DSAPublicKeyExtended".equals(format)) {
                if (this.b != null && this.c()) {
                    result = new byte[][]{this.e()};
                    return dp.b(bo.a("DSAParametersExtended", ((DSAPublicKey)this.b).getParams()), result);
                } else {
                    return new byte[0][];
                }
            } else if ("DSAPublicValue".equals(format)) {
                // Needs no parameters, only the key itself.
                return this.b == null ? new byte[0][] : new byte[][]{this.e()};
            } else if ("KeyToken".equals(format)) {
                if (!(this.b instanceof g_2)) {
                    throw new JSAFE_UnimplementedException("KeyToken is only supported for PKCS11 keys.");
                } else {
                    // Slot 0 holds the manufacturer ID and slot 1 holds the key ID, each passed
                    // through dc.a.
                    result = new byte[2][];
                    g_2 tokenKey = (g_2)this.b;
                    result[0] = dc.a(tokenKey.getManufacturerID());
                    result[1] = dc.a(tokenKey.getKeyID());
                    return result;
                }
            } else {
                throw new JSAFE_UnimplementedException("Unsupported format: " + format);
            }
        }
    }

    @Override
    public int getMaximumKeyLength() {
        return 4096;
    }

    @Override
    public int getMinimumKeyLength() {
        return 512;
    }

    @Override
    public String[] getSupportedGetFormats() {
        // No get formats are reported until a key is present.
        return this.b == null ? new String[0] : new String[]{"DSAPublicKey", "DSAPublicKeyExtended", "DSAPublicValue", "DSAPublicKeyBER", "DSAPublicKeyX957BER", "KeyToken"};
    }

    @Override
    public String[] getSupportedSetFormats() {
        return new String[]{"DSAPublicKey", "DSAPublicKeyExtended", "DSAPublicValue", "DSAPublicKeyBER", "DSAPublicKeyX957BER"};
    }

    @Override
    public void setKeyData(String format, byte[][] keyData) throws JSAFE_InvalidKeyException, JSAFE_UnimplementedException {
        // Runs before the format is looked at, so it happens even when the format is then
        // rejected.
        this.b();
        if ("DSAPublicKey".equals(format)) {
            this.setKeyData(keyData);
        } else if (!"DSAPublicKeyBER".equals(format) && !"DSAPublicKeyX957BER".equals(format)) {
            if ("DSAPublicKeyExtended".equals(format)) {
                // After this check the code falls through to a(keyData) below.
                this.a(7, keyData);
            } else if ("DSAPublicValue".equals(format)) {
                this.a(1, keyData);
                // When a key with parameters already exists, only Y is replaced and the existing
                // parameters and module c are kept. Otherwise the code falls through to
                // a(keyData).
                if (this.c()) {
                    this.b = bl.b("DSA", keyData, ((DSAPublicKey)this.b).getParams(), this.c);
                    return;
                }
            } else {
                if (!"KeyToken".equals(format)) {
                    throw new JSAFE_UnimplementedException("Unsupported format: " + format);
                }

                CryptoModule module = this.c;
                if (module == null) {
                    // Without a module only the key ID is kept.
                    this.j = keyData[1];
                    return;
                }

                // Only keyData[1] is read, so the array needs at least two entries. A cj module is
                // first replaced by the module its c() returns.
                this.b = ((e_2)(module instanceof cj ? ((cj)module).c() : module).getKeyBuilder()).d(keyData[1]);
                return;
            }

            this.a(keyData);
        } else {
            // Both BER variants are passed on to b(byte[][]) unchanged.
            this.b(keyData);
        }

    }

    @Override
    public void setKeyData(byte[][] keyData) throws JSAFE_InvalidKeyException {
        // a(4, keyData) runs before a(keyData). The other formats use a different first argument:
        // 7 for extended and 1 for the public value.
        this.a(4, keyData);
        this.a(keyData);
    }
}
