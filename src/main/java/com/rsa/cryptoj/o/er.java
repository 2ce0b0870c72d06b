/*
 * Wraps an EC private key, kept in the inherited field b, for the JSAFE private-key API and moves
 * its data under named formats. The private value D is passed with the byte length of the curve
 * order when the parameters give one. The BER formats go through b(String), and setting a bare
 * private value reuses the parameters of the key already held. When the object is serialized,
 * writeReplace puts in its place a JSAFE_SerializedPrivateKey built from the ECPrivateKeyBER
 * encoding.
 */
package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.ncm.key.e_2;
import com.rsa.crypto.ncm.key.h_2;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_SerializedPrivateKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.io.NotSerializableException;

public final class er extends JSAFE_PrivateKey {
    private static final long serialVersionUID = -7116977194629107548L;
    private static final String m = "EC";
    private static final String n = "ECPrivateKey";
    private static final String o = "ECPrivateKeyBER";
    private static final String p = "ECPrivateKeyBERRSA";
    private static final String q = "ECPrivateValue";

    er(CryptoModule module, PrivateKey key) {
        super(module, key.getAlg());
        this.b = key;
    }

    er(CryptoModule module, String algorithm) {
        super(module, algorithm);
    }

    /**
     * Follows the same path as the DSA public key: empty with no key, the cached b() bytes when k
     * is set and the encoding is null, otherwise bk.a output. For a null encoding a clone is
     * returned after a(byte[]) has taken the original.
     */
    private byte[][] b(String encoding) {
        if (this.b == null) {
            return new byte[0][];
        } else if (encoding == null && this.k) {
            return new byte[][]{this.b()};
        } else {
            byte[] encoded = bk.a(encoding, (ECPrivateKey)this.b);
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
        return this.b != null && ((ECPrivateKey)this.b).getParams() != null;
    }

    @Override
    public byte[] e() {
        byte[] value = ((ECPrivateKey)this.b).getD().toOctetString();
        if (((ECPrivateKey)this.b).getParams() != null && ((ECPrivateKey)this.b).getParams().getOrder() != null) {
            // Sized to the byte length of the curve order.
            int orderLength = (((ECPrivateKey)this.b).getParams().getOrder().getBitLength() + 7) / 8;
            // For example, a 521-bit order gives (521+7)/8 = 66. Without parameters or an order,
            // the raw octet string is returned unchanged.
            return this.b(value, orderLength);
        } else {
            return value;
        }
    }

    @Override
    protected DomainParams f() {
        return ((ECPrivateKey)this.b).getParams();
    }

    @Override
    public byte[][] getKeyData() {
        // Only b is checked here; the parameters go to bo.a as they are.
        return this.b == null ? new byte[0][] : dp.b(bo.a("EC", ((ECPrivateKey)this.b).getParams()), new byte[][]{this.e()});
    }

    @Override
    public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
        if ("ECPrivateKey".equals(format)) {
            return this.getKeyData();
        } else if ("ECPrivateKeyBER".equals(format)) {
            return this.b((String)null);
        } else if ("ECPrivateKeyBERRSA".equals(format)) {
            // Unlike the plain BER format, this always produces fresh bytes and never uses the
            // cached b() value.
            return this.b("ECPrivateKeyBERRSA");
        } else if ("ECPrivateValue".equals(format)) {
            return this.b == null ? new byte[0][] : new byte[][]{this.e()};
        } else if ("KeyToken".equals(format)) {
            if (!(this.b instanceof h_2)) {
                throw new JSAFE_UnimplementedException("KeyToken is only supported for PKCS11 keys.");
            } else {
                // Slot 0 holds the manufacturer ID and slot 1 holds the key ID, each passed
                // through dc.a.
                byte[][] result = new byte[2][];
                h_2 tokenKey = (h_2)this.b;
                result[0] = dc.a(tokenKey.getManufacturerID());
                result[1] = dc.a(tokenKey.getKeyID());
                return result;
            }
        } else {
            throw new JSAFE_UnimplementedException("Unsupported format: " + format);
        }
    }

    @Override
    public int getMaximumKeyLength() {
        return 571;
    }

    @Override
    public int getMinimumKeyLength() {
        return 64;
    }

    @Override
    public String[] getSupportedGetFormats() {
        return this.b == null ? new String[0] : new String[]{"ECPrivateKey", "ECPrivateValue", "ECPrivateKeyBER", "ECPrivateKeyBERRSA", "KeyToken"};
    }

    @Override
    public String[] getSupportedSetFormats() {
        // Unlike the get list, this list does not depend on whether a key is held.
        return new String[]{"ECPrivateKey", "ECPrivateValue", "ECPrivateKeyBER", "ECPrivateKeyBERRSA", "KeyToken"};
    }

    @Override
    public void setKeyData(String format, byte[][] keyData) throws JSAFE_InvalidKeyException, JSAFE_UnimplementedException {
        // Runs before the format is looked at, so it happens even for rejected formats.
        this.a();
        if ("ECPrivateKey".equals(format)) {
            this.setKeyData(keyData);
        } else if (!"ECPrivateKeyBER".equals(format) && !"ECPrivateKeyBERRSA".equals(format)) {
            if ("ECPrivateValue".equals(format)) {
                // The new key takes its parameters from the key already held, so the parameters
                // must be set before the bare value.
                if (this.b == null) {
                    throw new JSAFE_InvalidKeyException("Parameters for the key have not been set.");
                }

                this.a(1, keyData);
                this.b = bl.a("EC", keyData, ((ECPrivateKey)this.b).getParams(), this.c);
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
                this.b = ((e_2)(module instanceof cj ? ((cj)module).c() : module).getKeyBuilder()).g(keyData[1]);
                return;
            }
        } else {
            // Both BER variants are passed on to b(byte[][]) unchanged.
            this.b(keyData);
        }

    }

    @Override
    public void setKeyData(byte[][] keyData) throws JSAFE_InvalidKeyException {
        // a(10, keyData) runs before a(keyData), where ECPrivateValue uses 1.
        this.a(10, keyData);
        this.a(keyData);
    }

    Object writeReplace() throws NotSerializableException {
        // Needs a key, because with none the encoding is an empty array with no element 0.
        try {
            return new JSAFE_SerializedPrivateKey(this.getKeyData("ECPrivateKeyBER")[0]);
        } catch (JSAFE_UnimplementedException e) {
            throw new NotSerializableException("Cannot serialize key type " + this.d);
        }
    }
}
