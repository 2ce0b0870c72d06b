/*
 * Encodes a GCMParameterSpec to bytes and rebuilds one from bytes, using reflection so nothing
 * breaks when the class is absent. The layout is one tag-length byte, eight bytes written by
 * BigIntegerCodec.writeLong, then the IV. The static initializer looks up the class, its (int,
 * byte[]) constructor, getIV and getTLen once. If any lookup fails, all four stay null and every
 * method returns null or false.
 */
package com.rsa.cryptoj.cms;

import static java.lang.System.arraycopy;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.spec.AlgorithmParameterSpec;

public final class GcmParams {
    private static final Class<?> gcmSpecClass;
    private static final Constructor<?> gcmSpecConstructor;
    private static final Method ivMethod;
    private static final Method tLenMethod;

    static {
        Class<?> _gcmSpecClass = null;
        Constructor<?> _gcmSpecConstructor = null;
        Method _ivMethod = null;
        Method _tLenMethod = null;

        try {
            Class<?> c = Class.forName("javax.crypto.spec.GCMParameterSpec"); //$NON-NLS-1$
            _gcmSpecClass = c;
            _gcmSpecConstructor = c.getConstructor(Integer.TYPE, byte[].class);
            _ivMethod = _gcmSpecClass.getDeclaredMethod("getIV"); //$NON-NLS-1$
            _tLenMethod = _gcmSpecClass.getDeclaredMethod("getTLen"); //$NON-NLS-1$
        } catch (Exception e) {
            // GCMParameterSpec is unavailable; leave all lookups unset.
            _gcmSpecClass = null;
            _gcmSpecConstructor = null;
            _ivMethod = null;
            _tLenMethod = null;
        }

        gcmSpecClass = _gcmSpecClass;
        gcmSpecConstructor = _gcmSpecConstructor;
        ivMethod = _ivMethod;
        tLenMethod = _tLenMethod;
    }

    private GcmParams() {
    }

    /**
     * The input must hold at least 9 bytes; bytes 1 to 8 are skipped.
     */
    public static AlgorithmParameterSpec fromBytes(byte[] input) {
        if (gcmSpecClass == null) {
            return null;
        }

        // The byte is read unsigned, so tag lengths up to 255 read back intact.
        int tLen = input[0] & 0xFF;
        // For example, a 21-byte input gives a 12-byte IV.
        byte[] iv = new byte[input.length - 9];

        arraycopy(input, 9, iv, 0, iv.length);

        try {
            // Reflection failures, including a spec constructor rejecting the values, yield null
            // instead of an exception.
            return (AlgorithmParameterSpec) gcmSpecConstructor.newInstance(tLen, iv);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isGcmSpec(Class<?> c) {
        if (gcmSpecClass == null) {
            return false;
        }

        return gcmSpecClass.isAssignableFrom(c);
    }

    /**
     * aps must be a GCMParameterSpec for the reflected accessors; an invocation failure returns
     * null.
     */
    public static byte[] toBytes(AlgorithmParameterSpec aps) {
        if (gcmSpecClass == null) {
            return null;
        }

        byte[] iv;
        int tLen;

        try {
            iv = (byte[]) ivMethod.invoke(aps);
            tLen = ((Integer) tLenMethod.invoke(aps)).intValue();
        } catch (Exception e) {
            return null;
        }

        // Layout: tag length byte, 8 bytes written by writeLong, then the IV.
        int size = 9 + (iv != null ? iv.length : 0);
        // For example, a 12-byte IV makes a 21-byte array.
        byte[] out = new byte[size];

        out[0] = (byte) tLen;
        BigIntegerCodec.writeLong(-1L, out, 1);

        // A null or empty IV leaves only the 9-byte header.
        if (size != 9) {
            arraycopy(iv, 0, out, 9, iv.length);
        }

        return out;
    }
}
