/*
 * Decrypts GCM or CCM content while it is read. Each read pulls bytes from the source, runs them
 * through the cipher and returns as much output as fits, keeping any excess in pendingOutput for
 * later calls. When the source reaches its end, finishCipher closes it and runs the final step on
 * the bytes held in iv, setting authenticated only if that step succeeds. isAuthenticated
 * therefore means something only once the stream has been read to its end. close closes the
 * source, clears the cipher and then closes the extra target.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

public class ContentDecryptor
  extends OpenStateInputStream
{
  private static final String NO_PADDING = "NoPadding";
  private static final String GCM_MODE = "GCM";
  private static final String CCM_MODE = "CCM";
  private final InputStream source;
  private final String mode;
  private final Closeable closeTarget;
  private byte[] pendingOutput;
  private int pendingOffset;
  private byte[] aad;
  private byte[] iv;
  private final BaseCipher cipher;
  private boolean open = true;
  private int aadLength = 0;
  private int chunkSize = 0;
  private boolean hasMoreOutput = true;
  private boolean authenticated = false;
  
  /**
   * Accepts only ciphers whose second parameter part is GCM or CCM, ignoring case; unlike the
   * other constructor, it lets CCM through with a chunkSize of 0. The AAD length and chunkSize are
   * handed to decodeParamSpec in that order, together with the encoded algorithm parameters.
   */
  public ContentDecryptor(InputStream source, AlgorithmIdentifier algorithmId, int chunkSize, byte[] aad, byte[] iv, byte[] keyBytes, ObjectIdentifier contentType, Closeable closeTarget, FipsContextState fipsState)
  {
    this.source = source;
    CipherParams.CipherInfo cipherInfo = CipherParams.getCipherByOid(algorithmId.getOid());
    if (cipherInfo == null) {
      throw new IllegalArgumentException("The algorithm " + algorithmId.getOid() + " is not supported for CMS.");
    }
    this.mode = cipherInfo.getParamParts()[1];
    this.chunkSize = chunkSize;
    if ((this.mode == null) || ((!this.mode.equalsIgnoreCase("GCM")) && (!this.mode.equalsIgnoreCase("CCM")))) {
      throw new IllegalArgumentException("The mode " + this.mode + " is not supported.");
    }
    // A null aad leaves aadLength at 0, so the parameter spec gets 0 and createCipher feeds no
    // AAD.
    if (aad != null)
    {
      this.aadLength = aad.length;
      this.aad = aad;
    }
    this.iv = iv;
    this.cipher = createCipher(cipherInfo, keyBytes, cipherInfo.decodeParamSpec(new int[] { this.aadLength, this.chunkSize }, algorithmId.getParameterBytes()), fipsState);
    this.closeTarget = closeTarget;
  }
  
  /**
   * Same setup as the other constructor, except that CCM with a chunkSize of 0 is rejected.
   */
  public ContentDecryptor(InputStream source, int chunkSize, byte[] aad, byte[] iv, AlgorithmIdentifier algorithmId, byte[] keyBytes, ObjectIdentifier contentType, Closeable closeTarget, FipsContextState fipsState)
  {
    this.source = source;
    CipherParams.CipherInfo cipherInfo = CipherParams.getCipherByOid(algorithmId.getOid());
    if (cipherInfo == null) {
      throw new IllegalArgumentException("The algorithm " + algorithmId.getOid() + " is not supported for CMS.");
    }
    this.mode = cipherInfo.getParamParts()[1];
    this.chunkSize = chunkSize;
    if ((this.mode == null) || ((!this.mode.equalsIgnoreCase("GCM")) && (!this.mode.equalsIgnoreCase("CCM")))) {
      throw new IllegalArgumentException("The mode " + this.mode + " is not supported.");
    }
    if ((this.mode.equalsIgnoreCase("CCM")) && (this.chunkSize == 0)) {
      throw new IllegalArgumentException("The CCM mode can only be used either with a BufferedDecoder or a CCMDecoder.");
    }
    if (aad != null)
    {
      this.aadLength = aad.length;
      this.aad = aad;
    }
    this.iv = iv;
    this.cipher = createCipher(cipherInfo, keyBytes, cipherInfo.decodeParamSpec(new int[] { this.aadLength, this.chunkSize }, algorithmId.getParameterBytes()), fipsState);
    this.closeTarget = closeTarget;
  }
  
  /**
   * Builds the cipher in decrypt mode (engineInit mode 2) with no padding, using the key bytes as
   * given. Any AAD is fed right after init, ahead of any content from read. Every failure becomes
   * an IllegalArgumentException without its cause.
   */
  private BaseCipher createCipher(CipherParams.CipherInfo cipherInfo, byte[] keyBytes, AlgorithmParameterSpec paramSpec, FipsContextState fipsState)
  {
    String algorithmName = cipherInfo.getAlgorithmName();
    try
    {
      BaseCipher baseCipher = (BaseCipher)ServiceFactories.newCipher(algorithmName, fipsState, ProviderServices.allServices);
      baseCipher.engineSetMode(this.mode);
      baseCipher.engineSetPadding("NoPadding");
      SecretKeySpec keySpec = new SecretKeySpec(keyBytes, algorithmName);
      if (paramSpec == null)
      {
        baseCipher.engineInit(2, keySpec, null);
      }
      else
      {
        baseCipher.engineInit(2, keySpec, paramSpec, null);
      }
      if (this.aad != null) {
        baseCipher.engineUpdate(this.aad, 0, this.aadLength);
      }
      return baseCipher;
    }
    catch (Exception exception)
    {
      throw new IllegalArgumentException("Problem with " + algorithmName + " and/or key size. Check FIPS140 mode.");
    }
  }
  
  /**
   * Closes the source first, then passes the bytes held in iv as the final input. An
   * IllegalBlockSizeException from that step is reported as a BadPaddingException with it as
   * cause, and authenticated stays false. The cipher is cleared whatever happens, so nothing can
   * be decrypted afterwards.
   */
  private byte[] finishCipher()
    throws IOException, BadPaddingException
  {
    byte[] finalOutput = null;
    try
    {
      this.source.close();
      finalOutput = null;
      try
      {
        finalOutput = this.cipher.engineDoFinal(this.iv, 0, this.iv.length);
        this.authenticated = true;
      }
      catch (IllegalBlockSizeException exception)
      {
        this.authenticated = false;
        BadPaddingException failure = new BadPaddingException("Authentication of the decrypted content failed.");
        failure.initCause(exception);
        throw failure;
      }
    }
    finally
    {
      this.cipher.clearCipher();
    }
    return finalOutput;
  }
  
  /**
   * Replaces the bytes that finishCipher passes to the final step, so it only has an effect if
   * called before the source reaches its end.
   */
  protected void setIv(byte[] iv)
  {
    this.iv = iv;
  }
  
  @Override
  public boolean isOpen()
  {
    return this.open;
  }
  
  public boolean isAuthenticated()
  {
    return this.authenticated;
  }
  
  @Override
  public void close()
    throws IOException
  {
    // open turns false only if closing the source succeeds. The cipher is still cleared and the
    // close target closed when it fails, and an IOException from the target is ignored.
    if (this.open) {
      try
      {
        this.source.close();
        this.open = false;
      }
      finally
      {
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
  
  @Override
  public int read()
    throws IOException
  {
    byte[] single = new byte[1];
    if (read(single) == -1) {
      return -1;
    }
    // The byte is masked to 0 to 255, so that -1 stays reserved for end of stream.
    return single[0] & 0xFF;
  }
  
  @Override
  public int read(byte[] buffer, int offset, int length)
    throws CMSException
  {
    // Once the stream is closed or its final output has been served, every call returns -1.
    if ((!this.open) || (!this.hasMoreOutput)) {
      return -1;
    }
    int endOfStream = -1;
    if (length == 0) {
      return 0;
    }
    // Leftover output is served before anything else; the source is not read again after
    // finishCipher.
    if (this.pendingOutput != null)
    {
      // Example: with 16 bytes pending and length 10, ten bytes are copied and pendingOffset moves
      // to 10, and the next call gets the other six. When pending bytes from the final step run
      // out, the stream ends; when they came from an update, the next call goes back to the
      // source.
      int available = this.pendingOutput.length - this.pendingOffset;
      if (length > available) {
        length = available;
      }
      System.arraycopy(this.pendingOutput, this.pendingOffset, buffer, offset, length);
      this.pendingOffset += length;
      if (this.pendingOffset == this.pendingOutput.length) {
        if (this.authenticated)
        {
          this.hasMoreOutput = false;
        }
        else
        {
          this.pendingOutput = null;
          this.pendingOffset = 0;
        }
      }
      return length;
    }
    try
    {
      int produced = 0;
      // input is sized to length, so one source read never asks for more than the caller can take,
      // though the cipher may still return more or fewer bytes.
      byte[] input = new byte[length];
      // The loop repeats while a pass yields nothing, for example when update holds input back and
      // returns an empty array. A nonzero length therefore never gets 0 back.
      do
      {
        int read = this.source.read(input, 0, length);
        if (read == -1)
        {
          // Example: length 10 and a 26-byte final output copy 10 bytes and keep 16 in
          // pendingOutput. A final output that fits ends the stream at once. An empty one sets
          // produced to -1, which leaves the loop and is returned as end of stream.
          byte[] finalOutput = finishCipher();
          if ((finalOutput != null) && (finalOutput.length > 0))
          {
            int finalLength = finalOutput.length;
            produced = length > finalLength ? finalLength : length;
            System.arraycopy(finalOutput, 0, buffer, offset, produced);
            if (finalLength > length)
            {
              int remaining = finalLength - produced;
              this.pendingOutput = new byte[remaining];
              System.arraycopy(finalOutput, produced, this.pendingOutput, 0, remaining);
            }
            else if (finalLength <= length)
            {
              this.hasMoreOutput = false;
            }
          }
          else
          {
            produced = -1;
          }
        }
        else
        {
          byte[] output = this.cipher.engineUpdate(input, 0, read);
          int outputLength = output.length;
          produced = length > outputLength ? outputLength : length;
          System.arraycopy(output, 0, buffer, offset, produced);
          if (outputLength != produced) {
            // Excess update output starts a fresh pending buffer at offset 0, to be served before
            // the source is read again.
            this.pendingOutput = new byte[outputLength - produced];
            System.arraycopy(output, produced, this.pendingOutput, 0, outputLength - produced);
            this.pendingOffset = 0;
          }
        }
      } while (produced == 0);
      return produced != 0 ? produced : endOfStream;
    }
    catch (Exception exception)
    {
      // Every failure, including a failed authentication in finishCipher, reaches the caller as a
      // CMSException.
      throw new CMSException(exception);
    }
  }
}
