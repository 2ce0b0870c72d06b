/*
 * Wraps CipherEngine for single 16-byte block operations. init copies 16 key bytes from key_off
 * into state, records the direction and hands the key to the engine. encryptBlock, processBlock
 * and process pass straight to the engine, and reset zeroes only the state copy.
 */
package com.rsa.securidlib.crypto;

import com.rsa.securidlib.engine.crypto.CipherEngine;

public class BlockCipher2
{
  public static byte[] indexTable = { 0, 1, 2, 3, 5, 6, 7, 8, 10, 11, 12, 

13, 15, 16, 17, 18 };
  
  public static byte[] keyA = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  
  public static byte[] keyB = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  private CipherEngine engine;
  private byte[] state;
  private boolean encrypting = true;
  
  public BlockCipher2()
  {
    this.state = new byte[16];
    this.engine = new CipherEngine();
  }
  
  private void wipe(byte[] b)
  {
    for (int i = 0; i < b.length; i++) {
      b[i] = 0;
    }
  }
  
  public int encryptBlock(byte[] a, int a_off, byte[] b, int b_off)
  {
    return this.engine.encryptBlock(a, a_off, b, b_off);
  }
  
  /**
   * Processes the block at offset 0 of term and writes the result back over it.
   */
  public int process(byte[] term)
  {
    return processBlock(term, 0, term, 0);
  }
  
  public int processBlock(byte[] a, int a_off, byte[] b, int b_off)
  {
    return this.engine.processBlock(a, a_off, b, b_off);
  }
  
  public void reset()
  {
    wipe(this.state);
  }
  
  public void init(byte[] key, int key_off, int keysize, boolean encrypting)
  {
    if (encrypting)
    {
      this.encrypting = true;
    }
    else
    {
      this.encrypting = false;
    }
    // key must hold at least key_off + 16 bytes, or this copy throws.
    System.arraycopy(key, key_off, this.state, 0, 16);
    

    this.engine.init(key, key_off, encrypting);
  }
}
