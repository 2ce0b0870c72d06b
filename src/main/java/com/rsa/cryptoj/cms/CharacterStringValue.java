package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 *
 * A value for a {@link CharacterStringType}.  The characters are encoded with the
 * charset of the type, or as four-byte characters for UniversalString.
 *
 */
public class CharacterStringValue extends Asn1Parameters
{
  
  private final static int REPLACEMENT_CHAR = 0xfffd;


  /**
   * Creates a character string value encoded with the charset of the given type.
   *
   * @param type      The character string type to use for the value.
   * @param utf8Value The string to encode.
   *
   */
  public CharacterStringValue(CharacterStringType type, String utf8Value)
  {
    this(type, encodeString(type.getImplicitTag(), type.charset, utf8Value));
  }

  /**
   * Creates a character string value with the given type and
   * content octets.
   *
   * @param type      The character string type to use for the value.
   * @param octets    The character set encoded string.
   *
   */
  public CharacterStringValue(CharacterStringType type, byte[] octets)
  {
    super(type, octets);
  }

  /**
   * Creates a character string value with the given type and
   * a range of the given content octets.
   *
   * @param type      The character string type to use for the value.
   * @param octets    The character set encoded string.
   * @param start     The start of the range.
   * @param end       The end of the range.
   *
   */
  public CharacterStringValue(CharacterStringType type, byte[] octets, int start, int end)
  {
    this(type, ByteUtil.copyOfRange(octets, start,end));
  }

  /**
   * b1 is not masked, so a first octet of 0x80 or more gives a negative result. For example, 00 00
   * 00 41 gives 0x41.
   */
  private static int readUcs4Char(byte[] contentVal, int pos)
  {
    int b1 = contentVal[pos++];
    int b2 = contentVal[pos++] & 0xff;
    int b3 = contentVal[pos++] & 0xff;
    int b4 = contentVal[pos++] & 0xff;
    return (b1<<24)+(b2<<16)+(b3<<8)+b4;
  }

  private static String decodeUcs4(byte[] contentVal)
  {
    // Trailing octets beyond a multiple of four are ignored.
    char[] ucs2chars = new char[contentVal.length/4];
    int pos = 0;
    for (int i = 0; i < ucs2chars.length; i++)
    {
      int ucs4;

      // Only values below REPLACEMENT_CHAR are kept; all others
      // are replaced by REPLACEMENT_CHAR.
      if ((ucs4 = readUcs4Char(contentVal, pos)) < 0 || ucs4 >= REPLACEMENT_CHAR)
      {
        ucs4 = REPLACEMENT_CHAR;
      }

      ucs2chars[i] = (char)ucs4;
      pos += 4;
    }

    return new String(ucs2chars);
  }

  private static byte[] encodeString(int implicitTag, Charset charset, String val)
  {
    byte[] bytes;
    // 28 is the tag of UniversalString
    if (implicitTag == 28)
    {
      bytes = encodeUcs4(val);
    }
    else
    {
      try
      {
        // String.getBytes replaces characters the charset cannot map with the charset's
        // replacement bytes, so no exception is thrown for them. For example, non-ASCII text under
        // US-ASCII becomes '?'.
        bytes = val.getBytes(charset.name());
      }
      catch (UnsupportedEncodingException e)
      {
        throw new Asn1Exception(e);
      }
    }
    return bytes;
  }

  private static byte[] encodeUcs4(String val)
  {
    byte[] contentVal;
    contentVal = new byte[val.length()*4];

    int pos = 0;
    for (int i=0; i < val.length(); i++)
    {
      // A char is 16 bits, so the first two octets of each group are always zero. Each half of a
      // surrogate pair becomes its own four-byte group.
      char ucs2char = val.charAt(i);

      contentVal[pos++] = (byte)(ucs2char>>24);
      contentVal[pos++] = (byte)(ucs2char>>16);
      contentVal[pos++] = (byte)(ucs2char>>8);
      contentVal[pos++] = (byte)ucs2char;
    }
    return contentVal;
  }


  @Override
  Asn1Value withType(Asn1Node type)
  {
    return new CharacterStringValue((CharacterStringType)type, content);
  }

  @Override
  void writeIndefiniteContents(Asn1Writer writer)
  {
    // Time to encode the content
    try
    {
      // The IOException is rethrown as the unchecked Asn1Exception, since this override declares
      // no checked exceptions.
      BerOutputStream out = new BerOutputStream(type.getImplicitTag(), type.getUniversalTag(), writer);
      out.write(content);
      out.close();
    }
    catch (IOException e1)
    {
      throw new Asn1Exception(e1);
    }

  }

  @Override
  public boolean equals(Object obj)
  {
    if ((obj == null) || (obj.getClass() != getClass()))
    {
      return false;
    }
    if (obj == this)
    {
      return true;
    }

    CharacterStringValue other = (CharacterStringValue)obj;
    // Only the universal tag and octets are compared. Every type built by the CharacterStringType
    // constants has universal tag 4, so a PrintableString and an IA5String with the same octets
    // are equal.
    return type.getUniversalTag() == other.getType().getUniversalTag()
           && Arrays.equals(content, other.content);
  }

  @Override
  public String toText()
  {
    return "'"+toString()+"'";
  }

  /**
   * Gets the byte array content of this character string.
   *
   * @return A byte array copy of this {@code CharacterStringValue}.
   */
  public byte[] getBytes()
  {
    return content.clone();
  }

  /**
   * Wraps the content of this character string in a buffer.
   *
   * @return A buffer backed by the content bytes.
   */
  public ByteBuffer getByteBuffer()
  {
    // The buffer shares the content array, so writes through it change this value, unlike
    // getBytes.
    return ByteBuffer.wrap(content);
  }


  @Override
  public String toString()
  {
    int implicitTag =type.getImplicitTag();
    // 28 is the tag of UniversalString
    if (implicitTag ==28)
    {
      return decodeUcs4(content);
    }
    else
    {
      // Charset.decode replaces malformed input with the replacement character instead of
      // throwing.
      return ((CharacterStringType)type).charset.decode(ByteBuffer.wrap(content)).toString();
    }
  }

}
