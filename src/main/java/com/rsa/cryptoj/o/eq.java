/*
 * Holds EC domain parameters in the inherited field h and either generates new ones or verifies
 * existing ones. h can come from a DomainParams, from a curve chosen by an int pair, or from
 * parameter data in named formats. generateInit picks the mode from the length of the options
 * array, fills AlgInputParams and initialises the generator d. On success it records state x,
 * which is 2 for generating and 3 for verifying. generate() then either replaces h with new
 * parameters or checks the current h. Seed y and digest z are kept between calls, so values set
 * through ECBaseGenInfo are used by a later generateInit with no options.
 */
package com.rsa.cryptoj.o;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.ncm.ccme.CCMEException;
import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_Parameters;
import com.rsa.jsafe.JSAFE_Session;
import com.rsa.jsafe.JSAFE_UnimplementedException;

public final class eq extends JSAFE_Parameters {
    private static final String k = "Parameter verification failed.";
    private static final int l = 1;
    private static final int m = 2;
    private static final int n = 3;
    private static final String o = "EC";
    private static final int p = 255;
    private static final String q = "prime";
    private static final String r = "binary";
    private static final String s = "onb";
    private static final String t = "ECParameters";
    private static final String u = "ECParametersExtended";
    private static final String v = "ECParametersBER";
    private static final String w = "ECBaseGenInfo";
    /**
     * The seed. It is filled with random bytes on first use or set through ECBaseGenInfo.
     */
    private byte[] y;
    /**
     * The digest name passed as "digest". It comes from bm.a or from ECBaseGenInfo.
     */
    private String z;
    // 1: not initialized, 2: ready to generate, 3: ready to verify
    private int x = 1;

    /**
     * Uses the given parameters as h. The algorithm argument is not passed on; the superclass
     * always gets "EC".
     */
    eq(CryptoModule module, DomainParams params, String algorithm) {
        super(module, "EC");
        this.h = params;
        this.d = this.c.newAlgParamGenerator(this.b());
    }

    eq(CryptoModule module, String algorithm) {
        super(module, "EC");
        this.d = this.c.newAlgParamGenerator(this.b());
    }

    /**
     * An empty curveInfo leaves h unset. A CCMEException with code 10008 becomes
     * JSAFE_InvalidParameterException, and any other code is rethrown unchanged.
     */
    eq(CryptoModule module, int[] curveInfo) throws JSAFE_InvalidParameterException {
        super(module, "EC");

        try {
            this.a(curveInfo);
        } catch (CCMEException e) {
            if (e.getErrorCode() != 10008) {
                throw e;
            }

            throw new JSAFE_InvalidParameterException("Invalid EC parameter.");
        }

        this.d = this.c.newAlgParamGenerator(this.b());
    }

    /**
     * Requires h to be ECParams. The seed length is the field size rounded up to whole bytes, for
     * example (521+7)/8 = 66 bytes. y and z are filled only when null, so values from
     * ECBaseGenInfo are kept. x becomes 2 only after initGen succeeds; on failure x is left as it
     * was.
     */
    private void a(AlgInputParams params) throws JSAFE_InvalidParameterException {
        SecureRandom random = this.c();
        if (this.y == null) {
            this.y = new byte[(((ECParams)this.h).getFieldSize() + 7) / 8];
            random.nextBytes(this.y);
        }

        if (this.z == null) {
            this.z = bm.a((((ECParams)this.h).getFieldSize() + 7) / 8);
        }

        params.set("domainParams", this.h);
        params.set("seed", this.y);
        params.set("digest", this.z);

        try {
            this.d.initGen(params, random);
            this.x = 2;
        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_InvalidParameterException(e);
        }
    }

