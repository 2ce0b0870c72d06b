/*
 * Converts key objects to and from ASN.1 key structures. Public keys use the X.509
 * SubjectPublicKeyInfo layout: an algorithm identifier plus a BIT STRING. Private keys use the
 * PKCS#8 PrivateKeyInfo layout: a version, an algorithm identifier, an OCTET STRING and an
 * optional trailing element. Encoders turn key values into byte arrays with toOctetString and
 * DomainParamsEncoder, DER-encode the inner key value, and hand it to encodeAlgorithmKey or
 * encodeKeyInfo. Decoders read the algorithm name, parse the outer structure into containers, and
 * dispatch on the name to a component decoder. The domain-parameter arrays are then placed ahead
 * of the key arrays and passed to KeyBuilder. All methods are static, share no state, and rethrow
 * ASN.1 failures as InvalidAlgorithmParameterException.
 */
package com.rsa.cryptoj.cms;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.asn1.BitStringContainer;
import com.rsa.asn1.CompositeContainer;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.IntegerContainer;
import com.rsa.asn1.OIDContainer;
import com.rsa.asn1.OctetStringContainer;
import com.rsa.asn1.OfContainer;
import com.rsa.asn1.SequenceContainer;
import com.rsa.crypto.BigNum;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DHPublicKey;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.DSAPublicKey;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;

/**
 * Declared abstract and holding only static methods, so callers use it without creating an
 * instance.
 */
public abstract class KeyEncoding {

	/**
	 * Builds the template for one multi-prime entry: a SEQUENCE of three INTEGERs closed by an
	 * EndContainer, wrapped in a CompositeContainer. berDecodeMultiPrimeInts later checks this
	 * template's five members by count and position. With a null array the integers stay empty, so
	 * the template serves only as the element type for decoding.
	 */
	private static CompositeContainer buildMultiPrimeContainer(byte[][] paramArrayOfByte, int paramInt1, int paramInt2)
    throws ASN_Exception {
  SequenceContainer localSequenceContainer = new SequenceContainer(0, true, 0);

  EndContainer localEndContainer = new EndContainer();
  IntegerContainer[] arrayOfIntegerContainer = new IntegerContainer[3];

  for (int i = 0; i < 3; i++) {
    arrayOfIntegerContainer[i] = new IntegerContainer(0, true, 0, null, 0, 0, true);

    // When values are supplied, the index walks start, start+step, then start+2*step-1; for start
    // 0 and step 3 that picks entries 0, 3 and 5.
    if (paramArrayOfByte != null) {
      arrayOfIntegerContainer[i].addData(paramArrayOfByte[paramInt1], 0, 
        paramArrayOfByte[paramInt1].length, true, true);

      paramInt1 += paramInt2;

      if (i == 1) {
        // This decrement after the second value is what makes the third index one less than a full
        // step past the second.
        paramInt1--;
      }
    }
  }
  return new CompositeContainer(new ASN1Container[] { localSequenceContainer, 
    arrayOfIntegerContainer[0], arrayOfIntegerContainer[1], 
    arrayOfIntegerContainer[2], localEndContainer });
}

	/**
	 * DER-encodes SEQUENCE { SEQUENCE { OID for the algorithm name, optional parameters }, BIT
	 * STRING key }, the layout berDecodeBitString reads back. The key bytes must be non-null. They
	 * go whole into the bit string with a bit length of eight times the byte length, so 65 key
	 * bytes give 520 bits with none unused.
	 */
	private static byte[] encodeAlgorithmKey(String paramString, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2)
      {
        try
        {
          // With null parameters the length is 0 and the presence flag is false, so the parameters
          // element is marked absent rather than holding empty content.
          boolean bool2 = paramArrayOfByte1 != null;
          int i = bool2 ? paramArrayOfByte1.length : 0;

          SequenceContainer localSequenceContainer = new SequenceContainer(0, true, 0);

          SequenceContainer s = new SequenceContainer(0, true, 0);

          EndContainer localEndContainer = new EndContainer();

          // The OID is built from the algorithm name with the same selector 4 that decodePublicKey
          // passes to berDecodeAlgID.
          OIDContainer localKeyOIDContainer = new OIDContainer(0, true, 0, paramString, 4);

          // One EndContainer instance closes both the inner algorithm sequence and the outer
          // sequence.
          return ASN1.derEncode(new ASN1Container[] { localSequenceContainer, 
        		  s, 
        		  localKeyOIDContainer, 
            new EncodedContainer(77824, bool2, 5, paramArrayOfByte1, 0, i), 
            localEndContainer, new BitStringContainer(0, 
            true, 0, paramArrayOfByte2, 0, paramArrayOfByte2.length, 
            paramArrayOfByte2.length * 8, false), 
            localEndContainer
          });
        }
        catch (ASN_Exception localASN_Exception)
        {
          // This method has no throws clause, so this exception type must be unchecked and callers
          // are not forced to catch it.
          throw new InvalidAlgorithmParameterException("Could not DER encode the public key. (" + localASN_Exception
            .getMessage() + ")");
        }
      }

	/**
	 * Parses a PrivateKeyInfo-shaped structure starting at the offset: SEQUENCE { INTEGER,
	 * SEQUENCE { OID, parameters }, OCTET STRING, trailing element }. It fills whichever
	 * containers the caller passes in. Any null argument is replaced by a fresh local container,
	 * so callers pass only the parts they want to read back; decodePrivateKey passes the
	 * parameters and octet-string containers. The return value is whatever ASN1.berDecode returns
	 * for this template.
	 */
	public static int berDecodeWithOf(byte[] paramArrayOfByte, int paramInt, OIDContainer paramOIDContainer, EncodedContainer paramEncodedContainer, OctetStringContainer paramOctetStringContainer, OfContainer paramOfContainer)
      {
        SequenceContainer localSequenceContainer1 = new SequenceContainer(0);
        SequenceContainer localSequenceContainer2 = new SequenceContainer(0);
        EndContainer localEndContainer = new EndContainer();
        // The leading version integer is decoded into this local container and then discarded.
        IntegerContainer localIntegerContainer = new IntegerContainer(0);
        if (paramOIDContainer == null) {
          paramOIDContainer = new OIDContainer(0, 3);
        }
        if (paramEncodedContainer == null) {
          paramEncodedContainer = new EncodedContainer(130816);
        }
        if (paramOctetStringContainer == null) {
          paramOctetStringContainer = new OctetStringContainer(0);
        }
        
        ASN1Container[] s = new ASN1Container[9];
        s[0] = localSequenceContainer1;
        s[1] = localIntegerContainer;
        s[2] = localSequenceContainer2;
        s[3] = paramOIDContainer;
        s[4] = paramEncodedContainer;
        s[5] = localEndContainer;
        s[6] = paramOctetStringContainer;
        // A caller-supplied OfContainer replaces the default template for the trailing element.
        if ( paramOfContainer == null )
        	s[7] = new OfContainer(8454144, 12544, new EncodedContainer(12288));
        else
        	s[7] = paramOfContainer;
        s[8] = localEndContainer;
        
        try
        {
          return ASN1.berDecode(paramArrayOfByte, paramInt, s);
        }
        catch (com.rsa.asn1.ASN_Exception localASN_Exception)
        {
          throw new InvalidAlgorithmParameterException("Could not decode key from BER. (" + localASN_Exception
            .getMessage() + " )");
        }
      }

