/*
 * Defines the basic ASN.1 character string types as shared constants, each pairing an implicit tag
 * number with the charset for its content and a display name. newValue turns a byte array or
 * String into a CharacterStringValue of this type. withTags makes a retagged copy that keeps the
 * universal tag, charset and name. UniversalString has no charset; CharacterStringValue handles it
 * by checking for implicit tag 28.
 */
package com.rsa.cryptoj.cms;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 *
 * Basic character string types and the charsets used to encode their values.
 *
 */
public class CharacterStringType extends ImplicitType
{
  // Declared before the types below, which read them during class initialization.
  static final Charset ASCII_CHARSET = Charset.forName("US-ASCII");
  static final Charset UTF16BE_CHARSET = Charset.forName("UTF-16BE");
  static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

  public static final CharacterStringType NUMERIC_STRING
      = new CharacterStringType(18, CharacterStringType.ASCII_CHARSET, "NumericString");

  public static final CharacterStringType PRINTABLE_STRING
      = new CharacterStringType(19, CharacterStringType.ASCII_CHARSET, "PrintableString");

  public static final CharacterStringType TELETEX_STRING
      = new CharacterStringType(20, CharacterStringType.ASCII_CHARSET, "TeletexString");

  public static final CharacterStringType VIDEOTEX_STRING
      = new CharacterStringType(21, CharacterStringType.ASCII_CHARSET, "VideotexString");

  public static final CharacterStringType IA5_STRING
      = new CharacterStringType(22, CharacterStringType.ASCII_CHARSET, "IA5String");

  public static final CharacterStringType GRAPHIC_STRING
      = new CharacterStringType(25, CharacterStringType.ASCII_CHARSET, "GraphicString");

  public static final CharacterStringType VISIBLE_STRING
      = new CharacterStringType(26, CharacterStringType.ASCII_CHARSET, "VisibleString");

  public static final CharacterStringType GENERAL_STRING
      = new CharacterStringType(27, CharacterStringType.ASCII_CHARSET, "GeneralString");

  /**
   * With no charset here, CharacterStringValue detects implicit tag 28 and encodes and decodes
   * this type as four-byte characters instead.
   */
  public static final CharacterStringType UNIVERSAL_STRING
      = new CharacterStringType(28, null, "UniversalString");

  public static final CharacterStringType BMP_STRING
      = new CharacterStringType(30, CharacterStringType.UTF16BE_CHARSET, "BMPString");

  public static final CharacterStringType UTF8_STRING
      = new CharacterStringType(12, CharacterStringType.UTF8_CHARSET, "UTF8String");

  final Charset charset;

  final String typeName;

  CharacterStringType(int explicitTagNumber, int implicitTagNumber, int universalTagNumber, String tagName,
                    Charset charset, String typeName)
  {
    super(explicitTagNumber, implicitTagNumber, universalTagNumber, tagName);
    this.charset = charset;
    this.typeName = typeName;
  }

  /**
   * Every shared constant is built through here, with no explicit tag (-1) and no tag name.
   */
  private CharacterStringType(int implicitTagNumber, Charset charset, String typeName)
  {
    // Universal tag 4 is OCTET STRING
    this(-1, implicitTagNumber, 4,
         null, charset, typeName);
  }

  @Override
  Asn1Node withTags(int explicitTagNumber, int implicitTagNumber, String tagName)
  {
    // Return a tag with the new tag number, but retain the universal tag
    return new CharacterStringType(explicitTagNumber, implicitTagNumber, getUniversalTag(), tagName, charset, typeName);
  }

  @Override
  Asn1Value newValue(Object val)
  {
    // Null is rejected first, so it never reaches the superclass fallback.
    if (val == null)
    {
      throw new IllegalArgumentException("The content parameter is null.");
    }

    if (val instanceof ByteBuffer)
    {
      return newValueFromBuffer((ByteBuffer)val);
    }
    else if (val instanceof byte[])
    {
      return newValueFromBytes((byte[])val);
    }
    else if (val instanceof String)
    {
      return newValueFromString((String)val);
    }

    // Any other input type falls through to the superclass.
    return super.newValue(val);
  }

  @Override
  Asn1Value newValueFromBytes(byte[] bytes)
  {
    // The bytes are taken as already encoded in this type's charset; nothing is converted or
    // checked.
    return new CharacterStringValue(this, bytes);
  }

  Asn1Value newValueFromString(String x)
  {
    // The string is encoded with this type's charset, so "Ab" gives 41 62 as UTF8_STRING but 00 41
    // 00 62 as BMP_STRING.
    return new CharacterStringValue(this, x);
  }
  @Override
  public String toString()
  {
    // The type name is appended directly, with no separator.
    return super.toString() + typeName;
  }
}
