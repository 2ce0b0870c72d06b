/*
 * A FipsStateTracker that records nothing: every event callback is empty and the reported context
 * is fixed. ModuleFactory uses it for mode 1 and for the non-FIPS140 Java module.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecretKey;

final class NullCryptoDevice implements FipsStateTracker {

  /**
   * It holds no state, so one shared instance serves all modules.
   */
  static final FipsStateTracker INSTANCE = new NullCryptoDevice();
  
  @Override
  public FipsContextState getContext() {
    // Calls FipsContextState.open with mode 1 and role 11 on every call; nothing is cached here.
    return FipsContextState.open(1, 11);
  }
  
  /**
   * These callbacks ignore their arguments, including null, so no change of parameters, keys or
   * algorithms is tracked.
   */
  @Override
  public void onInputParamsSet(AlgInputParams ip) {
  }

  @Override
  public void onPrivateKeySet(PrivateKey key) {
  }

  @Override
  public void onPublicKeySet(PublicKey key) {
  }

  @Override
  public void onSecretKeySet(SecretKey key) {
  }

  @Override
  public void onAlgorithmSet(String algorithm) {
  }

  @Override
  public void onOutputParamsSet(AlgInputParams op) {
  }

  @Override
  public void onPrivateKeyCleared(PrivateKey key) {
  }

  @Override
  public void onAlgorithmCleared(String m_algorithm) {
  }
  
  @Override
  public void onDigestSet(String key) {
  }

  @Override
  public void onDigestCleared(String key) {
  }

  @Override
  public void onModeSet(String key) {
  }

  @Override
  public void onPaddingSet(String key) {
  }

  @Override
  public void onKeySizeSet(String key) {
  }

  @Override
  public void onIvSet(String key) {
  }

  @Override
  public void onSeedSet(String key) {
  }

  @Override
  public void onRandomSet(String key) {
  }

  @Override
  public void onLabelSet(String key) {
  }

  @Override
  public void onHashSet(String key) {
  }
  
  @Override
  public void onSaltSet(String key) {
  }

  @Override
  public void onCountSet(String key) {
  }

  @Override
  public void onTagSet(String key) {
  }

  @Override
  public void onOutputSet(String key) {
  }

  @Override
  public void onResultSet(String key) {
  }
}
