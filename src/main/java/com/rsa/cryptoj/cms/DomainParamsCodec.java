/*
 * Converts algorithm domain parameters (DSA, X9.42 and plain Diffie-Hellman, elliptic curve) and
 * RSA OAEP parameters between ASN.1 BER/DER bytes and arrays of byte-array fields. Decoding starts
 * at readDomainParamsChecked, which picks a decoder by key algorithm name. Each decoder fills a
 * fixed template of ASN1 containers through ASN1.berDecode and returns the field values with
 * leading zero bytes stripped, which ParamsCodec then turns into a DomainParams object. Encoding
 * runs the other way: ParamsCodec yields fields, and this class lays them out as container arrays,
 * where every SequenceContainer is closed by a later EndContainer, for ASN1.derEncode. Library
 * ASN_Exceptions are rethrown as InvalidAlgorithmParameterException, and the only shared state is
 * the constant message prefixes.
 */
package com.rsa.cryptoj.cms;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.asn1.BitStringContainer;
import com.rsa.asn1.ChoiceContainer;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.IntegerContainer;
import com.rsa.asn1.OIDContainer;
import com.rsa.asn1.OctetStringContainer;
import com.rsa.asn1.OfContainer;
import com.rsa.asn1.SequenceContainer;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.PQGParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Declared abstract and holding only static members, so it serves as a namespace of codec helpers
 * rather than an object with state.
 */
public abstract class DomainParamsCodec {

  /**
   * Prefix for every error message raised when DER encoding fails.
   */
  private static final String DER_ERROR_PREFIX = "Could not DER encode parameters: ";
  /**
   * Name used both as the ParamsCodec spec and as the OID name for the X9.42 Diffie-Hellman form,
   * so the two stay in step.
   */
  private static final String X942_DH_NAME = "X942DH";
  /**
   * Prefix for every error message raised when BER decoding or field validation fails.
   */
  private static final String BER_ERROR_PREFIX = "Could not read BER data: ";

  /**
   * Assumes the parameters are wrapped with their algorithm OID, which the DSA and DH decoders
   * then expect to find.
   */
  public static DomainParams readDomainParams(String keyAlgorithm, byte[] dparamsBER, int startPos, CryptoModule module) {
    return readDomainParamsChecked(keyAlgorithm, dparamsBER, startPos, module, true);
  }

  /**
   * The order of the tests matters: "DSA" must match exactly, any name containing "EC" goes to the
   * EC decoder before the DH tests, and "X942DH" is tested before "DH" because it also contains
   * "DH". The EC decoder ignores hasOid. Field arrays come back in the order the chosen decoder
   * defines, and ParamsCodec reads them by that position.
   */
  public static DomainParams readDomainParamsChecked(
      String keyAlgorithm, byte[] dparamsBER, int startPos, CryptoModule module, boolean hasOid) {
    byte[][] params = null;
    if (keyAlgorithm.equals("DSA")) {
      params = decodeDsaParams(dparamsBER, startPos, hasOid);
    }
    else if (keyAlgorithm.indexOf("EC") != -1) {
      params = decodeEcParams(dparamsBER, startPos);
    }
    else if (keyAlgorithm.indexOf("X942DH") != -1) {
      params = decodeDsaParamsX957(dparamsBER, startPos, hasOid);
    }
    else if (keyAlgorithm.indexOf("DH") != -1) {
      params = decodeDhParams(dparamsBER, startPos, hasOid);
    }
    // A null array means no branch matched the algorithm name; an empty array comes from
    // decodeDsaParams when hasOid is false and no integer list was present.
    if (params == null || params.length == 0) {
      throw new InvalidAlgorithmParameterException(BER_ERROR_PREFIX + keyAlgorithm);
    }
    // The module's key builder creates the DomainParams object from the decoded fields.
    return ParamsCodec.decodeDomainParams(keyAlgorithm, params, module.getKeyBuilder());
  }

  /**
   * Reads the algorithm name first and then decodes the same bytes again from the same start, so
   * the input must begin with an algorithm identifier that the chosen decoder also parses.
   */
  public static DomainParams readDomainParamsFromBer(byte[] dparamsBER, int startPos, CryptoModule module) {
    String keyAlgorithm = readAlgorithmOid(dparamsBER, startPos);
    return readDomainParams(keyAlgorithm, dparamsBER, startPos, module);
  }

  /**
   * Returns the algorithm name found in the AlgorithmIdentifier at startPos, turning a parse
   * failure into InvalidAlgorithmParameterException.
   */
  public static String readAlgorithmOid(byte[] pInfoBER, int startPos) {
    try {
      return AlgorithmID.berDecodeAlgID(pInfoBER, startPos, 5, null);
    }
    catch (ASN_Exception e) {
      throw new InvalidAlgorithmParameterException(BER_ERROR_PREFIX + e.getMessage());
    }
  }

  /**
   * Appends p, q and g as integers to the list. Only when algorithm is null does it first append
   * the bit length of p, which decodeDsaParams later recognises as a four-element list and skips.
   */
  private static void addDsaIntegers(
      String algorithm, byte[] p, byte[] q, byte[] g, OfContainer containerList) throws ASN_Exception {
    if (algorithm == null) {
      // The bit length of p is the count of bytes after any leading zero bytes times 8, minus the
      // leading zero bits of the first such byte. For example, 128 bytes with first byte 0x5A
      // (0101 1010) gives 1024 - 1 = 1023.
      int first = 0;
      // The loop stops at the last byte, so an all-zero p still leaves one byte to measure.
      while (first < p.length - 1 && p[first] == 0) {
        first++;
      }
      int lplen = (p.length - first) * 8;
      int plen = (p[first] & 0xFF);
      // The lplen guard ends the loop for a zero byte; for example p = {0x00} gives lplen 8, then
      // eight shifts bring it to 0.
      while (lplen > 0 && (plen & 0x80) == 0) {
        lplen--;
        plen <<= 1;
      }
      containerList.addContainer(new IntegerContainer(0, true, 0, lplen));
    }
    IntegerContainer contP = new IntegerContainer(0, true, 0, p, 0, p.length, true);
    IntegerContainer contQ = new IntegerContainer(0, true, 0, q, 0, q.length, true);
    IntegerContainer contG = new IntegerContainer(0, true, 0, g, 0, g.length, true);
    containerList.addContainer(contP);
    containerList.addContainer(contQ);
    containerList.addContainer(contG);
  }

