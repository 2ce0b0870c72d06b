package com.rsa.cryptoj.cms;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A Relative-OID value.  The content octets hold the sub-identifiers, each encoded
 * in base 128 with the top bit set on every octet but the last.
 */
public final class RelativeOid extends Asn1Parameters
{
  /**
   * Mask applied to the integer value of each octet of an encoded sub-identifier to get the value bits
   */
  private static final int SUBID_VALUE_MASK = 0x7F;

  /**
   * Bit set on each octet of an encoded sub-identifier except the final one,
   * indicating that more octets of the sub-identifier follow.
   */
  private static final int SUBID_CONTINUATION_BIT = 0x80;

  /**
   * Creates a Relative-OID value with the given type and
   * content octets.
   *
   * @param tagClass  The type to use.
   * @param content   The entire content of the object value.
   */
  RelativeOid(TagClass tagClass, byte[] content)
  {
    super(tagClass, content);
  }

  /**
   * Creates a Relative-OID value from an OID string
   * in dot notation, such as: "1.5.6.2".
   *
   * @param oidString        The OID string.
   */
  public RelativeOid(String oidString)
  {
    this(TagClass.UNIVERSAL, oidString);
  }

  /**
   * Creates a Relative-OID value of the given type from an OID string
   * in dot notation, such as: "1.5.6.2".
   *
   * @param tagClass         The type to use for the OID.
   * @param oidString        The OID string.
   */
  public RelativeOid(TagClass tagClass, String oidString)
  {
    this(tagClass, parseDottedString(oidString));
  }

  /**
   * Creates a Relative-OID value from the sub-identifiers.
   *
   * @param subIdentifiers The sub-identifiers.
   */
  public RelativeOid(long[] subIdentifiers)
  {
    this(TagClass.UNIVERSAL, subIdentifiers);
  }

  /**
   * Creates a Relative-OID value of the given type from the sub-identifiers.
   *
   * @param clazz          The type to use.
   * @param subIdentifiers The sub-identifiers.
   *
   * @throws Asn1Exception for invalid inputs.
   *
   */
  public RelativeOid(TagClass clazz, long[] subIdentifiers)
  {
    this(clazz, encodeSubIdentifiers(subIdentifiers));
  }

  /**
   * Creates a Relative-OID value of the given type from an array of integer
   * sub-identifiers.
   *
   * @param tagClass       The type to use.
   * @param intIdentifiers The sub-identifiers as an array of integers.
   */
  public RelativeOid(TagClass tagClass, int[] intIdentifiers)
  {
    this(tagClass, ByteUtil.toLongArray(intIdentifiers));
  }


  /**
   * Creates a Relative-OID value from an array of integer
   * sub-identifiers.
   *
   * @param intIdentifiers The sub-identifiers as an array of integers.
   */
  public RelativeOid(int[] intIdentifiers)
  {
    this(ByteUtil.toLongArray(intIdentifiers));
  }

  /**
   * Returns the number of octets needed to encode the given sub-identifier.
   *
   * @param x    The sub-identifier.
   *
   * @return     The number of octets of its encoding.
   *
   * @throws Asn1Exception if the argument is negative
   */
  static int octetCount(long x)
  {
    // Negative values are rejected here, so encodeSubIdentifiers throws before any octet is
    // written.
    if (x < 0)
    {
      throw new Asn1Exception("Negative sub-identifier specified for object identifier: "+x);
    }

    if (x == 0)
    {
      // 0 is represented as a single octet containing 0
      return 1;
    }
    else
    {
      // Must agree with the octets writeSubIdentifier emits, because encodeSubIdentifiers sizes
      // its buffer from these counts and does no bounds check of its own.
      return 1+ByteUtil.bitLength(x)/7;
    }
  }

  /**
   * Counts the number of encoded sub-identifiers in a sequence, and returns the count.
   *
   * @param buf    The encoded sub-identifiers
   *
   * @return  The number of sub-identifiers.
   *
   * @throws Asn1Exception when the sub-identifiers are malformed.
   */
  static int countSubIdentifiers(byte[] buf)
  {
    int subIdCount=0;
    int last = -1;

    // An octet with the top bit clear (non-negative as a byte) ends a sub-identifier, so the count
    // is the number of such octets. For example, 0x81 0x00 0x05 holds two sub-identifiers.
    for (int pos=0; buf.length-pos>0; pos++)
    {
      last = buf[pos];
      if (last >= 0 )
      {
        // If the sign bit is not set, this is not a continuation octet.
        // So, increase the count.
        ++subIdCount;
      }
    }

    // This also rejects content whose final octet still has the continuation bit set.
    if (last < 0)
    {
      // The last one was an incomplete continuation
      throw new Asn1Exception("Object identifier has invalid content.");
    }
    return subIdCount;
  }

