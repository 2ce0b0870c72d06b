/*
 * Builds 16-byte blocks from a PIN or text, a data payload, an optional challenge and a block of
 * time, counter and key id. It then chains these blocks through ByteMath.encryptBlock under one
 * key to produce a signature. signTransaction drives the work: it makes the time, PIN, data and
 * challenge blocks and joins them in that order with the time block last. It passes them to
 * computeResult and then zeroes them. The constructors fix the key id and the PIN input for the
 * instance, and computeResult leaves tOb and penultimateBlock behind as instance state.
 */
package com.rsa.securidlib.crypto;

import com.rsa.securidlib.faults.SecurIdIOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

public class BlockCipher
{
  /**
   * Digits are not pattern letters in SimpleDateFormat, so "00" is literal: the result is 12
   * digits, year through hour followed by 00, and the constructor sets the zone to UTC.
   */
  private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHH00");
  private String keyId;
  private String text;
  /**
   * Copy of the byte array given to the constructor; when set, createPinBlocks uses it instead of
   * text.
   */
  private byte[] rawData;
  /**
   * Set by computeResult to the first 16 bytes of the doubled subkey.
   */
  private byte[] tOb;
  /**
   * Chain value after the second-to-last block, written by computeResult only when there are at
   * least two blocks.
   */
  private byte[] penultimateBlock;
  /**
   * Zero source for wiping arrays with System.arraycopy; any array longer than 512 bytes would
   * make those copies throw.
   */
  static final byte[] ZEROS = new byte[512];
  
  static
  {
    Arrays.fill(ZEROS, (byte)0);
  }
  
  /**
   * A null or empty inData leaves rawData null, so createPinBlocks then treats the input as empty;
   * the caller's array is copied, not kept.
   */
  public BlockCipher(String inKeyId, byte[] inData)
  {
    this(inKeyId, (String)null);
    if ((inData != null) && (inData.length > 0))
    {
      this.rawData = new byte[inData.length];
      
      System.arraycopy(inData, 0, this.rawData, 0, this.rawData.length);
    }
  }
  
  /**
   * inKeyId must not be null, since padKeyId calls length() on it.
   */
  public BlockCipher(String inKeyId, String inText)
  {
    this.keyId = inKeyId;
    this.text = inText;
    this.timeFormat.setTimeZone(ISOTime.UTC);
    padKeyId();
  }
  
  /**
   * Left-pads with '0' up to 12 characters, so "12345" becomes "000000012345"; longer ids are left
   * as they are.
   */
  private void padKeyId()
  {
    while (this.keyId.length() < 12) {
      this.keyId = ("0" + this.keyId);
    }
  }
  
  /**
   * Zeroes every block in place; since the vectors hold the same arrays the create methods
   * returned, those arrays are wiped too.
   */
  private void clearBlocks(Vector compositeBlock)
  {
    for (int i = 0; i < compositeBlock.size(); i++)
    {
      byte[] block = (byte[])compositeBlock.elementAt(i);
      System.arraycopy(ZEROS, 0, block, 0, block.length);
    }
  }
  
  private byte[] encryptWith(byte[] inputData, byte[] key)
    throws SecurIdIOException
  {
    return ByteMath.encryptBlock(inputData, key);
  }
  
  /**
   * One chaining step: XOR the chain value with the new block, encrypt under keyBlock, and write
   * the ciphertext back into keyData, so the caller's array is changed and also returned. The
   * temporary ciphertext is zeroed afterwards.
   */
  private byte[] updateSignature(byte[] keyData, byte[] newDataBlock, byte[] keyBlock)
    throws SecurIdIOException
  {
    if ((keyData == null) || (keyData.length <= 0) || (keyBlock == null) || (keyBlock.length <= 0) || (newDataBlock == null) || (newDataBlock.length <= 0)) {
      throw new SecurIdIOException("invalid input data for updateSignature");
    }
    byte[] newKeyData = ByteMath.xorBlocks(keyData, newDataBlock);
    
    byte[] outputBytes = ByteMath.encryptBlock(newKeyData, keyBlock);
    System.arraycopy(outputBytes, 0, keyData, 0, outputBytes.length);
    System.arraycopy(ZEROS, 0, outputBytes, 0, outputBytes.length);
    
    return keyData;
  }
  
