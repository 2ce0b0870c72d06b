/*
 * Static typed getters over AlgInputParams that unbox or cast stored values, some falling back to
 * a caller default when the attribute is absent.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;

public class AlgParamReader {

    /**
     * An absent attribute yields null and the unboxing throws NullPointerException; a non-Integer
     * value throws ClassCastException.
     */
    public static int getInt(AlgInputParams im, String attr) {
        return ((Integer) im.get(attr)).intValue();
    }

    public static int getIntOrDefault(AlgInputParams im, String attr, int defaultValue) {
        Integer val = ((Integer) im.get(attr));
        if (val != null)
            return val.intValue();
        return defaultValue;
    }

    public static byte[] getBytesOrDefault(AlgInputParams im, String attr, byte[] defaultValue) {
        byte[] bytes = ((byte[]) im.get(attr));
        // A present value goes through ArrayUtil.copyStrippedZeros, whereas getBytes returns the
        // stored array itself; the default is returned as given.
        if (bytes != null)
            return ArrayUtil.copyStrippedZeros(bytes);
        return defaultValue;
    }

    public static byte[] getBytes(AlgInputParams im, String attr) {
        return ((byte[]) im.get(attr));
    }

}
