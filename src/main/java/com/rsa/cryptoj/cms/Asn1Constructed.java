/*
 * Holds an already-encoded ASN.1 value as raw bytes and writes those bytes unchanged for plain,
 * indefinite-length and DER output. The public constructors derive the type by reading the
 * identifier of the first element in the bytes and passing it to withTagNumber. withType rebuilds
 * the node under a new type without that step, and only when the implicit tag stays the same.
 * Equality and hashing depend on the byte content alone.
 */
package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class Asn1Constructed extends Asn1Node2 {
  private final byte[] encoded;

  public Asn1Constructed(AsnRc2Type type, ByteBuffer encoded) {
    this(type, ByteUtil.toBytes(encoded));
  }

  /**
   * With validate false the given type is kept as is, which lets withType skip re-parsing. The
   * length passed up is always the full byte count.
   */
  Asn1Constructed(AsnRc2Type type, boolean validate, byte[] encodedContents) {
    super(validate ? type.withTagNumber(getEncodedLength(encodedContents)) : type, encodedContents.length, false);
    this.encoded = encodedContents;
  }

  public Asn1Constructed(AsnRc2Type type, byte[] encodedContents) {
    this(type, true, encodedContents);
  }

  public Asn1Constructed(byte[] value) {
    this(AsnRc2Type.ANY, value);
  }

  /**
   * Parses the first element and returns its identifier for use as the tag number. Malformed bytes
   * throw Asn1Exception.
   */
  private static int getEncodedLength(byte[] value) {
    try {
      Asn1ContentReader reader = Asn1ContentReader.of(value);
      reader.readNext();
      return reader.getIdentifier();
    } catch (IOException e) {
      throw new Asn1Exception("Invalid encoding");
    }
  }

  Asn1Node2 withType(Asn1Node type) {
    if (type.getImplicitTag() != this.type.getImplicitTag()) {
      throw new Asn1Exception("The implicit tag of an AnyValue cannot be changed.");
    } else {
      return new Asn1Constructed((AsnRc2Type)type, false, this.encoded);
    }
  }

  void writeContents(Asn1Writer writer) {
    writer.update(this.encoded, 0, this.encoded.length);
  }

  void writeIndefiniteContents(Asn1Writer writer) {
    this.writeContents(writer);
  }

  public boolean equals(Object object) {
    // Two nodes with identical bytes are equal even if their types differ.
    if (object != null && object instanceof Asn1Constructed) {
      if (object == this) {
        return true;
      } else {
        Asn1Constructed other = (Asn1Constructed)object;
        return Arrays.equals(this.encoded, other.encoded);
      }
    } else {
      return false;
    }
  }

  void writeDERContents(Asn1Writer writer) {
    this.writeContents(writer);
  }

  /**
   * Re-reads the first element on every call to report its constructed flag.
   */
  public boolean isConstructed2() {
    try {
      Asn1ContentReader reader = Asn1ContentReader.of(this.encoded);
      reader.readNext();
      return reader.isConstructed();
    } catch (IOException e) {
      throw new Asn1Exception();
    }
  }

  public byte[] copyBytes() {
    return (byte[])this.encoded.clone();
  }

  public int hashCode() {
    return ByteUtil.hashBytes(this.encoded);
  }

  /**
   * Returns the internal array itself, so a caller's changes alter this node; copyBytes and
   * toString work on a copy.
   */
  public byte[] getBytes() {
    return this.encoded;
  }

  public ByteBuffer toByteBuffer() {
    return ByteBuffer.wrap(this.encoded);
  }

  public String toString() {
    return ByteUtil.toAsn1HexString(this.copyBytes());
  }
}