  /**
   * Writes the encoded sub-identifier into a byte array.
   *
   * @param buf       The buffer to write to.
   *
   * @param start     Where to start writing to the buffer
   *
   * @param sub       A number representing a sub-identifier.
   *
   * @return The position following the last byte written.
   */
  static int writeSubIdentifier(byte[] buf, int start, long sub)
  {
    // The number of times to shift right to get subsequent octets
    int shift = (sub == 0) ? 0 : 7*(ByteUtil.bitLength(sub)/7);


    int pos = start;
    // The caller must supply room for octetCount(sub) octets from start.
    for (;shift > 0;  pos++)
    {
      // All but the final octet of the identifier have the top bit set
      buf[pos] = (byte)(SUBID_CONTINUATION_BIT |
                  ((sub >>> shift) & SUBID_VALUE_MASK));
      shift -= 7;
    }

    // The final octet holds the lowest seven bits
    buf[pos] = (byte)((sub >>> shift) & SUBID_VALUE_MASK);
    ++pos;
    return pos;
  }

  /**
   * Reads an encoded sub-identifier from the buffer at the specified position
   * and stores the value in the given array.
   * Returns the number of octets the encoded sub-identifier occupied in the buffer.
   *
   * @param buf          The buffer to read from.
   *
   * @param pos          Where to read in the buffer
   * @param toLongArray  an array to copy the identifier into
   * @param place        the index in the array to copy the identifier into
   *
   * @return The number of bytes read.
   */
  static int readSubIdentifier(byte[] buf,
                               int pos,
                               long[] toLongArray,
                               int place)
  {
    // offset counts octets consumed from pos and is the return value.
    int offset=0;
    long sub = 0;
    boolean more;

    while (buf.length-pos>0)
    {
      byte b = buf[pos+offset];
      ++offset;
      // Each octet contributes its low seven bits, most significant group first. For example, 0x81
      // 0x05 gives (1 << 7) | 5 = 133.
      sub = (sub << 7) | (b & SUBID_VALUE_MASK);
      more = (b < 0);
      if ( !more )
      {
        toLongArray[place] = sub;
        return offset;
      }
    }
    throw new Asn1Exception("Object identifier has invalid content.");
  }

  /**
   * Returns a copy of the contents of the given buffer without the leading 0x80
   * octets of each sub-identifier.
   *
   *
   * @param buf    the bytes to strip leading octets from
   *
   * @return The stripped bytes
   */
  static ByteBuffer stripPadding(ByteBuffer buf)
  {
    // Counting on a duplicate leaves buf's position untouched for the copy loop below.
    int byteCount = countContentBytes(buf.duplicate());
    ByteBuffer stripped = ByteBuffer.allocate(byteCount);

    // Required to start the loop.  Causes an exception if buf is
    // length 0.
    int orig = -1;
    boolean needSubident = true;

    // Leading 0x80 octets carry no value bits, so dropping them keeps each sub-identifier's value.
    while (buf.hasRemaining())
    {
      orig = buf.get();
      if (needSubident &&
          orig == (byte)SUBID_CONTINUATION_BIT)
      {
        // Ignore leading null octets
        continue;
      }
      else
      {
        // The sub-identifier always starts with non-leading null octet
        needSubident = false;

        // The original content byte is written to the new array
        stripped.put((byte)orig);

        if (orig >= 0)
        {
          // If the value is positive, at the last one of the sub ident.
          // The next one will be the first one of the next sub-identifier
          // and not a leading null octet
          needSubident = true;
        }
      }
    }

    if (orig < 0)
    {
      // The last one was a continuation octet of an incomplete identifier
      throw new Asn1Exception("Object identifier has invalid content.");
    }

    // The copy loop and countContentBytes skip the same octets, so the allocated buffer is filled
    // exactly.
    assert !stripped.hasRemaining();
    ((Buffer)stripped).rewind();
    // Rewound so the caller reads from the first stripped octet.
    return stripped;
  }

