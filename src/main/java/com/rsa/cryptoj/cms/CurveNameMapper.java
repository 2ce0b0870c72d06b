/*
 * Maps EC curve aliases and dotted OIDs to internal curve names, and serves as a JCA parameters
 * SPI that holds one ECParams value. The constructor fixes a crypto module and its key builder.
 * engineInit then fills params from an ECParameterSpec, from an ECGenParameterSpec name resolved
 * through the alias table, or from an encoded byte array read by DomainParamsCodec. The engineGet
 * methods turn params back into bytes or into one of three spec types, so an engineInit call must
 * come first. The static lookupCurveName uses the same table as the ECGenParameterSpec paths.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KeyBuilder;
import com.rsa.jsafe.provider.CurveNameLookup;
import com.rsa.jsafe.provider.ECExtendedParameterSpec;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * EC domain parameters, with lookup of curve name aliases.
 */
public class CurveNameMapper extends AlgorithmParametersSpi
{
    /**
     * Keys are all lowercase, and every lookup lowercases its input first, so matching ignores
     * case. A new alias must be added in lowercase or it can never match. The values are the curve
     * names passed to KeyBuilder.newECParams.
     */
    private static final Map<String, String> CURVE_NAME_ALIASES = new HashMap<String, String>();
    static {
        // Each internal name gets six keys: the short name, its hyphenated form, two other curve
        // names, the dotted OID, and the same OID with an "oid." prefix. So "P-256", "SECP256R1"
        // and "OID.1.2.840.10045.3.1.7" all resolve to "P256".
        CURVE_NAME_ALIASES.put("p192", "P192");
        CURVE_NAME_ALIASES.put("prime192v1", "P192");
        CURVE_NAME_ALIASES.put("secp192r1", "P192");
        CURVE_NAME_ALIASES.put("p-192", "P192");
        CURVE_NAME_ALIASES.put("1.2.840.10045.3.1.1", "P192");
        CURVE_NAME_ALIASES.put("oid.1.2.840.10045.3.1.1", "P192");
        CURVE_NAME_ALIASES.put("p224", "P224");
        CURVE_NAME_ALIASES.put("ansip224r1", "P224");
        CURVE_NAME_ALIASES.put("secp224r1", "P224");
        CURVE_NAME_ALIASES.put("p-224", "P224");
        CURVE_NAME_ALIASES.put("1.3.132.0.33", "P224");
        CURVE_NAME_ALIASES.put("oid.1.3.132.0.33", "P224");
        CURVE_NAME_ALIASES.put("p256", "P256");
        CURVE_NAME_ALIASES.put("prime256v1", "P256");
        CURVE_NAME_ALIASES.put("secp256r1", "P256");
        CURVE_NAME_ALIASES.put("p-256", "P256");
        CURVE_NAME_ALIASES.put("1.2.840.10045.3.1.7", "P256");
        CURVE_NAME_ALIASES.put("oid.1.2.840.10045.3.1.7", "P256");
        CURVE_NAME_ALIASES.put("p384", "P384");
        CURVE_NAME_ALIASES.put("ansip384r1", "P384");
        CURVE_NAME_ALIASES.put("secp384r1", "P384");
        CURVE_NAME_ALIASES.put("p-384", "P384");
        CURVE_NAME_ALIASES.put("1.3.132.0.34", "P384");
        CURVE_NAME_ALIASES.put("oid.1.3.132.0.34", "P384");
        CURVE_NAME_ALIASES.put("p521", "P521");
        CURVE_NAME_ALIASES.put("ansip521r1", "P521");
        CURVE_NAME_ALIASES.put("secp521r1", "P521");
        CURVE_NAME_ALIASES.put("p-521", "P521");
        CURVE_NAME_ALIASES.put("1.3.132.0.35", "P521");
        CURVE_NAME_ALIASES.put("oid.1.3.132.0.35", "P521");
        CURVE_NAME_ALIASES.put("k163", "K163");
        CURVE_NAME_ALIASES.put("ansit163k1", "K163");
        CURVE_NAME_ALIASES.put("sect163k1", "K163");
        CURVE_NAME_ALIASES.put("k-163", "K163");
        CURVE_NAME_ALIASES.put("1.3.132.0.1", "K163");
        CURVE_NAME_ALIASES.put("oid.1.3.132.0.1", "K163");
        CURVE_NAME_ALIASES.put("b163", "B163");
        CURVE_NAME_ALIASES.put("ansit163r2", "B163");
        CURVE_NAME_ALIASES.put("sect163r2", "B163");
        CURVE_NAME_ALIASES.put("b-163", "B163");
        CURVE_NAME_ALIASES.put("1.3.132.0.15", "B163");
        CURVE_NAME_ALIASES.put("oid.1.3.132.0.15", "B163");
        CURVE_NAME_ALIASES.put("k233", "K233");
        CURVE_NAME_ALIASES.put("ansit233k1", "K233");
        CURVE_NAME_ALIASES.put("sect233k1", "K233");
        CURVE_NAME_ALIASES.put("k-233", "K233");
        CURVE_NAME_ALIASES.put("1.3.132.0.26", "K233");
        CURVE_NAME_ALIASES.put("oid.1.3.132.0.26", "K233");
        CURVE_NAME_ALIASES.put("b233", "B233");
        CURVE_NAME_ALIASES.put("ansit233r1", "B233");
        CURVE_NAME_ALIASES.put("sect233r1", "B233");
        CURVE_NAME_ALIASES.put("b-233", "B233");
        CURVE_NAME_ALIASES.put("1.3.132.0.27", "B233");
        CURVE_NAME_ALIASES.put("oid.1.3.132.0.27", "B233");
        CURVE_NAME_ALIASES.put("k283", "K283");
        CURVE_NAME_ALIASES.put("ansit283k1", "K283");
        CURVE_NAME_ALIASES.put("sect283k1", "K283");
        CURVE_NAME_ALIASES.put("k-283", "K283");
        CURVE_NAME_ALIASES.put("1.3.132.0.16", "K283");
        CURVE_NAME_ALIASES.put("oid.1.3.132.0.16", "K283");
        CURVE_NAME_ALIASES.put("b283", "B283");
        CURVE_NAME_ALIASES.put("ansit283r1", "B283");
        CURVE_NAME_ALIASES.put("sect283r1", "B283");
        CURVE_NAME_ALIASES.put("b-283", "B283");
        CURVE_NAME_ALIASES.put("1.3.132.0.17", "B283");
        CURVE_NAME_ALIASES.put("oid.1.3.132.0.17", "B283");
        CURVE_NAME_ALIASES.put("k409", "K409");
        CURVE_NAME_ALIASES.put("ansit409k1", "K409");
        CURVE_NAME_ALIASES.put("sect409k1", "K409");
        CURVE_NAME_ALIASES.put("k-409", "K409");
        CURVE_NAME_ALIASES.put("1.3.132.0.36", "K409");
        CURVE_NAME_ALIASES.put("oid.1.3.132.0.36", "K409");
        CURVE_NAME_ALIASES.put("b409", "B409");
        CURVE_NAME_ALIASES.put("ansit409r1", "B409");
        CURVE_NAME_ALIASES.put("sect409r1", "B409");
        CURVE_NAME_ALIASES.put("b-409", "B409");
        CURVE_NAME_ALIASES.put("1.3.132.0.37", "B409");
        CURVE_NAME_ALIASES.put("oid.1.3.132.0.37", "B409");
        CURVE_NAME_ALIASES.put("k571", "K571");
        CURVE_NAME_ALIASES.put("ansit571k1", "K571");
        CURVE_NAME_ALIASES.put("sect571k1", "K571");
        CURVE_NAME_ALIASES.put("k-571", "K571");
        CURVE_NAME_ALIASES.put("1.3.132.0.38", "K571");
        CURVE_NAME_ALIASES.put("oid.1.3.132.0.38", "K571");
        CURVE_NAME_ALIASES.put("b571", "B571");
        CURVE_NAME_ALIASES.put("ansit571r1", "B571");
        CURVE_NAME_ALIASES.put("sect571r1", "B571");
        CURVE_NAME_ALIASES.put("b-571", "B571");
        CURVE_NAME_ALIASES.put("1.3.132.0.39", "B571");
        CURVE_NAME_ALIASES.put("oid.1.3.132.0.39", "B571");
    }

