/*
 * Creates one service object from a constructor parameter, context state, device types and module.
 * Parameter problems are signalled with InvalidAlgorithmParameterException, which callers
 * translate.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidAlgorithmParameterException;
import java.util.List;

/**
 * Creates new instances of cryptographic services.
 */
interface ServiceFactory {
    Object create(Object constructorParam, FipsContextState params,
            List<DeviceType> deviceTypes, CryptoModule module)
            throws InvalidAlgorithmParameterException;
}