  /**
   * A null argument yields null. A named curve is written as its OID alone; otherwise ParamsCodec
   * breaks the curve into the indexed fields that encodeEcParamsFromFields writes out as explicit
   * parameters.
   */
  public static byte[] encodeEcParams(ECParams params) {
    if (params == null) {
      return null;
    }
    if (params.getCurveName() != null) {
      return encodeOid(params.getCurveName());
    }
    else {
      byte[][] ecParamsFields = ParamsCodec.encodeDomainParams("ECParametersExtended", params);
      return encodeEcParamsFromFields(ecParamsFields);
    }
  }

  /**
   * A non-null q selects the X9.42 layout, otherwise plain DH. The field array ParamsCodec returns
   * must have the three or six entries encodeDomainParamsFromComponents accepts, or encoding
   * throws.
   */
  public static byte[] encodeDhParams(PQGParams params) {
    if (params.getQ() != null) {
      byte[][] dhParamsFields = ParamsCodec.encodeDomainParams(X942_DH_NAME, params);
      return encodeDhKeyParams(X942_DH_NAME, dhParamsFields);
    }
    byte[][] dhParamsFields = ParamsCodec.encodeDomainParams("DH", params);
    return encodeDhKeyParams("DH", dhParamsFields);
  }

  /**
   * DER-encodes one OID given by its algorithm name, rethrowing encoder failures with the DER
   * prefix.
   */
  public static byte[] encodeOid(String oid) {
    try {
      return ASN1
          .derEncode(new ASN1Container[] { new OIDContainer(0, true, 0, oid, 16) });
    }
    catch (ASN_Exception e) {
      throw new InvalidAlgorithmParameterException(DER_ERROR_PREFIX + e.getMessage());
    }
  }

  /**
   * Converts p, q and g to byte strings and writes them under the given OID. A null OID writes
   * "DSA" and adds the bit-length integer ahead of p.
   */
  public static byte[] encodeDsaParamsNamed(String dsaOID, PQGParams dsaParams) {
    byte[] pBytes = dsaParams.getP().toOctetString();
    byte[] qBytes = dsaParams.getQ().toOctetString();
    byte[] gBytes = dsaParams.getG().toOctetString();
    return encodeDsaParamsWithName(dsaOID, pBytes, qBytes, gBytes);
  }

  /**
   * The boolean argument of each outer sequence decides whether it is written. The hash sequence
   * appears only when hashAlg isn't "SHA1", and the mask sequence only when the mask function
   * isn't "MGF1" or its hash isn't "SHA1", so default values are left out. The pSource sequence is
   * always written, and a null pSource becomes an empty octet string.
   */
  public static byte[] encodeOaepParams(
      String hashAlg, String maskGenFunc, String maskHashAlg, String pSourceAlg, byte[] pSource) {
    try {
      ASN1Container[] containers = {
          new SequenceContainer(0, true, 0),
          new SequenceContainer(10616832, !hashAlg.equals("SHA1"), 0),
          new OIDContainer(0, true, 0, hashAlg, 11), /* OID */
          new EncodedContainer(130816, false, 5, null, 0, 0), /* NULL */
          new EndContainer(),
          new SequenceContainer(10616833,
                                !maskGenFunc.equals("MGF1") || !maskHashAlg.equals("SHA1"), 0),
          new OIDContainer(0, true, 0, maskGenFunc, 13), /* OID */
          new SequenceContainer(0, true, 0),
          new OIDContainer(0, true, 0, maskHashAlg, 12), /* OID */
          new EncodedContainer(130816, false, 5, null, 0, 0), /* NULL */
          new EndContainer(),
          new EndContainer(),
          new SequenceContainer(10616834, true, 0),
          new OIDContainer(0, true, 0, pSourceAlg, 14), /* OID */
          new OctetStringContainer(0, true, 0, pSource, 0,
                                   pSource == null ? 0 : pSource.length), new EndContainer(), new EndContainer(), };
      return ASN1.derEncode(containers);
    }
    catch (ASN_Exception e) {
      throw new InvalidAlgorithmParameterException(DER_ERROR_PREFIX + e.getMessage());
    }
  }

  /**
   * Writes a bare SEQUENCE of integers with no OID. "DSAParametersX957BER" becomes "DSAX957",
   * which omits the bit-length prefix; "DSAParametersBER" becomes null, which adds it. Any other
   * non-null spec passes through unchanged and omits the prefix, and a null spec adds it.
   */
  public static byte[] encodeDsaParamsBer(String spec, byte[] pBytes, byte[] qBytes, byte[] gBytes) {
    if (spec != null) {
      if (spec.equals("DSAParametersX957BER")) {
        spec = "DSAX957";
      }
      else if (spec.equals("DSAParametersBER")) {
        spec = null;
      }
    }
    try {
      OfContainer paramsList = new OfContainer(65536, true, 0, 12288,
          new IntegerContainer(0));
      addDsaIntegers(spec, pBytes, qBytes, gBytes, paramsList);
      ASN1Container[] containers = { paramsList };
      return ASN1.derEncode(containers);
    }
    catch (ASN_Exception exception) {
      throw new InvalidAlgorithmParameterException(DER_ERROR_PREFIX + " ( " + exception.getMessage() + " )");
    }
  }

