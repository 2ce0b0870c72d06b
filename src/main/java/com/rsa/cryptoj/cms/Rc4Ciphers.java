/*
 * Adapts the module's RC4 stream cipher to the cipher engine interface. The constructor creates
 * the cipher at once through the factory by bare algorithm name and keeps the module it chose.
 * Stream use means no input parameters and a block size of 0. The mode must be empty, and the
 * padding must be empty or a "nopad" variant.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecureRandom;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

public abstract class Rc4Ciphers extends BaseCipher {

  public Rc4Ciphers(final String algorithmName, final FipsContextState fcs,
      final List<ProviderMode> providerIndices) {
    super(algorithmName, fcs, providerIndices, null);

    final CryptoModule[] mod = new CryptoModule[1];
    // mod[0] is filled in by the factory and becomes this engine's module.
    this.cipher = KeyAgreementFactory.createSymmetricCipher(getCipherName(), provider, providers, mod);
    module = mod[0];
  }

  // //////////////////////////////////////////////////////////////////////////
  // IMPLEMENTATION
  // //////////////////////////////////////////////////////////////////////////

  /**
   * Stream ciphers take no algorithm input parameters.
   *
   * @return always null
   */
  @Override
  AlgInputParams createParams(final Key key, final AlgorithmParameterSpec algSpec, final SecureRandom random)
      throws InvalidAlgorithmParameterException {

    return null;
  }

  @Override
  String getCipherName() {
    return algorithmName;
  }

  @Override
  public int engineGetBlockSize() {
    return 0;
  }

  @Override
  public void engineInit(final int opmode, final Key key, final AlgorithmParameters algorithmParams,
      final java.security.SecureRandom random) throws InvalidAlgorithmParameterException,
      InvalidKeyException {

    // Any AlgorithmParameters given are dropped and a null spec is passed on, unlike the key-wrap
    // engine, which rejects them.
    engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
  }

  @Override
  public void engineSetMode(final String mode) throws NoSuchAlgorithmException {
    // Only an empty mode string is accepted, so even "ECB" is rejected.
    if (mode.length() != 0) {
      throw new NoSuchAlgorithmException("Stream ciphers do not support any feedback modes.");
    }
  }

  @Override
  public void engineSetPadding(final String padding) throws NoSuchPaddingException {
    // An empty string passes, as does any name starting with "nopad" in any case, such as
    // "NoPadding".
    if ((padding.length() != 0) && !padding.toLowerCase().startsWith("nopad")) {
      throw new NoSuchPaddingException("Stream ciphers do not support any padding.");
    }
  }

  public static class Rc4Cipher extends Rc4Ciphers {

    public Rc4Cipher(final FipsContextState fcs, final List<ProviderMode> providerIndices) {
      // The algorithm name "RC4" is what the constructor uses to create the cipher.
      super("RC4", fcs, providerIndices);
    }
  }
}
