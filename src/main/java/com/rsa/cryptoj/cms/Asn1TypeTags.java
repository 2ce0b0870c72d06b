/*
 * Describes the OBJECT IDENTIFIER type and builds ObjectIdentifier values from a String, an int[],
 * a long[], or encoded content bytes. Any other Java input falls through to the PrimitiveType
 * behaviour. withTag yields tagged copies that keep the same universal tag argument.
 */
package com.rsa.cryptoj.cms;

/*
    // Main generic type:
    ObjectIdentifier    Type OBJECT IDENTIFIER
*/

public final class Asn1TypeTags extends PrimitiveType {
    private Asn1TypeTags() {
        super(-1, 6, 6,
                null);
    }

    private Asn1TypeTags(final int tagClass, final int form, final String name) {
        super(tagClass, form, 6, name);
    }

    @Override
    Asn1Node withTag(final int tagClass, final int form, final String name) {
        return new Asn1TypeTags(tagClass, form, name);
    }

    @Override
    Asn1Node2 newValue(final Object object) {
        if (object != null) {
            if (object instanceof String) {
                return new ObjectIdentifier(this, (String)object);
            } else if (object instanceof int[]) {
                return new ObjectIdentifier(this, (int[])object);
            } else if (object instanceof long[]) {
                return new ObjectIdentifier(this, (long[])object);
            }
        }

        return super.newValue(object);
    }

    @Override
    Asn1Node2 newValueFromBytes(final byte[] bytes) {
        // Null content is an argument error, while empty content is an encoding error reported as
        // Asn1Exception. Only non-empty content reaches RelativeOid.stripPaddingBytes, which is
        // given the whole array.
        if (bytes == null) {
            throw new IllegalArgumentException(
                "content parameter is null.");
        } else if (bytes.length <= 0) {
            throw new Asn1Exception(
                "Empty content for Object Identifier.");
        }
        return new ObjectIdentifier(
            this,
            RelativeOid.stripPaddingBytes(bytes, 0, bytes.length));
    }

    public static final Asn1TypeTags INSTANCE =
        new Asn1TypeTags(); 

    @Override
    public String toString() {
        return super.toString() + "OBJECT IDENTIFIER";
    }
}
