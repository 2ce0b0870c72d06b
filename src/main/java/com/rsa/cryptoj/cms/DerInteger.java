/*
 * Wraps a DER INTEGER as two's-complement content octets. It is built from long or BigInteger
 * values and read back as BigInteger, long, int or decimal text.
 */
package com.rsa.cryptoj.cms;

import java.math.BigInteger;

public final class DerInteger extends Asn1Parameters {

  public DerInteger(long i) {
    this(EnumeratedValue.INSTANCE, i);
  }

  public DerInteger(EnumeratedValue ev, long i) {
    this(ev, BigInteger.valueOf(i));
  }

  public DerInteger(EnumeratedValue ev, BigInteger i) {
    // toByteArray gives the minimal two's-complement form: 255 becomes 00 FF and -1 becomes FF.
    this(ev, i.toByteArray());
  }

  DerInteger(EnumeratedValue ev, byte[] octets) {
    super(ev, octets);
  }

  public DerInteger(BigInteger i) {
    this(EnumeratedValue.INSTANCE, i);
  }

  @Override
  Asn1Node2 withType(Asn1Node ev) {
    // Keeps the same octets under the new type.
    return new DerInteger((EnumeratedValue) ev, contents);
  }

  @Override
  public boolean equals(Object object) {
    if (object != null && object instanceof DerInteger) {
      return super.equals(object);
    }
    return false;
  }

  public BigInteger toBigInteger() {
    return new BigInteger(contents);
  }

  public long toLong() {
    // longValue and intValue keep only the low-order bits, so a value out of range wraps instead
    // of failing.
    return toBigInteger().longValue();
  }

  public int toInt() {
    return toBigInteger().intValue();
  }

  public String toString() {
    return toBigInteger().toString();
  }
}
