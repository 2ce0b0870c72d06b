/*
 * Computes a 16-byte tag in two passes of a chain in which each 16-byte chunk of the input serves
 * as the key that encrypts the running value. cmac zero-pads the payload and writes its bit length
 * into the last 16 bytes, then runs the chain. It appends that result as one more block and runs
 * the chain again over the whole input.
 */
package com.rsa.securidlib.crypto;

public class CmacGenerator
{
  private BlockCipher2 cipherEngine = new BlockCipher2();
  
  /**
   * The running value starts as sixteen 0xFF bytes. Each chunk keys a fresh BlockCipher2 that
   * encrypts the running value, and the result is XORed back into it. The input length must be a
   * multiple of 16, which cmac guarantees.
   */
  private byte[] cbcMac(byte[] keyStream)
  {
    int offset = 0;
    byte[] seed = new byte[16];
    byte[] mac = new byte[16];
    for (int i = 0; i < 16; i++) {
      seed[i] = -1;
    }
    while (offset < keyStream.length)
    {
      this.cipherEngine = new BlockCipher2();
      this.cipherEngine.init(keyStream, offset, 128, true);
      this.cipherEngine.processBlock(seed, 0, mac, 0);
      for (int i = 0; i < 16; i++) {
        seed[i] = ((byte)(seed[i] ^ mac[i]));
      }
      offset += 16;
    }
    return seed;
  }
  
  public byte[] cmac(byte[] payload)
  {
    int payloadLength = payload.length * 8;
    
    // bit length of the payload, big-endian, in the last block
    byte[] payloadLengthArray = new byte[16];
    for (int i = 0; i < 16; i++) {
      payloadLengthArray[i] = 0;
    }
    int z = 15;
    while (payloadLength > 0)
    {
      payloadLengthArray[z] = ((byte)(payloadLength & 0xFF));
      payloadLength >>= 8;
      z--;
    }
    // The payload, zero padding and final length block always come to an even number of 16-byte
    // blocks. Examples: 16 bytes gives 32, 20 bytes gives 64, 50 bytes gives 96, and an empty
    // payload gives 32 bytes with an all-zero length block.
    int remainder = payload.length % 16;
    int k = 0;
    
    int fullBlocks = (payload.length - remainder) / 16;
    if (remainder > 0) {
      if (fullBlocks % 2 == 1) {
        k = fullBlocks * 16 + 16;
      } else {
        k = fullBlocks * 16;
      }
      k += 16;
    } else if (fullBlocks % 2 == 1) {
      k = fullBlocks * 16;
    } else {
      k = fullBlocks * 16;
      k += 16;
    }
    
    k += 16;
    
    byte[] input = new byte[k];
    System.arraycopy(payload, 0, input, 0, payload.length);
    
    System.arraycopy(payloadLengthArray, 0, input, input.length - 16, 16);
    
    byte[] outputKeyStream = cbcMac(input);
    
    byte[] macInput = new byte[input.length + 16];
    System.arraycopy(input, 0, macInput, 0, input.length);
    System.arraycopy(outputKeyStream, 0, macInput, macInput.length - 16, outputKeyStream.length);
    

    return cbcMac(macInput);
  }
}
