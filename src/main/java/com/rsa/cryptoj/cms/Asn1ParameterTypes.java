/*
 * Describes the INTEGER type and turns Java values or raw content bytes into Asn1Integer values.
 * The shared INSTANCE is untagged, and withTag makes tagged copies that keep the same universal
 * tag argument. Decoding trims redundant leading sign bytes, so the stored content is the shortest
 * two's-complement form.
 */
package com.rsa.cryptoj.cms;

import java.math.BigInteger;

/*
    // Main generic type:
    integer                INTEGER // signed integers of arbitrary size
*/

public final class Asn1ParameterTypes extends PrimitiveType {
    private Asn1ParameterTypes() {
        super(-1, 2, 2, null);
    }

    private Asn1ParameterTypes(final int tagClass, final int form, final String name) {
        super(tagClass, form, 2, name);
    }

    @Override
    Asn1Node withTag(final int tagClass, final int form, final String name) {
        return new Asn1ParameterTypes(tagClass, form, name);
    }

    @Override
    Asn1Node2 newValue(final Object object) {
        if (object != null) {
            if (object instanceof BigInteger) {
                return new Asn1Integer(this, (BigInteger)object);
            } else if (object instanceof Number) {
                // Any other Number is narrowed with longValue, so a fractional value is truncated,
                // e.g. a Double 3.7 becomes 3.
                return new Asn1Integer(this, ((Number)object).longValue());
            }
        }

        return super.newValue(object);
    }

    @Override
    Asn1Node2 newValueFromBytes(final byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("The content parameter is null.");
        } else if (bytes.length <= 0) {
            throw new Asn1Exception("Empty content for IntegerValue.");
        }

        int offset = 0;

        // Leading 0x00 bytes are skipped while the byte after them is non-negative. For example,
        // {00,00,05} ends at offset 2 and gives {05}. {00,00,80} backs up to offset 1 and gives
        // {00,80}, so the value stays +128. An all-zero input keeps one 0x00.
        if (bytes[offset] == (byte)0x00) {
            while (true) {
                if (bytes.length - ++offset <= 0) {
                    // Only 0x00 bytes; keep the last one.
                    --offset;
                    break;
                } else if (bytes[offset] != (byte)0x00) {
                    if (bytes[offset] < (byte)0x00) {
                        // Next byte is negative; leave a 0x00 prefix.
                        --offset;
                    }
                    break;
                }
            }
        } else if (bytes[offset] == (byte)0xff) {
            while (true) {
                if (bytes.length - ++offset <= 0) {
                    // Only 0xff bytes; keep the last one.
                    --offset;
                    break;
                } else if (bytes[offset] != (byte)0xff) {
                    if (bytes[offset] >= (byte)0x00) {
                        // Next byte is positive; leave a 0xff prefix.
                        --offset;
                    }
                    break;
                }
            }
        }

        return new Asn1Integer(
            this,
            ByteUtil.copyOfRange(bytes, offset, bytes.length - offset));
    }

    @Override
    public String toString() {
        return super.toString() + "INTEGER";
    }

    public static final Asn1ParameterTypes INSTANCE =
        new Asn1ParameterTypes();
}