  /**
   * Wraps the encoded components as SEQUENCE { OID, parameters }. When
   * encodeDomainParamsFromComponents returns null for an empty array, the parameters element is
   * marked absent and the result holds only the OID.
   */
  public static byte[] encodeDhKeyParams(String dhOID, byte[][] dparams) {
    byte[] hackParamsBer = encodeDomainParamsFromComponents(dparams);
    // Any dhOID other than exactly X942DH, including null, is written with the "DH" OID; the two
    // branches differ only in that name.
    if (!X942_DH_NAME.equals(dhOID)) {
      try {
        ASN1Container[] containers = {
            new SequenceContainer(0, true, 0),
            new OIDContainer(0, true, 0, "DH", 6),
            new EncodedContainer(77824, hackParamsBer != null, 0, hackParamsBer, 0,
                                 hackParamsBer == null ? 0 : hackParamsBer.length), new EndContainer(), };
        return ASN1.derEncode(containers);
      }
      catch (ASN_Exception exception) {
        throw new InvalidAlgorithmParameterException(DER_ERROR_PREFIX + exception.getMessage());
      }
    }
    else {
      try {
        ASN1Container[] containers = {
            new SequenceContainer(0, true, 0),
            new OIDContainer(0, true, 0, X942_DH_NAME, 6),
            new EncodedContainer(77824, hackParamsBer != null, 0, hackParamsBer, 0,
                                 hackParamsBer == null ? 0 : hackParamsBer.length), new EndContainer(), };
        return ASN1.derEncode(containers);
      }
      catch (ASN_Exception exception) {
        throw new InvalidAlgorithmParameterException(DER_ERROR_PREFIX + exception.getMessage());
      }
    }
  }

  /**
   * Uses the same field layout that decodeEcParams produces: [1] field type (4 prime, 3 GN basis,
   * 1 trinomial, 2 pentanomial), [2] prime or basis data, [3] a, [4] b, [5] or [10] seed, [6] base
   * point, [7] order, [8] cofactor, [9] or [11] digest id. The single endCont instance is added at
   * every closing point, so in the explicit case each sequence is closed by the same object.
   */
  public static byte[] encodeEcParamsFromFields(byte[][] ecParamsFields) {
    try {
      ASN1Container endCont = new EndContainer();
      ASN1Container currentContainer = endCont;
      List containers = new ArrayList(32);
      // A null array writes only a ChoiceContainer, followed by the closing container added at the
      // end.
      if (ecParamsFields == null) {
        currentContainer = new ChoiceContainer(65536, 5);
        containers.add(currentContainer);
      }
      else {
        if (ecParamsFields.length == 1) {
          // The name bytes are turned into a String with the platform charset, the same way
          // decodeEcParams turns the name into bytes with getBytes.
          String oid = new String(ecParamsFields[0]);
          // a named curve is written as its OID alone, in place of the closing container
          endCont = new OIDContainer(0, true, 0, oid, 16);
        }
        else {
          // The explicit form reads entries up to index 11, so the array must have at least twelve
          // entries. The version entry [0] is not read; the version written is always 1.
          int fieldType = BigIntegerCodec.toInt(ecParamsFields[1]);
          currentContainer = new SequenceContainer(0);
          containers.add(currentContainer);
          // version: ecVer1(1)
          currentContainer = new IntegerContainer(0, true, 0, 1);
          containers.add(currentContainer);
          // field ID
          currentContainer = new SequenceContainer(0);
          containers.add(currentContainer);
          // prime field
          if (fieldType == 4) {
            currentContainer = new OIDContainer(0, true, 0, "ECPRIME", 5);
            containers.add(currentContainer);
            currentContainer = new IntegerContainer(0, true, 0, ecParamsFields[2], 0,
                                                    ecParamsFields[2].length, true);
            containers.add(currentContainer);
          }
          else {
            // characteristic-two field
            currentContainer = new OIDContainer(0, true, 0, "EC2SET", 5);
            containers.add(currentContainer);
            currentContainer = new SequenceContainer(0);
            containers.add(currentContainer);
            if (fieldType == 3) {
              currentContainer = new IntegerContainer(0, true, 0, ecParamsFields[2], 0,
                                                      ecParamsFields[2].length, true);
              containers.add(currentContainer);
              // basisType:    gnBasis
              currentContainer = new OIDContainer(0, true, 0, "EC2SETGN", 5);
              containers.add(currentContainer);
              currentContainer = new ChoiceContainer(65536, 5);
              containers.add(currentContainer);
              // basisData:    NULL
              containers.add(endCont);
            }
            else if (fieldType == 1) {
              // For a trinomial, [2] holds eight bytes: bytes 0-3 are the degree and bytes 4-7 the
              // exponent. This is the same right-aligned layout decodeEcParams builds with
              // copyIntoSlot.
              currentContainer = new IntegerContainer(0, true, 0, ecParamsFields[2], 0, 4,
                                                      true);
              containers.add(currentContainer);
              // basisType:    tpBasis
              currentContainer = new OIDContainer(0, true, 0, "EC2SETTP", 5);
              containers.add(currentContainer);
              currentContainer = new IntegerContainer(0, true, 0, ecParamsFields[2], 4, 4,
                                                      true);
              containers.add(currentContainer);
            }
            else if (fieldType == 2) {
              // For a pentanomial, [2] holds sixteen bytes: the degree, then k1, k2 and k3, four
              // bytes each.
              currentContainer = new IntegerContainer(0, true, 0, ecParamsFields[2], 0, 4,
                                                      true);
              containers.add(currentContainer);
              // basisType:    ppBasis
              currentContainer = new OIDContainer(0, true, 0, "EC2SETPP", 5);
              containers.add(currentContainer);
              currentContainer = new SequenceContainer(0);
              containers.add(currentContainer);
              currentContainer = new IntegerContainer(0, true, 0, ecParamsFields[2], 4, 4,
                                                      true);
              containers.add(currentContainer);
              currentContainer = new IntegerContainer(0, true, 0, ecParamsFields[2], 8, 4,
                                                      true);
              containers.add(currentContainer);
              currentContainer = new IntegerContainer(0, true, 0, ecParamsFields[2], 12, 4,
                                                      true);
              containers.add(currentContainer);
              // Closes the inner pentanomial sequence, before the basis parameters sequence is
              // closed below.
              containers.add(endCont);
            }
            else {
              // Reached for any field type other than 1, 2, 3 or 4, so no partial encoding is
              // produced.
              throw new InvalidAlgorithmParameterException("Unknown field representation.");
            }
            // Closes the characteristic-two parameters sequence opened after the EC2SET OID.
            containers.add(endCont);
          }
          // end of field ID; the curve follows
          containers.add(endCont);
          currentContainer = new SequenceContainer(0);
          containers.add(currentContainer);
          currentContainer = new OctetStringContainer(0, true, 0, ecParamsFields[3], 0,
                                                      ecParamsFields[3].length);
          containers.add(currentContainer);
          currentContainer = new OctetStringContainer(0, true, 0, ecParamsFields[4], 0,
                                                      ecParamsFields[4].length);
          containers.add(currentContainer);
          // The seed starts out absent and receives data from [5], or from [10] when [5] is null
          // or empty. These are the two slots decodeEcParams fills depending on the version.
          currentContainer = new BitStringContainer(65536, false, 0, null, 0, 0);
          if (ecParamsFields[5] != null && ecParamsFields[5].length > 0) {
            currentContainer.addData(ecParamsFields[5], 0, ecParamsFields[5].length, true, true);
          }
          else if (ecParamsFields[10] != null && ecParamsFields[10].length > 0) {
            currentContainer.addData(ecParamsFields[10], 0, ecParamsFields[10].length, true, true);
          }
          containers.add(currentContainer);
          // Closes the curve sequence; the base point, order and cofactor follow at the outer
          // level.
          containers.add(endCont);
          currentContainer = new OctetStringContainer(0, true, 0, ecParamsFields[6], 0,
                                                      ecParamsFields[6].length);
          containers.add(currentContainer);
          currentContainer = new IntegerContainer(0, true, 0, ecParamsFields[7], 0,
                                                  ecParamsFields[7].length, true);
          containers.add(currentContainer);
          // The cofactor is optional and is given data only when [8] is non-null.
          currentContainer = new IntegerContainer(65536, false, 0, null, 0, 0, true);
          if (ecParamsFields[8] != null) {
            currentContainer.addData(ecParamsFields[8], 0, ecParamsFields[8].length, true, true);
          }
          containers.add(currentContainer);
          // optional hash algorithm
          String encCurve = null;
          // The digest id in [9] or, failing that, [11] is mapped to an algorithm name; the OID is
          // written only when a name results.
          if (ecParamsFields[9] != null && ecParamsFields[9].length > 0) {
            encCurve = DigestUtil.toAlgorithmName(ecParamsFields[9], null);
          }
          else if (ecParamsFields[11] != null && ecParamsFields[11].length > 0) {
            encCurve = DigestUtil.toAlgorithmName(ecParamsFields[11], null);
          }
          if (encCurve != null) {
            currentContainer = new OIDContainer(0, true, 0, encCurve,
                                                11);
            containers.add(currentContainer);
          }
        }
      }
      containers.add(endCont); // closing container, or the curve OID
      // Copies the raw list into the typed array that derEncode takes.
      ASN1Container[] containerArray = new ASN1Container[containers.size()];
      for (int i = 0; i < containerArray.length; i++) {
        containerArray[i] = (ASN1Container)containers.get(i);
      }
      return ASN1.derEncode(containerArray);
    }
    catch (ASN_Exception e) {
      throw new InvalidAlgorithmParameterException(DER_ERROR_PREFIX + e.getMessage());
    }
  }

