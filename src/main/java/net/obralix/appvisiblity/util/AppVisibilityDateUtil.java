package net.obralix.appvisiblity.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class AppVisibilityDateUtil {

  /**
   * SSS prints the milliseconds field. z prints a zone name such as "UTC".
   */
  public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSz";
  public static final String TIME_ZONE = "UTC";

  /**
   * Returns an UTC {@String} formatted date for a given {@long} time.
   * Date format is yyyy-MM-dd'T'HH:mm:ss.SSSz.
   * @param time time in {long} to be formatted.
   * @return UTC formatted date for the given time.
   */
    public static String getUTCDateInStringFormat(long time) {
      TimeZone timeZone = TimeZone.getTimeZone(TIME_ZONE);
      // A new formatter is created per call because SimpleDateFormat is not thread-safe. Digits
      // follow the device's default locale.
      SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
      sdf.setTimeZone(timeZone);
      Date date = new Date(time);
      return sdf.format(date);
    }

  /**
   * Returns the date formatted in the default time zone for a given {@long} time.
   * Date format is yyyy-MM-dd'T'HH:mm:ss.SSSz.
   * @param time time in {long} to be formatted.
   * @return formatted date in the default time zone for the given time.
   */
    public static String getDefaultDateInStringFormat(long time) {
      TimeZone timeZone = TimeZone.getDefault();
      SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
      sdf.setTimeZone(timeZone);
      Date date = new Date(time);
      return sdf.format(date);
    }

  /**
   * Returns a value from 0 to bound-1. bound must be positive or Random.nextInt throws
   * IllegalArgumentException.
   */
  public static int getRandomInteger(int bound) {
    Random aRandom = new Random();
    return aRandom.nextInt(bound);
  }
}