	/**
	 * Public-key counterpart of berDecodeWithOf, parsing SEQUENCE { SEQUENCE { OID, parameters },
	 * BIT STRING } from the offset. decodePublicKey passes the same parameters container it gave
	 * to berDecodeAlgID. After this call that container holds the parameters and the bit-string
	 * container holds the key bytes.
	 */
	public static int berDecodeBitString(byte[] paramArrayOfByte, int paramInt, OIDContainer paramOIDContainer, EncodedContainer paramEncodedContainer, BitStringContainer paramBitStringContainer) {
    SequenceContainer localSequenceContainer1 = new SequenceContainer(0);
    SequenceContainer localSequenceContainer2 = new SequenceContainer(0);
    EndContainer localEndContainer = new EndContainer();
    if (paramOIDContainer == null) {
      paramOIDContainer = new OIDContainer(0, 4);
    }
    if (paramEncodedContainer == null) {
      paramEncodedContainer = new EncodedContainer(130816);
    }
    if (paramBitStringContainer == null) { paramBitStringContainer = new BitStringContainer(0);
    }
    try {
      return ASN1.berDecode(paramArrayOfByte, paramInt, new ASN1Container[] { localSequenceContainer1, localSequenceContainer2, paramOIDContainer, paramEncodedContainer, localEndContainer, paramBitStringContainer, localEndContainer });
    }
    catch (com.rsa.asn1.ASN_Exception localASN_Exception) {
      throw new InvalidAlgorithmParameterException("Could not decode key from BER. (" + localASN_Exception
        .getMessage() + " )");
    }
  }

	/**
	 * Reads SEQUENCE { INTEGER, OCTET STRING, two further elements } and keeps only the octet
	 * string, in the caller's container. The integer and the trailing elements go into throwaway
	 * containers. This unwraps the structure encodeECPrivateKeyDer writes for EC keys. On any
	 * parse failure it throws, and decodePrivateKey relies on that throw to fall back to treating
	 * the bytes as a raw key.
	 */
	private static int berDecodeOctetString(byte[] paramArrayOfByte, int paramInt, OctetStringContainer paramOctetStringContainer)
  {
    SequenceContainer localSequenceContainer = new SequenceContainer(0);
    EndContainer localEndContainer = new EndContainer();
    ASN1Container[] s = new ASN1Container[] { localSequenceContainer, 
      new IntegerContainer(0), paramOctetStringContainer, 
      new EncodedContainer(8462336), new BitStringContainer(10551297), 
      localEndContainer };
    try {
      return ASN1.berDecode(paramArrayOfByte, paramInt, s);
    }
    catch (com.rsa.asn1.ASN_Exception localASN_Exception) {
      throw new InvalidAlgorithmParameterException("Could not decode key from BER. (" + localASN_Exception
        .getMessage() + ")");
    }
  }

	/**
	 * Turns a DH private key into PKCS#8 bytes through encodeDHPrivateKeyDer. The algorithm name
	 * starts as "DH" and switches to "X942DH" only when the parameters are DHParams with a Q
	 * value. decodePrivateKey uses the same two names to choose between decodeDhParams and
	 * decodeDsaParamsX957.
	 */
	public static byte[] encodeDHPrivateKey(DHPrivateKey paramDHPrivateKey)
  {
    Object localObject = null;

    String str = "DH";
    if (paramDHPrivateKey.getParams() != null) {
      PQGParams localPQGParams = paramDHPrivateKey.getParams();
      if ((localPQGParams instanceof DHParams) && localPQGParams.getQ() != null) {
        str = "X942DH";
      }
      // The domain parameters are encoded under the chosen name; with no parameters the null stays
      // and is passed on unchanged.
      localObject = DomainParamsEncoder.encodeDomainParams(str, localPQGParams);
    }

    byte[] arrayOfByte = paramDHPrivateKey.getX().toOctetString();

    return encodeDHPrivateKeyDer(str, arrayOfByte, (byte[][])localObject);
  }

	/**
	 * Returns the bit string's content bytes, stripped of leading zero bytes, without parsing them
	 * as an INTEGER. decodePublicKey uses it for EC, where encodeECKey puts the encoded point
	 * directly into the bit string. The one-element array lets the result be concatenated with
	 * parameter arrays.
	 */
	private static byte[][] decodeBitStringInteger(BitStringContainer paramBitStringContainer)
  {
    return new byte[][] { ArrayUtil.stripLeadingZeros(paramBitStringContainer.data, paramBitStringContainer.dataOffset, paramBitStringContainer.dataLen) };
  }

	public static byte[] encodeDSAPublicKey(DSAPublicKey paramDSAPublicKey) {
		// A null name makes encodeDSAPublicKeyInfo fall back to "DSA" for the algorithm
		// identifier.
		return encodeNamedDSAPublicKey(null, paramDSAPublicKey);
	}

	/**
	 * The bit string's content is itself a DER INTEGER, as encodeDSAPublicKeyInfo writes it. It is
	 * decoded from dataOffset, and its value bytes are returned with leading zeros stripped as a
	 * single array.
	 */
	private static byte[][] decodeDSAPublicKeyInt(BitStringContainer paramBitStringContainer) {
    IntegerContainer localIntegerContainer = new IntegerContainer(0);
    ASN1Container[] s = new ASN1Container[1];

    s[0] = localIntegerContainer;
    try {
      ASN1.berDecode(paramBitStringContainer.data, paramBitStringContainer.dataOffset, s);
    } catch (com.rsa.asn1.ASN_Exception localASN_Exception) {
      throw new InvalidAlgorithmParameterException("Could not decode DSA Public Key from BER: (" + localASN_Exception.getMessage() + ")");
    }

    return new byte[][] { ArrayUtil.stripLeadingZeros(localIntegerContainer.data, localIntegerContainer.dataOffset, localIntegerContainer.dataLen) };
  }

	public static byte[] encodeECPrivateKey(ECPrivateKey paramECPrivateKey)
  {
    // A null name makes encodeECPrivateKeyDer take the wrapped "EC" path rather than the "ECRSA"
    // one.
    return encodeNamedECPrivateKey(null, paramECPrivateKey);
  }