  /**
   * With hasOid the input must be SEQUENCE { OID, SEQUENCE OF INTEGER } and the OID must name DSA;
   * without it, only the integer list is read. Returns three stripped values in list order. When
   * the list is absent, hasOid makes this an error, and otherwise it returns an empty array.
   */
  public static byte[][] decodeDsaParams(byte[] dsaParamBER, int startPos, boolean hasOid) {
    OIDContainer oidInfo = null;
    OfContainer paramsList = null;
    try {
      paramsList = new OfContainer(65536, 12288,
          new IntegerContainer(0));
      ASN1Container[] containers = null;
      if (hasOid) {
        oidInfo = new OIDContainer(0, 5);
        containers = new ASN1Container[] {
            new SequenceContainer(0),
            oidInfo,
            paramsList,
            new EndContainer() };
      }
      else {
        containers = new ASN1Container[] { paramsList };
      }
      ASN1.berDecode(dsaParamBER, startPos, containers);
    }
    catch (ASN_Exception exception) {
      throw new InvalidAlgorithmParameterException(BER_ERROR_PREFIX + "(" + exception.getMessage() + ")");
    }
    if (hasOid) {
      // Rejects any OID other than DSA even when the integer list itself is well formed.
      if (oidInfo.transformation.compareTo("DSA") != 0) {
        throw new InvalidAlgorithmParameterException(BER_ERROR_PREFIX);
      }
    }
    if (paramsList.dataPresent) {
      try {
        // Only the container count is checked; a two-element or five-element list is rejected
        // below.
        int size = paramsList.getContainerCount();
        if (size == 4 || size == 3) { // an optional leading size, then p, q and g
          IntegerContainer[] fields = new IntegerContainer[size];
          for (int i = 0; i < size; i++) {
            fields[i] = (IntegerContainer)paramsList.containerAt(i);
          }
          // paramIndex skips the bit-length prefix when one is present: a four-element list gives
          // 1, so elements 1, 2 and 3 are returned, and a three-element list gives 0.
          int paramIndex = size - 3;
          byte q[][] = new byte[3][];
          q[0] = ArrayUtil.stripLeadingZeros(fields[paramIndex].data, fields[paramIndex].dataOffset,
                                             fields[paramIndex].dataLen);
          q[1] = ArrayUtil.stripLeadingZeros(fields[paramIndex + 1].data, fields[paramIndex + 1].dataOffset,
                                             fields[paramIndex + 1].dataLen);
          q[2] = ArrayUtil.stripLeadingZeros(fields[paramIndex + 2].data, fields[paramIndex + 2].dataOffset,
                                             fields[paramIndex + 2].dataLen);
          return q;
        }
        else {
          throw new InvalidAlgorithmParameterException(BER_ERROR_PREFIX);
        }
      }
      catch (ASN_Exception exception) {
        throw new InvalidAlgorithmParameterException(BER_ERROR_PREFIX);
      }
    }
    else if (hasOid) {
      throw new InvalidAlgorithmParameterException(BER_ERROR_PREFIX);
    }
    else {
      // No parameters are present; readDomainParamsChecked treats this empty result as a decoding
      // failure.
      return new byte[0][];
    }
  }

