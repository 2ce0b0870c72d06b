package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.SecureRandom;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.spec.DHGenParameterSpec;

/**
 * Diffie-Hellman parameter generator. It turns a prime size or a DHGenParameterSpec into the
 * "primeLen"/"subprimeLen" input that the crypto module consumes.
 */
public class DiffieHellmanParameterGenerators extends ParamGeneratorBase {

    private static final String PRIME_SIZE_ERROR =
	"Invalid DH prime size. Should be between 256 and 2048bits.";

    public DiffieHellmanParameterGenerators(
	    FipsContextState contextState,
	    List<DeviceType> providerServices) {
	this("DH", "X942DH", contextState, providerServices);
    }
    
    DiffieHellmanParameterGenerators(String algo, String dhAlgo,
	    FipsContextState contextState,
	    List<DeviceType> providerServices) {
	super(algo, dhAlgo, contextState, providerServices);
    }

    
    /**
     * Returns the subprime length for the given prime size.
     * @param primeSize prime size in bits, between 256 and 2048
     * @return 224 for a 2048-bit prime, 160 otherwise
     */
    public static int getSubprimeLength(int primeSize) {
	// Both bounds are inclusive, so 255 and 2049 throw. Only exactly 2048 gets 224; for example,
	// 1024 and 2047 both give 160.
	if ((primeSize >= 256) && (primeSize <= 2048)) {
	    return (primeSize == 2048) ? 224 : 160;
	}
	// The int path throws SecurityException here, while the spec path rejects the same range with
	// InvalidAlgorithmParameterException.
	throw new SecurityException(PRIME_SIZE_ERROR);
    }

    /**
     * Return the default, i.e., 1024-bit parameter input, used when
     * no prime size or parameter spec is given.
     */
    private AlgInputParams createDefaultParams() {
	AlgInputParams params = cryptoModule.newAlgInputParams();
	// Keep these in step with getSubprimeLength, which also maps 1024 to 160.
	params.set("primeLen", 1024);
	params.set("subprimeLen", 160);
	return params;
    }

    /**
     * Create a new parameter set, given int keysize (number of bits)
     * and SecureRandom.
     *
     * @param primeSize      prime size specified by caller, -1 for the default
     * @param random         SecureRandom providing randomness for operations
     */
    @Override
    AlgInputParams createGenInput(int primeSize, SecureRandom random) {
	// -1 means no size was given. Any other value goes through the 256..2048 check and may throw
	// SecurityException.
	if (primeSize == -1) {
	    return createDefaultParams();
	}
	AlgInputParams params = cryptoModule.newAlgInputParams();
	params.set("primeLen", primeSize);
	params.set("subprimeLen", getSubprimeLength(primeSize));
	return params;
    }

    /**
     * Create a new parameter set, given an AlgorithmParameterSpec
     * and SecureRandom.
     *
     * @param algParams      parameters specified by caller
     * @param random         SecureRandom providing randomness for operations
     */
    @Override
    AlgInputParams createGenInput(AlgorithmParameterSpec algParams,
	    SecureRandom random) throws InvalidAlgorithmParameterException {

	// validate params
	if (algParams == null) {
	    // A null spec is treated like no spec and gets the 1024/160 default.
	    return createDefaultParams();
	}
	if (!(algParams instanceof DHGenParameterSpec)) {
	    throw new InvalidAlgorithmParameterException(
		    "Invalid spec for DH param gen.");
	}
	DHGenParameterSpec dhParamSpec = (DHGenParameterSpec) algParams;

	if ((dhParamSpec.getPrimeSize() < 256) ||
	    (dhParamSpec.getPrimeSize() > 2048)) {
	    throw new InvalidAlgorithmParameterException(PRIME_SIZE_ERROR);
	}
	// The exponent size must be at least 160 bits. No upper bound is checked here.
	if (dhParamSpec.getExponentSize() < 160) {
	    throw new InvalidAlgorithmParameterException(
		    "Invalid exponent len.");
	}

	// create and initialize parameter object with params
	AlgInputParams ret = cryptoModule.newAlgInputParams();
	ret.set("primeLen", dhParamSpec.getPrimeSize());
	// The exponent size becomes the subprime length, so here it is not derived from the prime size
	// as it is in the int overload.
	ret.set("subprimeLen", dhParamSpec.getExponentSize());
	return ret;
    }

    /**
     * Return a concrete instance of the PQG parameter type:
     * the X9.42 form when a subprime is present, otherwise the plain
     * DH form.
     */
    @Override
    protected AlgorithmParameterSpec convertSpec(AlgorithmParams gotParams) {
	// A DHParams with a Q yields the X9.42 spec. Anything else, including a DHParams without Q,
	// goes to the plain DH spec. Both branches cast to PQGParams, so other parameter types throw
	// ClassCastException.
	if ((gotParams instanceof DHParams) &&
		(((DHParams) gotParams).getQ() != null)) {
	    return CurveParamsFactory.toX942DhSpec(
		    (PQGParams) gotParams);
	} else {
	    return CurveParamsFactory.toDhParameterSpec(
		    (PQGParams) gotParams);
	}
    }

    /**
     * PQG parameters.
     */
    public static class PqgParameterGenerator
	    extends DiffieHellmanParameterGenerators {

	private AlgInputParams params;

	private SecureRandom random;

	public PqgParameterGenerator(FipsContextState contextState,
		List<DeviceType> providerServices) {
	    super("PQG", "DH", contextState, providerServices);
	}

	/**
	 * Prepare for later generation.
	 *
	 * @param primeSize      prime size specified by caller
	 * @param random         SecureRandom providing randomness for operations
	 */
	@Override
	AlgInputParams createGenInput(int primeSize, SecureRandom random) {
	    // Keep the input and the random source so engineGenerateParameters can initialize the
	    // generator with them.
	    params = super.createGenInput(primeSize, random);
	    this.random = random;
	    return params;
	}

	/**
	 * Prepare for later generation.
	 *
	 * @param algParams      parameters specified by caller
	 * @param random         SecureRandom providing randomness for operations
	 */
	@Override
	AlgInputParams createGenInput(AlgorithmParameterSpec algParams,
		SecureRandom random) throws InvalidAlgorithmParameterException {
	    params = super.createGenInput(algParams, random);
	    this.random = random;
	    return params;
	}

	@Override
	protected AlgorithmParameters engineGenerateParameters() {
	    AlgorithmParameters ret = super.engineGenerateParameters();
	    generator.initGen(params, random);
	    return ret;
	}

    }

}