	/**
	 * Parses the PKCS#1 RSAPrivateKey held in the octet string: a SEQUENCE of nine INTEGERs
	 * (version, n, e, d, p, q, two CRT exponents, coefficient) plus an optional element for extra
	 * primes. Without extra primes it returns those eight values in order, with the version
	 * dropped. With extra primes it returns n, e, d, the prime count m, then m primes, m exponents
	 * and m-1 coefficients. For example, one extra triple gives k = 1 and m = 3, so 4 + 3 + 3 + 2
	 * = 12 arrays.
	 */
	private static byte[][] decodeRSAPrivateKeyComponents(OctetStringContainer paramOctetStringContainer) {
    ASN1Container localEncodedContainer = null;
    IntegerContainer[] arrayOfIntegerContainer = new IntegerContainer[9];
    try {
      for (int i = 0; i < 9; i++) {
        arrayOfIntegerContainer[i] = new IntegerContainer(0, true, 0, null, 0, 0, true);
      }

      // This placeholder stands for the optional extra-primes element; when the input has none,
      // dataPresent stays false and the eight-array result below is returned.
      localEncodedContainer = new EncodedContainer(77824, false, 0, null, 0, 0);

      int j = 0;

      SequenceContainer localSequenceContainer = new SequenceContainer(0, true, j);

      EndContainer localEndContainer = new EndContainer();
      ASN1Container[] arrayOfASN1Container = new ASN1Container[12];

      arrayOfASN1Container[0] = localSequenceContainer;
      arrayOfASN1Container[1] = arrayOfIntegerContainer[0];
      arrayOfASN1Container[2] = arrayOfIntegerContainer[1];
      arrayOfASN1Container[3] = arrayOfIntegerContainer[2];
      arrayOfASN1Container[4] = arrayOfIntegerContainer[3];
      arrayOfASN1Container[5] = arrayOfIntegerContainer[4];
      arrayOfASN1Container[6] = arrayOfIntegerContainer[5];
      arrayOfASN1Container[7] = arrayOfIntegerContainer[6];
      arrayOfASN1Container[8] = arrayOfIntegerContainer[7];
      arrayOfASN1Container[9] = arrayOfIntegerContainer[8];
      arrayOfASN1Container[10] = localEncodedContainer;
      arrayOfASN1Container[11] = localEndContainer;

      ASN1.berDecode(paramOctetStringContainer.data, paramOctetStringContainer.dataOffset, arrayOfASN1Container);
    }
    catch (com.rsa.asn1.ASN_Exception localASN_Exception) {
      throw new InvalidAlgorithmParameterException("Could not decode RSA Private Key from BER: (" + localASN_Exception.getMessage() + ")");
    }

    if (localEncodedContainer.dataPresent) {
      IntegerContainer[] arrayOfIntegerContainer2 = berDecodeMultiPrimeInts(localEncodedContainer.data, localEncodedContainer.dataOffset);

      // Each extra-prime entry contributes three integers, so the number of extras k is a third of
      // the array length; adding two for p and q gives m.
      int k = arrayOfIntegerContainer2.length / 3;
      int m = k + 2;

      // index 0 holds the version, so the key values start at index 1
      byte[] arrayOfByte1 = ArrayUtil.stripLeadingZeros(arrayOfIntegerContainer[1].data, arrayOfIntegerContainer[1].dataOffset, arrayOfIntegerContainer[1].dataLen);
      byte[] arrayOfByte2 = ArrayUtil.stripLeadingZeros(arrayOfIntegerContainer[2].data, arrayOfIntegerContainer[2].dataOffset, arrayOfIntegerContainer[2].dataLen);
      byte[] arrayOfByte3 = ArrayUtil.stripLeadingZeros(arrayOfIntegerContainer[3].data, arrayOfIntegerContainer[3].dataOffset, arrayOfIntegerContainer[3].dataLen);

      // The prime count travels as one more byte array in the result, placed between d and the
      // primes.
      byte[] arrayOfByte4 = BigIntegerCodec.encodeInt(m);

      byte[][] arrayOfByte5 = new byte[m][];
      arrayOfByte5[0] = ArrayUtil.stripLeadingZeros(arrayOfIntegerContainer[4].data, arrayOfIntegerContainer[4].dataOffset, arrayOfIntegerContainer[4].dataLen);
      arrayOfByte5[1] = ArrayUtil.stripLeadingZeros(arrayOfIntegerContainer[5].data, arrayOfIntegerContainer[5].dataOffset, arrayOfIntegerContainer[5].dataLen);

      byte[][] arrayOfByte6 = new byte[m][];
      arrayOfByte6[0] = ArrayUtil.stripLeadingZeros(arrayOfIntegerContainer[6].data, arrayOfIntegerContainer[6].dataOffset, arrayOfIntegerContainer[6].dataLen);
      arrayOfByte6[1] = ArrayUtil.stripLeadingZeros(arrayOfIntegerContainer[7].data, arrayOfIntegerContainer[7].dataOffset, arrayOfIntegerContainer[7].dataLen);

      // The coefficient array has m-1 slots: slot 0 takes the ninth integer and slots 1..k take
      // the extra coefficients, which is k+1 = m-1 in total.
      byte[][] arrayOfByte7 = new byte[m - 1][];
      arrayOfByte7[0] = ArrayUtil.stripLeadingZeros(arrayOfIntegerContainer[8].data, arrayOfIntegerContainer[8].dataOffset, arrayOfIntegerContainer[8].dataLen);

      // the additional primes, exponents and coefficients each fill one block of k entries
      for (int n = 0; n < k; n++) {
        arrayOfByte5[(n + 2)] = ArrayUtil.stripLeadingZeros(arrayOfIntegerContainer2[n].data, arrayOfIntegerContainer2[n].dataOffset, arrayOfIntegerContainer2[n].dataLen);

        arrayOfByte6[(n + 2)] = ArrayUtil.stripLeadingZeros(arrayOfIntegerContainer2[(n + k)].data, arrayOfIntegerContainer2[(n + k)].dataOffset, arrayOfIntegerContainer2[(n + k)].dataLen);

        arrayOfByte7[(n + 1)] = ArrayUtil.stripLeadingZeros(arrayOfIntegerContainer2[(n + k * 2)].data, arrayOfIntegerContainer2[(n + k * 2)].dataOffset, arrayOfIntegerContainer2[(n + k * 2)].dataLen);
      }

      // The successive concatCopies calls fix the final order: n, e, d, count, all primes, all
      // exponents, then all coefficients.
      byte[][] arrayOfByte8 = ArrayUtil.concatCopies(new byte[][] { arrayOfByte1, arrayOfByte2, arrayOfByte3, arrayOfByte4 }, arrayOfByte5);

      arrayOfByte8 = ArrayUtil.concatCopies(arrayOfByte8, arrayOfByte6);
      arrayOfByte8 = ArrayUtil.concatCopies(arrayOfByte8, arrayOfByte7);

      return arrayOfByte8;
    }

    // Two-prime case: all eight values after the version, in encoding order.
    return new byte[][] { 
      ArrayUtil.stripLeadingZeros(arrayOfIntegerContainer[1].data, arrayOfIntegerContainer[1].dataOffset, arrayOfIntegerContainer[1].dataLen), 
      ArrayUtil.stripLeadingZeros(arrayOfIntegerContainer[2].data, arrayOfIntegerContainer[2].dataOffset, arrayOfIntegerContainer[2].dataLen), 
      ArrayUtil.stripLeadingZeros(arrayOfIntegerContainer[3].data, arrayOfIntegerContainer[3].dataOffset, arrayOfIntegerContainer[3].dataLen), 
      ArrayUtil.stripLeadingZeros(arrayOfIntegerContainer[4].data, arrayOfIntegerContainer[4].dataOffset, arrayOfIntegerContainer[4].dataLen), 
      ArrayUtil.stripLeadingZeros(arrayOfIntegerContainer[5].data, arrayOfIntegerContainer[5].dataOffset, arrayOfIntegerContainer[5].dataLen), 
      ArrayUtil.stripLeadingZeros(arrayOfIntegerContainer[6].data, arrayOfIntegerContainer[6].dataOffset, arrayOfIntegerContainer[6].dataLen), 
      ArrayUtil.stripLeadingZeros(arrayOfIntegerContainer[7].data, arrayOfIntegerContainer[7].dataOffset, arrayOfIntegerContainer[7].dataLen), 
      ArrayUtil.stripLeadingZeros(arrayOfIntegerContainer[8].data, arrayOfIntegerContainer[8].dataOffset, arrayOfIntegerContainer[8].dataLen) };
  }

