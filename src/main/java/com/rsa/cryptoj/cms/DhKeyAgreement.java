/*
 * Binds the shared agreement logic to the toolkit DH engine. Before init, it checks an optional
 * DHParameterSpec against the private key's own P and G.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.spec.DHParameterSpec;

/**
 * Implementation of Diffie-Hellman key agreement.
 */
public class DhKeyAgreement extends DhEcKeyAgreement implements
        Cloneable {

    public DhKeyAgreement(FipsContextState config, List<DeviceType> devices) {
        super("DH", config, devices);
    }

    @Override
    String algorithmName() {
        return "DH";
    }

    @Override
    void checkParams(AlgorithmParameterSpec spec, PrivateKey key)
            throws InvalidAlgorithmParameterException, InvalidKeyException {

        // Without a spec, the key's own parameters are used as they are.
        if (spec == null) {
            return;
        }

        if (!(spec instanceof DHParameterSpec)) {
            throw new InvalidAlgorithmParameterException(
                    "Invalid algorithm parameters.");
        }

        // The key's P and G are read as unsigned octet strings (signum 1), so a set high bit does
        // not turn them negative before the comparison. Only P and G are compared, not the spec's
        // private-value length. A non-DH key in the cast below throws ClassCastException.
        DHParameterSpec dhSpec = (DHParameterSpec) spec;
        PQGParams keyParams = ((DHPrivateKey) key).getParams();

        // Verify the parameters match the key
        if (!dhSpec.getP().equals(
                new BigInteger(1, keyParams.getP().toOctetString()))) {
            throw new InvalidKeyException("Parameters do not match key parameters.");
        }

        if (!dhSpec.getG().equals(
                new BigInteger(1, keyParams.getG().toOctetString()))) {
            throw new InvalidKeyException("Parameters do not match key parameters.");
        }
    }
}
