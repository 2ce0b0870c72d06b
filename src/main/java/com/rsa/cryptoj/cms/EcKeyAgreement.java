/*
 * Checks an optional EC parameter spec against the private key's curve before the shared base
 * initialises the toolkit engine. It also defines two concrete variants that differ only in the
 * engine algorithm they request, ECDHC or ECDH. Both report EC as their key algorithm name.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.PrivateKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.List;

/**
 * Implementation of Elliptic Curve Diffie-Hellman key agreement.
 */
public abstract class EcKeyAgreement extends DhEcKeyAgreement {

    public EcKeyAgreement(String algorithmName,
            FipsContextState config, List<DeviceType> devices) {
        super(algorithmName, config, devices);
    }

    private boolean paramsMatch(ECParameterSpec spec,
            ECParams params) {
        // The key's parameters are mapped to a JDK ECParameterSpec so that curve, cofactor, order
        // and generator can be compared one by one with the caller's spec.
        ECParameterSpec mapped = CurveParamsFactory.toEcParameterSpec(params);
        return spec.getCurve().equals(mapped.getCurve())
                && spec.getCofactor() == mapped.getCofactor()
                && spec.getOrder().equals(mapped.getOrder())
                && spec.getGenerator().equals(mapped.getGenerator());
    }

    @Override
    String algorithmName() {
        return "EC";
    }

    @Override
    void checkParams(AlgorithmParameterSpec spec, PrivateKey key)
            throws InvalidAlgorithmParameterException {
        // With no spec, the key's parameters stand unchanged.
        if (spec == null) {
            return;
        }

        // A named-curve spec is compared by canonical name, ignoring case, and an unrecognised
        // name yields null and is rejected. The InvalidKeyException thrown here is the toolkit
        // type, which the base engineInit converts to the JCE one.
        if (spec instanceof ECGenParameterSpec) {
            ECParams params = ((ECPrivateKey) key).getParams();
            ECGenParameterSpec ecSpec = (ECGenParameterSpec) spec;
            String curveName = CurveNames.canonicalName(ecSpec
                    .getName());
            if (curveName == null || !curveName.equalsIgnoreCase(
                            params.getCurveName())) {
                throw new InvalidKeyException("Algorithm parameters don't match parameter in key.");
            }
        } else if (spec instanceof ECParameterSpec) {
            ECParams params = ((ECPrivateKey) key).getParams();
            ECParameterSpec ecSpec = (ECParameterSpec) spec;

            if (!paramsMatch(ecSpec,
                    params)) {
                throw new InvalidKeyException("Algorithm parameters don't match parameter in key.");
            }
        } else {
            // Any other spec type, such as a DH spec, is rejected as unsupported.
            throw new InvalidAlgorithmParameterException(
                    "Invalid ECDH algorithm parameters.");
        }
    }

    /**
     * Implementation of Elliptic Curve Diffie-Hellman key agreement -- Cofactor Variant.
     */
    public static class EcdhcKeyAgreement extends EcKeyAgreement {
        public EcdhcKeyAgreement(FipsContextState config, List<DeviceType> devices) {
            super("ECDHC", config, devices);
        }
    }

    /**
     * Implementation of Elliptic Curve Diffie-Hellman key agreement -- Simple
     * variant.
     */
    public static class EcdhKeyAgreement extends EcKeyAgreement {
        public EcdhKeyAgreement(FipsContextState config, List<DeviceType> devices) {
            super("ECDH", config, devices);
        }
    }
}