	/**
	 * Decodes the SEQUENCE OF three-integer entries found at the offset, using
	 * buildMultiPrimeContainer's empty template as the element type. It returns the integers
	 * regrouped by column. Any ASN.1 error, an entry whose composite does not have five members,
	 * or a member of the wrong type ends in the same InvalidAlgorithmParameterException.
	 */
	private static IntegerContainer[] berDecodeMultiPrimeInts(byte[] paramArrayOfByte, int paramInt)
    {
      OfContainer localOfContainer;
      int i;
      try
      {
        CompositeContainer localCompositeContainer = buildMultiPrimeContainer(null, 0, 0);

        localOfContainer = new OfContainer(0, true, 0, 12288, localCompositeContainer);

        ASN1Container[] arrayOfASN1Container = new ASN1Container[1];
        arrayOfASN1Container[0] = localOfContainer;

        ASN1.berDecode(paramArrayOfByte, paramInt, arrayOfASN1Container);

        // The number of entries actually decoded sets the size of the regrouped array.
        i = localOfContainer.getContainerCount();
      }
      catch (com.rsa.asn1.ASN_Exception localASN_Exception) {
        throw new InvalidAlgorithmParameterException("MultiPrime BER encoding contained unexpected data.");
      }

      // all primes first, then all exponents, then all coefficients
      IntegerContainer[] arrayOfIntegerContainer = new IntegerContainer[i * 3];
      int j = 0;
      try
      {
        for (int k = 0; k < i; k++) {
          CompositeContainer localCompositeContainer2 = (CompositeContainer)localOfContainer.containerAt(k);

          ASN1Container[] arrayOfASN1Container2 = localCompositeContainer2.getContainers();
          // Five members means the sequence start, three integers and the end; any other count
          // sets the failure flag and stops the loop.
          if (arrayOfASN1Container2.length != 5)
          {
            j = 1;
            break;
          }
          // With two entries, the first entry's integers land at indices 0, 2 and 4 and the
          // second's at 1, 3 and 5.
          arrayOfIntegerContainer[k] = ((IntegerContainer)arrayOfASN1Container2[1]);
          arrayOfIntegerContainer[(k + i)] = ((IntegerContainer)arrayOfASN1Container2[2]);

          arrayOfIntegerContainer[(i * 2 + k)] = ((IntegerContainer)arrayOfASN1Container2[3]);
        }
      }
      catch (ClassCastException localClassCastException)
      {
        // A wrong member type is reported the same way as a malformed count, through the shared
        // flag below.
        j = 1;
      } catch (com.rsa.asn1.ASN_Exception localASN_Exception) {
        j = 1;
      }
      if (j != 0) {
        throw new InvalidAlgorithmParameterException("MultiPrime BER encoding contained unexpected data.");
      }

      return arrayOfIntegerContainer;
    }

	/**
	 * Reads the private INTEGER from a DSA PrivateKeyInfo octet string. It accepts both forms
	 * encodeDSAPrivateKeyInfo writes: a bare INTEGER when a name was given, and SEQUENCE { INTEGER
	 * } when it was null. It inspects the first content byte, so it depends on decodePrivateKey
	 * having already rejected an empty octet string.
	 */
	private static byte[][] decodeOctetKeyParams(OctetStringContainer paramOctetStringContainer) {
    ASN1Container[] s;
    IntegerContainer localIntegerContainer = new IntegerContainer(0);
    // a bare INTEGER tag, otherwise the value is wrapped in a SEQUENCE
    if (paramOctetStringContainer.data[paramOctetStringContainer.dataOffset] == 2)
    {
      ASN1Container[]arrayOfASN1Container = new ASN1Container[1];
      s = arrayOfASN1Container;
      arrayOfASN1Container[0] = localIntegerContainer;
    }
    else
    {
      SequenceContainer localSequenceContainer = new SequenceContainer(0);
      EndContainer localEndContainer = new EndContainer();
      ASN1Container[] arrayOfASN1Container = new ASN1Container[3];
      s = arrayOfASN1Container;
      arrayOfASN1Container[0] = localSequenceContainer;
      arrayOfASN1Container[1] = localIntegerContainer;
      arrayOfASN1Container[2] = localEndContainer;
    }
    try
    {
      ASN1.berDecode(paramOctetStringContainer.data, paramOctetStringContainer.dataOffset, s);
    }
    catch (com.rsa.asn1.ASN_Exception localASN_Exception) {
      throw new InvalidAlgorithmParameterException("Could not decode Key from BER (" + localASN_Exception.getMessage() + ")");
    }
    // The value bytes come back as one array with leading zeros stripped, ready to follow the
    // parameter arrays.
    return new byte[][] { ArrayUtil.stripLeadingZeros(localIntegerContainer.data, localIntegerContainer.dataOffset, localIntegerContainer.dataLen) };
  }

	/**
	 * Builds PKCS#8 bytes for a DSA private value. Parameter arrays, when given, need at least
	 * three entries, which go in order with the name to ParamsCodec.encodeDsaParamsBer. The key
	 * value is DER-encoded as a bare INTEGER when a name is supplied, and as SEQUENCE { INTEGER }
	 * when the name is null.
	 */
	public static byte[] encodeDSAPrivateKeyInfo(String paramString, byte[] paramArrayOfByte, byte[][] paramArrayOfByte1)
  {
    byte[] arrayOfByte2 = null;

    if (paramArrayOfByte1 != null) {
      // The name passed here is the caller's, so a null name reaches the parameters encoder before
      // it is defaulted below.
      arrayOfByte2 = ParamsCodec.encodeDsaParamsBer(paramString, paramArrayOfByte1[0], paramArrayOfByte1[1], paramArrayOfByte1[2]);
    }

    byte[] arrayOfByte1 = null;
    try {
      SequenceContainer localSequenceContainer = new SequenceContainer(0, true, 0);

      EndContainer localEndContainer = new EndContainer();

      IntegerContainer localIntegerContainer = new IntegerContainer(0, true, 0, paramArrayOfByte, 0, paramArrayOfByte.length, true);
      if (paramString != null)
        arrayOfByte1 = ASN1.derEncode(new ASN1Container[] { localIntegerContainer });
      else {
        arrayOfByte1 = ASN1.derEncode(new ASN1Container[] { localSequenceContainer, localIntegerContainer, localEndContainer });
      }

      // Defaulting happens only after the wrapping choice above; swapping these steps would make
      // every call take the bare-INTEGER branch.
      if (paramString == null) {
        paramString = "DSA";
      }
    }
    catch (com.rsa.asn1.ASN_Exception localASN_Exception) {
      throw new InvalidAlgorithmParameterException("Could not compute DSA private key from BER: ( " + localASN_Exception.getMessage() + " )");
    }

    // The finally block clears the inner DER of the private value after encodeKeyInfo returns or
    // throws.
    try
    {
      return encodeKeyInfo(paramString, arrayOfByte2, arrayOfByte1, false);
    }
    finally {
      KeyWiper.SecretWiper.clear( arrayOfByte1);
    }
  }

	/**
	 * Encodes an EC public key as SubjectPublicKeyInfo under "EC". The point bytes go straight
	 * into the BIT STRING with no INTEGER wrapper, matching decodeBitStringInteger. Parameter
	 * field arrays, when present, become the parameters through
	 * ParamsCodec.encodeEcParamsFromFields.
	 */
	public static byte[] encodeECKey(byte[] paramArrayOfByte, byte[][] paramArrayOfByte1)
  {
    byte[] arrayOfByte = null;
    if (paramArrayOfByte1 != null) {
      arrayOfByte = ParamsCodec.encodeEcParamsFromFields(paramArrayOfByte1);
    }

    return encodeAlgorithmKey("EC", arrayOfByte, paramArrayOfByte);
  }

	/**
	 * Public-key counterpart of encodeDHPrivateKey, with the same "DH" or "X942DH" choice. It
	 * encodes Y and goes through encodeDHPublicKeyDer into the SubjectPublicKeyInfo layout.
	 */
	public static byte[] encodeDHPublicKey(DHPublicKey paramDHPublicKey)
  {
    Object localObject = null;

    String str = "DH";
    if (paramDHPublicKey.getParams() != null) {
      PQGParams localPQGParams = paramDHPublicKey.getParams();
      if ((localPQGParams instanceof DHParams) && localPQGParams.getQ() != null) {
        str = "X942DH";
      }
      localObject = DomainParamsEncoder.encodeDomainParams(str, localPQGParams);
    }

    byte[] arrayOfByte = paramDHPublicKey.getY().toOctetString();

    return encodeDHPublicKeyDer(str, arrayOfByte, (byte[][])localObject);
  }

