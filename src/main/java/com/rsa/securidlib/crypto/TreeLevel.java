/*
 * Four fixed levels, 0 to 3, whose value KeyDerivationParams places in the high nibble of its
 * first byte; the private constructor allows no others.
 */
package com.rsa.securidlib.crypto;

public class TreeLevel
{
  public static final TreeLevel LEVEL_0 = new TreeLevel(0);
  public static final TreeLevel LEVEL_1 = new TreeLevel(1);
  public static final TreeLevel LEVEL_2 = new TreeLevel(2);
  public static final TreeLevel LEVEL_3 = new TreeLevel(3);
  private int value;
  
  private TreeLevel(int theValue)
  {
    this.value = theValue;
  }
  
  public int getValue()
  {
    return this.value;
  }
}