  /**
   * Passes a null name, so the output carries the "DSA" OID and the leading bit-length integer.
   */
  public static byte[] encodeBareDsaParams(PQGParams dsaParams) {
    return encodeDsaParamsNamed(null, dsaParams);
  }

  /**
   * The caller's oid, possibly null, goes to addDsaIntegers to decide on the bit-length prefix,
   * while dsaOID falls back to "DSA" for the OID written. The containers are built in one try
   * block and encoded in a second, each with its own error message.
   */
  public static byte[] encodeDsaParamsWithName(String oid, byte[] pBytes, byte[] qBytes, byte[] gBytes) {
    SequenceContainer seq = null;
    OIDContainer dsaId = null;
    OfContainer paramsSeq = null;
    String dsaOID = oid;
    try {
      seq = new SequenceContainer(0, true, 0);
      if (dsaOID == null) {
        dsaOID = "DSA";
      }
      dsaId = new OIDContainer(0, true, 0, dsaOID, 5);
      paramsSeq = new OfContainer(65536, true, 0, 12288, new IntegerContainer(0));
      addDsaIntegers(oid, pBytes, qBytes, gBytes, paramsSeq);
    }
    catch (ASN_Exception exception) {
      throw new InvalidAlgorithmParameterException("Could not compute the DSA parameters BER. " + "(" +
                                                   exception.getMessage() + ")");
    }
    ASN1Container[] containers = { seq, dsaId, paramsSeq, new EndContainer() };
    try {
      return ASN1.derEncode(containers);
    }
    catch (ASN_Exception e) {
      throw new InvalidAlgorithmParameterException(DER_ERROR_PREFIX + e.getMessage() + ")");
    }
  }

  /**
   * Builds the bare parameters SEQUENCE that encodeDhKeyParams wraps. An empty array returns null
   * so the caller omits the parameters. Three entries write params[0] and params[1] with an
   * optional length; six entries write params[0..2] as required integers, params[3] as an optional
   * integer, and params[4] and params[5] as seed and counter in an optional validation sequence.
   */
  public static byte[] encodeDomainParamsFromComponents(byte[][] params) {
    if (params.length == 0) {
      return null;
    }
    if (params.length == 3) {
      /* p, g and an optional private value length */
      try {
        OfContainer aSequence = new OfContainer(65536, true, 0, 12288,
            new IntegerContainer(0));
        IntegerContainer aNumber = new IntegerContainer(0, true, 0, params[0], 0,
                                                        params[0].length, true);
        aSequence.addContainer(aNumber);
        aNumber = new IntegerContainer(0, true, 0, params[1], 0, params[1].length, true);
        aSequence.addContainer(aNumber);
        int jsize = 0;
        if (params[2] != null) {
          // A null or non-positive length is left out, for example a zero value; {0x01, 0x00}
          // gives 256, which is written as a third integer.
          jsize = BigIntegerCodec.toInt(params[2]);
        }
        if (jsize > 0) {
          aNumber = new IntegerContainer(0, true, 0, jsize);
          aSequence.addContainer(aNumber);
        }
        ASN1Container[] containerArray = new ASN1Container[1];
        containerArray[0] = aSequence;
        return ASN1.derEncode(containerArray);
      }
      catch (ASN_Exception e) {
        throw new InvalidAlgorithmParameterException(DER_ERROR_PREFIX);
      }
    }
    if (params.length == 6) {
      /* p, g, q, j and the validation parameters */
      try {
        IntegerContainer p = new IntegerContainer(0, true, 0, params[0], 0, params[0].length,
                                                  true);
        IntegerContainer g = new IntegerContainer(0, true, 0, params[1], 0, params[1].length,
                                                  true);
        IntegerContainer q = new IntegerContainer(0, true, 0, params[2], 0, params[2].length,
                                                  true);
        IntegerContainer j = null;
        if (params[3] != null) {
          j = new IntegerContainer(65536, true, 0, params[3], 0, params[3].length, true);
        }
        else {
          // An absent placeholder keeps the container array at a fixed ten entries whether or not
          // the value exists.
          j = new IntegerContainer(65536, false, 0, 0);
        }
        BitStringContainer seed = null;
        IntegerContainer pgenCounter = null;
        boolean hasSeed = false;
        if (params[4] != null) {
          hasSeed = true;
          seed = new BitStringContainer(0, true, 0, params[4], 0, params[4].length);
          if (params[5] != null) {
            pgenCounter = new IntegerContainer(0, true, 0, params[5], 0, params[5].length,
                                               true);
          }
          else {
            // A seed without a counter still writes the seed; the counter is marked absent.
            pgenCounter = new IntegerContainer(0, false, 0, 0);
          }
        }
        else {
          // Without a seed, the validation sequence is marked absent through hasSeed, and both of
          // its members are placeholders.
          seed = new BitStringContainer(0, false, 0, 0, 0, false);
          pgenCounter = new IntegerContainer(0, false, 0, 0);
        }
        SequenceContainer validationParams = new SequenceContainer(65536, hasSeed, 0);
        SequenceContainer aSequence = new SequenceContainer(65536, true, 0);
        EndContainer endValidation = new EndContainer();
        EndContainer endSequence = new EndContainer();
        ASN1Container[] containerArray = new ASN1Container[10];
        containerArray[0] = aSequence;
        containerArray[1] = p;
        containerArray[2] = g;
        containerArray[3] = q;
        containerArray[4] = j;
        containerArray[5] = validationParams;
        containerArray[6] = seed;
        containerArray[7] = pgenCounter;
        containerArray[8] = endValidation;
        containerArray[9] = endSequence;
        return ASN1.derEncode(containerArray);
      }
      catch (ASN_Exception e) {
        throw new InvalidAlgorithmParameterException(DER_ERROR_PREFIX + e.getMessage());
      }
    }
    // Arrays of any length other than 0, 3 or 6 cannot be mapped onto either layout.
    throw new InvalidAlgorithmParameterException("Could not DER encode parameters: : invalid data.");
  }

