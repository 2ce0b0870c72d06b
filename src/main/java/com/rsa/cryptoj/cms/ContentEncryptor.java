/*
 * Encrypts written content with a GCM or CCM cipher whose key and parameters it generates itself
 * from the given SecureRandom, and writes the ciphertext to the stream given to setOutput.
 * setOutput must be called before any write or close, since both write to that stream. On close
 * the final cipher output is split into the last content bytes and a 16-byte tag kept as
 * lastBlock. The key, parameter spec and, for GCM, the IV stay readable through the getters so the
 * caller can record them.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class ContentEncryptor
  extends OpenStateOutputStream
{
  private static final String NO_PADDING = "NoPadding";
  private static final String GCM_MODE = "GCM";
  private static final String CCM_MODE = "CCM";
  private final String mode;
  private OutputStream output;
  private final Closeable closeTarget;
  private final int tagLength = 16;
  byte[] lastBlock = new byte[16];
  private final CipherParams.CipherInfo algorithmInfo;
  private int dataLength;
  private byte[] aad;
  private int aadLength;
  private AlgorithmParameterSpec parameterSpec;
  private byte[] iv;
  private SecretKey key;
  private final BaseCipher cipher;
  private boolean open = true;
  
  /**
   * An unknown algorithm and key size, or a mode other than GCM or CCM, gives an
   * IllegalArgumentException, while a failed cipher setup gives a CMSException. dataLength must be
   * known here because it feeds parameter generation.
   */
  public ContentEncryptor(String algorithm, int keySize, byte[] aad, int dataLength, Closeable closeTarget, SecureRandom random, FipsContextState fipsState)
    throws CMSException
  {
    this.algorithmInfo = CipherParams.getCipher(algorithm, keySize);
    this.dataLength = dataLength;
    if (this.algorithmInfo == null) {
      throw new IllegalArgumentException("The algorithm " + algorithm + " is not supported.");
    }
    this.mode = this.algorithmInfo.getParamParts()[1];
    if ((this.mode == null) || ((!this.mode.equalsIgnoreCase("GCM")) && (!this.mode.equalsIgnoreCase("CCM")))) {
      throw new IllegalArgumentException("The " + this.mode + " mode is not supported.");
    }
    this.closeTarget = closeTarget;
    if (aad != null)
    {
      this.aad = aad;
      this.aadLength = aad.length;
    }
    this.cipher = createCipher(this.algorithmInfo, random, fipsState);
  }
  
  /**
   * Whatever the cipher returns for this chunk is written at once. It may be shorter than length,
   * and that count is not passed back to write.
   */
  private int encryptAndWrite(byte[] data, int offset, int length)
    throws CMSException
  {
    try
    {
      byte[] encrypted = this.cipher.engineUpdate(data, offset, length);
      this.output.write(encrypted, 0, encrypted.length);
      return encrypted.length;
    }
    catch (Exception exception)
    {
      throw new CMSException(exception);
    }
  }
  
  private BaseCipher createCipher(CipherParams.CipherInfo cipherInfo, SecureRandom random, FipsContextState fipsState)
    throws CMSException
  {
    String algorithmName = cipherInfo.getAlgorithmName();
    try
    {
      BaseCipher baseCipher = (BaseCipher)ServiceFactories.newCipher(algorithmName, fipsState, ProviderServices.allServices);
      baseCipher.engineSetMode(this.mode);
      baseCipher.engineSetPadding("NoPadding");
      if (this.key == null)
      {
        // The key is sized to the key size rounded up to whole bytes, for example 128 bits giving
        // 16 bytes and 129 giving 17.
        byte[] keyBytes = new byte[(cipherInfo.getKeySize() + 7) / 8];
        random.nextBytes(keyBytes);
        this.key = new SecretKeySpec(keyBytes, algorithmName);
      }
      // The first value, 16, matches tagLength and is followed by the AAD and data lengths. A null
      // spec is refused because init here needs parameters.
      this.parameterSpec = cipherInfo.generateParamSpec(new int[] { 16, this.aadLength, this.dataLength }, random);
      if (this.parameterSpec == null) {
        throw new CMSException("Could not construct cipher for encryption. Parameters required.");
      }
      // Mode 1 is encrypt; the same random is passed to init.
      baseCipher.engineInit(1, this.key, this.parameterSpec, random);
      if (this.mode.equalsIgnoreCase("GCM"))
      {
        // For GCM, the IV kept for the caller is the cipher's IV minus its first nine bytes. With
        // CCM, iv stays null.
        this.iv = new byte[baseCipher.engineGetIV().length - 9];
        System.arraycopy(baseCipher.engineGetIV(), 9, this.iv, 0, this.iv.length);
      }
      // AAD is fed right after init, before any content passes through write.
      if (this.aad != null)
      {
        int i = 0;
        baseCipher.engineUpdate(this.aad, i, this.aadLength);
      }
      return baseCipher;
    }
    catch (Exception exception)
    {
      // Only the cause's message text is kept.
      throw new CMSException("Could not construct cipher for encryption." + exception.getMessage());
    }
  }
  
  public void setOutput(OutputStream output)
  {
    this.output = output;
  }
  
  public byte[] getLastBlock()
  {
    return this.lastBlock;
  }
  
  public AlgorithmOid getAlgorithmInfo()
  {
    return this.algorithmInfo.getOid();
  }
  
  @Override
  public boolean isOpen()
  {
    return this.open;
  }
  
  @Override
  public void close()
    throws IOException
  {
    if (this.open) {
      try
      {
        // open turns false before the final step, so a failing close is not tried again and later
        // writes fail.
        this.open = false;
        byte[] tag = new byte[16];
        try
        {
          // An empty input finishes the cipher. Example: 20 bytes of final output give 4 content
          // bytes and a 16-byte tag. If the final output is empty, lastBlock keeps its initial
          // 16-byte array.
          byte[] finalOutput = this.cipher.engineDoFinal(new byte[1], 0, 0);
          if ((finalOutput != null) && (finalOutput.length > 0))
          {
            byte[] content = new byte[finalOutput.length - tag.length];
            System.arraycopy(finalOutput, 0, content, 0, content.length);
            System.arraycopy(finalOutput, content.length, tag, 0, tag.length);
            this.lastBlock = tag;
            this.output.write(content);
          }
        }
        catch (Exception exception)
        {
          throw new CMSException(exception);
        }
        this.output.close();
      }
      finally
      {
        // The cipher is cleared and the close target closed even when the final step or the output
        // close fails, and an IOException from the target is ignored.
        this.cipher.clearCipher();
        if (this.closeTarget != null) {
          try
          {
            this.closeTarget.close();
          }
          catch (IOException exception) {}
        }
      }
    }
  }
  
  public AlgorithmParameterSpec getParameterSpec()
  {
    return this.parameterSpec;
  }
  
  public byte[] getIv()
  {
    return this.iv;
  }
  
  public SecretKey getKey()
  {
    return this.key;
  }
  
  @Override
  public void write(int value)
    throws IOException
  {
    // A single byte goes through write(byte[]), which ends in the three-argument write and its
    // closed check.
    write(new byte[] { (byte)value });
  }
  
  @Override
  public void write(byte[] data, int offset, int length)
    throws IOException
  {
    if (!this.open) {
      throw new IOException("Stream is closed.");
    }
    encryptAndWrite(data, offset, length);
  }
}
