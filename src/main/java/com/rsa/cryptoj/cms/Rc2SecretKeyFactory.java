/*
 * Configures the base factory for RC2; key translation rejects raw key bytes shorter than 1 or
 * longer than 16.
 */
package com.rsa.cryptoj.cms;

import java.util.List;

public class Rc2SecretKeyFactory extends AbstractSecretKeyFactory {

	public Rc2SecretKeyFactory(FipsContextState provider, List<DeviceType> devices) {
		super("RC2", provider, devices, null);
	}

	@Override
	protected void checkKeyLength(byte[] keyBytes) throws java.security.InvalidKeyException {
		if (keyBytes.length < 1 || keyBytes.length > 16)
			throw new java.security.InvalidKeyException(invalidKeyMessage);
	}
}
