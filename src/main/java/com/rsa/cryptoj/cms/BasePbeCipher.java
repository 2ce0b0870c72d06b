/*
 * Base for password-based ciphers whose provider cipher is created in the constructor from
 * algorithmName, so the cipher already exists before the first engineInit. Keys only need PBE in
 * their algorithm and are wrapped through the PBE key handle. Parameters come from
 * AlgParamsConverter using the current opMode. Initialisation requires a PBEParameterSpec, because
 * the parameterless init is refused. Mode and padding requests change nothing.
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
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import javax.crypto.spec.PBEParameterSpec;

public abstract class BasePbeCipher extends AesCiphers {
    static final String PBE_KEY_TYPE_MSG = "Illegal key object, expected PBEKey OR PBEKeySpec.";

    static final int DEFAULT_BLOCK_SIZE = 8;

    public BasePbeCipher(String algorithmName, FipsContextState provider, List<DeviceType> providers) {
        super(algorithmName, provider, providers, null);
        // The factory reports the module it picked through the one-element array; super was given
        // a null module, so this one is stored.
        CryptoModule[] m = new CryptoModule[1];
        cipher = CryptoFactory.createSymmetricCipher(getCipherName(), provider, providers, m);
        module = m[0];
    }

    @Override
    AlgInputParams createParams(Key key, AlgorithmParameterSpec paramSpec, SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException {
        // By the time this runs, engineInit has already reduced opMode to 1 or 2.
        return AlgParamsConverter.createAlgParams(opMode, paramSpec, provider, providers, random);
    }

    @Override
    String getCipherName() {
        return algorithmName;
    }
    
    @Override
    void checkKey(Key key) throws InvalidKeyException
    {
        // Only checks for PBE in the key algorithm; algorithmName is not compared, unlike in
        // BaseCipher.checkKey.
        if((key == null)||(key.getAlgorithm().indexOf("PBE") < 0))
        {
            throw new InvalidKeyException(INVALID_KEY_MSG);
        }
    }
    
    @Override
    KeyHandle prepareKey(Key key)
    {
        // PBE keys are wrapped without the key algorithm or module that BaseCipher.prepareKey
        // passes.
        return KeyHandle.wrapPbe(key, provider, providers);
    }
    
    //getter methods:

    /**
     * {@inheritDoc} Return an array of bytes filled with zeros.
     * 
     * @return A zero-filled array the size of the block size for this
     *         algorithm or null if the CipherSpi is not in use.
     */
    @Override
    public byte[] engineGetIV() {
        if (cipher == null) {
            return null;
        }
        else {
            // A new array is all zeros, sized by engineGetBlockSize; nothing is read from the
            // cipher's parameters.
            return new byte[engineGetBlockSize()];
        }
    }

    @Override
    public AlgorithmParameters engineGetParameters() {
        return AlgParamsConverter.getPbeAlgorithmParameters(provider, cipher, providers);
    }

    /** {@inheritDoc} 
     * @throws InvalidKeyException 
     * @throws InvalidAlgorithmParameterException */
    //inits:
   @Override
    public void engineInit(int opmode, Key key, AlgorithmParameters params, 
                           java.security.SecureRandom random) 
        throws InvalidAlgorithmParameterException, InvalidKeyException
    {
        if(params == null)
        {
            throw new InvalidAlgorithmParameterException("AlgorithmParameters was null."); 
        }
        else
        {
            try
            {
                // Only PBEParameterSpec is accepted; any other spec type fails the conversion and
                // is reported with the parameters' algorithm name.
                final PBEParameterSpec pbeParams = 
                    params.getParameterSpec(PBEParameterSpec.class);
                engineInit(opmode, key, pbeParams, random); 
            }
            catch(InvalidParameterSpecException e)
            {
                throw new InvalidAlgorithmParameterException(
                    "Unsupported Algorithm Parameters " +
                    params.getAlgorithm() + ", PBE expected."); 
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void engineInit(int opmode, Key key, java.security.SecureRandom random) 
        throws InvalidKeyException
    {
        // Always refused, so callers must supply PBE parameters; PbeDesEdeCbcCipher overrides
        // this.
        throw new InvalidKeyException("Default parameters not supported");
    }

    /**
     * No-op: the cipher built from the constructor's name is kept whatever mode is requested.
     */
    @Override
    public void engineSetMode(String mode) {
        //do nothing for PBE
    }

    /**
     * No-op, like engineSetMode: the requested padding is ignored.
     */
    @Override
    public void engineSetPadding(String padding) {
        //do nothing for PBE;
    }
}