  /**
   * Returns a copy of the given range of bytes without the leading 0x80
   * octets of each sub-identifier.
   *
   * @param orig         The array to read from.
   * @param start        The start of the range
   * @param end          The end of the range
   *
   * @return The stripped bytes.
   */
  static byte[] stripPaddingBytes(byte[] orig, int start, int end)
  {
    boolean prevLeading = true;
    byte b = -1;

    // Sized by the same skipping rule as the loop below, which the assert at the end checks.
    byte[] stripped = new byte[countRangeContentBytes(orig, start, end)];
    int index = 0;

    while (end-start>0)
    {
      b = orig[start++];
      if (prevLeading &&
          b == (byte)SUBID_CONTINUATION_BIT)
      {
        // Ignore leading null octets
        continue;
      }

      // The sub-identifier always starts with non-leading null octet
      prevLeading = false;
      stripped[index++]=b;
      if ( b>=0 )
      {
        // If the value is positive, at the last one of the sub ident.
        // The next one will be the first one of the next sub-identifier
        // and not a leading null octet
        prevLeading = true;
      }
    }

    if (b < 0)
    {
      // The last one was a continuation octet of an incomplete identifier
      throw new Asn1Exception("Object identifier has invalid content.");
    }

    assert index == stripped.length;
    return stripped;
  }

  /**
   * Narrows each sub-identifier to an integer.
   *
   * @param longs   The sub-identifiers as longs
   *
   * @return An integer array containing the sub-identifiers.
   */
  static int[] toIntArray(long[] longs)
  {
    // The (int) cast keeps only the low 32 bits. For example, 4294967297L becomes 1.
    int[] ints = new int[longs.length];
    for (int i=0; i < longs.length; i++)
    {
      ints[i] = (int)longs[i];
    }
    return ints;
  }

  /**
   * Counts and returns the number of significant bytes in a byte buffer.  Leading
   * null octets are not included in the count.
   *
   * @param buf  The buffer containing the context bytes
   *
   * @return     The number of bytes remaining in the buffer when leading bytes
   *             consisting of all nulls are skipped
   */
  static int countContentBytes(ByteBuffer buf)
  {
    // buf's position is advanced to its limit. stripPadding passes a duplicate for this reason.
    int contentBytes = 0;
    // Required to start the loop.  Causes an exception if buf is
    // length 0.
    int orig = -1;
    boolean needSubident = true;

    while (buf.hasRemaining())
    {
      orig = buf.get();
      if ( needSubident &&
           orig == (byte)SUBID_CONTINUATION_BIT)
      {
        // Ignore leading null octets
        continue;
      }
      else
      {
        // The sub-identifier always starts with non-leading null octet
        needSubident = false;
        ++contentBytes;
        if (orig >= 0)
        {
          // If the value is positive, at the last one of the sub ident.
          // The next one will be the first one of the next sub-identifier
          // and not a leading null octet
          needSubident = true;
        }
      }
    }

    if (orig < 0)
    {
      // The last one was a continuation octet of an incomplete identifier
      throw new Asn1Exception("Object identifier has invalid content.");
    }

    return contentBytes;
  }

  /**
   * Counts and returns the number of significant bytes in a byte array.  Leading
   * null octets are not included in the count.
   *
   * @param buf  The array containing the context bytes
   *
   * @return     The number of bytes remaining in the starting position to the
   *             end when leading bytes consisting of all nulls are skipped
   */
  static int countRangeContentBytes(byte[] buf, int start, int end)
  {
    boolean prevLeading = true;
    byte b = -1;
    int contentBytes = 0;

    while (end-start>0)
    {
      b = buf[start++];
      if ( prevLeading &&
           b == (byte)SUBID_CONTINUATION_BIT)
      {
        // Ignore leading null octets
        continue;
      }
      else
      {
        // The sub-identifier always starts with non-leading null octet
        prevLeading = false;
        ++contentBytes;
        if ( b>=0 )
        {
          // If the value is positive, at the last one of the sub ident.
          // The next one will be the first one of the next sub-identifier
          // and not a leading null octet
          prevLeading = true;
        }
      }
    }

    if (b < 0)
    {
      // The last one was a continuation octet of an incomplete identifier
      throw new Asn1Exception("Object identifier has invalid content.");
    }

    return contentBytes;
  }


  /**
   * Gets an OID string of dotted values from the
   * values passed in.
   *
   * @param subIds    The sub-identifiers
   *
   * @return The sub-identifiers separated by dots.
   *
   */
  static String toDottedString(long[] subIds)
  {
    String dotString = "";
    for (int i=0; i<subIds.length; i++)
    {
      if ( i>0 )
      {
        dotString = dotString+"."; // separator for next value
      }
      dotString = dotString + subIds[i];
    }
    return dotString;
  }

