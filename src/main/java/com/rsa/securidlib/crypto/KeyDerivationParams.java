/*
 * Packs a tree level, a tree type and a cycle count into two bytes. Byte 0 holds the level in its
 * high nibble and 2 for FIRST or 5 for SECOND in its low nibble. Byte 1 holds the low four bits of
 * cyclesRequired in its high nibble. Example: LEVEL_3, SECOND and 7 cycles give 0x35 and 0x70.
 */
package com.rsa.securidlib.crypto;

import com.rsa.securidlib.faults.SecurIdIOException;

class KeyDerivationParams
{
  private byte[] data;
  
  public KeyDerivationParams(TreeLevel treeLevel, int cyclesRequired, KdfTreeType treeType)
    throws SecurIdIOException
  {
    if ((treeLevel == null) || (treeType == null)) {
      throw new SecurIdIOException("Null input");
    }
    this.data = new byte[] { 0, 0 };
    int encodedTreeType = 0;
    if (treeType == KdfTreeType.FIRST)
    {
      encodedTreeType = 2;
    }
    else if (treeType == KdfTreeType.SECOND)
    {
      encodedTreeType = 5;
    }
    else
    {
      throw new SecurIdIOException("Unrecognized TreeType: " + treeType);
    }
    // tree level goes into the high nibble, tree type into the low nibble
    int encodedTreeLevel = (byte)(treeLevel.getValue() << 4 & ~0xF);
    
    encodedTreeLevel |= (byte)(0xF & encodedTreeType);
    
    this.data[0] |= (byte)encodedTreeLevel;
    
    this.data[1] |= (byte)(cyclesRequired << 4);
    this.data[1] = ((byte)(this.data[1] & ~0xF));
  }
  
  /**
   * Returns the internal array itself, so changes made by the caller alter this object.
   */
  public byte[] getData()
  {
    return this.data;
  }
}
