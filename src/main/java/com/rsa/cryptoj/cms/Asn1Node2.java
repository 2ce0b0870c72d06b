/*
 * Represents one typed ASN.1 value and writes it as BER, indefinite-length BER or DER. The
 * constructor fixes three lengths once from the type's tags. Each write method follows one
 * pattern: an optional explicit-tag header, the subclass's contents, then a writer reset.
 * Subclasses supply the contents writers and withType, which getChildAt and getChildByTag use to
 * view the same value under a changed type.
 */
package com.rsa.cryptoj.cms;

/**
 * Base class for an ASN.1 value of a given type.
 */
public abstract class Asn1Node2 {

  private static final String NOT_CONTAINER_MESSAGE =
      "Value is not of a container type.";
  private static final String NOT_SEQUENCE_MESSAGE =
      "Value is not a SEQUENCE or SET.";

  /**
   * The constructor requires a non-null type that has an implicit tag.
   */
  final Asn1Node type;
  final long length; // length of the value, or -1 if unknown
  private final long contentLength; // length including the implicit tag for constructed values
  private final long totalLength;  // length including the explicit tag, if any

  /**
   * With valueLength -1, both derived lengths stay -1, so an unknown length never turns into a
   * wrong one.
   */
  Asn1Node2(Asn1Node type, long valueLength, boolean constructedValue) {
    if (type == null) {
      throw new IllegalArgumentException("type parameter is null.");
    }
    if (type.getImplicitTag() == -1) {
      throw new Asn1Exception(
          "Cannot construct a value for a type without an implicit tag defined.");
    }
    this.type = type;
    this.length = valueLength;
    if (valueLength != -1) {
      // Only a constructed value counts its own implicit-tag header in contentLength; for a
      // primitive value, contentLength equals valueLength.
      this.contentLength = constructedValue ?
      StreamingBerEncoder.encodedLength(this.type.getImplicitTag(), valueLength) :
          valueLength;
      // The explicit tag wraps contentLength, so totalLength nests both headers around the value.
      this.totalLength = type.hasExplicitTag() ?
          StreamingBerEncoder.encodedLength(this.type.getExplicitTag(), contentLength) :
          contentLength;
    } else {
      this.contentLength = -1L;
      this.totalLength = -1L;
    }
  }

  public Asn1Node2 getElement(int index) {
    throw new Asn1Exception(NOT_CONTAINER_MESSAGE);
  }

  @Override
  public abstract boolean equals(Object obj);

  @Override
  public abstract int hashCode();

  abstract Asn1Node2 withType(Asn1Node variant);

  public abstract String toString();

  public Asn1Node2 getField(String field) {
    throw new Asn1Exception(NOT_SEQUENCE_MESSAGE);
  }

  public final void writeBER(Asn1Writer sw) {
    if (type.hasExplicitTag()) {
      // The header length is contentLength, which is -1 when the value length is unknown.
      sw.putLong(type.getExplicitTag(), this.contentLength);
      this.writeContents(sw);
      sw.reset();
    } else {
      this.writeContents(sw);
    }
  }

  public boolean isConstructed() {
    return true;
  }

  public final Asn1Node getType() {
    return type;
  }

  public Asn1Node2 getItem(int index) {
    throw new Asn1Exception(NOT_SEQUENCE_MESSAGE);
  }

  public final void writeIndefinite(Asn1Writer sw) {
    if (type.hasExplicitTag()) {
      // Passing -1 as the length asks for an indefinite-length header on the explicit wrapper.
      sw.putLong(type.getExplicitTag(), -1L);
      writeIndefiniteContents(sw);
      sw.reset();
    } else {
      writeIndefiniteContents(sw);
    }
  }

  public int size() {
    throw new Asn1Exception(NOT_CONTAINER_MESSAGE);
  }

  public final Asn1Node2 getChildAt(int index) {
    return withType(this.type.withExplicitTag(index));
  }

  public final void writeDER(Asn1Writer sw) {
    // DER needs a definite length, so a value built with length -1 is refused here.
    if (!isEncodable()) {
      throw new Asn1Exception("Cannot DER encode value.");
    }
    if (type.hasExplicitTag()) {
      sw.putLong(this.type.getExplicitTag(), this.contentLength);
      writeDERContents(sw);
      sw.reset();
    } else {
      writeDERContents(sw);
    }
  }

  public Asn1Node2 getChildByTag(int tagNumber) {
    return withType(this.type.withTagNumber(tagNumber));
  }

  abstract void writeContents(Asn1Writer sw);

  public final boolean isEncodable() {
    return (this.length != -1);
  }

  public final long getTotalLength() {
    return this.totalLength;
  }

  /**
   * Subclasses without a distinct indefinite form reuse their DER contents.
   */
  void writeIndefiniteContents(Asn1Writer sw) {
    this.writeDERContents(sw);
  }

  public String toText() {
    return this.toString();
  }

  abstract void writeDERContents(Asn1Writer sw);
}