  /**
   * Parses an OID in dot separated strings
   *
   * @param oidString    The string form of the OID, "0.3.4.2"
   *
   * @return A long array containing the sub-identifiers.
   *
   */
  static long[] parseDottedString(String oidString)
  {
    // The limit -1 keeps trailing empty parts, so "1.2." and "" fail in parseLong instead of being
    // silently shortened. Negative numbers parse here but are rejected later by octetCount when
    // encoded.
    String[] subStrings = oidString.split("\\.", -1);

    long[] subIds = new long[subStrings.length];

    try
    {
      for (int i = 0; i < subIds.length; i++)
      {
        subIds[i] = Long.parseLong(subStrings[i]);
      }
    }
    catch (NumberFormatException nfe)
    {
      throw new Asn1Exception("Incorrectly formatted object identifier string.");
    }
    return subIds;
  }

  /**
   * Decodes the sub-identifiers in the given content octets.
   *
   * @return An array of sub-identifiers represented by the bytes.
   *
   * @throws Asn1Exception if the sub-identifiers are malformed.
   */
  private static long[] decodeSubIdentifiers( byte[] buf )
  {
    // Counting first validates the final octet and sizes the result exactly.
    long[] vals = new long[countSubIdentifiers(buf)];

    int pos = 0, ctr = 0;
    while (buf.length-pos>0)
    {
      pos += readSubIdentifier(buf, pos, vals, ctr);
      ++ctr;
    }

    return vals;
  }

  /**
   * Reads the bytes of a buffer, sized by its capacity, into an array.
   *
   *
   * @param byteBuffer The byte buffer to read
   *
   */
  static byte[] toByteArray(ByteBuffer byteBuffer)
  {
    // Reads capacity() bytes from the current position. The buffer must be at position 0 with its
    // limit at capacity, or get throws BufferUnderflowException.
    byte[] bytes = new byte[byteBuffer.capacity()];
    byteBuffer.get(bytes);
    return bytes;
  }

  /**
   * Encodes sub-identifiers.
   *
   * @param subIdentifiers a list of sub identifiers
   *
   * @return A byte array containing the encoding of the identifiers
   *
   */
  private static byte[] encodeSubIdentifiers(long[] subIdentifiers)
  {
    // A null array is an argument error, while an empty one is an ASN.1 content error, since a
    // Relative-OID needs at least one sub-identifier.
    if (subIdentifiers == null)
    {
      throw new IllegalArgumentException("The subIdentifiers parameter is null.");
    }

    if (subIdentifiers.length == 0)
    {
      throw new Asn1Exception("No sub-identifiers specified for Relative-OID.");
    }

    // Sized to hold every encoded sub-identifier
    byte[] buf = new byte[totalOctetCount(subIdentifiers)];

    int bufPos = 0;
    for (int i=0; i < subIdentifiers.length; i++)
    {
      // Assign the position returned by writeSubIdentifier to the buffer position
      bufPos = writeSubIdentifier(buf, bufPos, subIdentifiers[i]);
    }

    return buf;
  }

  /**
   * Returns the total number of octets needed to encode the sub-identifiers.
   *
   * @param subIdentifiers  The sub-identifiers
   *
   * @return the total octets needed to encode the sub-identifiers.
   */
  private static int totalOctetCount(long[] subIdentifiers)
  {
    int octetCount = 0;

    for (int i=0; i < subIdentifiers.length; i++)
    {
      octetCount += octetCount(subIdentifiers[i]);
    }

    return octetCount;
  }


  /**
   * Checks equality with another Relative-OID.
   *
   * @return true if obj is a Relative-OID equal to this one.
   */
  @Override
  public boolean equals( Object obj )
  {
    if ((obj == null) || !(obj instanceof RelativeOid))
    {
      return false;
    }

    return super.equals(obj);
  }

  @Override
  Asn1Value withType(Asn1Node type)
  {
    // type must be a TagClass or the cast throws. The new value shares this value's content array.
    return new RelativeOid((TagClass)type, content);
  }

  /**
   * Returns a copy of the content bytes of this value.
   *
   * @return the content bytes representing the sub-identifiers.
   */
  public byte[] getBytes()
  {
    // Cloned so callers cannot change the encoded content.
    return (byte[])content.clone();
  }


  /**
   * Gets the sub-identifiers as an array of integers.
   *
   * @return An array of sub-identifiers represented by the underlying bytes.
   */
  public int[] getIntIdentifiers()
  {
    return toIntArray(getSubIdentifiers());
  }

  /**
   * Returns the sub-identifiers as an array of longs.
   *
   * @return A list of sub-identifiers represented by the underlying bytes.
   */
  public long[] getSubIdentifiers()
  {
    // The content is decoded again on every call, and the result is a new array.
    return decodeSubIdentifiers(content);
  }

  @Override
  public String toString()
  {
    return toDottedString(getSubIdentifiers());
  }

}
