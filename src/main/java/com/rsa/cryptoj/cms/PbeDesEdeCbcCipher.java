/*
 * Password-based triple-DES CBC cipher that, unlike the other BasePbeCipher subclasses here,
 * manages its own IV. createParams takes the IV from an IvParameterSpec or an
 * ExtendedPBEParameterSpec, or generates a random one when encrypting without a spec. It combines
 * that IV with the salt and iteration count from the PBE key into provider parameters. The chosen
 * IV is kept in a field so engineGetIV can return it, and both the parameterless and the
 * AlgorithmParameters inits route into the spec-based engineInit.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.ExtendedPBEParameterSpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

public class PbeDesEdeCbcCipher extends BasePbeCipher {
    private static final String DESEDE_ALGORITHM = "DESede";

    private static final String PARAMS_NULL_MSG = "AlgorithmParameters was null.";
    private static final String IV_REQUIRED_MSG = "IV required for this operation mode.";

    /**
     * Last IV chosen by createParams; it stays null until createParams first sets it.
     */
    private byte[] iv;

    public PbeDesEdeCbcCipher(FipsContextState provider, List<DeviceType> providers) {
        super("PBE/PKCS5V2/SHA1/DESede/CBC/192", provider, providers);
    }

    @Override
    AlgInputParams createParams(Key key, AlgorithmParameterSpec paramSpec, SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException {

        // Decide if we have to create the IV. Our behavior depends on whether
        // the spec is null or not.
        if (paramSpec instanceof ExtendedPBEParameterSpec) {
            // Only the IV of the extended spec is kept here; salt and iteration count still come
            // from the key below.
            paramSpec = new IvParameterSpec(((ExtendedPBEParameterSpec) paramSpec).getIV());
        }
        else if (paramSpec != null && !(paramSpec instanceof IvParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Expected an IvParameterSpec or an ExtendedPBEParameterSpec but was " + paramSpec.getClass().getName());
        }
        if (paramSpec == null) {
            // opMode holds the toKeyKind value, so any init that is not encrypt or wrap arrives as
            // 2, which equals DECRYPT_MODE, and fails here without an IV.
            if (opMode == javax.crypto.Cipher.DECRYPT_MODE || opMode == javax.crypto.Cipher.UNWRAP_MODE) {
                throw new InvalidAlgorithmParameterException(IV_REQUIRED_MSG);
            }
            else {
                // Encrypting without a spec draws a fresh IV the size of one block, 8 bytes for
                // this cipher, from the resolved random.
                iv = new byte[engineGetBlockSize()];
                random.nextBytes(iv);
            }
        }
        else {
            final IvParameterSpec params = (IvParameterSpec) paramSpec;
            iv = params.getIV();
        }

        byte[] salt;
        int iterCount;

        // Salt and iteration count must come from the key; any other key type is refused here even
        // though checkKey accepted it.
        if (key instanceof PBEKey) {
            PBEKey pbeKey = (PBEKey) key;
            salt = pbeKey.getSalt();
            iterCount = pbeKey.getIterationCount();
        }
        else if (key instanceof PBEKeySpec) {
            PBEKeySpec pbeKeySpec = (PBEKeySpec) key;
            salt = pbeKeySpec.getSalt();
            iterCount = pbeKeySpec.getIterationCount();
        }
        else {
            throw new InvalidKeyException(PBE_KEY_TYPE_MSG);
        }

        // These three entries become algParams and are what cipher.init receives.
        AlgInputParams params = CryptoFactory.createInputParams(provider, providers);
        params.set("iv", iv);
        params.set("salt", salt);
        params.set("iterCount", iterCount);

        return params;
    }

    @Override
    void checkKey(Key key) throws InvalidKeyException {
        // Requires DESede in the key algorithm, replacing the PBE check in BasePbeCipher.
        if ((key == null) || (key.getAlgorithm().indexOf(DESEDE_ALGORITHM) < 0)) {
            throw new InvalidKeyException(INVALID_KEY_MSG);
        }
    }

    @Override
    protected int getBlockLength() {
        return 8;
    }

    @Override
    public byte[] engineGetIV() {
        if (iv == null) {
            return null;
        }
        // A copy is returned, so callers cannot change the stored IV.
        return iv.clone();
    }

    /** {@inheritDoc} */
    // inits:
    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameters params, java.security.SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException {
        if (params == null) {
            throw new InvalidAlgorithmParameterException(PARAMS_NULL_MSG);
        }
        else {
            try {
                // An IvParameterSpec is extracted here, not the PBEParameterSpec that
                // BasePbeCipher expects.
                final IvParameterSpec pbeParams = params.getParameterSpec(IvParameterSpec.class);
                engineInit(opmode, key, pbeParams, random);
            }
            catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void engineInit(int opmode, Key key, java.security.SecureRandom random) throws InvalidKeyException {
        try {
            // Overrides the base refusal: a null spec lets encryption generate an IV, while
            // decryption fails and is rethrown as InvalidKeyException carrying the IV message.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        }
        catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }
}
