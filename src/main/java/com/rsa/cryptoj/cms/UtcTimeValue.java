package com.rsa.cryptoj.cms;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * ASN.1 UTCTime value
 * 
 * <p>
 * The accepted forms are YYMMDDHHMMZ, YYMMDDHHMMSSZ, YYMMDDHHMM followed by a
 * '+' or '-' UTC offset of four digits (hhmm), and YYMMDDHHMMSS followed by such
 * an offset. Two-digit years are read as years from 1950 to 2049.
 * 
 * <p>
 * Strings that do not conform to these rules generate an Asn1Exception when
 * their date is requested.
 * 
 * 
 * The universal type is UtcTimeType, primitive.
 * 
 * 
 * @see UtcTimeType
 * 
 */
public final class UtcTimeValue extends TimeValue
{
    private static final String SHORT_PATTERN = "yyMMddHHmm";

    private static final String SECONDS_PATTERN = "ss";

    private static final String ZULU_LITERAL = "'Z'";

    private static final String ZULU_CHAR = "Z";

    /**
     * The length of the trailing "Z" in the Zulu forms.
     */
    private static final int SHORT_BASE_FLAG = 1;

    /**
     * The length of a sign plus four offset digits, as in "+0130".
     */
    private static final int OFFSET_FLAG = 5;

    private static final String ZULU_SHORT_PATTERN = SHORT_PATTERN + ZULU_LITERAL;

    private static final String ZULU_LONG_PATTERN = SHORT_PATTERN + SECONDS_PATTERN
            + ZULU_LITERAL;

    private static final String OFFSET_SHORT_PATTERN = SHORT_PATTERN + "Z";

    private static final String OFFSET_LONG_PATTERN = SHORT_PATTERN + SECONDS_PATTERN
            + "Z";

    private static final String INVALID_MESSAGE = "Invalid UTCTime string: ";

    /**
     * Start of the two-digit year window used by set2DigitYearStart, so years run from 1950 to
     * 2049.
     */
    private static final Date CENTURY_START = new Date (-631152000000L);

    private static final int BASE_LENGTH = SHORT_PATTERN.length ();

    private static final int SECONDS_LENGTH = SECONDS_PATTERN.length ();

    /**
     * 10 + 1 = 11 characters, as in "4912312359Z".
     */
    private static final int ZULU_SHORT_LENGTH = BASE_LENGTH + SHORT_BASE_FLAG;

    private static final int ZULU_LONG_LENGTH = BASE_LENGTH + SECONDS_LENGTH
            + SHORT_BASE_FLAG;

    private static final int OFFSET_SHORT_LENGTH = BASE_LENGTH + OFFSET_FLAG;

    /**
     * 10 + 2 + 5 = 17 characters, as in "491231235959+0130".
     */
    private static final int OFFSET_LONG_LENGTH = BASE_LENGTH + SECONDS_LENGTH
            + OFFSET_FLAG;

    private static final SimpleTimeZone UTC_ZONE = new SimpleTimeZone (0, "UTC");

    /**
     * Creates a UtcTimeValue with the given content.
     * 
     * @param value
     *            the UTCTime encoded string
     */
    public UtcTimeValue (final UtcTimeType type, final String value)
    {
        super (type, value);
    }

    /**
     * Creates a UtcTimeValue from a Date. The date will be encoded as a UTC time
     * string, during construction and that string will be returned by the
     * {@link #toString} method.
     * 
     * @param date
     *            the date to encode as a UtcTimeValue.
     */
    public UtcTimeValue (final UtcTimeType type, final Date date)
    {
        super (type, formatDate (date));
    }

    UtcTimeValue (final UtcTimeType type, final byte[] bytes)
    {
        super (type, bytes);
    }

    public UtcTimeValue (final String value)
    {
        super (UtcTimeType.INSTANCE, value);
    }

    public UtcTimeValue (final Date date)
    {
        super (UtcTimeType.INSTANCE, formatDate (date));
    }

    public UtcTimeValue (final byte[] bytes)
    {
        super (UtcTimeType.INSTANCE, bytes);
    }

    /**
     * Always writes the seconds form in UTC, so the output is 13 characters, such as
     * "491231235959Z".
     */
    static String formatDate (final Date date)
    {
        DateFormat sdf = new SimpleDateFormat (ZULU_LONG_PATTERN);
        sdf.setTimeZone (UTC_ZONE);

        return sdf.format (date);
    }

    static Date parseDate (final String content)
    {
        SimpleDateFormat sdf;
        // The form is chosen by length alone; content of the right length but wrong layout fails
        // in parse.
        final int length = content.length ();
        if (length == ZULU_SHORT_LENGTH) {
            sdf = new SimpleDateFormat (ZULU_SHORT_PATTERN);
            sdf.setTimeZone (UTC_ZONE);
        } else if (length == ZULU_LONG_LENGTH) {
            sdf = new SimpleDateFormat (ZULU_LONG_PATTERN);
            sdf.setTimeZone (UTC_ZONE);
        } else if (length == OFFSET_SHORT_LENGTH) {
            // Without a UTC zone set, the "Z" pattern letter reads the numeric offset from the
            // text.
            sdf = new SimpleDateFormat (OFFSET_SHORT_PATTERN);
        } else if (length == OFFSET_LONG_LENGTH) {
            sdf = new SimpleDateFormat (OFFSET_LONG_PATTERN);
        } else
            throw new Asn1Exception (INVALID_MESSAGE + content);

        sdf.set2DigitYearStart (CENTURY_START);
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields such as month 13 roll
            // over rather than fail.
            return sdf.parse (content);
        } catch (final ParseException ex) {
            throw new Asn1Exception (INVALID_MESSAGE + content, ex);
        }
    }

    @Override
    Asn1Node2 withType (final Asn1Node type)
    {
        return new UtcTimeValue ((UtcTimeType) type, this.content);
    }

    public boolean equals (final Object obj)
    {
        // Equal text is equal at once; otherwise two strings in different forms are equal when
        // they name the same instant.
        if (obj == null || obj.getClass () != UtcTimeValue.class)
            return false;

        if (super.equals (obj))
            return true;

        final UtcTimeValue time = (UtcTimeValue) obj;
        return getDate ().equals (time.getDate ());
    }

    @Override
    public Date getDate ()
    {
        // Parses again on every call, so invalid content throws here, in equals and in hashCode.
        return parseDate (toString ());
    }

    public int hashCode ()
    {
        // Hashes the instant, not the text, in line with equals.
        return getDate ().hashCode ();
    }
}