  /**
   * Decodes EC parameters into the twelve-entry layout that encodeEcParamsFromFields reads, or
   * into a single entry holding the curve name. The version decides the seed and digest slots:
   * version 1 fills [5] and [9], version 2 fills both pairs, and version 3 or higher fills only
   * [10] and [11].
   */
  public static byte[][] decodeEcParams(byte[] ecParamsBER, int startPos) {
    ChoiceContainer cchoice = new ChoiceContainer(0);
    SequenceContainer fid_seq = new SequenceContainer(0);
    IntegerContainer version = new IntegerContainer(0);
    SequenceContainer fieldseq = new SequenceContainer(0);
    OIDContainer fieldType = new OIDContainer(0, 5);
    ChoiceContainer firsttbd = new ChoiceContainer(0);
    IntegerContainer tbd0 = new IntegerContainer(0);
    SequenceContainer sseq = new SequenceContainer(0);
    IntegerContainer tbd1 = new IntegerContainer(0);
    OIDContainer type = new OIDContainer(0, 5);
    ChoiceContainer secondtbd = new ChoiceContainer(0);
    EncodedContainer tbd2 = new EncodedContainer(1280);
    IntegerContainer trinomial = new IntegerContainer(0);
    SequenceContainer pentanomial = new SequenceContainer(0);
    IntegerContainer k1 = new IntegerContainer(0);
    IntegerContainer k2 = new IntegerContainer(0);
    IntegerContainer k3 = new IntegerContainer(0);
    SequenceContainer parseSeq = new SequenceContainer(0);
    ASN1Container field1Holder = new OctetStringContainer(0);
    ASN1Container field2Holder = new OctetStringContainer(0);
    ASN1Container field3Holder = new BitStringContainer(65536);
    ASN1Container bOptional = new OctetStringContainer(0);
    ASN1Container baseOrder = new IntegerContainer(0);
    ASN1Container cofactor = new IntegerContainer(65536);
    OIDContainer encCurveCont = new OIDContainer(65536);
    OIDContainer namedCurveCont = new OIDContainer(0, 16);
    EncodedContainer curveParams = new EncodedContainer(1280);
    EndContainer endCont = new EndContainer();
    // The array follows the ASN.1 nesting, with one shared endCont instance closing each level.
    // cchoice lets the decoder take the explicit structure or the later alternatives, and
    // afterwards the dataPresent flags show which branch was filled.
    ASN1Container[] containers = { cchoice, fid_seq, version, fieldseq, fieldType, firsttbd, tbd0, sseq, tbd1, type,
        secondtbd, tbd2, trinomial, pentanomial, k1, k2, k3, endCont, endCont, endCont, endCont, endCont, parseSeq,
        field1Holder, field2Holder, field3Holder, endCont, bOptional, baseOrder, cofactor, encCurveCont, endCont,
        namedCurveCont, curveParams, endCont };
    try {
      ASN1.berDecode(ecParamsBER, startPos, containers);
    }
    catch (ASN_Exception e) {
      throw new InvalidAlgorithmParameterException(BER_ERROR_PREFIX + e.getMessage());
    }
    // A named curve returns only its name bytes, the one-entry form that encodeEcParamsFromFields
    // turns back into an OID.
    if (namedCurveCont.dataPresent) {
      byte[][] result = new byte[1][];
      result[0] = namedCurveCont.transformation.getBytes();
      return result;
    }
    byte[][] result = new byte[12][];
    int versionInt = 0;
    try {
      versionInt = version.getValueAsInt();
    }
    catch (ASN_Exception e) {
      throw new InvalidAlgorithmParameterException(BER_ERROR_PREFIX + e.getMessage());
    }
    byte[] seed = null;
    if (field3Holder.dataPresent) {
      seed = ArrayUtil.copyRange(field3Holder.data, field3Holder.dataOffset, field3Holder.dataLen);
    }
    byte[] encCurve = null;
    if (encCurveCont.dataPresent) {
      encCurve = new byte[] { DigestUtil.toAlgorithmId(encCurveCont.transformation) };
    }
    // The version is kept as one byte, so a value above 127 wraps to a negative byte.
    result[0] = new byte[] { (byte)versionInt };// version
    result[3] = ArrayUtil.stripLeadingZeros(field1Holder.data, field1Holder.dataOffset, field1Holder.dataLen);// a
    result[4] = ArrayUtil.stripLeadingZeros(field2Holder.data, field2Holder.dataOffset, field2Holder.dataLen);// b
    result[5] = (versionInt < 3) ? seed : null; // seed
    result[6] = ArrayUtil.stripLeadingZeros(bOptional.data, bOptional.dataOffset, bOptional.dataLen);// G
    result[7] = ArrayUtil.stripLeadingZeros(baseOrder.data, baseOrder.dataOffset, baseOrder.dataLen);// order
    result[8] = (cofactor.dataPresent)
        ? ArrayUtil.stripLeadingZeros(cofactor.data, cofactor.dataOffset, cofactor.dataLen)
        : null;
    result[9] = (versionInt < 3) ? encCurve : null; // hashAlg
    result[10] = (versionInt <= 1) ? null : seed; // seed
    result[11] = (versionInt <= 1) ? null : encCurve; // hashAlg
    // field type
    if (fieldType.transformation == null) {
      throw new InvalidAlgorithmParameterException("Unknown EC field type OID");
    }
    if (fieldType.transformation.equals("ECPRIME")) {
      result[1] = BigIntegerCodec.fromInt(4);
      result[2] = ArrayUtil.stripLeadingZeros(tbd0.data, tbd0.dataOffset, tbd0.dataLen);
    } // ECPRIME
    else if (fieldType.transformation.equals("EC2SET")) {
      // The characteristic-two basis is chosen by which optional integer was decoded. A trinomial
      // gives type 1 with an 8-byte field, pentanomial coefficients give type 2 with a 16-byte
      // field, and otherwise type 3 keeps only the degree.
      if (trinomial.dataPresent) {
        result[1] = BigIntegerCodec.fromInt(1);
        byte[] field = new byte[8];
        copyIntoSlot(tbd1, field, 4);
        copyIntoSlot(trinomial, field, 8);
        result[2] = field;
      }
      else if (k1.dataPresent) {
        result[1] = BigIntegerCodec.fromInt(2);
        byte[] field = new byte[16];
        copyIntoSlot(tbd1, field, 4);
        copyIntoSlot(k1, field, 8);
        copyIntoSlot(k2, field, 12);
        copyIntoSlot(k3, field, 16);
        result[2] = field;
      }
      else {
        result[1] = BigIntegerCodec.fromInt(3);
        result[2] = ArrayUtil.stripLeadingZeros(tbd1.data, tbd1.dataOffset, tbd1.dataLen);
      }
    }
    return result;
  }

