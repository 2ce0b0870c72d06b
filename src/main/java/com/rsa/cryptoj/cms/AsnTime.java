/*
 * Holds an ASN.1 GeneralizedTime value as text and converts between that text and java.util.Date.
 * formatDate writes UTC with millisecond precision and trims trailing fraction zeros. parseTime
 * accepts a Z suffix, a signed four-digit offset, or no suffix. It first normalises the fraction
 * to exactly three digits so one SimpleDateFormat pattern fits. Equality and hashing go through
 * the parsed Date, so two spellings of the same instant are equal.
 */
package com.rsa.cryptoj.cms;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

public final class AsnTime extends TimeValue  {

    private static final String BASIC_PATTERN = "yyyyMMddHHmmss";
    private static final String FRACTION_PATTERN = ".SSS";

    private static final String ZULU_SUFFIX_PATTERN = "'Z'";

    private static final String ZULU_SUFFIX = "Z";
    
    // Mixed patterns:
    private static final String FRACTION_FORMAT_PATTERN = BASIC_PATTERN + FRACTION_PATTERN;
    /**
     * The quoted 'Z' is a literal suffix read with a UTC zone, whereas the bare Z in
     * OFFSET_FRACTION_PATTERN parses a numeric offset such as +0130.
     */
    private static final String ZULU_FRACTION_PATTERN = FRACTION_FORMAT_PATTERN + ZULU_SUFFIX_PATTERN;
    private static final String OFFSET_FRACTION_PATTERN = FRACTION_FORMAT_PATTERN + "Z";

    private static final int BASIC_LENGTH =
                BASIC_PATTERN.length();

    private static final int FRACTION_LENGTH =
                FRACTION_PATTERN.length();

    private static final int FULL_LENGTH =
                BASIC_LENGTH + FRACTION_LENGTH;

    /**
     * This is the length of a numeric offset suffix: a sign plus four digits.
     */
    private static final int OFFSET_LENGTH = 5;
    
    private static final String INVALID_FORMAT_MESSAGE =
        "Invalid GeneralizedTime string: ";
    
    private static final int MIN_LENGTH = BASIC_LENGTH;

    public AsnTime(final GeneralizedTimeType type, final byte[] bytes) {
        super(type, bytes);
    }

    public AsnTime(final GeneralizedTimeType type, final Date date) {
        super(type, formatDate(date));
    }

    public AsnTime(final GeneralizedTimeType type, final String timeString) {
        super(type, timeString);
    }

    public AsnTime(final byte[] bytes) {
        super(GeneralizedTimeType.INSTANCE, bytes);
    }

    public AsnTime(final Date date) {
        super(GeneralizedTimeType.INSTANCE, formatDate(date));
    }

    public AsnTime(final String timeString) {
        super(GeneralizedTimeType.INSTANCE, timeString);
    }

    static String formatDate(final Date date) {
        final DateFormat format = new SimpleDateFormat(ZULU_FRACTION_PATTERN);
        format.setTimeZone(new SimpleTimeZone(0, "UTC"));
        final StringBuffer buffer = new StringBuffer(format.format(date));
        // Starts at the last millisecond digit (index 17) and deletes zeros back toward the dot at
        // index 14, so .500 becomes .5. For .000, only the dot is left, and the next step removes
        // it, putting the Z right after the seconds.
        int i = FULL_LENGTH - 1;
        while (i > MIN_LENGTH && buffer.charAt(i) == '0') {
            buffer.deleteCharAt(i--);
        }
        if (i == MIN_LENGTH) {
            buffer.deleteCharAt(i);
        }
        return buffer.toString();
    }

    static Date parseTime(final String time) {
        final StringBuffer buffer = new StringBuffer(time);
        int i = buffer.length();
        final DateFormat format;

        // i marks the end of the date-and-fraction part, before any suffix; with no suffix, the
        // format uses the JVM default time zone.
        if (buffer.charAt(i - 1) == 'Z') {
            i -= 1;
            format = new SimpleDateFormat(ZULU_FRACTION_PATTERN);
            format.setTimeZone(new SimpleTimeZone(0, "UTC"));
        } else if (buffer.charAt(i - OFFSET_LENGTH) == '+' ||
            buffer.charAt(i - OFFSET_LENGTH) == '-') {

            i -= OFFSET_LENGTH;
            format = new SimpleDateFormat(OFFSET_FRACTION_PATTERN);
        } else {
            format = new SimpleDateFormat(FRACTION_FORMAT_PATTERN);
        }

        // Forces exactly three fraction digits. No fraction gets .000. More than three digits are
        // cut without rounding, so .12345 becomes .123. One or two digits are padded with zeros
        // inserted before the suffix, so .5 becomes .500.
        if (i == MIN_LENGTH) {
            buffer.insert(i, ".000");
        } else if (i > MIN_LENGTH + FRACTION_LENGTH) {
            buffer.delete(MIN_LENGTH + FRACTION_LENGTH, i);
        } else if (i < MIN_LENGTH + FRACTION_LENGTH) {
            while (i++ < MIN_LENGTH + FRACTION_LENGTH) {
                buffer.insert(i - 1, '0');
            }
        }

        try {
            return format.parse(buffer.toString());
        } catch (final ParseException e) {
            throw new Asn1Exception(INVALID_FORMAT_MESSAGE + time, e);
        }
    }

    @Override
    Asn1Node2 newInstance(final Asn1Node type) {
        return new AsnTime((GeneralizedTimeType)type, content);
    }

    @Override
    public boolean equals(final Object object) {
        if (object == null || (object.getClass() != AsnTime.class)) {
            return false;
        } else if (super.equals(object)) {
            return true;
        } else {
            final AsnTime time = (AsnTime)object;
            return getDate().equals(time.getDate());
        }
    }

    @Override
    public Date getDate() {
        // Re-parses the text on every call, so malformed text surfaces here, and in equals and
        // hashCode, as Asn1Exception.
        return parseTime(toString());
    }

    @Override
    public int hashCode() {
        return getDate().hashCode();
    }
}