	/**
	 * Returns the algorithm name found at the offset, or an empty string when the ASN.1 layer
	 * fails, instead of throwing. true uses the selector 4 that decodePublicKey uses; false uses
	 * the 3 that decodePrivateKey uses.
	 */
	public static String readAlgorithmId(byte[] paramArrayOfByte, int paramInt, boolean paramBoolean) {
		try {
			if (paramBoolean) {
				return AlgorithmID.berDecodeAlgID(paramArrayOfByte, paramInt, 4, null);
			}
			return AlgorithmID.berDecodeAlgID(paramArrayOfByte, paramInt, 3, null);
		}
		catch (com.rsa.asn1.ASN_Exception localASN_Exception) {
		}
		return "";
	}

	/**
	 * For a named curve the parameters become a single array holding the curve name's bytes in the
	 * platform default charset. Otherwise they are the explicit parameters that
	 * DomainParamsEncoder produces under "ECParametersExtended". Without parameters the array
	 * stays null and the parameters element is marked absent.
	 */
	public static byte[] encodeECPublicKey(ECPublicKey paramECPublicKey)
  {
    byte[][] arrayOfByte = null;
    if (paramECPublicKey.getParams() != null) {
      String str = paramECPublicKey.getParams().getCurveName();
      if (str == null)
        arrayOfByte = DomainParamsEncoder.encodeDomainParams("ECParametersExtended", paramECPublicKey.getParams());
      else {
        arrayOfByte = new byte[][] { str.getBytes() };
      }
    }
    return encodeECKey(paramECPublicKey.getPublicPoint().getEncoded(), arrayOfByte);
  }

	/**
	 * DER-encodes SEQUENCE { INTEGER, SEQUENCE { OID, optional parameters }, OCTET STRING,
	 * optional trailing element }, the layout berDecodeWithOf parses. The octet string takes only
	 * the bytes from offset to offset+length of the key array. The flag picks the OID selector 4
	 * or 3, the same two values readAlgorithmId chooses between.
	 */
	public static byte[] encodePrivateKeyInfo(String paramString, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, int paramInt1, int paramInt2, boolean paramBoolean, byte[] paramArrayOfByte3)
      {
        try
        {
          SequenceContainer localSequenceContainer = new SequenceContainer(0, true, 0);

          SequenceContainer s = new SequenceContainer(0, true, 0);

          EndContainer localEndContainer = new EndContainer();

          IntegerContainer localIntegerContainer = new IntegerContainer(0, true, 0, 0);

          OIDContainer localKeyOIDContainer = null;
          if (paramBoolean) {
            localKeyOIDContainer = new OIDContainer(0, true, 0, paramString, 4);
          }
          else {
            localKeyOIDContainer = new OIDContainer(0, true, 0, paramString, 3);
          }

          int i = paramArrayOfByte1 == null ? 0 : paramArrayOfByte1.length;
          // Absent parameters give presence false and length 0, so the element is marked absent
          // rather than empty.
          EncodedContainer localAlgParsContainer = new EncodedContainer(77824, paramArrayOfByte1 != null, 5, paramArrayOfByte1, 0, i);

          OctetStringContainer localOctetStringContainer = new OctetStringContainer(0, true, 0, paramArrayOfByte2, paramInt1, paramInt2);

          // The trailing element is included only when its bytes are non-null; encodeKeyInfo
          // always passes null here.
          EncodedContainer localEncodedContainer = new EncodedContainer(8462336, paramArrayOfByte3 != null, 0, paramArrayOfByte3, 0, paramArrayOfByte3 == null ? 0 : paramArrayOfByte3.length);

          return ASN1.derEncode(new ASN1Container[] { localSequenceContainer, localIntegerContainer, s, localKeyOIDContainer, localAlgParsContainer, localEndContainer, localOctetStringContainer, localEncodedContainer, localEndContainer });
        }
        catch (ASN_Exception localASN_Exception)
        {
          throw new InvalidAlgorithmParameterException("Could not compute private key DER. (" + localASN_Exception
            .getMessage() + ")");
        }
      }

	/**
	 * Returns an empty array, not an exception, for a key without CRT values. Otherwise it writes
	 * a PKCS#1 RSAPrivateKey and wraps it as PKCS#8 under "RSA" with no parameters.
	 * decodeRSAPrivateKeyComponents reads the result back.
	 */
	public static byte[] encodeRSAPrivateKey(RSAPrivateKey paramRSAPrivateKey)
  {
    byte[] arrayOfByte;
    if (!paramRSAPrivateKey.hasCRTInfo())
      return new byte[0];
    try
    {
      int i;

      // This placeholder is created absent; only the multi-prime branch gives it content.
      ASN1Container localEncodedContainer = new EncodedContainer(77824, false, 0, null, 0, 0);

      // Each run of three values from getOtherMultiPrimeInfo is encoded as one entry of the
      // SEQUENCE OF.
      if (paramRSAPrivateKey.isMultiprime()) {
        i = 0;

        BigNum[] arrayOfBigNum = paramRSAPrivateKey.getOtherMultiPrimeInfo();
        OfContainer localOfContainer = null;

        // The loop takes three values per pass, so the extra-prime array length must be a multiple
        // of three; decodeRSAPrivateKeyComponents treats the values as prime, exponent and
        // coefficient in that order.
        while (i < arrayOfBigNum.length) {
        byte[][] arrayOfByte1 = new byte[3][];
        arrayOfByte1[0] = arrayOfBigNum[(i++)].toOctetString();
        arrayOfByte1[1] = arrayOfBigNum[(i++)].toOctetString();
        arrayOfByte1[2] = arrayOfBigNum[(i++)].toOctetString();

        ASN1Container[] arrayOfASN1Container = new ASN1Container[5];
        arrayOfASN1Container[0] = new SequenceContainer(0, true, 0);
        arrayOfASN1Container[1] = new IntegerContainer(0, true, 0, arrayOfByte1[0], 0, arrayOfByte1[0].length, true);

        arrayOfASN1Container[2] = new IntegerContainer(0, true, 0, arrayOfByte1[1], 0, arrayOfByte1[1].length, true);

        arrayOfASN1Container[3] = new IntegerContainer(0, true, 0, arrayOfByte1[2], 0, arrayOfByte1[2].length, true);

        arrayOfASN1Container[4] = new EndContainer();
        CompositeContainer localCompositeContainer = new CompositeContainer(arrayOfASN1Container);
        if (localOfContainer == null) {
          localOfContainer = new OfContainer(0, true, 0, 12288, localCompositeContainer);
        }

        // The first entry's composite is passed both as the element type and as an added entry.
        localOfContainer.addContainer(localCompositeContainer);
        }
        // The SEQUENCE OF is DER-encoded on its own, and those bytes become the placeholder's
        // content.
        byte[] arrayOfByte2 = ASN1.derEncode(new ASN1Container[] { localOfContainer });
        localEncodedContainer.addData(arrayOfByte2, 0, arrayOfByte2.length, true, true);
      }

      arrayOfByte = paramRSAPrivateKey.getN().toOctetString();
      byte[] arrayOfByte2 = paramRSAPrivateKey.getE().toOctetString();
      byte[] arrayOfByte3 = paramRSAPrivateKey.getD().toOctetString();
      byte[] arrayOfByte4 = paramRSAPrivateKey.getP().toOctetString();
      byte[] arrayOfByte5 = paramRSAPrivateKey.getQ().toOctetString();
      byte[] arrayOfByte6 = paramRSAPrivateKey.getExpP().toOctetString();
      byte[] arrayOfByte7 = paramRSAPrivateKey.getExpQ().toOctetString();
      byte[] arrayOfByte8 = paramRSAPrivateKey.getCoeff().toOctetString();

      ASN1Container[] arrayOfASN1Container1 = new ASN1Container[12];
      arrayOfASN1Container1[0] = new SequenceContainer(0, true, 0);
      // A single zero byte is the version INTEGER 0.
      arrayOfASN1Container1[1] = new IntegerContainer(0, true, 0, new byte[1], 0, 1, true);

      arrayOfASN1Container1[2] = new IntegerContainer(0, true, 0, arrayOfByte, 0, arrayOfByte.length, true);

      arrayOfASN1Container1[3] = new IntegerContainer(0, true, 0, arrayOfByte2, 0, arrayOfByte2.length, true);

      arrayOfASN1Container1[4] = new IntegerContainer(0, true, 0, arrayOfByte3, 0, arrayOfByte3.length, true);

      arrayOfASN1Container1[5] = new IntegerContainer(0, true, 0, arrayOfByte4, 0, arrayOfByte4.length, true);

      arrayOfASN1Container1[6] = new IntegerContainer(0, true, 0, arrayOfByte5, 0, arrayOfByte5.length, true);

      arrayOfASN1Container1[7] = new IntegerContainer(0, true, 0, arrayOfByte6, 0, arrayOfByte6.length, true);

      arrayOfASN1Container1[8] = new IntegerContainer(0, true, 0, arrayOfByte7, 0, arrayOfByte7.length, true);

      arrayOfASN1Container1[9] = new IntegerContainer(0, true, 0, arrayOfByte8, 0, arrayOfByte8.length, true);

      // The placeholder sits after the coefficient, in the slot decodeRSAPrivateKeyComponents
      // reads for extra primes.
      arrayOfASN1Container1[10] = localEncodedContainer;
      arrayOfASN1Container1[11] = new EndContainer();

      byte[] RSAPrivKeyDER = ASN1.derEncode(arrayOfASN1Container1);
      return encodeKeyInfo("RSA", null, RSAPrivKeyDER, false);
    }
    catch (com.rsa.asn1.ASN_Exception localASN_Exception) {
      throw new InvalidAlgorithmParameterException("Could not BER encode: " + localASN_Exception.getMessage());
    }
  }

