/*
 * Adapts an SSSKeySpec to the SecretKey interface with the fixed algorithm "SSS" and no encoded
 * form or format. Clearing sensitive data is passed on to the spec.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.provider.SSSKeySpec;

import javax.crypto.SecretKey;

/**
 * A secret key backed by an {@link SSSKeySpec}.
 */
public class SSSSecretKey implements SensitiveData2, SecretKey {

  private final SSSKeySpec sssKeySpec;

  public SSSSecretKey(SSSKeySpec sssKeySpec) {
    this.sssKeySpec = sssKeySpec;
  }

  @Override
  public void clearSensitiveData() {
    sssKeySpec.clearSensitiveData();
  }

  public SSSKeySpec getSssKeySpec() {
    return sssKeySpec;
  }

  @Override
  public String getAlgorithm() {
    return "SSS";
  }

  @Override
  public byte[] getEncoded() {
    // There is no raw encoding, so key content is reached only through getSssKeySpec.
    return null;
  }

  @Override
  public String getFormat() {
    return null;
  }
}
