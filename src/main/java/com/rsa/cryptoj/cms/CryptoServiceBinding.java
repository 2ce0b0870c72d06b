/*
 * Exposes a service entry's type, algorithm name and aliases as a JCA Provider.Service. When the
 * JCA asks for an implementation, it builds one through the entry's factory using the stored
 * context state, device types and module. Every failure from the factory is reported as
 * NoSuchAlgorithmException, so callers see a single exception type.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Arrays;
import java.util.List;

public class CryptoServiceBinding extends Provider.Service {
    private final ServiceFactory factory;
    private final FipsContextState params;
    private final List<DeviceType> options;
    private final CryptoModule module;

    public CryptoServiceBinding(Provider provider, ServiceEntry serviceEntry,
            FipsContextState params, List<DeviceType> options, CryptoModule module) {
        // The algorithm name is passed as both algorithm and class name, and the attribute map is
        // null. Instances never come from reflection because newInstance is overridden.
        super(provider, serviceEntry.serviceType, serviceEntry.algorithmName,
                serviceEntry.algorithmName, Arrays.asList(serviceEntry.aliases), null);
        this.factory = serviceEntry.factory;
        this.params = params;
        this.options = options;
        this.module = module;
    }

    @Override
    public Object newInstance(Object constructorParam) throws NoSuchAlgorithmException {
        if (factory == null) throw new NoSuchAlgorithmException();

        try {
            // A binding built with null params takes the default context at each call, not at
            // construction.
            FipsContextState tmpParams = (params != null) ? params : ContextFactory.getDefault();
            return factory.create(constructorParam, tmpParams, options, module);
        }
        catch (InvalidAlgorithmParameterException e) {
            throw new NoSuchAlgorithmException(e);
        }
        catch (SecurityException e) {
            throw new NoSuchAlgorithmException(e);
        }
        catch (Exception e) {
            // Any other exception gets a message naming the algorithm and provider. The two
            // earlier branches keep only the cause.
            throw new NoSuchAlgorithmException("Error constructing implementation (algorithm: "
                    + getAlgorithm() + ", provider: " + getProvider().getName() + ")", e);
        }
    }
}