  /**
   * Right-aligns an integer of up to four bytes so that it ends just before index end. For
   * example, two bytes with end 8 land at indexes 6 and 7, and 4 and 5 stay zero. Longer values
   * are rejected so they can't spill into the slot before.
   */
  private static void copyIntoSlot(IntegerContainer src, byte[] dest, int end) {
    if (src.data == null || src.dataLen < 0 || src.dataLen > 4) {
      throw new InvalidAlgorithmParameterException(BER_ERROR_PREFIX + "invalid EC field value length");
    }
    System.arraycopy(src.data, src.dataOffset, dest, end - src.dataLen, src.dataLen);
  }

  /**
   * With hasOid the expected shape is SEQUENCE { OID, SEQUENCE { p, g, optional length } };
   * without it, only the inner sequence. Returns three entries in that order, with the third null
   * when the length is missing.
   */
  public static byte[][] decodeDhParams(byte[] dhParamsBER, int startPos, boolean hasOid) {
    SequenceContainer firstParams = new SequenceContainer(0);
    OIDContainer keyType = new OIDContainer(0, 4);
    EndContainer endCont = new EndContainer();
    SequenceContainer parseSeq = new SequenceContainer(65536);
    ASN1Container pInt = new IntegerContainer(0);
    ASN1Container gInt = new IntegerContainer(0);
    ASN1Container lInt = new IntegerContainer(65536);
    final ASN1Container[] containers;
    if (hasOid) {
      containers = new ASN1Container[] { firstParams, keyType, parseSeq, pInt, gInt, lInt, endCont, endCont };
    }
    else {
      containers = new ASN1Container[] { parseSeq, pInt, gInt, lInt, endCont };
    }
    try {
      ASN1.berDecode(dhParamsBER, startPos, containers);
    }
    catch (ASN_Exception e) {
      throw new InvalidAlgorithmParameterException(BER_ERROR_PREFIX + e.getMessage());
    }
    // p and g are always present, the private value length is optional
    byte[][] result = new byte[3][];
    result[0] = ArrayUtil.stripLeadingZeros(pInt.data, pInt.dataOffset, pInt.dataLen);
    result[1] = ArrayUtil.stripLeadingZeros(gInt.data, gInt.dataOffset, gInt.dataLen);
    if (lInt.dataPresent) {
      result[2] = ArrayUtil.stripLeadingZeros(lInt.data, lInt.dataOffset, lInt.dataLen);
    }
    else {
      result[2] = null;
    }
    return result;
  }

