/*
 * Adapts a key-wrap cipher from the factory to the cipher engine interface for two AES key-wrap
 * variants. The constructor creates the underlying cipher at once, by algorithm name alone, and
 * keeps the module the factory chose. Calls that set the mode or padding are ignored, and no
 * algorithm parameters are accepted. Init checks for an AES key, converts it to a handle,
 * initialises the cipher and then destroys the handle.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecureRandom;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

public abstract class KeyWrapCipher extends BaseCipher {

  private static final String INVALID_USE_MSG = "Invalid use";

  public KeyWrapCipher(final String algorithmName, final FipsContextState fcs,
      final List<ProviderMode> providerIndices) {
    super(algorithmName, fcs, providerIndices, null);

    final CryptoModule[] mod = new CryptoModule[1];
    // The name is the bare algorithm name with no mode or padding part, and mod[0] receives the
    // module that serves it.
    this.cipher = KeyAgreementFactory.createKeyWrapCipher(getCipherName(), provider, providers, mod);
    module = mod[0];
  }

  // //////////////////////////////////////////////////////////////////////////
  // IMPLEMENTATION
  // //////////////////////////////////////////////////////////////////////////

  /**
   * Key wrapping takes no algorithm input parameters.
   *
   * @return always null
   */
  @Override
  AlgInputParams createParams(final Key key, final AlgorithmParameterSpec algSpec,
      final SecureRandom random) {
    return null;
  }

  @Override
  String getCipherName() {
    return algorithmName;
  }

  @Override
  void checkKey(final Key key) throws InvalidKeyException {
    // If key is null, or key's alg is not AES, throw.
    if ((null == key) || !"AES".equalsIgnoreCase(key.getAlgorithm())) {
      throw new InvalidKeyException("Invalid key.");
    }
  }

  @Override
  protected int engineGetBlockSize() {
    return 0;
  }

  @Override
  public byte[] engineGetIV() {
    // Returns an empty array rather than null because key wrapping uses no IV.
    return new byte[0];
  }

  @Override
  public void engineInit(final int opmode, final Key key, final AlgorithmParameters algorithmParams,
      final java.security.SecureRandom random) throws InvalidAlgorithmParameterException,
      InvalidKeyException {

    // Any non-null parameters are rejected, while null goes on to the plain init.
    if (algorithmParams != null) {
      throw new InvalidAlgorithmParameterException(INVALID_USE_MSG);
    }

    engineInit(opmode, key, random);
  }

  @Override
  public void engineInit(final int opmode, final Key key, final java.security.SecureRandom random)
      throws InvalidKeyException {

    checkKey(key);
    // Set before cipher.init, which receives this converted value.
    opMode = toKeyKind(opmode);
    final SecretKeyHandle wKey = prepareKey(key);
    final SecureRandom rsaRand = RandomSource.wrapOrDefault(random, provider);

    try {
      // No input parameters are passed, matching createParams, which always returns null.
      cipher.init(opMode, wKey.getSecretKey(), null, rsaRand);
    } catch (final com.rsa.crypto.InvalidKeyException ike) {
      throw new InvalidKeyException(ike.getMessage());
    } finally {
      // The prepared key handle is destroyed whether init succeeds or throws.
      wKey.destroy();
    }
  }

  @Override
  public void engineInit(final int opmode, final Key key,
      final AlgorithmParameterSpec algorithmParams, final java.security.SecureRandom random)
      throws InvalidAlgorithmParameterException, InvalidKeyException {

    // A ResetParameterSpec clears the cipher instead of initialising it, and the key and opmode
    // are not used.
    if (algorithmParams instanceof ResetParameterSpec) {
      clearCipher();
    } else if (algorithmParams != null) {
      throw new InvalidAlgorithmParameterException(INVALID_USE_MSG);
    } else {
      engineInit(opmode, key, random);
    }
  }

  @Override
  public void engineSetMode(final String mode) {
    // Ignore sets of the mode
  }

  @Override
  public void engineSetPadding(final String padding) {
    // Ignore sets of the padding.
  }

  @Override
  public byte[] engineUpdate(final byte[] src, final int offset, final int len) {
    // Data goes to the cipher with an empty output array, and null is always returned, so this
    // call yields no output bytes.
    this.cipher.update(src, offset, len, new byte[0], 0);
    return null;
  }

  public static class AesKeyWrapRfc3394 extends KeyWrapCipher {

    public AesKeyWrapRfc3394(final FipsContextState fcs,
        final List<ProviderMode> providerIndices) {
      // The two variants differ only in the algorithm name given to the factory.
      super("AESKeyWrapRFC3394", fcs, providerIndices);
    }
  }

  public static class AesKeyWrapRfc5649 extends KeyWrapCipher {

    public AesKeyWrapRfc5649(final FipsContextState fcs,
        final List<ProviderMode> providerIndices) {
      super("AESKeyWrapRFC5649", fcs, providerIndices);
    }
  }
}
