/*
 * Holds a UTC instant both as milliseconds since 1970 and as broken-down fields: year, zero-based
 * month, day, hour, minute, second and millisecond. normalize derives the fields from millis with
 * a calendar in which every year divisible by 4 is a leap year, and computeMillis rebuilds millis
 * from the fields the same way. Setters store millis and then normalize, while addSeconds rebuilds
 * millis first. The getters, BCD output, 30-second step and interval truncation all read from this
 * state.
 */
package com.rsa.securidlib.crypto;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

public class ISOTime
{
  public static final SimpleTimeZone UTC = new SimpleTimeZone(0, "UTC");
  private int second;
  private int millisecond;
  private long millis;
  private int day;
  private int month;
  private int year;
  private int minute;
  private int hour;
  
  public ISOTime()
  {
    setNow();
  }
  
  /**
   * Puts the tens in the high nibble and the units in the low, so 59 becomes 0x59; only 0 to 99
   * give valid BCD, and values outside 0 to 255 return -1.
   */
  private byte toBcdByte(int inValue)
  {
    if ((inValue < 0) || (255 < inValue)) {
      return -1;
    }
    return (byte)((byte)(inValue / 10 * 16) + (byte)(inValue % 10));
  }
  
  private void storeMillis(long milliseconds)
  {
    this.millis = milliseconds;
    normalize();
  }
  
  private long getMillis()
  {
    return this.millis;
  }
  
  /**
   * Counts days first: 365 per year since 1970 plus the leap days before this year. y1 counts
   * multiples of 4 from 1972 up to this year, and leapYear removes the current year. Example: 1973
   * gives y1 = 5 / 4 = 1, so 365 * 3 + 1 = 1096 days.
   */
  private void computeMillis()
  {
    int DAYS_PER_YEAR = 365;
    int HOURS_PER_DAY = 24;
    int MINUTES_PER_HOUR = 60;
    int SECONDS_PER_MINUTE = 60;
    int MILLISECONDS_PER_SECOND = 1000;
    
    int y1 = (this.year - 1972 + 4) / 4;
    int leapYear = this.year % 4 == 0 ? 1 : 0;
    
    this.millis = (DAYS_PER_YEAR * (this.year - 1970) + (y1 - leapYear));
    
    // Cases fall through, so each adds every earlier month's length. month is zero-based, so
    // January adds nothing and March adds February's 28 plus leapYear, then 31.
    switch (this.month)
    {
    case 11: 
      this.millis += 30L;
    case 10: 
      this.millis += 31L;
    case 9: 
      this.millis += 30L;
    case 8: 
      this.millis += 31L;
    case 7: 
      this.millis += 31L;
    case 6: 
      this.millis += 30L;
    case 5: 
      this.millis += 31L;
    case 4: 
      this.millis += 30L;
    case 3: 
      this.millis += 31L;
    case 2: 
      this.millis += 28L;
      this.millis += leapYear;
    case 1: 
      this.millis += 31L;
    }
    this.millis += (this.day - 1);
    
    // Turns days into milliseconds by scaling up and adding each smaller field in turn.
    this.millis *= HOURS_PER_DAY;
    this.millis += this.hour;
    this.millis *= MINUTES_PER_HOUR;
    this.millis += this.minute;
    this.millis *= SECONDS_PER_MINUTE;
    this.millis += this.second;
    this.millis *= MILLISECONDS_PER_SECOND;
    this.millis += this.millisecond;
  }
  
  private void setNow()
  {
    Date now = new Date();
    setDate(now);
  }
  
  private void setDate(Date date)
  {
    this.millis = date.getTime();
    normalize();
  }
  
  private int getField(int field)
  {
    switch (field)
    {
    case Calendar.YEAR: 
      return this.year;
    case Calendar.MONTH: 
      return this.month;
    case Calendar.DAY_OF_MONTH: 
      return this.day;
    case Calendar.HOUR_OF_DAY: 
      return this.hour;
    case Calendar.MINUTE: 
      return this.minute;
    case Calendar.SECOND: 
      return this.second;
    case Calendar.MILLISECOND: 
      return this.millisecond;
    }
    return 0;
  }
  
