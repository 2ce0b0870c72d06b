package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecureRandom;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.List;

/**
 * EC key pair generator. Curves are chosen by key size, by name, or from explicit parameters.
 */
public class EcKeyPairGenerator extends KeyPairGenerator2 {
	public EcKeyPairGenerator(ProviderConfig config, List<ProviderMode> providerParams) {
		super("EC", config, providerParams, null);
	}

    public EcKeyPairGenerator(ProviderConfig config, List<ProviderMode> providerParams, CryptoModule cryptoModule) {
        super("EC", config, providerParams, cryptoModule);
    }

    @Override
	String algorithmName() {
		return "EC"; 
	}

	@Override
	AlgorithmParams createParams(int keysize, SecureRandom random) {
		String curveName;

		// A size is rounded up to the smallest named curve at least that large. For example, 200
		// gives P224 and 521 gives P521. Sizes of zero or below give P192; sizes above 521 are rejected.
		if (keysize <= 192) {
			curveName = "P192";
		} else if (keysize <= 224) {
			curveName = "P224";
		} else if (keysize <= 256) {
			curveName = "P256";
		} else if (keysize <= 384) {
			curveName = "P384";
		} else if (keysize <= 521) {
			curveName = "P521";
		} else {
			throw new InvalidParameterException("Unsupported EC key size: " + keysize);
		}

		return module.getKeyBuilder().newECParams(curveName);
	}

	@Override
	AlgorithmParams createParams(AlgorithmParameterSpec paramSpec) throws InvalidAlgorithmParameterException {
		// A null spec uses P192, the same as sizes of zero or below.
		if (paramSpec == null) {
			return module.getKeyBuilder().newECParams("P192");
		}
		if (paramSpec instanceof ECGenParameterSpec) {
			ECGenParameterSpec genParams = (ECGenParameterSpec) paramSpec;
            // Names that the lookup does not recognise are rejected rather than passed to the key
            // builder.
            String name = CurveNames.lookupCurveName(genParams.getName());
            if (name == null)
                throw new InvalidAlgorithmParameterException("Invalid curve name");

			return module.getKeyBuilder().newECParams(name);
		}

		if (!(paramSpec instanceof ECParameterSpec)) {
			throw new InvalidAlgorithmParameterException("Parameters not valid for key generation algorithm.");
		}

		// Explicit curve parameters go through the same conversion as the EC key factory.
		return EcKeyFactory.toECParams((ECParameterSpec) paramSpec, module.getKeyBuilder());
	}
}
