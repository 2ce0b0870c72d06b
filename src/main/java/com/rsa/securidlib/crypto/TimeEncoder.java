/*
 * Converts a decimal digit string, or a date formatted as yyyyMMddHHmmss in a given zone, into
 * packed BCD with two digits per byte and the first digit in the high nibble. An odd digit count
 * gets a leading zero, so "12345" becomes 0x01, 0x23, 0x45, and a date gives 7 bytes. The digit
 * map is filled on the first call.
 */
package com.rsa.securidlib.crypto;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

public class TimeEncoder
  {
    private static String[] digitStrings = { "0", "1", "2", 
	      "3", "4", "5", 
	      "6", "7", "8", "9" };
 
 private static HashMap digitBytes = new HashMap();
  
 private static void initDigitMap()
 {
  if (digitBytes.size() == 0)
   for (int i = 0; i < digitStrings.length; i++) {
    digitBytes.put(digitStrings[i], new Byte((byte)i));
   }
 }
  
 public static byte[] toBcd(String theString)
 {
  // rejects input that is not a decimal number
  Long.parseLong(theString);
  
  initDigitMap();
  
  Vector vec = new Vector();
  
  if ((theString != null) && (theString.length() > 0))
  {
   int len = theString.length();
   for (int i = 0; i < len; i++)
   {
    String theChar;
    // Both branches take exactly one character.
    if (i < len - 1) {
     theChar = theString.substring(i, i + 1);
    } else
     theChar = theString.substring(i);
    vec.add((Byte)digitBytes.get(theChar));
   }
  }
  
  int size = vec.size();
  if (size % 2 > 0)
  {
   vec.insertElementAt(digitBytes.get("0"), 0);
   ++size;
  }
  int numBytes = size / 2;
  byte[] bytes = new byte[numBytes];
  for (int i = 0; i < numBytes; i++)
  {
   byte msb = ((Byte)vec.elementAt(0 + i * 2)).byteValue();
   byte lsb = ((Byte)vec.elementAt(0 + i * 2 + 1)).byteValue();
   
   bytes[i] = ((byte)(lsb + msb * 16));
  }
  return bytes;
 }
  
 public static byte[] toBcd(Date theDate, TimeZone tz)
 {
  SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
  
  formatter.setTimeZone(tz);
  
  String output = formatter.format(theDate);
  
  return toBcd(output);
 }
}