  /**
   * Three layouts, each 16 bytes with the payload at offset 4. With no text and no raw data, one
   * block carries fixed header bytes and the last eight key-id characters. Input of up to 12 bytes
   * gives one block whose byte 1 is the bit count and whose bytes 2 and 3 are zero. Longer input
   * is split into 12-byte chunks, each block holding the bit count, a 1-based block number and the
   * block total. Text is trimmed before UTF-8 encoding, so whitespace-only text yields one block
   * with a bit count of 0.
   */
  public Vector createPinBlocks()
    throws SecurIdIOException, UnsupportedEncodingException {
    byte[] data = new byte[16];
    
    Vector compositeBlock = new Vector();
    if ((this.keyId == null) || (this.keyId.length() == 0)) {
      throw new SecurIdIOException("invalid data to create PIN block");
    }
    if (((this.text == null) || (this.text.length() <= 0)) && ((this.rawData == null) || (this.rawData.length <= 0)))
    {
      Arrays.fill(data, (byte)0);
      data[0] = -49;
      data[1] = 96;
      data[2] = 0;
      data[3] = 0;
      StringBuffer s = new StringBuffer();
      s.append(this.keyId);
      String tokenSerial;
      // The constructor pads keyId to at least 12 characters, so this branch always takes the last
      // eight.
      if (s.length() > 8) {
        tokenSerial = s.substring(s.length() - 8);
      } else
        tokenSerial = s.toString();
      byte[] tokenSerials = HexUtil.hexToBytesPadded(
        tokenSerial,
        12, 1, 15);
      // The encoded serial must be at most 12 bytes, or the copy past offset 4 throws.
      System.arraycopy(tokenSerials, 0, data, 4, tokenSerials.length);
      compositeBlock.addElement(data);
    }
    else
    {
      byte[] encodedString = null;
      if (this.rawData != null) {
        encodedString = this.rawData;
      } else
        encodedString = this.text.trim().getBytes("UTF-8");
      if (encodedString.length > 12)
      {
        int remainder = encodedString.length;
        // Ceiling division: 30 bytes gives (29 / 12) + 1 = 3 blocks.
        int numBlocks = (remainder - 1) / 12 + 1;
        
        byte blockNum = 1;
        
        int start = 0;
        for (int i = 0; i < numBlocks; i++)
        {
          start = i * 12;
          
          data = new byte[16];
          Arrays.fill(data, (byte)0);
          
          data[0] = -62;
          
          // the last block carries the leftover bytes, all others are full
          int count;
          // For 30 bytes the counts are 12, 12 and 6, so byte 1 reads 96, 96 and 48.
          if ((i + 1 == numBlocks) && (remainder % 12 != 0)) {
            count = remainder % 12;
          } else {
            count = 12;
          }
          data[1] = ((byte)(count * 8));
          data[2] = blockNum;
          
          blockNum = (byte)(blockNum + 1);data[3] = ((byte)numBlocks);
          System.arraycopy(encodedString, start, data, 4, count * 8 / 8);
          compositeBlock.addElement(data);
        }
        
      }
      else
      {
        Arrays.fill(data, (byte)0);
        
        data[0] = -62;
        data[1] = ((byte)(encodedString.length * 8));
        data[2] = 0;
        data[3] = 0;
        System.arraycopy(encodedString, 0, data, 4, encodedString.length);
        compositeBlock.addElement(data);
      }
    }
    return compositeBlock;
  }
  
