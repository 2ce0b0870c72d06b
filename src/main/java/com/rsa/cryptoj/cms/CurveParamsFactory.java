/*
 * Converts algorithm parameters between the crypto module's own types (PQGParams, DSAParams,
 * DHParams, ECParams, AlgInputParams) and the standard Java and JSAFE parameter specs, in both
 * directions. Big integers cross the boundary as byte strings: BigIntegerCodec.toBytes on the way
 * into the module, and new BigInteger(1, ...) on the way out, so the bytes are always read as an
 * unsigned magnitude. PBE parameters travel in an AlgInputParams under the keys "salt" and
 * "iterCount". createAlgParams writes those keys and toPbeParameterSpec reads them back. The class
 * holds no state, and every method is static.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.ECExtendedParameterSpec;
import com.rsa.jsafe.provider.ECPointVerifiable;
import com.rsa.jsafe.provider.X942DHParameterSpec;
import com.rsa.jsafe.security.spec.DSADomainParameterGenerationSpec;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class CurveParamsFactory {
  /**
   * Type codes for createAlgParams; TYPE_DEFAULT has the same value as TYPE_ONE, and value 1 is
   * the only code for which a null spec is accepted.
   */
  public static final byte TYPE_ONE = 1;
  public static final byte TYPE_TWO = 2;
  public static final byte TYPE_THREE = 3;
  public static final byte TYPE_FOUR = 4;
  public static final byte TYPE_DEFAULT = 1;
  /**
   * Defaults applied by createAlgParams only when no spec is given: 1024 iterations and a 20-byte
   * random salt.
   */
  private static final int DEFAULT_ITER_COUNT = 1024;
  private static final int DEFAULT_SALT_LENGTH = 20;

  private CurveParamsFactory() {
  }

  /**
   * Builds PBE input parameters from a PBEParameterSpec, or from generated defaults when the spec
   * is null, and stores them in a fresh AlgInputParams obtained for the given FIPS context and
   * device types.
   */
  public static AlgInputParams createAlgParams(
      int c_type,
      AlgorithmParameterSpec c_spec,
      FipsContextState c_contextState,
      List<DeviceType> c_deviceTypes,
      SecureRandom c_random)
      throws InvalidAlgorithmParameterException {
    byte[] salt = null;
    int iterCount;
    if (c_spec == null) {
      // A null spec is legal only for type 1; with any other type the caller must supply the salt
      // and iteration count.
      if (c_type != 1) {
        throw new InvalidAlgorithmParameterException("Invalid Algorithm Parameters.");
      }

      // c_random must be non-null on this path, because it fills the default salt.
      salt = new byte[DEFAULT_SALT_LENGTH];
      c_random.nextBytes(salt);
      iterCount = DEFAULT_ITER_COUNT;
    } else {
      if (!(c_spec instanceof PBEParameterSpec)) {
        throw new InvalidAlgorithmParameterException(
            "Unsupported parameter spec: " + c_spec.getClass().getName());
      }

      PBEParameterSpec pbeSpec = (PBEParameterSpec) c_spec;
      salt = pbeSpec.getSalt();
      iterCount = pbeSpec.getIterationCount();
    }

    // The key names "salt" and "iterCount" must stay in step with toPbeParameterSpec, which reads
    // them back with casts.
    AlgInputParams params = KeyAgreementFactory.createInputParams(c_contextState, c_deviceTypes);
    params.set("salt", salt);
    params.set("iterCount", iterCount);
    return params;
  }

  /**
   * Maps an X9.42 DH spec into module DH parameters with p, g and q as byte strings; a null J
   * passes through as null, and a null pGenCounter becomes counter 0.
   */
  public static PQGParams x942ToPqgParams(X942DHParameterSpec jsafeSpec, CryptoModule module) {
    return module.getKeyBuilder().newDHParams(
        BigIntegerCodec.toBytes(jsafeSpec.getP()),
        BigIntegerCodec.toBytes(jsafeSpec.getG()),
        BigIntegerCodec.toBytes(jsafeSpec.getQ()),
        jsafeSpec.getJ() == null ? null : BigIntegerCodec.toBytes(jsafeSpec.getJ()),
        jsafeSpec.getSeed(),
        jsafeSpec.getPGenCounter() == null ? 0 : jsafeSpec.getPGenCounter().intValue());
  }

  public static PQGParams dsaToPqgParams(DSAParameterSpec spec, CryptoModule module) {
    return dsaToPqgParamsWithSeedName(spec, null, module);
  }

  /**
   * A DSADomainParameterGenerationSpec carries its seed and counter into newDSAParams along with
   * seedName; any other DSAParameterSpec yields plain PQG parameters. Any null p, q or g is passed
   * on as null rather than encoded.
   */
  public static PQGParams dsaToPqgParamsWithSeedName(
      DSAParameterSpec spec,
      String seedName,
      CryptoModule module) {
    BigInteger p = spec.getP();
    BigInteger q = spec.getQ();
    BigInteger g = spec.getG();
    if (spec instanceof DSADomainParameterGenerationSpec) {
      KeyBuilder builder = module.getKeyBuilder();
      byte[] pEnc = p == null ? null : BigIntegerCodec.toBytes(p);
      byte[] qEnc = q == null ? null : BigIntegerCodec.toBytes(q);
      byte[] gEnc = g == null ? null : BigIntegerCodec.toBytes(g);
      DSADomainParameterGenerationSpec domainSpec = (DSADomainParameterGenerationSpec) spec;
      return builder.newDSAParams(pEnc, qEnc, gEnc, domainSpec.getSeedBytes(), domainSpec.getCounter(),
          seedName == null ? null : seedName);
    } else {
      return module.getKeyBuilder().newPQGParams(
          p == null ? null : BigIntegerCodec.toBytes(p),
          q == null ? null : BigIntegerCodec.toBytes(q),
          g == null ? null : BigIntegerCodec.toBytes(g));
    }
  }

  /**
   * q is always passed as null, and the spec's private-value length getL() is the last argument; p
   * and g must be non-null.
   */
  public static PQGParams dhToPqgParams(DHParameterSpec spec, CryptoModule module) {
    return module.getKeyBuilder().newDHParams(
        BigIntegerCodec.toBytes(spec.getP()),
        BigIntegerCodec.toBytes(spec.getG()),
        null,
        spec.getL());
  }

  /**
   * Builds the JSAFE extended EC spec, which keeps the curve seed, base-point seed, base digest
   * and parameter digest; toEcParameterSpec builds the same curve but drops these. Returns null
   * for null input.
   */
  public static ECExtendedParameterSpec toEcExtendedSpec(ECParams jsafeParams) {
    if (jsafeParams == null) {
      return null;
    } else if (jsafeParams.getFieldType() == 0) {
      // The signum 1 keeps a leading high bit from making the value negative: the single byte 0xFF
      // becomes 255, not -1.
      ECFieldFp field = new ECFieldFp(
          new BigInteger(1, jsafeParams.getFieldPrime().toOctetString()));
      return new ECExtendedParameterSpec(
          new EllipticCurve(
              field,
              new BigInteger(1, jsafeParams.getA().toOctetString()),
              new BigInteger(1, jsafeParams.getB().toOctetString()),
              jsafeParams.getSeed()),
          new ECPointVerifiable(
              new java.security.spec.ECPoint(
                  new BigInteger(1, jsafeParams.getBase().getX()),
                  new BigInteger(1, jsafeParams.getBase().getY())),
              jsafeParams.getBaseSeed(),
              jsafeParams.getBaseDigest()),
          new BigInteger(1, jsafeParams.getOrder().toOctetString()),
          jsafeParams.getCofactor(),
          jsafeParams.getDigest());
    } else {
      Object field;
      // Without mid terms, the binary field is built from its size alone.
      if (jsafeParams.getFieldMidTerms() == null) {
        field = new ECFieldF2m(jsafeParams.getFieldSize());
      } else {
        field = new ECFieldF2m(jsafeParams.getFieldSize(),
            reverseMidTerms(jsafeParams.getFieldMidTerms()));
      }

      return new ECExtendedParameterSpec(
          new EllipticCurve(
              (ECField) field,
              new BigInteger(1, jsafeParams.getA().toOctetString()),
              new BigInteger(1, jsafeParams.getB().toOctetString()),
              jsafeParams.getSeed()),
          new ECPointVerifiable(
              new java.security.spec.ECPoint(
                  new BigInteger(1, jsafeParams.getBase().getX()),
                  new BigInteger(1, jsafeParams.getBase().getY())),
              jsafeParams.getBaseSeed(),
              jsafeParams.getBaseDigest()),
          new BigInteger(1, jsafeParams.getOrder().toOctetString()),
          jsafeParams.getCofactor(),
          jsafeParams.getDigest());
    }
  }

  /**
   * Wraps the cipher's current PBE salt and iteration count in a provider-backed "PBE"
   * AlgorithmParameters object. The cipher's parameters must be an AlgInputParams holding both
   * keys.
   */
  public static AlgorithmParameters getPbeAlgorithmParameters(
      FipsContextState c_contextState,
      Cipher c_cipher,
      List<DeviceType> c_deviceTypes) {
    try {
      Provider provider = com.rsa.jsafe.provider.ProviderLookup.getProvider(c_contextState, c_deviceTypes);
      PBEParameterSpec pbeSpec = toPbeParameterSpec((AlgInputParams) c_cipher.getAlgorithmParams());
      AlgorithmParameters algParams = AlgorithmParameters.getInstance("PBE", provider);
      algParams.init(pbeSpec);
      return algParams;
    } catch (NoSuchAlgorithmException | InvalidParameterSpecException ex) {
      // A missing PBE algorithm or a rejected spec gives null instead of an exception, so callers
      // must check for null.
      return null;
    }
  }

  /**
   * Each null P, Q or G stays null in the resulting spec instead of failing; a null argument gives
   * null.
   */
  public static DSAParameterSpec toDsaParameterSpec(PQGParams pqgParams) {
    return pqgParams == null ? null : new DSAParameterSpec(
        pqgParams.getP() != null ? new BigInteger(1, pqgParams.getP().toOctetString()) : null,
        pqgParams.getQ() != null ? new BigInteger(1, pqgParams.getQ().toOctetString()) : null,
        pqgParams.getG() != null ? new BigInteger(1, pqgParams.getG().toOctetString()) : null);
  }

  /**
   * Both "salt" and "iterCount" must be present: unboxing a missing iteration count throws a
   * NullPointerException.
   */
  public static PBEParameterSpec toPbeParameterSpec(AlgInputParams params) {
    byte[] salt = (byte[]) ((byte[]) params.get("salt"));
    int iterCount = (Integer) params.get("iterCount");
    return new PBEParameterSpec(salt, iterCount);
  }

  /**
   * Mid-term arrays are taken to have length 1 or 3. A single term is returned unchanged, and
   * three terms come back reversed, so {10, 5, 2} becomes {2, 5, 10}.
   */
  private static int[] reverseMidTerms(final int[] midTerms) {
    if (midTerms.length == 1) {
      return midTerms;
    } else {
      int[] returnTerms = new int[]{midTerms[2], midTerms[1], midTerms[0]};
      return returnTerms;
    }
  }

  /**
   * Unlike toDsaSpec, this tolerates null P, Q or G and always returns a
   * DSADomainParameterGenerationSpec, even for plain PQG input, with no seed and counter 0.
   */
  public static DSADomainParameterGenerationSpec toDsaDomainSpec(PQGParams c_pqg) {
    if (c_pqg == null) {
      return null;
    } else {
      BigInteger p = c_pqg.getP() == null ? null : new BigInteger(1, c_pqg.getP().toOctetString());
      BigInteger q = c_pqg.getQ() == null ? null : new BigInteger(1, c_pqg.getQ().toOctetString());
      BigInteger g = c_pqg.getG() == null ? null : new BigInteger(1, c_pqg.getG().toOctetString());
      BigInteger seedLength = null;
      byte[] seed = null;
      int counter = 0;
      if (c_pqg instanceof DSAParams) {
        DSAParams jsafeParams = (DSAParams) c_pqg;
        seed = jsafeParams.getSeed();
        counter = jsafeParams.getCounter();
        // The seed-length argument is set to the fixed value 2 only when a seed exists, and stays
        // null otherwise.
        seedLength = seed != null ? BigInteger.valueOf(2L) : null;
      }

      return new DSADomainParameterGenerationSpec(p, q, g, seedLength, seed, counter);
    }
  }

  /**
   * Same field-type split as toEcExtendedSpec, but builds the plain standard spec, so the seed and
   * digest data beyond the curve's own seed are not carried over.
   */
  public static ECParameterSpec toEcParameterSpec(ECParams jsafeParams) {
    if (jsafeParams == null) {
      return null;
    } else if (jsafeParams.getFieldType() == 0) {
      return new ECParameterSpec(
          new EllipticCurve(
              new ECFieldFp(
                  new BigInteger(1, jsafeParams.getFieldPrime().toOctetString())),
              new BigInteger(1, jsafeParams.getA().toOctetString()),
              new BigInteger(1, jsafeParams.getB().toOctetString()),
              jsafeParams.getSeed()),
          new java.security.spec.ECPoint(
              new BigInteger(1, jsafeParams.getBase().getX()),
              new BigInteger(1, jsafeParams.getBase().getY())),
          new BigInteger(1, jsafeParams.getOrder().toOctetString()),
          jsafeParams.getCofactor());
    } else {
      Object fieldF2m;
      if (jsafeParams.getFieldMidTerms() == null) {
        fieldF2m = new ECFieldF2m(jsafeParams.getFieldSize());
      } else {
        fieldF2m = new ECFieldF2m(jsafeParams.getFieldSize(),
            reverseMidTerms(jsafeParams.getFieldMidTerms()));
      }

      return new ECParameterSpec(
          new EllipticCurve(
              (ECField) fieldF2m,
              new BigInteger(1, jsafeParams.getA().toOctetString()),
              new BigInteger(1, jsafeParams.getB().toOctetString()),
              jsafeParams.getSeed()),
          new java.security.spec.ECPoint(
              new BigInteger(1, jsafeParams.getBase().getX()),
              new BigInteger(1, jsafeParams.getBase().getY())),
          new BigInteger(1, jsafeParams.getOrder().toOctetString()),
          jsafeParams.getCofactor());
    }
  }

  /**
   * P, Q and G must all be non-null here. DSAParams input becomes a domain-generation spec with
   * its seed and counter, passing 2 as the seed-length argument whether or not a seed exists.
   * Other input becomes a plain DSAParameterSpec.
   */
  public static DSAParameterSpec toDsaSpec(PQGParams c_pqg) {
    if (c_pqg == null) {
      return null;
    } else if (c_pqg instanceof DSAParams) {
      DSAParams jsafeParams = (DSAParams) c_pqg;
      return new DSADomainParameterGenerationSpec(
          new BigInteger(1, c_pqg.getP().toOctetString()),
          new BigInteger(1, c_pqg.getQ().toOctetString()),
          new BigInteger(1, c_pqg.getG().toOctetString()),
          new BigInteger(1, BigIntegerCodec.toBytes(2)),
          jsafeParams.getSeed(),
          jsafeParams.getCounter());
    } else {
      return new DSAParameterSpec(
          new BigInteger(1, c_pqg.getP().toOctetString()),
          new BigInteger(1, c_pqg.getQ().toOctetString()),
          new BigInteger(1, c_pqg.getG().toOctetString()));
    }
  }

  /**
   * P and G must be non-null. The third DHParameterSpec value, the private-value length, comes
   * from DHParams' maximum exponent length, or else from Q's bit length.
   */
  public static DHParameterSpec toDhParameterSpec(PQGParams c_pqg) {
    if (c_pqg == null) {
      return null;
    } else {
      BigInteger p = new BigInteger(1, c_pqg.getP().toOctetString());
      BigInteger g = new BigInteger(1, c_pqg.getG().toOctetString());
      if (c_pqg instanceof DHParams) {
        return new DHParameterSpec(p, g, ((DHParams) c_pqg).getMaxExponentLen());
      } else {
        // Example: a non-DHParams input with a 256-bit Q gives a spec with l = 256; without Q, the
        // two-argument spec leaves l at 0.
        return c_pqg.getQ() == null ? new DHParameterSpec(p, g)
            : new DHParameterSpec(p, g, c_pqg.getQ().getBitLength());
      }
    }
  }

  public static X942DHParameterSpec toX942DhSpec(PQGParams c_pqg) {
    if (c_pqg == null) {
      return null;
    } else {
      X942DHParameterSpec jsafeSpec;
      // DHParams input keeps J, the seed and the counter, and the counter is kept only when a seed
      // exists. Other input keeps only p, g and q. Q must be non-null on both paths.
      if (c_pqg instanceof DHParams) {
        DHParams jsafeParams = (DHParams) c_pqg;
        jsafeSpec = new X942DHParameterSpec(
            new BigInteger(1, c_pqg.getP().toOctetString()),
            new BigInteger(1, c_pqg.getG().toOctetString()),
            new BigInteger(1, c_pqg.getQ().toOctetString()),
            jsafeParams.getJ() == null ? null : new BigInteger(1, jsafeParams.getJ().toOctetString()),
            jsafeParams.getSeed(),
            jsafeParams.getSeed() != null ? BigInteger.valueOf((long) jsafeParams.getCounter()) : null);
      } else {
        jsafeSpec = new X942DHParameterSpec(
            new BigInteger(1, c_pqg.getP().toOctetString()),
            new BigInteger(1, c_pqg.getG().toOctetString()),
            new BigInteger(1, c_pqg.getQ().toOctetString()),
            null,
            null,
            null);
      }

      return jsafeSpec;
    }
  }
}
