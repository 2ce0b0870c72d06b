/*
 * Provides the shared UTCTime type and turns content into UtcTimeValue objects. A Date is
 * formatted into a UTCTime string, and strings and decoded bytes are wrapped through fromString
 * and fromBytes.
 */
package com.rsa.cryptoj.cms;

import java.nio.charset.Charset;
import java.util.Date;

/**
 * Type class for UTCTime. Two-digit years are read as years from 1950 to 2049.
 * 
 * @see UtcTimeValue
 * 
 */
public final class UtcTimeType extends StringType
{
    public static final UtcTimeType INSTANCE = new UtcTimeType ();

    private UtcTimeType ()
    {
        // The shared instance has no tag class (-1), the reference UTCTime and the alternate type
        // name VisibleString.
        super (-1, 23, 26, "UTCTime", StringType.DEFAULT_CHARSET, "VisibleString");
    }

    private UtcTimeType (final int tagClass, final int tag, final int universalTag,
                         final String reference, final Charset charset,
                         final String alternateTypeName)
    {
        super (tagClass, tag, universalTag, reference, charset, alternateTypeName);
    }

    @Override
    Asn1Node copyWith (final int tagClass, final int tag, final String reference)
    {
        // Only tag class, tag and reference change; the copy keeps this type's universal tag,
        // charset and alternate name.
        return new UtcTimeType (tagClass, tag, getUniversalTag (), reference, this.charset,
                this.alternateName);
    }

    @Override
    Asn1Node2 createValue (final Object content)
    {
        // Null is rejected before the Date check, so it never reaches the superclass.
        if (content == null)
            throw new IllegalArgumentException ("The content parameter is null.");

        if (content instanceof Date)
            return new UtcTimeValue (this, (Date) content);

        return super.createValue (content);
    }

    @Override
    Asn1Node2 fromString (final String content)
    {
        return new UtcTimeValue (this, content);
    }

    @Override
    Asn1Node2 fromBytes (final byte[] bytes)
    {
        return new UtcTimeValue (this, bytes);
    }
}
