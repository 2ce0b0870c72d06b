/*
 * Holds an ASN.1 INTEGER as the big-endian two's-complement bytes that BigInteger.toByteArray
 * produces. Every number-taking constructor funnels into the byte-array one, with longs passing
 * through BigInteger.valueOf first. Every reader rebuilds a BigInteger from those bytes. The
 * single-argument forms use the shared Asn1ParameterTypes instance.
 */
package com.rsa.cryptoj.cms;

import java.math.BigInteger;

/*

    // Integer derived type:
    IntegerValue -> INTEGER -- An arbitrary-precision
                            -- signed integer.
*/

public final class Asn1Integer extends Asn1Parameters {
    public Asn1Integer(final BigInteger integer) {
        this(Asn1ParameterTypes.INSTANCE, integer);
    }

    public Asn1Integer(final long integer) {
        this(Asn1ParameterTypes.INSTANCE, integer);
    }

    public Asn1Integer(final Asn1ParameterTypes type, final BigInteger integer) {
        this(type, integer.toByteArray());
    }

    public Asn1Integer(final Asn1ParameterTypes type, final long integer) {
        this(type, BigInteger.valueOf(integer));
    }
    Asn1Integer(final Asn1ParameterTypes type, final byte[] bytes) {
        super(type, bytes);
    }

    @Override
    Asn1Node2 newInstance(final Asn1Node type) {
        // Rewraps this value's content under another type, which may be a tagged one; any type
        // that is not an Asn1ParameterTypes fails the cast with ClassCastException.
        return new Asn1Integer((Asn1ParameterTypes)type, content);
    }
    public String toRadixString(final int radix) {
        return toBigInteger().toString(radix);
    }


    @Override
    public boolean equals(final Object object) {
        if (object != null && object instanceof Asn1Integer) {
            return super.equals(object);
        } else {
            return false;
        }
    }

    public BigInteger toBigInteger() {
        return new BigInteger(content);
    }

    public int toInt() {
        // intValue keeps only the low 32 bits, so out-of-range values wrap, e.g. 2^32 + 5 gives 5;
        // toLong likewise keeps the low 64 bits.
        return toBigInteger().intValue();
    }

    public long toLong() {
        return toBigInteger().longValue();
    }

    @Override
    public String toString() {
        return toBigInteger().toString();
    }
}