  /**
   * Peels off millisecond, second, minute and hour by remainder and division, leaving whole days
   * since 1970. Adding 1 makes that a 1-based day count, from which whole years and then months
   * are subtracted. What is left is the 1-based day of the month.
   */
  private void normalize()
  {
    final int DAYS_PER_YEAR = 365;
    final int ORIGIN_YEAR = 1970;
    final int HOURS_PER_DAY = 24;
    final int MINUTES_PER_HOUR = 60;
    final int SECONDS_PER_MINUTE = 60;
    final int MILLISECONDS_PER_SECOND = 1000;
    
    long timestamp = this.millis;
    


    this.millisecond = (int)(timestamp % MILLISECONDS_PER_SECOND);
    timestamp /= MILLISECONDS_PER_SECOND;
    
    this.second = (int)(timestamp % SECONDS_PER_MINUTE);
    timestamp /= SECONDS_PER_MINUTE;
    
    this.minute = (int)(timestamp % MINUTES_PER_HOUR);
    timestamp /= MINUTES_PER_HOUR;
    
    this.hour = (int)(timestamp % HOURS_PER_DAY);
    timestamp /= HOURS_PER_DAY;
    
    timestamp += 1L;
    
    this.year = ORIGIN_YEAR;
    
    boolean found = false;
    int leapDay = 0;
    
    while (!found)
    {
      leapDay = this.year % 4 == 0 ? 1 : 0;
      
      long daysInYear = DAYS_PER_YEAR + leapDay;
      if (timestamp <= daysInYear)
      {
        found = true;
      }
      else
      {
        this.year += 1;
        timestamp -= daysInYear;
      }
    }
    this.month = 0;
    // Example: day 60 of a leap year leaves 29 after January, which is not more than 29, so month
    // 1 day 29; in other years 29 exceeds 28, giving month 2 day 1.
    if (timestamp > 31L)
    {
      timestamp -= 31L;this.month = 1;
      if (timestamp > (28 + leapDay))
      {
        timestamp -= (28 + leapDay);this.month = 2;
        if (timestamp > 31L)
        {
          timestamp -= 31L;this.month = 3;
          if (timestamp > 30L)
          {
            timestamp -= 30L;this.month = 4;
            if (timestamp > 31L)
            {
              timestamp -= 31L;this.month = 5;
              if (timestamp > 30L)
              {
                timestamp -= 30L;this.month = 6;
                if (timestamp > 31L)
                {
                  timestamp -= 31L;this.month = 7;
                  if (timestamp > 31L)
                  {
                    timestamp -= 31L;this.month = 8;
                    if (timestamp > 30L)
                    {
                      timestamp -= 30L;this.month = 9;
                      if (timestamp > 31L)
                      {
                        timestamp -= 31L;this.month = 10;
                        if (timestamp > 30L)
                        {
                          timestamp -= 30L;this.month = 11;
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    this.day = ((int)timestamp);
  }
  
  public int getEpochSeconds()
  {
    return (int)(getMillis() / 1000L);
  }
  
  public int getYear()
  {
    return getField(Calendar.YEAR);
  }
  
  /**
   * Fills century, year within century, month (1-based), day, hour, minute, second and hundredths,
   * stopping when the buffer is full. A size of 4 gives century, year, month and day. Sizes above
   * 8 leave the extra bytes zero, and a size below 2 is rejected.
   */
  public byte[] toBcdDigits(int bufferSize)
  {
    if (bufferSize <= 1) {
      throw new IllegalArgumentException("must request at least 1 digits");
    }
    byte[] buffer = new byte[bufferSize];
    
    buffer[0] = toBcdByte(getField(Calendar.YEAR) / 100);
    buffer[1] = toBcdByte(getField(Calendar.YEAR) % 100);
    if (buffer.length < 3) {
      return buffer;
    }
    buffer[2] = toBcdByte(getField(Calendar.MONTH) + 1);
    if (buffer.length < 4) {
      return buffer;
    }
    buffer[3] = toBcdByte(getField(Calendar.DAY_OF_MONTH));
    if (buffer.length < 5) {
      return buffer;
    }
    buffer[4] = toBcdByte(getField(Calendar.HOUR_OF_DAY));
    if (buffer.length < 6) {
      return buffer;
    }
    buffer[5] = toBcdByte(getField(Calendar.MINUTE));
    if (buffer.length < 7) {
      return buffer;
    }
    buffer[6] = toBcdByte(getField(Calendar.SECOND));
    if (buffer.length < 8) {
      return buffer;
    }
    buffer[7] = toBcdByte(getField(Calendar.MILLISECOND) / 10);
    
    return buffer;
  }
  
  public int getDay()
  {
    return getField(Calendar.DAY_OF_MONTH);
  }
  
  public void addSeconds(int in_seconds)
  {
    // Rebuilds millis from the fields before adding, then normalizes back into fields; a negative
    // in_seconds moves the time back.
    computeMillis();
    // Adds the given number of seconds.
    this.millis += in_seconds * 1000L;
    normalize();
  }
  
  public int getTimeStep()
  {
    // Counts 30-second steps relative to a fixed offset and keeps the low 24 bits, so a step one
    // before the offset wraps to 16777215.
    int time30sec = getEpochSeconds() / 30;
    return (time30sec - 16830720) & 0xFFFFFF;
  }
  
  public int getMonth()
  {
    return getField(Calendar.MONTH) + 1;
  }
  
  public void truncateToInterval(int intervalSeconds)
  {
    int seconds = getEpochSeconds();
    // Floors to a multiple of the interval and drops milliseconds: 125 seconds with an interval of
    // 60 gives 120. An interval of 0 throws ArithmeticException.
    seconds = seconds / intervalSeconds * intervalSeconds;
    setSeconds(seconds);
  }
  
  public int diffSeconds(ISOTime otherTime)
  {
    if (otherTime == null) {
      throw new IllegalArgumentException("cannot subtract a null ISOTime");
    }
    return getEpochSeconds() - otherTime.getEpochSeconds();
  }
  
  @Override
  public ISOTime clone()
  {
    // new ISOTime() reads the clock, but every field is overwritten below, so the copy matches
    // this one.
    ISOTime returnTime = new ISOTime();
    returnTime.millis = this.millis;
    returnTime.year = this.year;
    returnTime.month = this.month;
    returnTime.day = this.day;
    returnTime.hour = this.hour;
    returnTime.minute = this.minute;
    returnTime.second = this.second;
    returnTime.millisecond = this.millisecond;
    return returnTime;
  }
  
  public void setSeconds(int seconds)
  {
    // seconds * 1000L multiplies in long, so large second counts do not overflow int.
    storeMillis(seconds * 1000L);
    normalize();
  }
  
  public void setMillis(long milliseconds)
  {
    storeMillis(milliseconds);
    normalize();
  }
  
  public int getHour()
  {
    return getField(Calendar.HOUR_OF_DAY);
  }
}
