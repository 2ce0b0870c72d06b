/*
 * Describes the ASN.1 NULL type and produces Asn1NullParameters values for it from a null Java
 * value or from empty content bytes. withTag builds tagged copies that keep the same universal tag
 * argument.
 */
package com.rsa.cryptoj.cms;

/*

    // Null derived types:
    null -> NULL -- A data type with no value
*/
public final class NullType extends PrimitiveType {
    static final long serialVersionUID = 0L;

    private NullType() {
        super(-1, 5, 5, null);
    }

    private NullType(final int tagClass, final int form, final String name) {
        super(tagClass, form, 5, name);
    }

    @Override
    Asn1Node withTag(final int tagClass, final int form, final String name) {
        return new NullType(tagClass, form, name);
    }

    @Override
    Asn1Node2 newValue(final Object object) {
        // Only a null Java object maps to NULL; any other object is left to PrimitiveType.
        if (object == null) {
            return new Asn1NullParameters(this);
        } else {
            return super.newValue(object);
        }
    }

    @Override
    Asn1Node2 newValueFromBytes(final byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("The content parameter is null.");
        } else if (bytes.length > 0) {
            throw new Asn1Exception("NullValue content was not empty. (" +
                bytes.length + " bytes)");
        } else {
            return new Asn1NullParameters(this);
        }
    }

    @Override
    public String toString() {
        return super.toString() + "NULL";
    }

    public static final NullType INSTANCE =
        new NullType();
}