  /**
   * Decode the RSA OAEP Advanced parameters.
   *
   * @param oaepParams BER encoded OAEP Advanced parameters.
   * @param startPos   starting position.
   * @return the parsed oaep params
   */
  public static OaepParams decodeOaepParams(byte[] oaepParams, int startPos) {
    try {
      ASN1Container[] containers = {
          new SequenceContainer(0, true, 0),
          new SequenceContainer(10616832, false, 0),
          new OIDContainer(0, true, 0, null, 11), /* OID */
          new EncodedContainer(130816, false, 5, null, 0, 0), /* NULL */
          new EndContainer(),
          new SequenceContainer(10616833, false, 0),
          new OIDContainer(0, true, 0, null, 13),
          new SequenceContainer(0, true, 0),
          new OIDContainer(0, true, 0, null, 12), /* OID */
          new EncodedContainer(130816, false, 5, null, 0, 0), /* NULL */
          new EndContainer(),
          new EndContainer(),
          new SequenceContainer(10616834, false, 0),
          new OIDContainer(0, true, 0, null, 14), /* OID */
          new OctetStringContainer(0, true, 0, null, 0, 0), /* OCTET STRING */
          new EndContainer(),
          new EndContainer(), };
      ASN1.berDecode(oaepParams, startPos, containers);
      // These defaults stand for the sequences that encodeOaepParams leaves out when the values
      // match them.
      String hashAlgorithm = "SHA1", maskGenAlgorithm = "MGF1", maskHashAlgorithm = "SHA1";
      final byte[] pSource;
      final String pSourceAlgorithm;
      // Indexes refer to the template above: 1 and 2 are the hash sequence and its OID, 5, 6 and 8
      // the mask sequence, function and mask hash, and 12, 13 and 14 the pSource sequence,
      // algorithm and octets.
      if (containers[1].dataPresent) {
        hashAlgorithm = ((OIDContainer)containers[2]).transformation;
      }
      if (containers[5].dataPresent) {
        maskGenAlgorithm = ((OIDContainer)containers[6]).transformation;
        maskHashAlgorithm = ((OIDContainer)containers[8]).transformation;
      }
      if (containers[12].dataPresent) {
        pSourceAlgorithm = ((OIDContainer)containers[13]).transformation;
        pSource = ArrayUtil.copyRange(containers[14].data, containers[14].dataOffset, containers[14].dataLen);
      }
      else {
        pSource = null;
        pSourceAlgorithm = "SpecifiedParams";
      }
      return new OaepParams(hashAlgorithm, maskGenAlgorithm, maskHashAlgorithm, pSourceAlgorithm, pSource);
    }
    catch (ASN_Exception e) {
      throw new InvalidAlgorithmParameterException(BER_ERROR_PREFIX + e.getMessage());
    }
  }

  /**
   * Decodes the X9.42 form: three required integers, an optional integer, and an optional
   * validation sequence of seed and counter. Returns them as six entries, the same arrangement
   * encodeDomainParamsFromComponents accepts for six entries, with null for absent parts.
   */
  public static byte[][] decodeDsaParamsX957(byte[] dsaParamBER, int startPos, boolean hasOid) {
    SequenceContainer firstParams = new SequenceContainer(0);
    OIDContainer keyType = new OIDContainer(0, 4);
    SequenceContainer parseSeq = new SequenceContainer(0);
    EndContainer endCont = new EndContainer();
    SequenceContainer parseSeq2 = new SequenceContainer(65536);
    ASN1Container pInt = new IntegerContainer(0);
    ASN1Container qInt = new IntegerContainer(0);
    ASN1Container gInt = new IntegerContainer(0);
    ASN1Container lInt = new IntegerContainer(65536);
    ASN1Container pgenSeed = new BitStringContainer(0);
    ASN1Container pgenCounter = new IntegerContainer(0);
    final ASN1Container[] containers;
    if (hasOid) {
      containers =
          new ASN1Container[] { firstParams, keyType, parseSeq, pInt, qInt, gInt, lInt, parseSeq2, pgenSeed,
              pgenCounter, endCont, endCont, endCont };
    }
    else {
      containers = new ASN1Container[] { parseSeq, pInt, qInt, gInt, lInt, parseSeq2, pgenSeed, pgenCounter, endCont,
          endCont };
    }
    try {
      ASN1.berDecode(dsaParamBER, startPos, containers);
    }
    catch (ASN_Exception e) {
      throw new InvalidAlgorithmParameterException(BER_ERROR_PREFIX + e.getMessage());
    }
    // prepare to return the results
    byte[][] result = new byte[6][];
    result[0] = ArrayUtil.stripLeadingZeros(pInt.data, pInt.dataOffset, pInt.dataLen);
    result[1] = ArrayUtil.stripLeadingZeros(qInt.data, qInt.dataOffset, qInt.dataLen);
    result[2] = ArrayUtil.stripLeadingZeros(gInt.data, gInt.dataOffset, gInt.dataLen);
    if (lInt.dataPresent) {
      result[3] = ArrayUtil.stripLeadingZeros(lInt.data, lInt.dataOffset, lInt.dataLen);
    }
    else {
      result[3] = null;
    }
    if (pgenSeed.dataPresent) {
      // A seed without a counter is rejected; a counter without a seed is ignored, and both
      // entries are left null.
      if (!pgenCounter.dataPresent) {
        throw new InvalidAlgorithmParameterException("counter must exist if seed also exists");
      }
      result[4] = ArrayUtil.copyRange(pgenSeed.data, pgenSeed.dataOffset, pgenSeed.dataLen);
      result[5] = ArrayUtil.stripLeadingZeros(pgenCounter.data, pgenCounter.dataOffset, pgenCounter.dataLen);
    }
    else {
      result[4] = null;
      result[5] = null;
    }
    return result;
  }

  /**
   * Helper class to hold known OAEP parameters.
   */
  public static class OaepParams {

    /**
     * Filled either from the decoded OIDs or from the SHA1 and MGF1 defaults in decodeOaepParams.
     */
    public final String hashAlgorithm;
    public final String maskGenAlgorithm;
    public final String maskHashAlgorithm;
    public final String pSourceAlgorithm;
    /**
     * Null when the pSource sequence was absent; otherwise a copy of the decoded octets.
     */
    public final byte[] pSource;

    /**
     * Stores the pSource array reference as given, so later changes to the caller's array show
     * through this field.
     */
    public OaepParams(
        String hashAlgorithm, String maskGenAlgorithm, String maskHashAlgorithm, String pSourceAlgorithm, byte[] pSource) {
      this.hashAlgorithm = hashAlgorithm;
      this.maskGenAlgorithm = maskGenAlgorithm;
      this.maskHashAlgorithm = maskHashAlgorithm;
      this.pSourceAlgorithm = pSourceAlgorithm;
      this.pSource = pSource;
    }
  }
}
