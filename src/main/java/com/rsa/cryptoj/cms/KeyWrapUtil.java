/*
 * Wraps and unwraps a content-encryption key under a key-encryption key with RC2 or DESede in two
 * CBC passes with NoPadding. Wrapping builds a block of key bytes plus an 8-byte SHA-1 checksum
 * and encrypts it under a random IV. It then reverses the ciphertext, appends the reversed IV, and
 * encrypts the whole again under defaultIv. Unwrapping runs the steps backwards and rejects a
 * checksum mismatch. Each method gets its cipher and digest from ServiceFactories with the given
 * ProviderConfig, clears both in a finally block, and reports any failure inside its try as one
 * generic CMSException.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.provider.SensitiveData;

import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

  public class KeyWrapUtil
  {
    private static final String tripleDesAlgorithm = "DESede";
    private static final String sha1Algorithm = "SHA1";
    private static final int blockSize = 8;
    private static final String cbcMode = "CBC";
    private static final String noPadding = "NoPadding";
    private static final String rc2Algorithm = "RC2";
    /**
     * Fixed IV for the outer pass of every wrap and the first pass of every unwrap; the inner pass
     * uses a random IV carried inside the wrapped data.
     */
    private static final byte[] defaultIv = {
      74, -35, -94, 44, 121, -24, 33, 5
    };

    /**
     * Takes the wrapped bytes, a 16-byte RC2 key-encryption key and the RC2 effective key bits,
     * and returns only the key bytes. For 40 wrapped bytes, the first pass yields 8 bytes of inner
     * IV and 32 bytes of inner ciphertext.
     */
    public static byte[] unwrapRc2Key(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, int paramInt, ProviderConfig paramProviderConfig)
      throws CMSException
    {
      int i = paramArrayOfByte1.length;
      // CBC with NoPadding handles only whole 8-byte blocks, so other lengths are rejected before
      // any cipher is created.
      if (i % 8 > 0) {
        throw new CMSException("wrapped key is not a multiple of 8 bytes length");
      }

      if (paramArrayOfByte2.length != 16) {
        throw new CMSException("RC2 unwrapping key must be 16 bytes long");
      }

      CryptoMessageDigest localCryptoMessageDigest = null;
      BaseCipher localBaseCipher = null;
      try
      {
        localBaseCipher = (BaseCipher)ServiceFactories.newCipher(rc2Algorithm, paramProviderConfig, ProviderServices.allServices);
        localBaseCipher.engineSetMode(cbcMode);
        localBaseCipher.engineSetPadding(noPadding);

        SecretKey localSecretKey = new SecretKeySpec(paramArrayOfByte2, rc2Algorithm);

        RC2ParameterSpec localRC2ParameterSpec = new RC2ParameterSpec(paramInt, defaultIv);
        // Opmode 2 is decrypt; this pass undoes the outer encryption done under defaultIv.
        localBaseCipher.engineInit(2, localSecretKey, localRC2ParameterSpec, null);

        byte[] arrayOfByte = localBaseCipher.engineUpdate(paramArrayOfByte1, 0, i);

        // reverse the decrypted block: the last 8 bytes become the inner IV
        int j = i - 8;
        byte[] arrayOfByte1 = new byte[j];
        byte[] arrayOfByte2 = new byte[8];
        int k = i - 1;
        int m;
        // The last 8 bytes, read backwards, give the inner IV, and the remaining bytes, also read
        // backwards, give the inner ciphertext, undoing the reversal in wrapRc2Key.
        for (m = 0; m < 8; ++m) {
          arrayOfByte2[m] = arrayOfByte[(k--)];
        }
        for (m = 0; m < j; ++m) {
          arrayOfByte1[m] = arrayOfByte[(k--)];
        }
        localRC2ParameterSpec = new RC2ParameterSpec(paramInt, arrayOfByte2);
        localBaseCipher.engineInit(2, localSecretKey, localRC2ParameterSpec, null);
        arrayOfByte = localBaseCipher.engineUpdate(arrayOfByte1, 0, j);

        // first byte holds the key length, followed by key and padding
        m = arrayOfByte[0];
        if (m < 0) {
          m *= -1;
        }
        // Recomputes the padding count used when wrapping, to locate the checksum: for a 16-byte
        // key, (16 + 1) % 8 is 1, so there are 7 padding bytes and the checksum starts at offset
        // 24.
        int n = 8 - (m + 1) % 8;
        if (n == 8) {
          n = 0;
        }

        localCryptoMessageDigest = ServiceFactories.newMessageDigest(sha1Algorithm, paramProviderConfig, ProviderServices.allServices);

        // The digest covers the length byte, key and padding, which are bytes 0 to 23 in that
        // example; its first 8 bytes must equal bytes 24 to 31. A length byte pointing past the
        // data causes an index error, which the catch turns into CMSException.
        localCryptoMessageDigest.engineUpdate(arrayOfByte, 0, m + n + 1);
        byte[] arrayOfByte3 = localCryptoMessageDigest.engineDigest();
        for (int i1 = 0; i1 < 8; ++i1) {
          if (arrayOfByte3[i1] != arrayOfByte[(i1 + m + n + 1)]) {
            throw new CMSException();
          }
        }
        byte[] arrayOfByte4 = new byte[m];
        System.arraycopy(arrayOfByte, 1, arrayOfByte4, 0, m);
        byte[] arrayOfByte5 = arrayOfByte4;
        return arrayOfByte5;
      }
      catch (Exception localException)
      {
        throw new CMSException("Unable to unwrap the CEK with RC2 (RFC3217)");
      } finally { if (localBaseCipher != null)
          localBaseCipher.clearCipher(); if (localCryptoMessageDigest != null)
          localCryptoMessageDigest.clearDigest();
      }
    }

    /**
     * Takes exactly 40 bytes and always returns 24 key bytes. A two-key key wrapped by
     * wrapDesedeKey comes back in its expanded K1, K2, K1 form.
     */
    public static byte[] unwrapDesedeKey(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, ProviderConfig paramProviderConfig)
      throws CMSException
    {
      if (paramArrayOfByte1.length != 40) {
        throw new CMSException("DESede wrapped key is not 40 bytes long.");
      }

      CryptoMessageDigest localCryptoMessageDigest = null;
      BaseCipher localBaseCipher = null;
      try
      {
        localBaseCipher = (BaseCipher)ServiceFactories.newCipher(tripleDesAlgorithm, paramProviderConfig, ProviderServices.allServices);
        localBaseCipher.engineSetMode(cbcMode);
        localBaseCipher.engineSetPadding(noPadding);

        SecretKey localSecretKey = new SecretKeySpec(paramArrayOfByte2, tripleDesAlgorithm);

        IvParameterSpec localIvParameterSpec = new IvParameterSpec(defaultIv);
        localBaseCipher.engineInit(2, localSecretKey, localIvParameterSpec, null);

        // After the outer pass, bytes 39 down to 32 give the inner IV and bytes 31 down to 0 give
        // the inner ciphertext.
        byte[] arrayOfByte = localBaseCipher.engineUpdate(paramArrayOfByte1, 0, 40);

        // reverse the decrypted block: the last 8 bytes become the inner IV
        byte[] arrayOfByte1 = new byte[32];
        byte[] arrayOfByte2 = new byte[8];
        int i = 39;
        int j;
        for (j = 0; j < 8; ++j) {
          arrayOfByte2[j] = arrayOfByte[(i--)];
        }
        for (j = 0; j < 32; ++j) {
          arrayOfByte1[j] = arrayOfByte[(i--)];
        }

        localIvParameterSpec = new IvParameterSpec(arrayOfByte2);
        localBaseCipher.engineInit(2, localSecretKey, localIvParameterSpec, null);
        arrayOfByte = localBaseCipher.engineUpdate(arrayOfByte1, 0, 32);

        localCryptoMessageDigest = ServiceFactories.newMessageDigest(sha1Algorithm, paramProviderConfig, ProviderServices.allServices);

        // The inner plaintext is 24 key bytes followed by 8 bytes that must match the start of the
        // SHA-1 digest of those key bytes.
        localCryptoMessageDigest.engineUpdate(arrayOfByte, 0, 24);
        byte[] arrayOfByte3 = localCryptoMessageDigest.engineDigest();
        for (int k = 0; k < 8; ++k) {
          if (arrayOfByte3[k] != arrayOfByte[(k + 24)]) {
            throw new CMSException();
          }
        }
        byte[] arrayOfByte4 = new byte[24];
        System.arraycopy(arrayOfByte, 0, arrayOfByte4, 0, 24);
        byte[] arrayOfByte5 = arrayOfByte4;
        return arrayOfByte5;
      }
      catch (Exception localException)
      {
        throw new CMSException("Unable to unwrap the CEK with DESede (RFC3217)");
      } finally { if (localCryptoMessageDigest != null)
          localCryptoMessageDigest.clearDigest(); if (localBaseCipher != null)
          localBaseCipher.clearCipher();
      }
    }

    /**
     * The first argument is the 16-byte RC2 wrapping key and the second is the key to wrap; a
     * 16-byte key yields 40 bytes. The size check sits outside the try, so it raises
     * IllegalArgumentException, not CMSException.
     */
    public static byte[] wrapRc2Key(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, SecureRandom paramSecureRandom, ProviderConfig paramProviderConfig)
      throws CMSException
    {
      if (paramArrayOfByte1.length != 16) {
        throw new IllegalArgumentException("RC2 wrapping keys must be 16 bytes long");
      }

      // i counts the length byte plus the key, and j pads that count to a whole block. For a
      // 16-byte key, i is 17, j is 7, k is 24, and m, which adds 8 checksum bytes, is 32.
      int i = paramArrayOfByte2.length + 1;

      int j = 8 - i % 8;
      if (j == 8) {
        j = 0;
      }

      byte[] arrayOfByte1 = new byte[j];
      // The padding bytes are random; unwrapRc2Key recomputes only their count.
      paramSecureRandom.nextBytes(arrayOfByte1);

      int k = i + j;
      int m = k + 8;
      CryptoMessageDigest localCryptoMessageDigest = null;
      BaseCipher localBaseCipher = null;
      try {
        // length byte, key, random padding, then the first 8 bytes of the SHA-1 checksum
        byte[] arrayOfByte2 = new byte[m];
        // The key length is stored in a single byte by a cast.
        arrayOfByte2[0] = (byte)paramArrayOfByte2.length;
        System.arraycopy(paramArrayOfByte2, 0, arrayOfByte2, 1, paramArrayOfByte2.length);
        System.arraycopy(arrayOfByte1, 0, arrayOfByte2, i, j);

        localCryptoMessageDigest = ServiceFactories.newMessageDigest(sha1Algorithm, paramProviderConfig, ProviderServices.allServices);

        // The digest runs over bytes 0 to k - 1, and its first 8 bytes fill the last block,
        // starting at offset k.
        localCryptoMessageDigest.engineUpdate(arrayOfByte2, 0, paramArrayOfByte2.length + j + 1);
        System.arraycopy(localCryptoMessageDigest.engineDigest(), 0, arrayOfByte2, k, 8);

        localBaseCipher = (BaseCipher)ServiceFactories.newCipher(rc2Algorithm, paramProviderConfig, ProviderServices.allServices);
        localBaseCipher.engineSetMode(cbcMode);
        localBaseCipher.engineSetPadding(noPadding);

        SecretKey localSecretKey = new SecretKeySpec(paramArrayOfByte1, rc2Algorithm);

        byte[] arrayOfByte3 = new byte[8];
        paramSecureRandom.nextBytes(arrayOfByte3);

        // Wrapping always uses 128 effective key bits, so unwrapping this output needs 128 passed
        // to unwrapRc2Key.
        RC2ParameterSpec localRC2ParameterSpec = new RC2ParameterSpec(128, arrayOfByte3);
        // Opmode 1 is encrypt; the inner pass uses the fresh random IV, which ends up reversed in
        // the last 8 bytes of the next block.
        localBaseCipher.engineInit(1, localSecretKey, localRC2ParameterSpec, paramSecureRandom);

        byte[] arrayOfByte4 = localBaseCipher.engineUpdate(arrayOfByte2, 0, m);

        // reverse ciphertext followed by the reversed IV
        byte[] arrayOfByte5 = new byte[m + 8];
        int r = 0;
        int s;
        for (s = m - 1; s >= 0; --s) {
          arrayOfByte5[r] = arrayOfByte4[s];
          ++r;
        }
        for (s = 7; s >= 0; --s) {
          arrayOfByte5[r] = arrayOfByte3[s];
          ++r;
        }

        // The outer pass encrypts the m + 8 reversed bytes under defaultIv with the same key.
        localRC2ParameterSpec = new RC2ParameterSpec(128, defaultIv);
        localBaseCipher.engineInit(1, localSecretKey, localRC2ParameterSpec, paramSecureRandom);
        byte[] arrayOfByte6 = localBaseCipher.engineUpdate(arrayOfByte5, 0, m + 8);

        byte[] arrayOfByte7 = arrayOfByte6;
        return arrayOfByte7;
      }
      catch (Exception localException)
      {
        throw new CMSException("problem wrapping the CEK with RC2 (RFC3217)");
      } finally { if (localCryptoMessageDigest != null)
          localCryptoMessageDigest.clearDigest(); if (localBaseCipher != null)
          localBaseCipher.clearCipher();
      }
    }

    /**
     * The first argument is the DESede wrapping key and the second is the 16- or 24-byte key to
     * wrap; the result is always 40 bytes. The wrapping key length is checked only when the key to
     * wrap is 24 bytes.
     */
    public static byte[] wrapDesedeKey(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, SecureRandom paramSecureRandom, ProviderConfig paramProviderConfig)
      throws CMSException
    {
      int i = paramArrayOfByte2.length;
      if ((i == 24) && (paramArrayOfByte1.length != 24)) {
        throw new CMSException("To wrap a 3 key DEDede key a 3 key DESede key has to be used (24 bytes long).");
      }

      if ((i != 24) && (i != 16)) {
        throw new CMSException("Only 2 (16 bytes) or 3 (24 bytes) key DESede keys can be wrapped using DESede.");
      }

      CryptoMessageDigest localCryptoMessageDigest = null;
      BaseCipher localBaseCipher = null;
      SecretKey localSecretKey1 = null;
      try
      {
        SecretKey localSecretKey2 = new SecretKeySpec(paramArrayOfByte2, tripleDesAlgorithm);
        DesedeSecretKeyFactory localDesedeSecretKeyFactory = new DesedeSecretKeyFactory(paramProviderConfig, ProviderServices.allServices);
        // What gets wrapped is the encoded form of the key after translation by
        // DesedeSecretKeyFactory, not the raw argument bytes.
        localSecretKey1 = localDesedeSecretKeyFactory.engineTranslateKey(localSecretKey2);

        // a 2 key DESede key is expanded to 3 keys (K1, K2, K1)
        byte[] arrayOfByte1 = localSecretKey1.getEncoded();
        byte[] arrayOfByte2 = new byte[32];
        // A 16-byte key gets K1 copied again to offset 16, so the block always holds 24 key bytes.
        if (arrayOfByte1.length == 16) {
          System.arraycopy(arrayOfByte1, 0, arrayOfByte2, 0, 16);
          System.arraycopy(arrayOfByte1, 0, arrayOfByte2, 16, 8);
        } else {
          System.arraycopy(arrayOfByte1, 0, arrayOfByte2, 0, 24);
        }

        localCryptoMessageDigest = ServiceFactories.newMessageDigest(sha1Algorithm, paramProviderConfig, ProviderServices.allServices);

        // Bytes 24 to 31 receive the first 8 bytes of the SHA-1 digest of the key bytes.
        localCryptoMessageDigest.engineUpdate(arrayOfByte2, 0, 24);
        System.arraycopy(localCryptoMessageDigest.engineDigest(), 0, arrayOfByte2, 24, 8);

        localBaseCipher = (BaseCipher)ServiceFactories.newCipher(tripleDesAlgorithm, paramProviderConfig, ProviderServices.allServices);
        localBaseCipher.engineSetMode(cbcMode);
        localBaseCipher.engineSetPadding(noPadding);

        SecretKey localSecretKey3 = new SecretKeySpec(paramArrayOfByte1, tripleDesAlgorithm);

        byte[] arrayOfByte3 = new byte[8];
        paramSecureRandom.nextBytes(arrayOfByte3);

        IvParameterSpec localIvParameterSpec = new IvParameterSpec(arrayOfByte3);
        // The inner pass encrypts the 32 bytes under a random IV, and that IV is appended in
        // reverse after the reversed ciphertext to make 40 bytes.
        localBaseCipher.engineInit(1, localSecretKey3, localIvParameterSpec, paramSecureRandom);

        byte[] arrayOfByte4 = localBaseCipher.engineUpdate(arrayOfByte2, 0, 32);

        // reverse ciphertext followed by the reversed IV
        byte[] arrayOfByte5 = new byte[40];
        int j = 0;
        int k;
        for (k = 31; k >= 0; --k) {
          arrayOfByte5[j] = arrayOfByte4[k];
          ++j;
        }
        for (k = 7; k >= 0; --k) {
          arrayOfByte5[j] = arrayOfByte3[k];
          ++j;
        }

        localIvParameterSpec = new IvParameterSpec(defaultIv);
        localBaseCipher.engineInit(1, localSecretKey3, localIvParameterSpec, paramSecureRandom);

        byte[] arrayOfByte6 = localBaseCipher.engineUpdate(arrayOfByte5, 0, 40);

        byte[] arrayOfByte7 = arrayOfByte6;
        return arrayOfByte7;
      }
      catch (Exception localException)
      {
        throw new CMSException("Problem wrapping the CEK with DESede (RFC3217)");
      } finally { if (localCryptoMessageDigest != null)
          localCryptoMessageDigest.clearDigest(); if (localBaseCipher != null)
          localBaseCipher.clearCipher();

        // Runs on every exit, after the cipher and digest have been cleared.
        SensitiveData.clear(localSecretKey1);
      }
    }
  }
