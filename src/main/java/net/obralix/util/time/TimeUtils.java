/*
 * Stateless helpers that format epoch milliseconds as timestamps and pick random integers.
 */
package net.obralix.util.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class TimeUtils {
    /**
     * Uses the device zone with millisecond precision and appends the zone's short name, as in
     * 2024-05-01T09:30:00.000CET.
     */
    public static String formatLocalTime(long time) {
        TimeZone tz = TimeZone.getDefault();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz", Locale.getDefault());
        formatter.setTimeZone(tz);
        Date date = new Date(time);
        return formatter.format(date);
    }

    /**
     * Same pattern pinned to UTC, so the text always ends in UTC whatever the device zone.
     */
    public static String formatUtcTime(long time) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz", Locale.getDefault());
        formatter.setTimeZone(tz);
        Date date = new Date(time);
        return formatter.format(date);
    }

    /**
     * Returns 0 through max minus 1. A max of zero or less makes nextInt throw
     * IllegalArgumentException.
     */
    public static int randomInt(int max) {
        return new Random().nextInt(max);
    }
}
