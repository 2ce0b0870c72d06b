/*
 * Translates split algorithm-name parts into the internal slash-joined names used for ciphers,
 * PBE, RSA, ECIES and signatures. Several builders also write derived settings (iterCount,
 * keyBits, tfOption, sharedData1/2) into the caller's AlgInputParams as a side effect, so that
 * object must be writable. Shapes that are not recognised throw JSAFE_UnimplementedException and
 * bad numeric pieces throw JSAFE_InvalidParameterException. The smaller mappers pass unknown input
 * through unchanged or return null, and no state is shared beyond the constant tables.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_UnimplementedException;

public class AlgorithmNames {

    private static final String BITS_64 = "64";
    private static final String BITS_128 = "128";
    private static final String BITS_192 = "192";
    private static final String BITS_256 = "256";
    /**
     * Canonical digest spellings; findSupportedName matches them case-insensitively and returns
     * these spellings.
     */
    private static final String[] DIGEST_NAMES = { "SHA1", "SHA224", "SHA256", "SHA384", "SHA512", "SHA512-224", "SHA512-256" };
    /**
     * Adds NoDigest for the DSA, ECDSA and raw X931RSA signature forms, which accept no digest.
     */
    private static final String[] DIGEST_NAMES_WITH_NONE = { "SHA1", "SHA224", "SHA256", "SHA384", "SHA512", "SHA512-224", "SHA512-256", "NoDigest" };
    /**
     * Key size stored by setPbeParams when the PBE token carries no key-bits piece.
     */
    private static final Integer DEFAULT_KEY_BITS = 128;

    /**
     * For 3DES_EDE the value is a key count, mapped 1→64, 2→128, 3→192 bits; any other count or
     * algorithm returns keysize unchanged.
     */
    public static int mapKeyBits(String algAndMode, int keysize) {
        if (AlgMatcher.matches(algAndMode, "3DES_EDE")) {
            if (keysize == 1) {
                return 64;
            } else if (keysize == 2) {
                return 128;
            } else if (keysize == 3) {
                return 192;
            }
        }

        return keysize;
    }

    /**
     * Only X942DH is renamed; every other value, including null, is returned as is.
     */
    public static String normalizeAlgorithm(String f) {
        if ("X942DH".equals(f)) {
            return "DH";
        }

        return f;
    }

    /**
     * parts is the normalized cipher name and algName the '-'-split PBE token, whose optional
     * third piece is the key size. With that piece, DESede maps key counts 1–3 to bits, DES and
     * DESX map their listed sizes, and anything else returns the piece as written. Without it,
     * exact DESede gives 192, exact DES gives 64 and all else 128, e.g. AES with the pieces of
     * "PKCS5V2PBE-1000" yields "128".
     */
    private static String defaultKeySize(String parts, String[] algName) {
        if (algName.length == 3) {
            String ks = algName[2];

            if (AlgMatcher.matches(parts, "DESede")) {
                if (ks.equals("3")) {
                    return BITS_192;
                } else if (ks.equals("2")) {
                    return BITS_128;
                } else if (ks.equals("1")) {
                    return BITS_64;
                }
            } else if (AlgMatcher.matches(parts, "DES")) {
                if (ks.equals("-1") || ks.equals("56") || ks.equals("64")) {
                    return BITS_64;
                }
            } else if (AlgMatcher.matches(parts, "DESX")) {
                if (ks.equals("-1") || ks.equals("120") || ks.equals("192")) {
                    return BITS_192;
                }
            } else if (AlgMatcher.matches(parts, "AES")) {
                return ks;
            } else if (AlgMatcher.matches(parts, "RC2")) {
                return ks;
            } else if (AlgMatcher.matches(parts, "RC5")) {
            }

            return ks;
        }

        if ("DESede".equals(parts)) {
            return BITS_192;
        } else if ("DES".equals(parts)) {
            return BITS_64;
        }

        return BITS_128;
    }

    /**
     * Accepts exactly two parts and joins them with '/'.
     */
    public static String buildAlgorithmName(String[] algParts) throws JSAFE_UnimplementedException {
        AlgorithmChecks.checkCount(2, algParts);
        return AlgorithmChecks.join(algParts);
    }

    /**
     * Needs exactly four parts. The output is "PB" plus part 1, then part 2, then the PBE family
     * from the first '-' piece of part 3; the remaining pieces of part 3 become iterCount and key
     * bits in inputParams via setPbeParams.
     */
    public static String buildPbeName(String[] algParts, AlgInputParams inputParams) throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
        AlgorithmChecks.checkCount(4, algParts);
        String[] result = new String[3];
        result[0] = "PB" + algParts[1];
        result[1] = keepValue(algParts[2]);
        String[] parts = AlgNameParser.split(algParts[3], "-");
        result[2] = toPbeFamily(parts[0]);
        setPbeParams(parts, inputParams);
        return AlgorithmChecks.join(result);
    }

    /**
     * Case-insensitive lookup returning the table's spelling, e.g. "sha256" gives "SHA256"; no
     * match throws JSAFE_UnimplementedException.
     */
    private static String findSupportedName(String[] names, String name) throws JSAFE_UnimplementedException {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return names[i];
            }
        }

        throw new JSAFE_UnimplementedException("Algorithm not supported for operation: " + name);
    }

    private static String keepDefault(String string) {
        return string;
    }

    /**
     * Only a single parsed integer is honoured, and it must be 1 or 2; no integers, or more than
     * one, leave the default 1, and tfOption is written on every call that does not throw.
     */
    private static void setTfOption(String algName, AlgInputParams inputParams) throws JSAFE_InvalidParameterException {
        int[] ed = AlgNameParser.parseIntParams(algName);
        Integer tfOption = 1;

        if (ed.length == 1) {
            if ((ed[0] == 1) || (ed[0] == 2)) {
                tfOption = ed[0];
            } else {
                throw new JSAFE_InvalidParameterException("PKCS1V2PSS tfOption must be either 1 or 2.");
            }
        }

        inputParams.set("tfOption", tfOption);
    }

    // Layout: length of first block, its bytes, length of second block, its bytes
    public static void setInstantiationData(int[] ed, AlgInputParams inputParams) throws JSAFE_InvalidParameterException {
        try {
            // An empty list sets neither sharedData entry.
            if (ed.length == 0) {
                return;
            }

            // ed[0] is the first block's length n1, so the second length sits at index n1+1 and
            // the array must hold n1+n2+2 values; e.g. {2,7,8,1,9} has 5 = 2+1+2 values and yields
            // sharedData1 {7,8} and sharedData2 {9}.
            int secondParamStart = ed[0] + 1;

            if (ed.length != ed[0] + ed[secondParamStart] + 2) {
                throw new JSAFE_InvalidParameterException("Invalid number of instantiation parameters.");
            }

            byte[] param = new byte[ed[0]];
            int i = 0;

            while (i < ed[0]) {
                // The cast keeps only the low 8 bits of each int.
                param[i] = (byte) ed[i + 1];
                i++;
            }

            inputParams.set("sharedData1", param);
            param = new byte[ed[secondParamStart]];

            for (i = 0; i < ed[secondParamStart]; i++) {
                param[i] = (byte) ed[secondParamStart + i + 1];
            }

            inputParams.set("sharedData2", param);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new JSAFE_InvalidParameterException("Invalid number of parameters.");
        }

    }

    public static String keepName(String parts) {
        return parts;
    }

    /**
     * Maps up to three parts: the cipher base, the mode kept verbatim and the translated padding,
     * e.g. {"AES256","CBC","PKCS5Padding"} gives "AES/CBC/PKCS5Pad"; result slots are filled only
     * for lengths 1 to 3.
     */
    public static String buildNameFromParts(String[] algParts) {
        String[] result = new String[algParts.length];
        switch (algParts.length) {
            case 1: {
                result[0] = toCipherBase(algParts[0]);
                break;
            }
            case 2: {
                result[1] = algParts[1];
                result[0] = toCipherBase(algParts[0]);
                break;
            }
            case 3: {
                result[2] = toPaddingName(algParts[2]);
                result[1] = algParts[1];
                result[0] = toCipherBase(algParts[0]);
            }
        }

        return AlgorithmChecks.join(result);
    }

    /**
     * The output is one part longer than the input: the PBE family from the last '-'-split part is
     * inserted after part 0, and the key size takes the last slot. E.g.
     * {"X","Y","AES","CBC","PKCS5V2PBE-1000"} gives "X/PKCS5V2/Y/AES/CBC/128" and sets iterCount
     * to 1000.
     */
    public static String buildIteratedName(String[] a, AlgInputParams inputParams) throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
        String[] result = new String[a.length + 1];
        Integer iterCount;

        if (a.length == 5) {
            String[] parts = AlgNameParser.split(a[4], "-");
            result[0] = a[0];
            result[1] = toPbeFamily(parts[0]);
            result[2] = a[1];
            result[3] = toCipherBase(a[2]);
            result[4] = toModeName(a[3]);
            result[5] = defaultKeySize(result[3], parts);
            iterCount = parseIterationCount(parts);
        } else if (a.length == 4) {
            String[] parts = AlgNameParser.split(a[3], "-");
            result[0] = a[0];
            result[1] = toPbeFamily(parts[0]);
            result[2] = a[1];
            result[3] = toCipherBase(a[2]);
            result[4] = defaultKeySize(result[3], parts);
            iterCount = parseIterationCount(parts);
        } else {
            throw new JSAFE_UnimplementedException("Unsupported alg: " + AlgorithmChecks.join(a));
        }

        inputParams.set("iterCount", iterCount);

        return AlgorithmChecks.join(result);
    }

    /**
     * A token without a count piece gives 0, and a non-numeric piece becomes
     * JSAFE_InvalidParameterException; no positivity check is made here.
     */
    private static Integer parseIterationCount(String[] ed) throws JSAFE_InvalidParameterException {
        if (ed.length < 2) {
            return Integer.valueOf("0");
        }

        try {
            return Integer.valueOf(ed[1]);
        } catch (NumberFormatException e) {
            throw new JSAFE_InvalidParameterException("Invalid iterCount");
        }
    }

    public static String keepValue(String name) {
        return name;
    }

    /**
     * Tried in order: bare RSA gives RSA/PKCS1, RSA with one padding part maps it through
     * toPaddingName, and the six-part OAEP form requires fixed tokens at positions 1, 3 and 5
     * while keeping the digests at 2 and 4. Anything else is treated as an ECIES name.
     */
    public static String buildRsaName(String[] a, AlgInputParams inputParams) throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
        if (a.length == 1 && AlgMatcher.matches(a[0], "RSA")) {
            return "RSA/PKCS1";
        }

        if (a.length == 2 && AlgMatcher.matches(a[0], "RSA")) {
            return "RSA/" + toPaddingName(a[1]);
        }

        if (a.length == 6 && AlgMatcher.matches("RSA", a[0])) {
            AlgorithmChecks.checkNameMatch("PKCS1V2OAEPPad", a[1]);
            AlgorithmChecks.checkNameMatch("MGF1", a[3]);
            AlgorithmChecks.checkNameMatch("SpecifiedParams", a[5]);
            return "RSA/OAEP/" + keepValue(a[2]) + "/MGF1/" + keepValue(a[4]);
        }

        // Runs before the ECIES matching, so malformed integer parameters in part 0 fail with
        // JSAFE_InvalidParameterException even for names later rejected as unsupported.
        setInstantiationData(AlgNameParser.parseIntParams(a[0]), inputParams);

        // ECIESXOR is tested first; the four-part form gives ECIES/XOR with the digests from parts
        // 2 and 3 and the part 1 value last.
        if (AlgMatcher.matches(a[0], "ECIESXOR")) {
            AlgorithmChecks.checkCountOneOf(new int[] { 1, 4 }, a);

            if (a.length == 1) {
                return "ECIES/XOR/SHA1/SHA1/ECDHC";
            }

            return AlgorithmChecks.join(new String[] { "ECIES", "XOR", toDigestName(a[2]), toDigestName(a[3]), a[1] });
        }

        // A fifth part picks the cipher and key bits, e.g. AES256 gives AES and 256 via
        // toCipherBase and aesKeyBits; with four parts AES and 128 are used.
        if (AlgMatcher.matches(a[0], "ECIES")) {
            AlgorithmChecks.checkCountOneOf(new int[] { 1, 4, 5 }, a);

            if (a.length == 1) {
                return "ECIES/AES/SHA1/SHA1/ECDHC/" + BITS_128;
            }

            return AlgorithmChecks.join(new String[] { "ECIES", (a.length == 5) ? toCipherBase(a[4]) : "AES", toDigestName(a[2]), toDigestName(a[3]), a[1], (a.length == 5) ? aesKeyBits(a[4]) : BITS_128 });
        }

        throw new JSAFE_UnimplementedException("Algorithm not supported: " + AlgorithmChecks.join(a));
    }

    public static String toDigestName(String name) throws JSAFE_UnimplementedException {
        return findSupportedName(DIGEST_NAMES, name);
    }

    /**
     * The three-part form is digest/algorithm/padding; four parts cover raw X931RSA with a
     * trailing digest, and five cover PSS with an explicit MGF1 digest.
     */
    public static String buildSignatureName(String[] parts, AlgInputParams inputParams) throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
        if (parts.length == 3) {
            // X931RSA requires X931Pad and a digest from DIGEST_NAMES, so NoDigest is refused
            // here.
            if (AlgMatcher.matches(parts[1], "X931RSA")) {
                AlgorithmChecks.checkNameMatch("X931Pad", parts[2]);
                return findSupportedName(DIGEST_NAMES, parts[0]) + "/X931RSA";
            }

            // DSA and ECDSA require NoPad and also allow NoDigest.
            if (AlgMatcher.matches(parts[1], "ECDSA") || AlgMatcher.matches(parts[1], "DSA")) {
                AlgorithmChecks.checkNameMatch("NoPad", parts[2]);
                return findSupportedName(DIGEST_NAMES_WITH_NONE, parts[0]) + "/" + keepDefault(parts[1]);
            }

            AlgorithmChecks.checkNameMatch("RSA", parts[1]);

            // From here the padding comparisons are exact and case-sensitive, and the digest part
            // is kept unvalidated except under X931Pad, which requires SHA1.
            if ("PKCS1Block01Pad".equals(parts[2])) {
                return keepValue(parts[0]) + "/RSA";
            }

            if ("X931Pad".equals(parts[2])) {
                AlgorithmChecks.checkNameMatch("SHA1", parts[0]);
                return keepValue(parts[0]) + "/X931RSA";
            }

            if ("NoPad".equals(parts[2])) {
                return keepValue(parts[0]) + "/RawRSA";
            }

            // PSS reuses the signing digest for MGF1, e.g. SHA256/RSA/PKCS1V2PSS gives
            // "SHA256/RSAPSS/MGF1/SHA256".
            if (parts[2].startsWith("PKCS1V2PSS")) {
                setTfOption(parts[2], inputParams);
                return keepValue(parts[0]) + "/RSAPSS/MGF1/" + keepValue(parts[0]);
            }

            throw new JSAFE_UnimplementedException("Algorithm not supported: " + AlgorithmChecks.join(parts));
        } else if (parts.length == 4) {
            if (!AlgMatcher.matches(parts[1], "X931RSA")) {
                throw new JSAFE_UnimplementedException("Algorithm not supported: " + AlgorithmChecks.join(parts));
            }

            AlgorithmChecks.checkNameMatch("NoDigest", parts[0]);
            AlgorithmChecks.checkNameMatch("X931Pad", parts[2]);
            return "NoDigest/X931RSA/" + findSupportedName(DIGEST_NAMES_WITH_NONE, parts[3]);
        } else if (parts.length == 5) {
            AlgorithmChecks.checkNameMatch("RSA", parts[1]);

            if (parts[2].startsWith("PKCS1V2PSS")) {
                setTfOption(parts[2], inputParams);
                AlgorithmChecks.checkNameMatch("MGF1", parts[3]);
                return AlgorithmChecks.join(new String[] { toDigestName(parts[0]), "RSAPSS", "MGF1", toDigestName(parts[4]) });
            }

            throw new JSAFE_UnimplementedException("Algorithm not supported" + AlgorithmChecks.join(parts));
        }

        throw new JSAFE_UnimplementedException("Algorithm not supported: " + AlgorithmChecks.join(parts));
    }

    /**
     * 3DES_EDE becomes DESede; names with an AES or XTS prefix (case-sensitive) and the listed
     * ciphers (any case) pass through. Any other name returns null, so callers must handle null.
     */
    public static String normalizeCipherName(String algName) {
        if (algName.equalsIgnoreCase("3DES_EDE")) {
            return "DESede";
        } else if (algName.startsWith("AES") || algName.startsWith("XTS") || algName.equalsIgnoreCase("RC2") || algName.equalsIgnoreCase("RC4") || algName.equalsIgnoreCase("RC5") || algName.equalsIgnoreCase("DES") || algName.equalsIgnoreCase("DESX") || algName.equalsIgnoreCase("HMAC")) {
            return algName;
        }

        return null;
    }

    /**
     * writer holds the '-'-split PBE token: family, optional iteration count, optional key bits.
     * PKIXPBE needs exactly the count and sets no key bits; other families take zero to two
     * pieces, default keyBits to 128, and record an explicit size in keyBitsSpecified as well.
     * Non-numeric pieces throw NumberFormatException from the Integer parsing.
     */
    private static void setPbeParams(String[] writer, AlgInputParams inputParams) throws JSAFE_InvalidParameterException {
        int iterCount = 0;
        Integer keyBits;

        if ("PKIXPBE".equals(writer[0])) {
            AlgorithmChecks.checkParamCount(1, writer);
            iterCount = Integer.valueOf(writer[1]);
        } else {
            AlgorithmChecks.checkParamCountOneOf(new int[] { 0, 1, 2 }, writer);

            if (writer.length == 3) {
                keyBits = Integer.valueOf(writer[2]);
                inputParams.set("keyBits", keyBits);
                inputParams.set("keyBitsSpecified", keyBits);
            } else {
                inputParams.set("keyBits", DEFAULT_KEY_BITS);
            }

            if (writer.length >= 2) {
                iterCount = Integer.parseInt(writer[1]);

                // Applies only to non-PKIX counts; an omitted count stores 0.
                if (iterCount <= 0) {
                    throw new JSAFE_InvalidParameterException("Iteration count must be greater than 0.");
                }
            }
        }

        inputParams.set("iterCount", iterCount);
    }

    /**
     * Exact, case-sensitive match against three names.
     */
    public static String checkKdfName(String kdf) throws JSAFE_UnimplementedException {
        if (kdf.equals("PBKDF2") || kdf.equals("KDFTLS10") || kdf.equals("KDFTLS12")) {
            return kdf;
        }

        throw new JSAFE_UnimplementedException("Algorithm not supported for operation: " + kdf);
    }

    /**
     * Prefix matching; PKCS5V2PBE does not start with PKCS5PBE, so the two families stay distinct,
     * and unknown prefixes give null.
     */
    public static String toPbeFamily(String algName) {
        if (algName.startsWith("PKIXPBE")) {
            return "PKIX";
        } else if (algName.startsWith("PKCS12")) {
            return "PKCS12";
        } else if (algName.startsWith("PKCS5PBE")) {
            return "PKCS5";
        } else if (algName.startsWith("PKCS5V2PBE")) {
            return "PKCS5V2";
        } else if (algName.startsWith("SSLCPBE")) {
            return "SSLCPBE";
        }

        return null;
    }

    /**
     * Case-insensitive mapping of JCE-style padding names, with unknown names returned unchanged;
     * the OAEP case expands to four path segments.
     */
    public static String toPaddingName(String padding) {
        if (padding.equalsIgnoreCase("PKCS5Padding")) {
            return "PKCS5Pad";
        } else if (padding.equalsIgnoreCase("ISO10126Padding")) {
            return "ISO10126Pad";
        } else if (padding.equalsIgnoreCase("NoPadding")) {
            return "NoPad";
        } else if (padding.equalsIgnoreCase("PKCS1Block02Pad")) {
            return "PKCS1";
        } else if (padding.equalsIgnoreCase("PKCS1V2OAEPPad")) {
            return "OAEP/SHA1/MGF1/SHA1";
        } else if (padding.equalsIgnoreCase("PKCS1BlockSSLPad")) {
            return "PKCS1BlockSSLPad";
        }

        return padding;
    }

    public static String toModeName(String mode) {
        if (mode == null) {
            return null;
        }
        // E.g. CFB8 gives CFB.
        if (mode.startsWith("CFB")) {
            return "CFB";
        } else if (mode.startsWith("OFB")) {
            return "OFB";
        }

        return mode;
    }

    /**
     * A two-part digest/algorithm name gets the padding buildSignatureName expects as its third
     * part: PKCS1Block01Pad for RSA, X931Pad for X931RSA, NoPad otherwise. Any other length
     * returns the input.
     */
    public static String appendDefaultPadding(String algorithm) {
        String[] parts = AlgNameParser.splitPath(algorithm);

        if (parts.length == 2) {
            if (AlgMatcher.matches(parts[1], "RSA")) {
                return algorithm + "/PKCS1Block01Pad";
            }

            if (AlgMatcher.matches(parts[1], "X931RSA")) {
                return algorithm + "/X931Pad";
            }

            return algorithm + "/NoPad";
        }

        return algorithm;
    }

    /**
     * Several prefixes collapse to FIPS186Random; unrecognised names pass through and null stays
     * null.
     */
    public static String toPrngName(String prngName) {
        if (prngName == null) {
            return null;
        }
        if (prngName.startsWith("FIPS186PRNGX")) {
            return "FIPS186Random";
        } else if (prngName.startsWith("X931Random") || prngName.startsWith("MD5") || prngName.startsWith("SHA1")) {
            return "FIPS186Random";
        } else if (prngName.startsWith("HMACDRBG")) {
            return "HMACDRBG";
        } else if (prngName.startsWith("HASHDRBG")) {
            return "HASHDRBG";
        } else if (prngName.startsWith("CTRDRBG")) {
            return "CTRDRBG";
        }

        return prngName;
    }

    /**
     * Strips suffixes by prefix, e.g. AES256 gives AES and 3DES_EDE gives DESede; other names are
     * unchanged.
     */
    private static String toCipherBase(String name) {
        if (name.startsWith("RC2")) {
            return "RC2";
        } else if (name.startsWith("RC5")) {
            return "RC5";
        } else if (name.startsWith("AES")) {
            return "AES";
        } else if (name.startsWith("3DES_EDE")) {
            return "DESede";
        }

        return name;
    }

    /**
     * Bare AES counts as 128, and unrecognised names yield "0".
     */
    private static String aesKeyBits(String name) {
        if ("AES128".equalsIgnoreCase(name) || "AES".equalsIgnoreCase(name)) {
            return BITS_128;
        } else if ("AES192".equalsIgnoreCase(name)) {
            return BITS_192;
        } else if ("AES256".equalsIgnoreCase(name)) {
            return BITS_256;
        } else if ("3DES_EDE".equalsIgnoreCase(name)) {
            return BITS_192;
        }

        return "0";
    }

}