    private void a(int[] curveInfo) throws JSAFE_InvalidParameterException {
        // Any length other than 0 or 2 is rejected.
        if (curveInfo.length != 0) {
            if (curveInfo.length != 2) {
                throw new JSAFE_InvalidParameterException("Incorrect number of parameters: expected two.");
            } else {
                StringBuilder builder = new StringBuilder();
                String prefix;
                switch(curveInfo[0]) {
                    case 0:
                        prefix = "P";
                        break;
                    case 1:
                        prefix = "B";
                        break;
                    case 2:
                        prefix = "K";
                        break;
                    default:
                        throw new JSAFE_InvalidParameterException("Incorrect curve type.");
                }

                // For example, {0, 256} gives "P256", which newECParams then resolves.
                builder.append(prefix).append(curveInfo[1]);

                try {
                    this.h = this.c.getKeyBuilder().newECParams(builder.toString());
                } catch (InvalidAlgorithmParameterException e) {
                    throw new JSAFE_InvalidParameterException("Invalid EC parameter.");
                }
            }
        }
    }

    /**
     * Reads options[0] through options[5], so the array needs at least six entries. options[1]
     * selects the field type, and zero in options[3] or options[4] means the default 255.
     */
    private void a(int[] options, AlgInputParams params) throws JSAFE_InvalidParameterException {
        int securityStrength = options[0];
        int tablesOption = options[5];
        String curveType = null;
        switch(options[1]) {
            case 0:
                curveType = "prime";
                break;
            case 1:
                curveType = "binary";
                break;
            case 2:
                curveType = "onb";
                break;
            default:
                throw new JSAFE_InvalidParameterException("Parameter type not valid, expected 0, 1 or 2 for field type.");
        }

        int trialDivisionBound = options[3] != 0 ? options[3] : 255;
        int maxCofactor = options[4] != 0 ? options[4] : 255;
        // options[2] equal to 1 marks only the curve as verifiably random, 2 marks both the curve
        // and the point, 3 marks only the point, and any other value marks neither.
        params.set("verifiablyRandomCurve", options[2] == 1 || options[2] == 2);
        params.set("verifiablyRandomPoint", options[2] == 2 || options[2] == 3);
        params.set("trialDivisionBound", trialDivisionBound);
        params.set("useTables", tablesOption == 1);
        params.set("curveType", curveType);
        if (maxCofactor != 0) {
            params.set("maxCofactor", maxCofactor);
        }

        params.set("securityStrength", securityStrength);

        try {
            cb.a(0, this.c, params);
            this.d.initGen(params, this.c());
            this.x = 2;
        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_InvalidParameterException(e);
        }
    }

    /**
     * Only options[0] is read, and h is supplied as the parameters to check, so h should already
     * be set, for example through setParameterData.
     */
    private void b(int[] options, AlgInputParams params) throws JSAFE_InvalidParameterException {
        params.set("securityStrength", options[0]);
        params.set("domainParams", this.h);

        try {
            this.d.initVerify(params, this.c());
            this.x = 3;
        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_InvalidParameterException(e);
        }
    }

    /**
     * Decodes through bo.a with this module's key builder. Decoding failures are reported as
     * JSAFE_InputException.
     */
    private void b(byte[][] paramData) throws JSAFE_InputException {
        try {
            this.h = bo.a("EC", paramData, this.c.getKeyBuilder());
        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_InputException(e);
        }
    }

    @Override
    protected byte[] a() throws JSAFE_UnimplementedException {
        try {
            return bp.a((ECParams)this.h);
        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_UnimplementedException(e.getMessage());
        }
    }

    @Override
    protected String b() {
        return "EC";
    }

    @Override
    public void generate() throws JSAFE_InvalidUseException {
        if (this.x < 2) {
            throw new JSAFE_InvalidUseException("Object not initialized.");
        } else {
            if (this.x == 2) {
                try {
                    this.h = (DomainParams)this.d.generate();
                } catch (CryptoException e) {
                    throw new JSAFE_InvalidUseException(e.getMessage());
                }
            } else {
                try {
                    if (this.x == 3 && !this.d.verify()) {
                        throw new JSAFE_InvalidUseException("Parameter verification failed.");
                    }
                } catch (CryptoException e) {
                    throw new JSAFE_InvalidUseException("Parameter verification failed.");
                }
            }

        }
    }