	/**
	 * Names containing "RSA" put the raw private bytes directly into a PKCS#8 octet string under
	 * "ECRSA". Any other name, or null, wraps the value as SEQUENCE { INTEGER, OCTET STRING } with
	 * no parameters or public point inside. That wrapped form goes out under "EC" with the OID
	 * selector flag true. On decoding, the EC branch tries the wrapped form first and falls back
	 * to raw bytes.
	 */
	public static byte[] encodeECPrivateKeyDer(String paramString, byte[] paramArrayOfByte, byte[][] paramArrayOfByte1)
  {
    byte[] arrayOfByte1 = null;
    if (paramArrayOfByte1 != null) {
      arrayOfByte1 = ParamsCodec.encodeEcParamsFromFields(paramArrayOfByte1);
    }

    if ((paramString != null) && 
      (paramString.indexOf("RSA") != -1)) {
      return encodeKeyInfo("ECRSA", arrayOfByte1, paramArrayOfByte, false);
    }

    byte[] arrayOfByte2 = null;
    try {
      arrayOfByte2 = ASN1.derEncode(new ASN1Container[] { new SequenceContainer(0), 

        new IntegerContainer(0, true, 0, 1), 

        new OctetStringContainer(0, true, 0, paramArrayOfByte, 0, paramArrayOfByte.length), 

        new EndContainer() });
    }
    catch (com.rsa.asn1.ASN_Exception localASN_Exception) {
      throw new InvalidAlgorithmParameterException("Could not compute private key DER " + localASN_Exception.getMessage());
    }

    return encodeKeyInfo("EC", arrayOfByte1, arrayOfByte2, true);
  }

	/**
	 * Uses only the first two arrays, which encodeRSAPublicKey supplies as n then e. They become
	 * SEQUENCE { INTEGER, INTEGER } inside the bit string under "RSA" with no parameters;
	 * decodeRSAPublicKeyComponents reverses this.
	 */
	public static byte[] encodeRSAKey(byte[][] paramArrayOfByte) {
    byte[] arrayOfByte = null;
    try {
      SequenceContainer localSequenceContainer = new SequenceContainer(0, true, 0);

      EndContainer localEndContainer = new EndContainer();
      arrayOfByte = ASN1.derEncode(new ASN1Container[] { localSequenceContainer, 
        new IntegerContainer(0, true, 0, paramArrayOfByte[0], 0, paramArrayOfByte[0].length, true), 
        new IntegerContainer(0, true, 0, paramArrayOfByte[1], 0, paramArrayOfByte[1].length, true), 
        localEndContainer });
    }
    catch (com.rsa.asn1.ASN_Exception localASN_Exception) {
      throw new InvalidAlgorithmParameterException("Could not BER encode the RSA key. (" + localASN_Exception
        .getMessage() + ")");
    }

    return encodeAlgorithmKey("RSA", null, arrayOfByte);
  }

	/**
	 * The bit string content is a DER INTEGER, as encodeDHPublicKeyDer writes it. decodePublicKey
	 * uses this for both "DH" and "X942DH", and the single stripped value follows the parameter
	 * arrays.
	 */
	public static byte[][] decodeDHPublicKey(BitStringContainer paramBitStringContainer)
  {
    IntegerContainer localIntegerContainer = new IntegerContainer(0);
    ASN1Container[] arrayOfASN1Container = new ASN1Container[1];

    arrayOfASN1Container[0] = localIntegerContainer;
    try {
      ASN1.berDecode(paramBitStringContainer.data, paramBitStringContainer.dataOffset, arrayOfASN1Container);
    }
    catch (com.rsa.asn1.ASN_Exception localASN_Exception) {
    	throw new InvalidAlgorithmParameterException("Could not decode DH Public Key from BER: (" + localASN_Exception.getMessage() + ")");
    }
    return new byte[][] { ArrayUtil.stripLeadingZeros(localIntegerContainer.data, localIntegerContainer.dataOffset, localIntegerContainer.dataLen) };
  }

	/**
	 * Reads the DER INTEGER that encodeDHPrivateKeyDer puts inside the PKCS#8 octet string, for
	 * both DH names.
	 */
	private static byte[][] decodeDHPrivateKeyInt(OctetStringContainer paramOctetStringContainer)
  {
    IntegerContainer localIntegerContainer = new IntegerContainer(0);
    ASN1Container[] arrayOfASN1Container = new ASN1Container[1];

    arrayOfASN1Container[0] = localIntegerContainer;
    try {
      ASN1.berDecode(paramOctetStringContainer.data, paramOctetStringContainer.dataOffset, arrayOfASN1Container);
    }
    catch (com.rsa.asn1.ASN_Exception localASN_Exception) {
      throw new InvalidAlgorithmParameterException("Could not decode DH Private Key from BER: (" + localASN_Exception.getMessage() + ")");
    }

    return new byte[][] { ArrayUtil.stripLeadingZeros(localIntegerContainer.data, localIntegerContainer.dataOffset, localIntegerContainer.dataLen) };
  }

