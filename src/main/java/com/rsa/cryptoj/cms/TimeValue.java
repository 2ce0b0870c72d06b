package com.rsa.cryptoj.cms;

import java.util.Date;

/**
 * Superclass for ASN.1 time values, which can be read back as a Date.
 */
public abstract class TimeValue extends StringValue
{
    TimeValue (final StringType type, final String content)
    {
        super (type, content);
    }

    TimeValue (final StringType type, final byte[] content)
    {
        super (type, content);
    }

    /**
     * Converts the stored time string into a Date.
     */
    public abstract Date getDate ();
}
