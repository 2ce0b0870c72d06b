/*
 * Abstract IV holder whose encoding is the bare IV bytes, with no tag or length. The name, codec
 * and clear methods are final, so subclasses cannot change them.
 */
package com.rsa.cryptoj.cms;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * <p>This <code>AlgorithmParametersSpi</code> class supports both
 * raw encoding and
 * <code>javax.crypto.spec.IvParameterSpec</code>.
 */
public abstract class RawIvParameters extends ParamsBase
{
    /**
     * Package-private so other classes in the package can read it; null until set.
     */
    byte[] iv;

    @Override
    protected final String getAlgorithmName()
    {
        return "RAW";
    }

    @Override
    final void decode(byte[] input) {
        // Input is stored through ArrayCopier.cloneBytes with no length or format check.
        iv = ArrayCopier.cloneBytes(input);
    }

    @Override
    final byte[] encode() {
        return ArrayCopier.cloneBytes(iv);
    }

    @Override
    final void clear() {
        KeyWiper.SecretWiper.clear(iv);
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(
        Class paramSpec) throws InvalidParameterSpecException
        {
        if (IvParameterSpec.class != paramSpec) {
            throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
        }
        return new IvParameterSpec(iv);
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException
    {
        // A null spec leaves the current IV in place rather than failing.
        if (paramSpec == null)
        {
            return;
        }
        
        // KeyAgreementParams clears the IV and stores nothing new.
        if (paramSpec instanceof KeyAgreementParams) {
            clear();
            return;
        }
        
        if (!(paramSpec instanceof IvParameterSpec))
        {
            throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
        }
        iv = ((IvParameterSpec)paramSpec).getIV();
    }
}