  /**
   * Same chunking as long PIN input but with its own header byte: up to 12 bytes per block at
   * offset 4, byte 1 the bit count, byte 2 the 1-based block number, byte 3 the total. Input of 12
   * bytes or fewer gives one block with bytes 2 and 3 zero. Example: 25 bytes gives three blocks
   * holding 12, 12 and 1 bytes, with bit counts 96, 96 and 8.
   */
  public Vector createChallengeBlocks(byte[] data)
    throws SecurIdIOException
  {
    if ((data == null) || (data.length <= 0)) {
      throw new SecurIdIOException("invalid input data for createChallengeBlocks");
    }
    Vector compositeBlock = new Vector();
    
    if (data.length > 12)
    {
      int remainder = data.length;
      int numBlocks = data.length / 12 + (data.length % 12 > 0 ? 1 : 0);
      
      int blockNum = 1;
      int offset = 0;
      // remainder drops by 12 each pass and ends at or below zero, which stops the loop after the
      // short final chunk.
      while (remainder > 0)
      {

        byte[] block = new byte[16];
        Arrays.fill(block, (byte)0);
        
        block[0] = -64;
        block[1] = ((byte)((remainder > 12 ? 12 : remainder) * 8));
        block[2] = ((byte)blockNum);
        block[3] = ((byte)numBlocks);
        
        System.arraycopy(data, offset, block, 4, remainder > 12 ? 12 : remainder);
        
        offset += 12;
        remainder -= 12;
        
        blockNum++;
        compositeBlock.add(block);
      }
    }
    else
    {
      byte[] block = new byte[16];
      Arrays.fill(block, (byte)0);
      
      block[0] = -64;
      block[1] = ((byte)(data.length * 8));
      block[2] = 0;
      block[3] = 0;
      
      System.arraycopy(data, 0, block, 4, data.length);
      compositeBlock.add(block);
    }
    return compositeBlock;
  }
  
  /**
   * The header block takes the first 8 data bytes; the rest follow in 16-byte blocks, the last
   * zero-padded. Example: 30 bytes gives the header (bytes 0 to 7), a block of bytes 8 to 23, and
   * a block with bytes 24 to 29 plus ten zeros.
   */
  public Vector createDataBlocks(byte[] data, int formatCode, int cardStatus)
    throws SecurIdIOException
  {
    if ((data == null) || (data.length <= 0)) {
      throw new SecurIdIOException("invalid input data for creating data block");
    }
    Vector compositeBlock = new Vector();
    

    byte[] headerBlock = createDataHeader(data.length, formatCode, cardStatus, data);
    
    compositeBlock.add(headerBlock);
    if (data.length > 8)
    {
      int offset = 8;
      int remainder = data.length - 8;
      while (remainder > 0)
      {

        byte[] dataBlock = new byte[16];
        Arrays.fill(dataBlock, (byte)0);
        System.arraycopy(data, offset, dataBlock, 0, remainder > 16 ? 16 : remainder);
        

        offset += 16;
        remainder -= 16;
      
        compositeBlock.add(dataBlock);
      }
    }
    return compositeBlock;
  }
  
  /**
   * dataLength must be 1 to 16777214, and formatCode and cardStatus must each be 0 or 1. Byte 0 is
   * a fixed tag, bytes 1 to 3 hold dataLength big-endian, bytes 4 to 5 hold formatCode, bytes 6 to
   * 7 hold cardStatus, and bytes 8 to 15 hold the first up to 8 data bytes. dataLength is taken as
   * given and not compared with data.length. Example: dataLength 300 (0x00012C) gives bytes 0x00,
   * 0x01, 0x2C.
   */
  public byte[] createDataHeader(int dataLength, int formatCode, int cardStatus, byte[] data)
    throws SecurIdIOException
  {
    if ((data == null) || (data.length <= 0) || (dataLength <= 0) || (dataLength >= 16777215) || (
      (1 != formatCode) && (formatCode != 0)) || (
      (cardStatus != 0) && (1 != cardStatus))) {
      throw new SecurIdIOException("invalid input data for creating data header block");
    }
    byte[] dataHeader = new byte[16];
    Arrays.fill(dataHeader, (byte)0);
    dataHeader[0] = -51;
    dataHeader[1] = ((byte)(dataLength >> 16));
    
    dataHeader[2] = ((byte)((dataLength & 0xFF00) >> 8));
    dataHeader[3] = ((byte)(dataLength & 0xFF));
    
    dataHeader[4] = ((byte)((formatCode & 0xFF00) >> 8));
    dataHeader[5] = ((byte)(formatCode & 0xFF));
    
    dataHeader[6] = ((byte)((cardStatus & 0xFF00) >> 8));
    dataHeader[7] = ((byte)(cardStatus & 0xFF));
    
    System.arraycopy(data, 0, dataHeader, 8, data.length > 8 ? 8 : data.length);
    
    return dataHeader;
  }
  