	/**
	 * The parameter arrays are turned into bytes by ParamsCodec.encodeDomainParamsFromComponents,
	 * which is called even when they are null. The public value goes in as a bare DER INTEGER
	 * inside the bit string.
	 */
	public static byte[] encodeDHPublicKeyDer(String paramString, byte[] paramArrayOfByte, byte[][] paramArrayOfByte1)
  {
    byte[] arrayOfByte1 = ParamsCodec.encodeDomainParamsFromComponents(paramArrayOfByte1);

    byte[] arrayOfByte2 = null;
    try {
      arrayOfByte2 = ASN1.derEncode(new ASN1Container[] { new IntegerContainer(0, true, 0, paramArrayOfByte, 0, paramArrayOfByte.length, true) });
    }
    catch (com.rsa.asn1.ASN_Exception localASN_Exception) {
      throw new InvalidAlgorithmParameterException("Could not compute DH public key BER: " + localASN_Exception.getMessage());
    }

    return encodeAlgorithmKey(paramString, arrayOfByte1, arrayOfByte2);
  }

	/**
	 * Returns two arrays, the first and second INTEGER of the sequence, in the order encodeRSAKey
	 * writes n and e.
	 */
	private static byte[][] decodeRSAPublicKeyComponents(BitStringContainer paramBitStringContainer)
  {
    SequenceContainer localSequenceContainer = new SequenceContainer(0);
    EndContainer localEndContainer = new EndContainer();
    IntegerContainer localIntegerContainer1 = new IntegerContainer(0);
    IntegerContainer localIntegerContainer2 = new IntegerContainer(0);

    ASN1Container[] arrayOfASN1Container = new ASN1Container[4];
    arrayOfASN1Container[0] = localSequenceContainer;
    arrayOfASN1Container[1] = localIntegerContainer1;
    arrayOfASN1Container[2] = localIntegerContainer2;
    arrayOfASN1Container[3] = localEndContainer;
    try {
      ASN1.berDecode(paramBitStringContainer.data, paramBitStringContainer.dataOffset, arrayOfASN1Container);
    }
    catch (com.rsa.asn1.ASN_Exception localASN_Exception) {
      throw new InvalidAlgorithmParameterException("Could not decode RSA Public Key from BER: (" + localASN_Exception.getMessage() + ")");
    }

    return new byte[][] { 
      ArrayUtil.stripLeadingZeros(localIntegerContainer1.data, localIntegerContainer1.dataOffset, localIntegerContainer1.dataLen), 
      ArrayUtil.stripLeadingZeros(localIntegerContainer2.data, localIntegerContainer2.dataOffset, localIntegerContainer2.dataLen) };
  }

	/**
	 * Works like encodeDSAPrivateKeyInfo but targets the SubjectPublicKeyInfo layout, and the
	 * value is always a bare INTEGER whatever the name. A null name becomes "DSA", and the inner
	 * encoding is cleared in the finally block after encodeAlgorithmKey returns or throws.
	 */
	public static byte[] encodeDSAPublicKeyInfo(String paramString, byte[] paramArrayOfByte, byte[][] paramArrayOfByte1)
  {
    byte[] arrayOfByte2 = null;

    if (paramArrayOfByte1 != null) {
      arrayOfByte2 = ParamsCodec.encodeDsaParamsBer(paramString, paramArrayOfByte1[0], paramArrayOfByte1[1], paramArrayOfByte1[2]);
    }

    byte[] arrayOfByte1 = null;
    try {
      arrayOfByte1 = ASN1.derEncode(new ASN1Container[] { new IntegerContainer(0, true, 0, paramArrayOfByte, 0, paramArrayOfByte.length, true) });

      if (paramString == null) {
        paramString = "DSA";
      }
    }
    catch (com.rsa.asn1.ASN_Exception localASN_Exception) {
      throw new InvalidAlgorithmParameterException("Could not compute DSA public key BER: (" + localASN_Exception.getMessage() + ")");
    }

    try
    {
      return encodeAlgorithmKey(paramString, arrayOfByte2, arrayOfByte1);
    }
    finally {
      KeyWiper.SecretWiper.clear( arrayOfByte1);
    }
  }

	/**
	 * Returns null, not an exception, when the key has no X value. Parameters are encoded under
	 * "DSA" whatever the name. The name itself goes on to encodeDSAPrivateKeyInfo, where it
	 * decides the value's wrapping and the algorithm identifier.
	 */
	public static byte[] encodeNamedDSAPrivateKey(String paramString, DSAPrivateKey paramDSAPrivateKey) {
    byte[][] arrayOfByte1 = null;

    BigNum localBigNum = paramDSAPrivateKey.getX();

    if (localBigNum == null) {
      return null;
    }
    if (paramDSAPrivateKey.getParams() != null) {
      arrayOfByte1 = DomainParamsEncoder.encodeDomainParams("DSA", paramDSAPrivateKey.getParams());
    }

    return encodeDSAPrivateKeyInfo(paramString, localBigNum.toOctetString(), arrayOfByte1);
  }

	/**
	 * Parameters are encoded under "DSA" and the caller's name is passed through, defaulting to
	 * "DSA" later when null.
	 */
	public static byte[] encodeNamedDSAPublicKey(String paramString, DSAPublicKey paramDSAPublicKey) {
    byte[][] arrayOfByte1 = null;

    if (paramDSAPublicKey.getParams() != null) {
      arrayOfByte1 = DomainParamsEncoder.encodeDomainParams("DSA", paramDSAPublicKey.getParams());
    }

    byte[] arrayOfByte2 = paramDSAPublicKey.getY().toOctetString();
    return encodeDSAPublicKeyInfo(paramString, arrayOfByte2, arrayOfByte1);
  }

	/**
	 * The private value becomes a bare DER INTEGER inside the PKCS#8 octet string, with the OID
	 * selector flag false. The parameters are encoded the same way as in encodeDHPublicKeyDer.
	 */
	public static byte[] encodeDHPrivateKeyDer(String paramString, byte[] paramArrayOfByte, byte[][] paramArrayOfByte1)
  {
    byte[] arrayOfByte1 = ParamsCodec.encodeDomainParamsFromComponents(paramArrayOfByte1);

    byte[] arrayOfByte2 = null;
    try {
      arrayOfByte2 = ASN1.derEncode(new ASN1Container[] { new IntegerContainer(0, true, 0, paramArrayOfByte, 0, paramArrayOfByte.length, true) });
    }
    catch (com.rsa.asn1.ASN_Exception localASN_Exception) {
      throw new InvalidAlgorithmParameterException("Could not compute DH private key BER. (" + localASN_Exception.getMessage() + ")");
    }

    return encodeKeyInfo(paramString, arrayOfByte1, arrayOfByte2, false);
  }

