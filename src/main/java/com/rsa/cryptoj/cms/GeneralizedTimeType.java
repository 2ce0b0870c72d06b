/*
 * Describes GeneralizedTime as an ASCII character-string type and builds AsnTime values from a
 * Date, a String or raw bytes. A Date is formatted at once by AsnTime.formatDate. Nothing in this
 * type checks text or bytes; AsnTime parses them in getDate, equals and hashCode.
 */
package com.rsa.cryptoj.cms;

import java.nio.charset.Charset;
import java.util.Date;

/**
 * ASN.1 GeneralizedTime type, encoded as a VisibleString.
 *
 */
public final class GeneralizedTimeType extends CharacterStringType {
    private GeneralizedTimeType() {
        super(-1, 24, 26,
                "GeneralizedTime", ASCII_CHARSET, "VisibleString");
    }

    private GeneralizedTimeType(final int tagClass, final int form,
            final int universalTag, final String typeName,
            final Charset charset, final String charsetName) {
        super(tagClass, form, universalTag, typeName, charset, charsetName);
    }

    @Override
    Asn1Node withTag(final int tagClass, final int form, final String typeName) {
        // Tagged copies keep this type's universal tag, charset and charset name.
        return new GeneralizedTimeType(tagClass, form, getUniversalTag(),
                typeName, charset, charsetName);
    }

    @Override
    Asn1Node2 newValue(final Object object) {
        if (object == null) {
            throw new IllegalArgumentException("The content parameter is null.");
        }

        if (object instanceof Date) {
            return new AsnTime(this, (Date)object);
        }

        return super.newValue(object);
    }

    @Override
    Asn1Node2 newValueFromBytes(final byte[] bytes) {
        return new AsnTime(this, bytes);
    }

    @Override
    Asn1Node2 newValueFromString(final String string) {
        return new AsnTime(this, string);
    }

    public static final GeneralizedTimeType INSTANCE =
        new GeneralizedTimeType();
}