  /**
   * Packs the formatted hour-level time, the counter as two big-endian bytes, and the key id one
   * after another from offset 0. It sets bytes 14 and 15 last, so they override anything the
   * copies placed there. Example: counter 40000 gives 40000 / 256 = 156 and 40000 % 256 = 64, so
   * bytes 0x9C and 0x40. Values above 65535 are rejected; negatives are not checked here.
   */
  public byte[] createTimeBlock(Date theDate, int counterDigits)
    throws SecurIdIOException
  {
    if ((theDate == null) || (this.keyId == null) || (this.keyId.length() <= 0) || (counterDigits > 65535)) {
      throw new SecurIdIOException("invalid data to create Time block");
    }
    byte[] data = new byte[16];
    
    byte[] dateAndTime = HexUtil.hexToBytesPadded(
      this.timeFormat.format(theDate),
      6, 0, 0);
    

    byte[] cgdigits = { (byte)(counterDigits / 256), 
      (byte)(counterDigits % 256) };
    byte[] tokenSerialBytes = HexUtil.hexToBytesPadded(
      this.keyId,
      6, 1, 15);
    
    System.arraycopy(dateAndTime, 0, data, 0, dateAndTime.length);
    System.arraycopy(cgdigits, 0, data, dateAndTime.length, cgdigits.length);
    System.arraycopy(tokenSerialBytes, 0, data, dateAndTime.length + 
      cgdigits.length, tokenSerialBytes.length);
    
    data[14] = 4;
    data[15] = 0;
    return data;
  }
  
  /**
   * First derives a subkey by encrypting a zero block the size of ak (at most 512 bytes) and
   * passing it through ByteMath.doubleBlock. Then the blocks are chained: the first is encrypted,
   * each later one is XORed into the running value and encrypted, and the last is also XORed with
   * the subkey before its step. Example with three blocks: out = E(b0); out = E(out ^ b1), saved
   * as penultimateBlock; out = E(out ^ b2 ^ subkey).
   */
  public byte[] computeResult(Vector compositeBlock, byte[] ak)
    throws SecurIdIOException
  {
    byte[] output = null;
    if ((compositeBlock == null) || (compositeBlock.size() <= 0) || (ak == null) || (ak.length <= 0)) {
      throw new SecurIdIOException("invalid input data to generate SID-C result");
    }
    byte[] lOb = new byte[ak.length];
    System.arraycopy(ZEROS, 0, lOb, 0, lOb.length);
    
    lOb = ByteMath.encryptBlock(lOb, ak);
    byte[] oOb = ByteMath.doubleBlock(lOb);
    this.tOb = new byte[16];
    System.arraycopy(oOb, 0, this.tOb, 0, 16);
    
    for (int i = 0; i < compositeBlock.size(); i++)
    {
      byte[] currentBlock = (byte[])compositeBlock.elementAt(i);
      // A single block is XORed with the subkey and then encrypted from a zero chain value, which
      // gives E(b0 ^ subkey).
      byte[] xorBlock; switch (compositeBlock.size() - 1)
      {
      case 0: 
        xorBlock = ByteMath.xorBlocks(currentBlock, oOb);
        byte[] reinitializedKey = new byte[ak.length];
        System.arraycopy(ZEROS, 0, reinitializedKey, 0, reinitializedKey.length);
        output = updateSignature(reinitializedKey, xorBlock, ak);
        break;
      default: 
        if (compositeBlock.size() - 1 == i)
        {
          xorBlock = ByteMath.xorBlocks(currentBlock, oOb);
          // updateSignature writes into output, so the array from the first step is reused through
          // the whole chain.
          output = updateSignature(output, xorBlock, ak);
        }
        else if (i == 0)
        {
          output = encryptWith(currentBlock, ak);
          if (i == compositeBlock.size() - 2)
          {
            this.penultimateBlock = new byte[output.length];
            

            System.arraycopy(output, 0, this.penultimateBlock, 0, output.length);
          }
        }
        else
        {
          output = updateSignature(output, currentBlock, ak);
          if (i == compositeBlock.size() - 2)
          {
            this.penultimateBlock = new byte[output.length];
            

            System.arraycopy(output, 0, this.penultimateBlock, 0, output.length);
          }
        }
        break;
      }
    }
    return output;
  }
  
