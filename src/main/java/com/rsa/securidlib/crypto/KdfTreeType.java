/*
 * Two fixed instances, FIRST and SECOND, which KeyDerivationParams tells apart by identity; the
 * private constructor allows no others.
 */
package com.rsa.securidlib.crypto;

public final class KdfTreeType
{
  public static final KdfTreeType FIRST = new KdfTreeType(1);
  public static final KdfTreeType SECOND = new KdfTreeType(2);
  private int value;
  
  private KdfTreeType(int theValue)
  {
    this.value = theValue;
  }
}
