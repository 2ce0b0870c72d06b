/*
 * Represents the ASN.1 ENUMERATED type. It makes instances from Java numbers or from content
 * octets, and trims redundant leading sign bytes while decoding. INSTANCE is the shared entry
 * point, and createInstance yields retagged copies.
 */
package com.rsa.cryptoj.cms;

import java.math.BigInteger;

public final class EnumeratedValue extends PrimitiveType {

    public static final EnumeratedValue INSTANCE = new EnumeratedValue();

    // Constructors
    private EnumeratedValue() {

        this(-1, 10, null);
    }

    private EnumeratedValue(int tagClass, int tag, String tagName) {

        super(tagClass, tag , 10, tagName);
    }

    @Override
    Asn1Node createInstance(int tagClass, int tag, String tagName) {

        return new EnumeratedValue(tagClass, tag, tagName);
    }

    @Override
    Asn1Node2 fromObject(Object object) {

        // A BigInteger is kept exact, while any other Number goes through longValue, so a Double
        // 2.7 becomes 2. Null and all other types fall through to the superclass.
        if (object != null) {

            if (object instanceof BigInteger) {

                return new EnumeratedInstance (this, (BigInteger) object);

            } else if (object instanceof Number) {

                return new EnumeratedInstance(this, ((Number) object).longValue());
            }
        }

        return super.fromObject(object);
    }

    @Override
    Asn1Node2 decode(byte[] bytes) {

        if (bytes == null) {

            throw new IllegalArgumentException("The content parameter is null.");
        }

        // offset starts past the first byte. Each case leaves it one beyond the first byte to
        // keep, and the shared decrement below turns that into the start index.
        int offset = 1;

        if (bytes.length <= 0) {

            throw new Asn1Exception("Empty content for EnumeratedValue.");
        }

        // Strip redundant leading 0x00 / 0xFF bytes, keeping the sign.
        switch (bytes[0]) {
            case 0x00: {
                while (bytes.length - offset > 0 && bytes[offset++] == 0x00) {
                    /*keep looping*/
                }

                // If the first non-zero byte has its top bit set, one 0x00 must stay as the sign
                // byte: {00,00,80} keeps {00,80}, while {00,00,05} keeps only {05}.
                if (bytes[offset - 1] < 0) {

                    offset--;
                }

                break;
            }

            case (byte) 0xFF: {
                while (bytes.length - offset > 0 && bytes[offset++] == (byte) 0xFF) {
                    /*keep looping*/
                }

                // Likewise {FF,FF,80} keeps {80}, but {FF,7F} keeps both bytes so the value stays
                // negative.
                if (bytes[offset - 1] >= 0) {

                    offset--;
                }

                break;
            }
            default:
                break;
        }

        offset--;

        return new EnumeratedInstance(this, ByteUtil.copyOfRange(bytes, offset, bytes.length - offset));
    }

    
    @Override
    public String toString() {

        return super.toString() + "ENUMERATED";
    }
}