    @Override
    public void generateInit(int[] options, java.security.SecureRandom random) throws JSAFE_InvalidParameterException {
        // Only the first random source is kept; later calls do not replace it.
        if (this.j == null) {
            this.j = random;
        }

        AlgInputParams params = this.c.newAlgInputParams();
        // A single element means verify, two or more mean generate from the options, and null or
        // empty means generate from h with the stored seed and digest.
        if (options != null && options.length == 1) {
            this.b(options, params);
        } else if (options != null && options.length != 0) {
            this.a(options, params);
        } else {
            this.a(params);
        }

    }

    @Override
    public void generateInit(int[] options, java.security.SecureRandom random, JSAFE_Session[] sessions) throws JSAFE_InvalidParameterException {
        // Clones the options before use; the sessions array is not used.
        generateInit(options == null ? null : (int[])options.clone(), random);
    }

    @Override
    public void generateReInit() throws JSAFE_InvalidUseException {
        if (this.x != 2) {
            throw new JSAFE_InvalidUseException("Cannot reinitialize, object not initialized.");
        }
    }

    @Override
    public byte[][] getParameterData() {
        if (this.h == null) {
            return new byte[0][];
        } else {
            return bo.a("EC", this.h);
        }
    }

    @Override
    public byte[][] getParameterData(String format) throws JSAFE_UnimplementedException {
        if ("ECParameters".equals(format)) {
            return this.getParameterData();
        } else if ("ECParametersExtended".equals(format)) {
            // Returns an empty array when no parameters are set, as ECParameters does.
            return this.h == null ? new byte[0][] : bo.a("ECParametersExtended", this.h);
        } else if ("ECParametersBER".equals(format)) {
            return this.h == null ? new byte[0][] : new byte[][]{this.a()};
        } else {
            throw new JSAFE_UnimplementedException("Unsupported format: " + format);
        }
    }

    @Override
    public String[] getSupportedGetFormats() {
        return this.h == null ? new String[0] : new String[]{"ECParameters", "ECParametersBER", "ECParametersExtended"};
    }

    @Override
    public String[] getSupportedSetFormats() {
        return new String[]{"ECParameters", "ECParametersBER", "ECParametersExtended"};
    }

    @Override
    public void setParameterData(String format, byte[][] paramData) throws JSAFE_InputException, JSAFE_UnimplementedException {
        if ("ECParameters".equals(format)) {
            this.setParameterData(paramData);
        } else if ("ECParametersBER".equals(format)) {
            this.a(paramData);
        } else if ("ECParametersExtended".equals(format)) {
            // a(12, paramData) runs before decoding, where ECParameters uses 9.
            this.a(12, paramData);
            this.b(paramData);
        } else if ("ECBaseGenInfo".equals(format)) {
            // This format carries only a seed and a digest, so h must already hold the parameters
            // they go with.
            if (this.h == null) {
                throw new JSAFE_InputException("Format ECBaseGenInfo can only be used if parameter data is set.");
            }

            if (paramData.length != 2 || paramData[0] == null || paramData[0].length == 0 || paramData[1] == null || paramData[1].length == 0) {
                throw new JSAFE_InputException("Expected two ECBaseGenInfo parameters.");
            }

            // Entry 0 becomes the seed and entry 1 the digest. generateInit with null or empty
            // options then uses them, because a(AlgInputParams) replaces only null values.
            this.y = dc.a(paramData[0]);
            this.z = bm.a(paramData[1], null);
        } else {
            throw new JSAFE_UnimplementedException("Unimplemented EC parameter format. ");
        }

    }

    @Override
    public void setParameterData(byte[][] paramData) throws JSAFE_InputException {
        this.a(9, paramData);
        this.b(paramData);
    }
}