  /**
   * Valid input needs a non-empty key and data, a date, and counterValue of at least 32768. Since
   * createTimeBlock rejects values above 65535, the usable range is 32768 to 65535. The challenge
   * is optional. Block order is PIN, data, challenge, time, so the time block is the one combined
   * with the subkey in computeResult.
   */
  public byte[] signTransaction(byte[] key, Date theDate, int counterValue, byte[] challenge, int dateFormatCode, int cardStatus, byte[] data)
    throws SecurIdIOException
  {
    if ((key != null) && (theDate != null) && (data != null) && (key.length > 0) && (data.length > 0) && (counterValue >= 32768))
    {

      try
      {
        byte[] timeData = createTimeBlock(theDate, counterValue);
        
        Vector pinCollection = createPinBlocks();
        Vector dataCollection = createDataBlocks(data, dateFormatCode, cardStatus);
        

        Vector compositeBlock = new Vector();
        compositeBlock.addAll(pinCollection);
        compositeBlock.addAll(dataCollection);
        if ((challenge != null) && (challenge.length > 0))
        {
          Vector challengeBlocks = createChallengeBlocks(challenge);
          
          compositeBlock.addAll(challengeBlocks);
        }
        compositeBlock.add(timeData);
        

        byte[] outputBytes = computeResult(compositeBlock, key);
        // Wiping happens only after a result has been computed.
        clearBlocks(compositeBlock);
        
        return outputBytes;
      }
      catch (UnsupportedEncodingException e)
      {
        throw new SecurIdIOException(e.toString());
      }
    }
    // Reached only when a precondition fails; each bad argument adds a tag, so a null key with
    // counter 100 gives "{[null_inKey][inIterationCount=100]}".
    StringBuffer msgStringBuffer = new StringBuffer();
    
    String nullOrZeroLength;
    if (key == null)
    {
      nullOrZeroLength = "[null_inKey]";
      msgStringBuffer.append(nullOrZeroLength);
    }
    else if (key.length == 0)
    {
      nullOrZeroLength = "[zeroLength_inKey]";
      msgStringBuffer.append(nullOrZeroLength);
    }
    if (theDate == null)
    {
      msgStringBuffer.append("[null_inTime]");
    }
    if (data == null)
    {
      nullOrZeroLength = "[null_inData]";
      msgStringBuffer.append(nullOrZeroLength);
    }
    else if (data.length == 0)
    {
      nullOrZeroLength = "[zeroLength_inData]";
      msgStringBuffer.append(nullOrZeroLength);
    }
    if (counterValue < 32768) {
      msgStringBuffer.append("[inIterationCount=" + counterValue + "]");
    }
    String msgString = msgStringBuffer.toString();
    throw new SecurIdIOException("invalid input parameters for signTransaction{" + msgString + "}");
  }
}
