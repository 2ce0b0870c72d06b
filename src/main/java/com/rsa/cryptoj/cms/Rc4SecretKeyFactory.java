/*
 * Configures the base factory for RC4; key translation rejects raw key bytes outside 5 to 256, so
 * a 4-byte key fails.
 */
package com.rsa.cryptoj.cms;

import java.util.List;

public class Rc4SecretKeyFactory extends AbstractSecretKeyFactory {

	public Rc4SecretKeyFactory(FipsContextState provider, List<DeviceType> devices) {
		super("RC4", provider, devices, null);
	}

	@Override
	protected void checkKeyLength(byte[] keyBytes) throws java.security.InvalidKeyException {
		if (keyBytes.length < 5 || keyBytes.length > 256)
			throw new java.security.InvalidKeyException(invalidKeyMessage);
	}
}