    /**
     * Looks up the internal curve name for a curve name alias or OID.
     *
     * @param curveName The alias of the curve. This field is case-insensitive.
     * @return The mapped value, or null if it is not known
     */
    public static String lookupCurveName(String curveName)
    {
        // A name not in the table gives null rather than an exception; a null argument fails with
        // NullPointerException from toLowerCase.
        return CURVE_NAME_ALIASES.get(curveName.toLowerCase());
    }

    /**
     * This is the only non-empty format name that the format-taking engineGetEncoded and
     * engineInit accept. The comparison is case-sensitive, so "ecparametersber" is rejected.
     */
    private static final String BER_FORMAT             = "ECParametersBER";
    private static final String UNKNOWN_FORMAT_MESSAGE = "Unknown encoding format";

    /**
     * Chosen once in the constructor; engineInit(byte[]) passes it to the decoder, and the
     * ECParameterSpec path asks it for a key builder.
     */
    final CryptoModule cryptoModule;
    final KeyBuilder keyBuilder;
    /**
     * Null until an engineInit succeeds and again after clear; every engineGet method reads it.
     */
    ECParams params;

    public CurveNameMapper(FipsContextState ctxt, List<DeviceType> devices)
    {
        super();

        // The first available module for the given context and device list decides where curve
        // parameters are built; keyBuilder comes from this same module.
        cryptoModule = ModuleFactory.getFirstAvailableModule(ctxt, devices);
        keyBuilder = cryptoModule.getKeyBuilder();
    }

    void clear()
    {
        // Only drops the reference; after this, engineGetEncoded passes null to the encoder and
        // the spec getters have nothing to convert.
        params = null;
    }