	/**
	 * Decodes SubjectPublicKeyInfo bytes at the offset into a key built by KeyBuilder. Unknown
	 * algorithm names match no branch, so null key arrays reach KeyBuilder.createPublicKey.
	 */
	public static PublicKey decodePublicKey(byte[] paramArrayOfByte, int paramInt, CryptoModule paramCryptoModule) {
		byte[][] arrayOfByte = null;
		byte[][] arrayOfByte1 = null;
		String str = null;

		EncodedContainer localEncodedContainer = null;
		BitStringContainer localBitStringContainer = null;
		try
		{
			localEncodedContainer = new EncodedContainer(130816);
			// First pass: reads the algorithm name and fills the parameters container.
			str = AlgorithmID.berDecodeAlgID(paramArrayOfByte, paramInt, 4, localEncodedContainer);
			localBitStringContainer = new BitStringContainer(0);
			// Second pass over the same bytes from the same offset fills the bit string. The null
			// OID container lets the template use its own.
			berDecodeBitString(paramArrayOfByte, paramInt, null, localEncodedContainer, localBitStringContainer);
		}
		catch (com.rsa.asn1.ASN_Exception localASN_Exception) {
			throw new InvalidAlgorithmParameterException("Could not decode BER(" + localASN_Exception.getMessage() + ")");
		}

		// An empty bit string is rejected before any algorithm-specific parsing.
		if (localBitStringContainer.dataLen == 0) {
			throw new InvalidAlgorithmParameterException("Invalid Key");
		}

		if (str.equals("DSA")) {
			arrayOfByte1 = decodeDSAPublicKeyInt(localBitStringContainer);

			// Parameters are parsed only when the encoding carried them; otherwise only the key
			// arrays are passed on.
			if (localEncodedContainer.dataPresent)
				arrayOfByte = ParamsCodec.readDsaParams(localEncodedContainer.data, localEncodedContainer.dataOffset, false);
		}
		else if (str.equals("RSA")) {
			arrayOfByte1 = decodeRSAPublicKeyComponents(localBitStringContainer);
		} else if (str.equals("DH")) {
			arrayOfByte1 = decodeDHPublicKey(localBitStringContainer);
			if (localEncodedContainer.dataPresent)
				arrayOfByte = ParamsCodec.decodeDhParams(localEncodedContainer.data, localEncodedContainer.dataOffset, false);
		}
		else if (str.equals("X942DH")) {
			arrayOfByte1 = decodeDHPublicKey(localBitStringContainer);

			if (localEncodedContainer.dataPresent)
				arrayOfByte = ParamsCodec.decodeDsaParamsX957(localEncodedContainer.data, localEncodedContainer.dataOffset, false);
		}
		else if (str.equals("EC")) {
			arrayOfByte1 = decodeBitStringInteger(localBitStringContainer);
			if (localEncodedContainer.dataPresent) {
				arrayOfByte = ParamsCodec.decodeEcParams(localEncodedContainer.data, localEncodedContainer.dataOffset);
			}

		}

		// Parameter arrays come first and key arrays after. For DSA with parameters, that means
		// the readDsaParams output followed by the single Y value.
		return KeyBuilder.createPublicKey(str, arrayOfByte != null ? ArrayUtil.concatCopies(arrayOfByte, arrayOfByte1) : arrayOfByte1, paramCryptoModule);
	}

	/**
	 * Decodes PrivateKeyInfo bytes at the offset into a key built by KeyBuilder, mirroring
	 * decodePublicKey. Here arrayOfByte holds the key values and arrayOfByte1 holds the
	 * parameters.
	 */
	public static PrivateKey decodePrivateKey(byte[] paramArrayOfByte, int paramInt, CryptoModule paramCryptoModule) {
		byte[][] arrayOfByte = null;
		byte[][] arrayOfByte1 = null;
		String str = null;
		EncodedContainer localEncodedContainer = null;
		OctetStringContainer localOctetStringContainer = null;

		try
		{
			localEncodedContainer = new EncodedContainer(130816);
			// Unlike the public path, no parameters container is given here; berDecodeWithOf fills
			// it in the next call.
			str = AlgorithmID.berDecodeAlgID(paramArrayOfByte, paramInt, 3, null);

			localOctetStringContainer = new OctetStringContainer(0);
			berDecodeWithOf(paramArrayOfByte, paramInt, null, localEncodedContainer, localOctetStringContainer, null);
		}
		catch (com.rsa.asn1.ASN_Exception localASN_Exception) {
			throw new InvalidAlgorithmParameterException("Could not decode BER(" + localASN_Exception.getMessage() + ")");
		}

		// An empty octet string is rejected here, which decodeOctetKeyParams relies on before
		// reading the first byte.
		if (localOctetStringContainer.dataLen == 0) {
			throw new InvalidAlgorithmParameterException("Invalid Key");
		}
		if (str.equals("DSA")) {
			arrayOfByte = decodeOctetKeyParams(localOctetStringContainer);
			// For DSA, DH, X942DH and EC the parameters are read from the container without
			// checking dataPresent, unlike the public path.
			arrayOfByte1 = ParamsCodec.readDsaParams(localEncodedContainer.data, localEncodedContainer.dataOffset, false);
		}
		else if (str.equals("RSA")) {
			// RSA carries no parameters, so the component list is used on its own.
			arrayOfByte = decodeRSAPrivateKeyComponents(localOctetStringContainer);
		}
		else if (str.equals("DH")) {
			arrayOfByte = decodeDHPrivateKeyInt(localOctetStringContainer);
			arrayOfByte1 = ParamsCodec.decodeDhParams(localEncodedContainer.data, localEncodedContainer.dataOffset, false);
		} else if (str.equals("X942DH")) {
			arrayOfByte = decodeDHPrivateKeyInt(localOctetStringContainer);

			arrayOfByte1 = ParamsCodec.decodeDsaParamsX957(localEncodedContainer.data, localEncodedContainer.dataOffset, false);
		}
		else if (str.equals("EC")) {
			// the key may be wrapped in an ECPrivateKey structure or be the raw octets
			try {
				OctetStringContainer localOctetStringContainer2 = new OctetStringContainer(0);
				berDecodeOctetString(localOctetStringContainer.data, localOctetStringContainer.dataOffset, localOctetStringContainer2);

				arrayOfByte = extractOctetBytes(localOctetStringContainer2);
			}
			catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException)
			{
				arrayOfByte = extractOctetBytes(localOctetStringContainer);
			}

			arrayOfByte1 = ParamsCodec.decodeEcParams(localEncodedContainer.data, localEncodedContainer.dataOffset);
		}

		// Parameters go first and key values after, the same order as the public path.
		return KeyBuilder.createPrivateKey(str, arrayOfByte1 != null ? ArrayUtil.concatCopies(arrayOfByte1, arrayOfByte) : arrayOfByte, paramCryptoModule);
	}

	/**
	 * Returns the octet string's content with leading zero bytes stripped, as a one-element array.
	 */
	private static byte[][] extractOctetBytes(OctetStringContainer paramOctetStringContainer) {
		return new byte[][] { ArrayUtil.stripLeadingZeros(paramOctetStringContainer.data, paramOctetStringContainer.dataOffset, paramOctetStringContainer.dataLen) };
	}

	public static byte[] encodeRSAPublicKey(RSAPublicKey paramRSAPublicKey)
  {
	  // n and e are passed in the order encodeRSAKey expects.
	  return encodeRSAKey(new byte[][] { 
	      paramRSAPublicKey.getN().toOctetString(), 
	      paramRSAPublicKey.getE().toOctetString() });
  }

	/**
	 * Encodes D and the parameters with the same curve-name or explicit-parameters choice as
	 * encodeECPublicKey. The name goes on to encodeECPrivateKeyDer, where a name containing "RSA"
	 * selects the unwrapped "ECRSA" form.
	 */
	public static byte[] encodeNamedECPrivateKey(String paramString, ECPrivateKey paramECPrivateKey)
  {
    byte[] arrayOfByte2 = paramECPrivateKey.getD().toOctetString();
    byte[][] arrayOfByte = null;

    if (paramECPrivateKey.getParams() != null) {
      String str = paramECPrivateKey.getParams().getCurveName();
      if (str == null)
        arrayOfByte = DomainParamsEncoder.encodeDomainParams("ECParametersExtended", paramECPrivateKey
          .getParams());
      else {
        arrayOfByte = new byte[][] { str.getBytes() };
      }
    }
    return encodeECPrivateKeyDer(paramString, arrayOfByte2, arrayOfByte);
  }

	public static byte[] encodeKeyInfo(String paramString, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, boolean paramBoolean)
  {
    // Puts the whole key array into the octet string with no trailing element.
    return encodePrivateKeyInfo(paramString, paramArrayOfByte1, paramArrayOfByte2, 0, paramArrayOfByte2.length, paramBoolean, null);
  }
}
