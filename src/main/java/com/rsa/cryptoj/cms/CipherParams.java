/*
 * Maps CMS content-encryption ciphers between transformation names with key sizes, algorithm OIDs
 * and AlgorithmParameterSpec objects, and encodes specs as ASN.1 AlgorithmIdentifier parameters. A
 * CipherInfo holds one cipher's name, mode and padding parts, key size, block size and OID, and
 * hands spec creation, random generation and decoding to its ParamSpecKind constant. Four static
 * maps, built in static blocks, drive lookup: name plus key size to CipherInfo, OID to CipherInfo,
 * key-wrap OID to key size, and key-transport name to OID. The maps hold the shared CipherInfo
 * constants themselves, while getCipher builds a fresh RC2 instance because only RC2 has a
 * settable key size.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.provider.CCMParameterSpec;
import com.rsa.jsafe.provider.GCMParameterSpec;

import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

public class CipherParams {

  private static final String DES_CBC_NAME    = "DES/CBC/PKCS5Padding";

  private static final String DESEDE_CBC_NAME = "DESede/CBC/PKCS5Padding";

  private static final String NO_PADDING       = "NoPadding";

  private static final String PKCS5_PADDING   = "PKCS5Padding";

  private static final String CBC_MODE        = "CBC";

  /**
   * Kinds of parameter specs. An entry of -1 in a params array means
   * the value is not set.
   */
  public static enum ParamSpecKind {
    /**
     * Plain IV spec for the CBC ciphers; createSpec ignores keySize.
     */
    IV_PARAM_SPEC {
      @Override
      public AlgorithmParameterSpec createSpec(int keySize, byte[] iv) {
        return new IvParameterSpec(iv);
      }

      @Override
      public AlgorithmParameterSpec generateSpec(int[] params, SecureRandom random) {
        int ivSize = -1;
        // IV length comes from params[1] when set, else from the last entry, which
        // generateParamSpec fills with the block size: AES CBC with params {} becomes {16} and
        // yields a 16-byte IV, while {-1, 12} becomes {-1, 12, 16} and yields 12 bytes. With a
        // null or empty array ivSize stays -1 and the array allocation throws.
        if (params != null && params.length > 1 && params[1] != -1) {
          ivSize = params[1];
        } else if (params != null && params.length > 0) {
          ivSize = params[params.length - 1];
        }
        byte[] iv = new byte[ivSize];
        random.nextBytes(iv);
        return new IvParameterSpec(iv);
      }

      @Override
      public AlgorithmParameterSpec decodeSpec(int[] params, byte[] data) {
        // data is a DER OCTET STRING whose contents become the IV; params are not used.
        Asn1OctetString octString =
            (Asn1OctetString) Asn1Builder.decode(Asn1Tag.OCTET_STRING, data, 0);
        return new IvParameterSpec(octString.getValue());
      }
    },

    /**
     * createSpec always throws, so GCM specs come only from generateSpec or decodeSpec.
     */
    AES_GCM_NOPAD_IV_PARAM_SPEC {
      @Override
      public AlgorithmParameterSpec createSpec(int keySize, byte[] iv) {
        throw new RuntimeException("Incorrect parameters for GCM.");
      }

      @Override
      public AlgorithmParameterSpec generateSpec(int[] params, SecureRandom random) {
        int tLen = -1, macLen = -1;
        // Reads index 1 once the array is non-empty, so it needs at least two entries: params
        // {128} from generateParamSpec becomes {128, 16}, giving MAC length 128 and tLen 16.
        if (params != null && params.length > 0) {
          macLen = params[0] != -1 ? params[0] : -1;
          tLen   = params[1] != -1 ? params[1] : -1;
        }
        return new GCMParameterSpec(macLen, tLen);
      }

      @Override
      public AlgorithmParameterSpec decodeSpec(int[] params, byte[] data) {
        // On decoding, only tLen comes from params[0]; the MAC length and nonce come from the
        // encoded GCMParameters fields aes-ICVlen and aes-nonce.
        int tLen = -1;
        if (params != null && params.length > 0) {
          tLen = params[0] != -1 ? params[0] : -1;
        }

        Asn1Node2 asn =  Asn1Builder.decode("GCMParameters", data, 0);
        Asn1OctetString aNonce = (Asn1OctetString)asn.getComponent("aes-nonce");
        byte[] nonce = aNonce.getValue();
        Asn1Integer aesICV = (Asn1Integer)asn.getComponent("aes-ICVlen");
        int macLen = aesICV.intValue();

        return new GCMParameterSpec(macLen, tLen, nonce);
      }
    },

    /**
     * createSpec always throws, so CCM specs come only from generateSpec or decodeSpec.
     */
    AES_CCM_NOPAD_IV_PARAM_SPEC {
      @Override
      public AlgorithmParameterSpec createSpec(int keySize, byte[] iv) {
        throw new RuntimeException("Incorrect parameters for CCM.");
      }

      @Override
      public AlgorithmParameterSpec generateSpec(int[] params, SecureRandom random) {
        int tLen = -1, nlen = -1, macLen = -1;
        // Reads indices 0 to 2 as MAC length, nonce length and tLen, so it needs three entries;
        // generateParamSpec supplies the third as the block size from a two-entry params.
        if (params != null && params.length > 0) {
          macLen = params[0] != -1 ? params[0] : -1;
          nlen   = params[1] != -1 ? params[1] : -1;
          tLen   = params[2] != -1 ? params[2] : -1;
        }

        // The nonce is always 13 random bytes; nlen is passed on to the spec but does not size
        // this array.
        byte[] nonce = new byte[13];
        random.nextBytes(nonce);

        return new CCMParameterSpec(macLen, nlen, tLen, nonce);
      }

      @Override
      public AlgorithmParameterSpec decodeSpec(int[] params, byte[] data) {
        int tLen = -1, nlen = -1;
        // Unlike generateSpec, params[0] is the nonce length here and tLen is read only when a
        // second entry exists, so a one-element array is accepted.
        if (params != null && params.length > 0) {
          nlen = params[0] != -1 ? params[0] : -1;
          tLen = params.length > 1 && params[1] != -1 ? params[1] : -1;
        }

        Asn1Node2 asn =  Asn1Builder.decode("CCMParameters", data, 0);
        Asn1OctetString aNonce = (Asn1OctetString)asn.getComponent("aes-nonce");
        byte[] nonce = aNonce.getValue();
        Asn1Integer aesICV = (Asn1Integer)asn.getComponent("aes-ICVlen");
        int macLen = aesICV.intValue();

        return new CCMParameterSpec(macLen, nlen, tLen, nonce);
      }
    },

    /**
     * createSpec treats keySize as the effective key bits and data as the IV.
     */
    RC2_CBC_PKCS5_PARAM_SPEC {
      @Override
      public AlgorithmParameterSpec createSpec(int keySize, byte[] data) {
       return new RC2ParameterSpec(keySize, data);
      }

      @Override
      public AlgorithmParameterSpec generateSpec(int[] params, SecureRandom random) {
        int effectiveKeyBits = -1;
        // Effective key bits come from params[0]; through generateParamSpec an empty params
        // becomes {8}, so the block size 8 is taken as the bit count, while {128} becomes {128, 8}
        // and gives 128.
        if (params != null && params.length > 0 && params[0] != -1) {
          effectiveKeyBits = params[0];
        }

        // The IV is always 8 random bytes, matching the RC2 block size in RC2_CBC.
        byte[] iv = new byte[8];
        random.nextBytes(iv);
        return new RC2ParameterSpec(effectiveKeyBits,iv);
      }

      @Override
      public AlgorithmParameterSpec decodeSpec(int[] params, byte[] data) {
        // The encoded RC2 parameters are parsed by Rc2AlgorithmParameters; params are not used,
        // and any parse failure becomes a RuntimeException with a fixed message and no cause
        // attached.
        Rc2AlgorithmParameters prms = new Rc2AlgorithmParameters();
        try {
          prms.engineInit(data);
          return prms.engineGetParameterSpec(RC2ParameterSpec.class);
        } catch (Exception ex) {
          throw new RuntimeException(INVALID_RC2_PARAMS_MSG);
        }
      }
    };

    public abstract AlgorithmParameterSpec createSpec(int keySize, byte[] iv);

    public abstract AlgorithmParameterSpec generateSpec(int[] params, SecureRandom random);

    public abstract AlgorithmParameterSpec decodeSpec(int[] params, byte[] data);
  }

  public static class CipherInfo {

    /**
     * Each constant gives the JCE algorithm name, transformation parts, key size in bits, block
     * size in bytes, spec kind and OID; GCM and CCM carry the AES block size 16 as well.
     */
    public static final CipherInfo AES_CBC_128 = new CipherInfo(AES_NAME, AES_CBC_PARTS, 128, 16,
        ParamSpecKind.IV_PARAM_SPEC, AlgorithmOid.AES128_CBC);

    public static final CipherInfo AES_CBC_192 = new CipherInfo(AES_NAME, AES_CBC_PARTS, 192, 16,
        ParamSpecKind.IV_PARAM_SPEC, AlgorithmOid.AES192_CBC);

    public static final CipherInfo AES_CBC_256 = new CipherInfo(AES_NAME, AES_CBC_PARTS, 256, 16,
        ParamSpecKind.IV_PARAM_SPEC, AlgorithmOid.AES256_CBC);

    public static final CipherInfo AES_GCM_128 = new CipherInfo(AES_NAME, AES_GCM_PARTS, 128, 16,
        ParamSpecKind.AES_GCM_NOPAD_IV_PARAM_SPEC, AlgorithmOid.AES128_GCM);

    public static final CipherInfo AES_GCM_192 = new CipherInfo(AES_NAME, AES_GCM_PARTS, 192, 16,
        ParamSpecKind.AES_GCM_NOPAD_IV_PARAM_SPEC, AlgorithmOid.AES192_GCM);

    public static final CipherInfo AES_GCM_256 = new CipherInfo(AES_NAME, AES_GCM_PARTS, 256, 16,
        ParamSpecKind.AES_GCM_NOPAD_IV_PARAM_SPEC, AlgorithmOid.AES256_GCM);

    public static final CipherInfo AES_CCM_128 = new CipherInfo(AES_NAME, AES_CCM_PARTS, 128, 16,
        ParamSpecKind.AES_CCM_NOPAD_IV_PARAM_SPEC, AlgorithmOid.AES128_CCM);

    public static final CipherInfo AES_CCM_192 = new CipherInfo(AES_NAME, AES_CCM_PARTS, 192, 16,
        ParamSpecKind.AES_CCM_NOPAD_IV_PARAM_SPEC, AlgorithmOid.AES192_CCM);

    public static final CipherInfo AES_CCM_256 = new CipherInfo(AES_NAME, AES_CCM_PARTS, 256, 16,
        ParamSpecKind.AES_CCM_NOPAD_IV_PARAM_SPEC, AlgorithmOid.AES256_CCM);

    public static final CipherInfo RC2_CBC = new CipherInfo(RC2_NAME, RC2_CBC_PARTS, 128, 8,
        ParamSpecKind.RC2_CBC_PKCS5_PARAM_SPEC, AlgorithmOid.RC2_CBC);

    public static final CipherInfo DES_CBC = new CipherInfo(DES_NAME, DES_CBC_PARTS, 64, 8,
        ParamSpecKind.IV_PARAM_SPEC, AlgorithmOid.DES_CBC);

    public static final CipherInfo DESEDE_CBC_192 = new CipherInfo(DESEDE_NAME, DESEDE_CBC_PARTS, 192, 8,
        ParamSpecKind.IV_PARAM_SPEC, AlgorithmOid.DES_EDE3_CBC);

    /**
     * Shares the DES_EDE3_CBC OID with the 192-bit entry; the OID map resolves that OID only to
     * DESEDE_CBC_192.
     */
    public static final CipherInfo DESEDE_CBC_128 = new CipherInfo(DESEDE_NAME, DESEDE_CBC_PARTS, 128, 8,
        ParamSpecKind.IV_PARAM_SPEC, AlgorithmOid.DES_EDE3_CBC);

    private final String  algorithmName;

    private final String[]  paramParts;

    private final int     blockSize;

    private final ParamSpecKind specKind;

    private final AlgorithmOid oid;

    /**
     * Not final because setKeySize may change it, which only the RC2 OID allows.
     */
    private int keySize;

    public CipherInfo(String algorithmName,
                      String[] paramParts, int keySize,
                      int blockSize,
                      ParamSpecKind specKind,
                      AlgorithmOid oid
        ) {
      super();
      this.algorithmName = algorithmName;
      // Cloned so setMode changes this instance's parts and not the shared static part arrays.
      this.paramParts    = paramParts.clone();
      this.keySize       = keySize;
      this.blockSize     = blockSize;
      this.specKind      = specKind;
      this.oid           = oid;
    }

    public int getKeySize() {
      return this.keySize;
    }

    /**
     * Create AlgorithmParameterSpec using the given IV and key size.
     */
    public AlgorithmParameterSpec createParamSpec(int keySize, byte[] iv) {
      // Returns null when no spec kind is set; every constant here has one.
      return this.specKind != null ? this.specKind.createSpec(keySize, iv) : null;
    }

    /**
     * Generate a new AlgorithmParameterSpec from the given parameters,
     * with the block size appended to them.
     *
     * @param params algorithm specific parameters; -1 marks an unset value.
     * @param random source of randomness for the IV or nonce.
     * @return the new AlgorithmParameterSpec, or null if there is no spec kind.
     */
    public AlgorithmParameterSpec generateParamSpec(int[] params, SecureRandom random) {
      AlgorithmParameterSpec spec;
      if (this.specKind != null) {
        // params is copied with the block size appended as the last entry, which the IV and RC2
        // kinds read as a fallback; params must not be null.
        int[] allParams = new int[params.length+1];
        for (int i=0; i<params.length; i++) {
          allParams[i] = params[i];
        }
        allParams[params.length] = blockSize;
        spec = this.specKind.generateSpec(allParams, random);
      } else {
        spec = null;
      }
      return spec;
    }

    public AlgorithmParameterSpec decodeParamSpec(int[] params, byte[] data) {
      AlgorithmParameterSpec spec;
      if (this.specKind != null) {
        // params pass through unchanged with no block size appended, so the index meanings differ
        // from generateParamSpec.
        spec = this.specKind.decodeSpec(params, data);
      } else {
        spec = null;
      }
      return spec;
    }

    public void setKeySize(int size) throws CMSException {
      // Only RC2 accepts a key size; every other cipher rejects the call even when the size would
      // match.
      boolean isRc2 = oid == AlgorithmOid.RC2_CBC;
      if (!isRc2) {
        throw new CMSException("cannot set key size for fixed key size algorithm");
      }

      // 0 selects the default 128; otherwise 40 to 1024 inclusive is accepted, so 40 passes and 39
      // or 1025 throw.
      if (size == 0) {
        keySize = 128;
      } else if ((size < 40) || (size > 1024)) {
        throw new CMSException("invalid key length");
      } else {
        keySize = size;
      }
    }

    public void setMode(String mode) {
      // Replaces the mode part at index 1; on one of the shared constants this changes it for
      // every holder of that constant.
      paramParts[1] = mode;
    }

    public String getAlgorithmName() {
      return this.algorithmName;
    }

    public String[] getParamParts() {
      // Returns the internal array, so changes by the caller reach this instance and setMode's
      // value.
      return this.paramParts;
    }

    public int getBlockSize() {
      return blockSize;
    }

    public AlgorithmOid getOid() {
      return oid;
    }
  }

  private static final String RC2_CBC_NAME    = "RC2/CBC/PKCS5Padding";

  private static final String AES_CBC_NAME    = "AES/CBC/PKCS5Padding";
  private static final String AES_GCM_NAME    = "AES/GCM/NoPadding";
  private static final String AES_CCM_NAME    = "AES/CCM/NoPadding";

  private static final String RC2_NAME      = "RC2";
  private static final String DES_NAME      = "DES";
  private static final String DESEDE_NAME   = "DESede";
  private static final String AES_NAME      = "AES";

  private static final String GCM_MODE      = "GCM";
  private static final String CCM_MODE      = "CCM";

  private static final String INVALID_RC2_PARAMS_MSG = "Invalid RC2 parameters";

  /**
   * Declared before the static blocks below, because building the maps initializes CipherInfo,
   * whose constants read these arrays and clone them.
   */
  private static final String[] RC2_CBC_PARTS  = { RC2_NAME,  CBC_MODE, PKCS5_PADDING };
  private static final String[] DES_CBC_PARTS    = { DES_NAME,  CBC_MODE, PKCS5_PADDING };
  private static final String[] DESEDE_CBC_PARTS = { DESEDE_NAME,  CBC_MODE, PKCS5_PADDING };
  private static final String[] AES_CBC_PARTS    = { AES_NAME,  CBC_MODE, PKCS5_PADDING };
  private static final String[] AES_GCM_PARTS    = { AES_NAME,  GCM_MODE, NO_PADDING    };
  private static final String[] AES_CCM_PARTS    = { AES_NAME,  CCM_MODE, NO_PADDING    };

  private static final Map<AlgorithmOid,CipherInfo> OID_TO_CIPHER;

  static {
    OID_TO_CIPHER = buildOidCipherMap();
  }

  private static final Map<String,CipherInfo> NAME_TO_CIPHER;

  static {
    NAME_TO_CIPHER = buildNameCipherMap();
  }

  private static final Map<AlgorithmOid, Integer> OID_TO_KEY_SIZE;

  static {
    OID_TO_KEY_SIZE = buildOidKeySizeMap();
  }

  private static final Map<String, AlgorithmOid>  NAME_TO_OID;

  static {
    NAME_TO_OID = buildNameOidMap();
  }

  /**
   * Builds an AlgorithmIdentifier from the OID and the encoded parameters; the nonce argument is
   * used only for a GCM spec.
   */
  public static Asn1Node2 encodeAlgorithmIdentifier(AlgorithmOid algOid,
                                                    AlgorithmParameterSpec aps,
                                                    byte[] nonce) {
    Asn1Node2 params = encodeParams(aps, nonce);
    Asn1Node2 alg = Asn1Builder.build("AlgorithmIdentifier",
        new Object[] {algOid.toAsn1(),
                      params
                     });
    return alg;
  }

  private static Asn1Node2 encodeParams(AlgorithmParameterSpec aps,
                                        byte[] nonce) {
    Asn1Node2 result = null;

    // A null spec is encoded as ASN.1 NULL parameters.
    if (aps == null) {
      result = new Asn1NullParameters();
    } else if (aps instanceof IvParameterSpec) {
      IvParameterSpec ivParam = (IvParameterSpec)aps;
      byte[] iv = ivParam.getIV();
      // An IV spec becomes an OCTET STRING of the IV, the form the IV kind's decodeSpec reads
      // back.
      result = Asn1Builder.create(Asn1Tag.OCTET_STRING, iv);
    } else if (aps instanceof RC2ParameterSpec) {
      // RC2 parameters are encoded by Rc2AlgorithmParameters and the bytes decoded back into an
      // ASN.1 node; any failure becomes a RuntimeException without a message.
      Rc2AlgorithmParameters prms = new Rc2AlgorithmParameters();
      byte[] rc2Data = null;
      try {
        prms.engineInit(aps);
        rc2Data = prms.engineGetEncoded(null);
      } catch (Exception ex) {
        throw new RuntimeException();
      }
      result = Asn1Builder.decode(AsnRc2Type.INSTANCE, rc2Data);
    } else if (aps instanceof GCMParameterSpec) {
      // For GCM the nonce comes from the nonce argument, not from the spec, and the ICV length
      // from the spec's tag length.
      int icv = ((GCMParameterSpec)aps).getTagLength();
      result = Asn1Builder.build("GCMParameters",
          new Object[] { Asn1Builder.create(Asn1Tag.OCTET_STRING, nonce), icv });
    } else if (aps instanceof CCMParameterSpec) {
      // For CCM both the nonce and the MAC length come from the spec, and the nonce argument is
      // not used.
      CCMParameterSpec ccmp = (CCMParameterSpec)aps;
      byte[] cNonce = ccmp.getNonce();
      int icv = ccmp.getMacLength();
      result = Asn1Builder.build("CCMParameters",
          new Object[] { Asn1Builder.create(Asn1Tag.OCTET_STRING, cNonce), icv });
    }

    // Any other spec type yields null.
    return result;
  }

  public static CipherInfo getCipherByOid(AlgorithmOid algOid) {
    CipherInfo info = OID_TO_CIPHER.get(algOid);
    return info;
  }

  public static CipherInfo getCipher(String mechName, int keySize) throws CMSException {
    // A null name returns null rather than throwing.
    if (mechName == null) {
      return null;
    }

    if (mechName.equals(RC2_CBC_NAME)) {
      // RC2 gets a fresh instance each call so setKeySize never changes the shared RC2_CBC
      // constant; keySize 0 gives 128, and out-of-range sizes throw.
      CipherInfo rc2cbc = new CipherInfo(RC2_NAME, RC2_CBC_PARTS, 128, 8,
          ParamSpecKind.RC2_CBC_PKCS5_PARAM_SPEC, AlgorithmOid.RC2_CBC);
      rc2cbc.setKeySize(keySize);
      return rc2cbc;
    } else {
      // The key is the name followed by the decimal key size, so "AES/GCM/NoPadding" with 256
      // finds AES_GCM_256, 0 finds the default size, and an unlisted name or size returns null;
      // matching is case-sensitive.
      CipherInfo ci = NAME_TO_CIPHER.get(mechName + keySize);
      return ci;
    }
  }

  public static AlgorithmOid getOidByName(String mech) {
    // The name is upper-cased before lookup, so mixed-case OAEP names match; a null name throws
    // and an unknown one returns null.
    AlgorithmOid oid = NAME_TO_OID.get(mech.toUpperCase());
    return oid;
  }

  public static int getKeySize(AlgorithmOid key) {
    // Only the key-wrap OIDs are present; any other OID gets null from the map and the unboxing
    // throws NullPointerException.
    return OID_TO_KEY_SIZE.get(key).intValue();
  }

  private static Map<String,CipherInfo> buildNameCipherMap() {
    Map<String,CipherInfo> nameMap = new HashMap<>();
    // The "0" entries give each cipher's default size: AES 128, DESede 192 and DES 64.
    nameMap.put(AES_CBC_NAME+"0",   CipherInfo.AES_CBC_128);
    nameMap.put(AES_CBC_NAME+"128", CipherInfo.AES_CBC_128);
    nameMap.put(AES_CBC_NAME+"192", CipherInfo.AES_CBC_192);
    nameMap.put(AES_CBC_NAME+"256", CipherInfo.AES_CBC_256);

    nameMap.put(AES_GCM_NAME+"0",   CipherInfo.AES_GCM_128);
    nameMap.put(AES_GCM_NAME+"128", CipherInfo.AES_GCM_128);
    nameMap.put(AES_GCM_NAME+"192", CipherInfo.AES_GCM_192);
    nameMap.put(AES_GCM_NAME+"256", CipherInfo.AES_GCM_256);

    nameMap.put(AES_CCM_NAME+"0",   CipherInfo.AES_CCM_128);
    nameMap.put(AES_CCM_NAME+"128", CipherInfo.AES_CCM_128);
    nameMap.put(AES_CCM_NAME+"192", CipherInfo.AES_CCM_192);
    nameMap.put(AES_CCM_NAME+"256", CipherInfo.AES_CCM_256);

    nameMap.put(DESEDE_CBC_NAME+"0",   CipherInfo.DESEDE_CBC_192);
    nameMap.put(DESEDE_CBC_NAME+"128", CipherInfo.DESEDE_CBC_128);
    nameMap.put(DESEDE_CBC_NAME+"192", CipherInfo.DESEDE_CBC_192);

    nameMap.put(DES_CBC_NAME+"0",     CipherInfo.DES_CBC);
    nameMap.put(DES_CBC_NAME+"64",    CipherInfo.DES_CBC);

    nameMap.put(RC2_CBC_NAME,         CipherInfo.RC2_CBC);

    return nameMap;
  }

  private static Map<AlgorithmOid, CipherInfo> buildOidCipherMap() {
    Map<AlgorithmOid, CipherInfo> map = new HashMap<>();
    map.put(AlgorithmOid.AES128_CBC,  CipherInfo.AES_CBC_128);
    map.put(AlgorithmOid.AES192_CBC,  CipherInfo.AES_CBC_192);
    map.put(AlgorithmOid.AES256_CBC,  CipherInfo.AES_CBC_256);
    map.put(AlgorithmOid.AES128_GCM,  CipherInfo.AES_GCM_128);
    map.put(AlgorithmOid.AES192_GCM,  CipherInfo.AES_GCM_192);
    map.put(AlgorithmOid.AES256_GCM,  CipherInfo.AES_GCM_256);
    map.put(AlgorithmOid.AES128_CCM,  CipherInfo.AES_CCM_128);
    map.put(AlgorithmOid.AES192_CCM,  CipherInfo.AES_CCM_192);
    map.put(AlgorithmOid.AES256_CCM,  CipherInfo.AES_CCM_256);
    // This OID resolves to the 192-bit DESede entry only.
    map.put(AlgorithmOid.DES_EDE3_CBC, CipherInfo.DESEDE_CBC_192);
    map.put(AlgorithmOid.DES_CBC, CipherInfo.DES_CBC);
    map.put(AlgorithmOid.RC2_CBC, CipherInfo.RC2_CBC);
    return map;
  }

  private static Map<AlgorithmOid, Integer> buildOidKeySizeMap() {
    Map<AlgorithmOid, Integer> map = new HashMap<>();
    map.put(AlgorithmOid.KEY_WRAP_128, 128);
    map.put(AlgorithmOid.KEY_WRAP_192, 192);
    map.put(AlgorithmOid.KEY_WRAP_256, 256);
    map.put(AlgorithmOid.KEY_WRAP_PAD_128, 128);
    map.put(AlgorithmOid.KEY_WRAP_PAD_192, 192);
    return map;
  }

  private static Map<String, AlgorithmOid> buildNameOidMap() {
    Map<String, AlgorithmOid> map = new HashMap<>();
    map.put("RSA", AlgorithmOid.RSA_ENCRYPTION);
    // All three OAEP digest variants map to the same OID, so the OID alone does not tell them
    // apart.
    map.put("RSA/ECB/OAEPWITHSHA1ANDMGF1PADDING", AlgorithmOid.RSAES_OAEP);
    map.put("RSA/ECB/OAEPWITHSHA256ANDMGF1PADDING", AlgorithmOid.RSAES_OAEP);
    map.put("RSA/ECB/OAEPWITHSHA512ANDMGF1PADDING", AlgorithmOid.RSAES_OAEP);
    return map;
  }
}