    /**
     * Returns the parameters in the encoding.
     *
     * @return an encoded byte array or null
     */
    protected byte[] engineGetEncoded()
    {
        // Hands params, whatever it holds including null, to DomainParamsCodec.encodeEcParams and
        // returns its result.
        return DomainParamsCodec.encodeEcParams(params);
    }

    /**
     * Returns the parameters in the specified format.
     *
     * @return an encoded byte array or null
     */
    protected byte[] engineGetEncoded(String format) throws IOException
    {
        // A null or empty format means the default encoding; both reach the same call as the named
        // BER format.
        if ((format != null) && !format.equals("") && !format.equals(BER_FORMAT)) {
            throw new IOException(UNKNOWN_FORMAT_MESSAGE);
        }

        return engineGetEncoded();
    }

    /**
     * Returns the algorithm parameters as requested by <code>paramSpec</code>.
     * Valid parameter specs include ECExtendedParameterSpec, ECParameterSpec,
     * and ECGenParameterSpec.
     *
     * @return The algorithm parameters as an AlgorithmParameterSpec
     */
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
            throws InvalidParameterSpecException
    {
        // Asking for KeyAgreementParams is a reset request: it clears params and returns null
        // instead of a spec.
        if (paramSpec == KeyAgreementParams.class) {
            clear();
            return null;

        } else if (paramSpec == ECExtendedParameterSpec.class) {
            return CurveParamsFactory.toEcExtendedSpec(this.params);
        } else if (paramSpec == ECParameterSpec.class) {
            return CurveParamsFactory.toEcParameterSpec(this.params);
        } else if (paramSpec != ECGenParameterSpec.class)
            throw new InvalidParameterSpecException("ParameterSpec requested does not match the algorithm.");

        // From here the request is for ECGenParameterSpec, which requires params from an earlier
        // engineInit. When params carries no curve name, CurveNameLookup tries to recognise the
        // curve from its values, and a curve it cannot name is rejected.
        if (params.getCurveName() == null)
        {
            String stdName = CurveNameLookup.getStandardName(params);
            if (stdName == null) {
                throw new InvalidParameterSpecException("ECGenParameterSpec cannot be created for non-named curve.");
            }
            return new ECGenParameterSpec(stdName);
        }

        // The stored name is lowercased, so "P256" becomes "p256", which is itself a table key;
        // passing the returned spec back to engineInit resolves to "P256" again.
        return new ECGenParameterSpec(params.getCurveName().toLowerCase());
    }

    /**
     * Initialize the parameters object using <code>paramSpec</code>.
     *
     * @param paramSpec           an ECParameterSpec or ECGenParameterSpec
     */
    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException
    {
        if (paramSpec instanceof ECParameterSpec) {
            // Explicit curve values are converted by EcKeyFactory with a key builder from the same
            // module.
            params = EcKeyFactory.toECParams(
                    (ECParameterSpec)paramSpec, cryptoModule.getKeyBuilder());

        } else if (paramSpec instanceof ECGenParameterSpec) {
            // Uses the same lowercased lookup as lookupCurveName: "secp384r1" maps to "P384",
            // which keyBuilder turns into ECParams. A name missing from the table is rejected
            // before the key builder is called.
            String jsafeCurveName = CURVE_NAME_ALIASES.get(
                    ((ECGenParameterSpec)paramSpec).getName().toLowerCase());
            if (jsafeCurveName == null) {
                throw new InvalidParameterSpecException("Unsupported EC curve name");
            }
            params = keyBuilder.newECParams(jsafeCurveName);
        } else {
            // Any other spec type ends here, and so does null, because it fails both instanceof
            // tests.
            throw new InvalidParameterSpecException("Couldn't load parameters from AlgorithmParameterSpec");
        }
    }

    /**
     * Parses and initializes with DER or BER encoding.
     *
     * @param parameters the parameter encoding
     */
    protected void engineInit(byte[] parameters) throws IOException
    {
        try
        {
            // Decoding starts at offset 0 of the array and the result is cast to ECParams; params
            // is replaced only when decoding succeeds.
            params = (ECParams)DomainParamsCodec.readDomainParams("EC", parameters, 0, cryptoModule);
        }
        catch (InvalidAlgorithmParameterException ex)
        {
            // The SPI signature allows only IOException, so decoder failures are reported with a
            // fixed message.
            throw new IOException("Could not decode parameters.");
        }
    }

    /**
     * Parses and initializes with DER or BER encoding in the <code>format</code>.
     *
     * @param parameters The parameter encoding
     * @param format     The format of <code>parameters</code>
     */
    protected void engineInit(byte[] parameters, String format)
            throws IOException
    {
        // Same format rule as the format-taking engineGetEncoded; an accepted format does not
        // change how the bytes are read.
        if ((format != null) && !format.equals("") && !format.equals(BER_FORMAT)) {
            throw new IOException(UNKNOWN_FORMAT_MESSAGE);
        }
        engineInit(parameters);
    }

    /**
     * Returns a string describing these parameters.
     *
     * @return a string describing this AlgorithmParameters object
     */
    protected String engineToString()
    {
        // The text is fixed and does not reflect the stored curve.
        return "ECParameters";
    }
}
