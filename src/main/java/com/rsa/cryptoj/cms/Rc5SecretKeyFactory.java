/*
 * Configures the base factory for RC5; key translation rejects raw key bytes longer than 16, while
 * an empty key passes this check.
 */
package com.rsa.cryptoj.cms;

import java.util.List;

public class Rc5SecretKeyFactory extends AbstractSecretKeyFactory {

	public Rc5SecretKeyFactory(FipsContextState provider, List<DeviceType> devices) {
		super("RC5", provider, devices, null);
	}

	@Override
	protected void checkKeyLength(byte[] keyBytes) throws java.security.InvalidKeyException {
		if (keyBytes.length > 16)
			throw new java.security.InvalidKeyException(invalidKeyMessage);
	}
}
