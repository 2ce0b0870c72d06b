package com.rsa.cryptoj.cms;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.IntegerContainer;
import com.rsa.asn1.OctetStringContainer;
import com.rsa.asn1.SequenceContainer;
import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_UnimplementedException;

public final class CipherAlgorithm extends AbstractAlgorithm {

	static final String notImplementedMessage = "Not yet implemented.";
	private static final String cannotEncodePbeMessage = "Cannot DER encode PBE";
	/**
	 * Build an instance of <code>CipherAlgorithm</code> from a transformation.
	 * 
	 * @param module the CryptoModule
	 * @param transformation a keyed-cipher transformation.
	 * 
	 * @throws JSAFE_InvalidParameterException
	 * @throws JSAFE_UnimplementedException
	 */
	public static CipherAlgorithm fromTransformation(CryptoModule module,
			String transformation) throws JSAFE_InvalidParameterException,
			JSAFE_UnimplementedException {
		if (transformation == null)
			throw new JSAFE_UnimplementedException();
        
		AlgInputParams params = module.newAlgInputParams();
		String[] algNameIds = AlgNameParser.splitTransformation(transformation);
		
		// A two-part transformation has no padding part. "/NoPad" is added so it has three parts,
		// and only the CCM, GCM, XTS and BPS modes may omit the padding; any other two-part
		// transformation is rejected.
		if (algNameIds.length == 2) {
			transformation = transformation + "/NoPad";
			algNameIds = AlgNameParser.splitTransformation(transformation);
			if(algNameIds[1].equals("CCM") || algNameIds[1].equals("GCM") || algNameIds[1].equals("XTS") || algNameIds[1].equals("BPS"))
				;
			else
				throw new JSAFE_UnimplementedException(
						"Algorithm not supported: " + transformation);
		}
		
		boolean isPbe = false;
		String name;
		
		if (algNameIds[0].equalsIgnoreCase("PBE")) {
			name = AlgorithmNames.buildIteratedName(algNameIds, params);
			isPbe = true;
		} else {
			name = AlgorithmNames.buildNameFromParts(algNameIds);
		}
		
		
		return new CipherAlgorithm(isPbe, algNameIds, name, params);
	}

	/**
	 * Returns the offset following the algorithm identifier that starts at
	 * the given offset of the BER data.
	 * 
	 * @param berData BER data
	 * @param offset start of the algorithm identifier
	 * 
	 * @throws JSAFE_UnimplementedException
	 */
	public static int nextBerOffset(byte[] berData, int offset) throws JSAFE_UnimplementedException
			{
		try {
			return AlgorithmID.findNextOffset(berData, offset, 7);
		} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException("Could not read BER data."+"(" + e.getMessage() + ")");
		}
	}
	
	
	/**
	 * Build an instance of <code>CipherAlgorithm</code> from BER data.
	 * 
	 * <p>The parameters of the algorithm identifier are decoded depending on
	 * the algorithm: PBE (salt, iteration count), RC2 (effective key bits,
	 * iv), RC5 (version, rounds, block size, iv), CFB mode (iv, bit length)
	 * or a plain iv. If the data is no algorithm identifier, it is read as
	 * a transformation followed by a salt.
	 * 
	 * @param ber BER data
	 * @return an instance of <code>CipherAlgorithm</code>.
	 * 
	 * @throws JSAFE_UnimplementedException
	 */
	public static CipherAlgorithm fromBer(CryptoModule module, byte[] ber, int offset)
			throws JSAFE_UnimplementedException {
		if (ber == null || ber.length == 0)
			throw new JSAFE_UnimplementedException("Could not decode the data.");

		EncodedContainer ec;
		String transformation;
		try {
			ec = new EncodedContainer(130816, false, 0, null, 0, 0);
			/* Try our best to convert the ber encoded data */
			transformation = AlgorithmID.berDecodeAlgID(ber, offset, 7, ec);
		} catch (ASN_Exception e) {
			/* Transformation format */
			try {
				// The fallback format carries an 8-byte salt that TransformationDecoder.decode
				// fills in. The salt is stored in the params after the cipher is built, so it is
				// there even though fromTransformation never sees it.
				final byte[] salt = new byte[8];
				final String bodyTransform = TransformationDecoder.decode(ber, salt);
				final CipherAlgorithm cipher = fromTransformation(module, bodyTransform);
				cipher.getParams().set("salt", salt);
				return cipher;
			} catch (JSAFE_InvalidKeyException e1) {
				throw new JSAFE_UnimplementedException
						("Could not decode the data."
						+ "(" + e1.getMessage() + ")");
			} catch (JSAFE_InvalidParameterException e1) {
				throw new JSAFE_UnimplementedException
						("Could not decode the data."
						+ "(" + e1.getMessage() + ")");
			}
		}

		/* Input transformation: Algorithm/Mode/Padding */
		String[] algNameIds = AlgNameParser.splitTransformation(transformation);
		boolean isPbe = false;

		// Without encoded parameters, RC2, RC5, CBC and CFB cannot be rebuilt, because they need
		// an iv or algorithm parameters. They are rejected here instead of failing later with a
		// missing iv.
		if (ec.dataPresent == false) {
			if (algNameIds[0].startsWith("RC2") || algNameIds[0].startsWith("RC5") ||
					algNameIds[1].startsWith("CBC") || algNameIds[1].startsWith("CFB"))
				throw new JSAFE_UnimplementedException("Invalid BER for PBE cipher");
		}
		
		AlgInputParams params = module.newAlgInputParams();

		// RC4 and identifiers without parameters leave the params empty, so getRcParams and the
		// other readers fall back to their defaults.
		if (ec.dataPresent == false || transformation.equals("RC4")) {
			/* RC4 or no params */
			//do not parse params
		} else if (transformation.startsWith("PBE")) {
			/* PBE params: salt OCTETSTRING, iter Count INTEGER */
			parsePbeParams(ec.data, ec.dataOffset, params);
			/* Parse the iter Count from the params and set it in
			 * the transformation
			 */
			int iterCount = AlgParamReader.getIntOrDefault(
					params, "iterCount", 1);
			algNameIds[algNameIds.length - 1] = 
				withIterCount(algNameIds[algNameIds.length - 1],
						iterCount);
			isPbe = true;
		} else if (transformation.startsWith("RC2")) {
			/* RC2 params: either an iv alone or
			 * SEQUENCE (
			 * 	version INTEGER
			 * 	iv (optional)
			 * )
			 */
			parseRc2Params(ec.data, ec.dataOffset, params);
		} else if (transformation.startsWith("RC5")) {
			/* RC5 params:
			 * SEQUENCE (
			 * 	version INTEGER
			 * 	rounds INTEGER
			 * 	blockSize INTEGER
			 * 	iv (optional)
			 * )
			 */
			parseRc5Params(ec.data, ec.dataOffset, params);
		} else if (algNameIds.length > 1 && algNameIds[1].startsWith("CFB")) {
			/* CFB mode */
			algNameIds[1] = parseCfbParams(ec.data, ec.dataOffset, params);
		} else if (algNameIds[1].startsWith("ECB")) {
			/* ECB mode */
			//do not parse params
		} else {
			/* CBC mode or others */
			parseIvParams(ec.data, ec.dataOffset, params);
		}
		
		
		/* Handle proper upgrading of a 'sloppy' name. */
		String name;
		try {
			// PBE names are rebuilt with the iteration count taken from the params; all other
			// names are built only from their parts.
			name = isPbe ? AlgorithmNames.buildIteratedName(algNameIds, params) :
				AlgorithmNames.buildNameFromParts(algNameIds);
		} catch (JSAFE_InvalidParameterException e) {
			throw new JSAFE_UnimplementedException(e.getMessage());
		}
		
		try {
			return new CipherAlgorithm(isPbe, algNameIds, name, params);
		} catch (JSAFE_InvalidParameterException e) {
			throw new JSAFE_UnimplementedException(e);
		}
	}
	
	/**
	 * Put an iteration count into a PBE name part, replacing the second
	 * dash-separated component if there is one.
	 * @param pbeString the PBE name part
	 * @param iterCount the iteration count
	 * @return the new name part
	 */
	private static String withIterCount(String pbeString, int iterCount) {
		String[] algArr = AlgNameParser.split(pbeString, "-");
		
		if (algArr.length >= 3) {
			// The iteration count replaces the middle component and the third is kept: "X-5-Y"
			// with a count of 2048 becomes "X-2048-Y".
			return algArr[0] + "-" + iterCount + "-" + algArr[2];
		} else {
			return algArr[0] + "-" + iterCount;
		}
	}

	/**
	 * Decodes PBE parameters (salt, iteration count) into params.
	 * @param ber
	 * @param params
	 * @throws JSAFE_UnimplementedException 
	 */
	static void parsePbeParams(byte[] ber, int offset, AlgInputParams params) throws JSAFE_UnimplementedException {
		SequenceContainer sc = new SequenceContainer(0);
		EndContainer ec = new EndContainer();
		
		ASN1Container salt = new OctetStringContainer(0);
		IntegerContainer counts = new IntegerContainer(0);

		ASN1Container[] bdlist = {sc, salt, counts, ec};
		
		try {
			ASN1.berDecode(ber, offset, bdlist);
			params.set("salt", ArrayUtil.copyRange(salt.data, salt.dataOffset, salt.dataLen));
			params.set("iterCount", counts.getValueAsInt());
		} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException("Could not decode parameters: "
					+ e);
		}
	}
	
	/**
	 * Reads rounds and key bytes from an RC5 name of four parts.
	 * @param names
	 */
	private void parseRc5Name(String[] names)
	 {
		for (int i = 0; i < names.length; i++) {
			if (names[i].startsWith("RC5")) {
				String[] parts = AlgNameParser.split(names[i], "-");
				if (parts.length == 4) {
					this.rounds = Integer.parseInt(parts[2]);
					this.keyBytes = Integer.parseInt(parts[3]);
				}
			}
		}
	}
	
	/**
	 * 
	 * @param version
	 * @param wordSizeBits
	 * @param rounds
	 * @param iv
	 * @return DER encoded form for <code>RC5-CBC-Parameter</code> or null if
	 * can't be encoded.
	 */
	private byte[] derEncodeRc5(
						int version, 
						int wordSizeBits, 
						int rounds, 
						byte[] iv) {
		try {
			SequenceContainer sc = new SequenceContainer(0, true, 0);
			EndContainer ec = new EndContainer();
	
			IntegerContainer versionContainer = 
				new IntegerContainer(0, true, 0, version);
			IntegerContainer roundsContainer =
				new IntegerContainer(0, true, 0, rounds);
			IntegerContainer wordSizeContainer = 
				new IntegerContainer(0, true, 0, wordSizeBits * 2);
			boolean ivPresent = false;
			int ivLen = 0;
			if (iv != null) {
				ivLen = iv.length;
				ivPresent = true;
			}
			ASN1Container ivContainer =
				new EncodedContainer(130816, ivPresent, 5,
						iv, 0, ivLen);
	
			ASN1Container[] buildObjs = {
				sc, versionContainer, roundsContainer, 
					wordSizeContainer, ivContainer, ec};
			
			return ASN1.derEncode(buildObjs);
		} catch (ASN_Exception e) {
			/* Encoding failed, fall through to null. */
		}
		return null;
	}

	private static byte[] derEncodeRc2(int effectiveBits, byte[] iv) {
		// With 32 effective bits the iv is returned as it is, with no SEQUENCE around it and no
		// version number. parseRc2Params reads data that does not start with a SEQUENCE tag as an
		// iv alone.
		if (effectiveBits == 32) {
			return iv;
		}
		try {
			SequenceContainer sc = new SequenceContainer(0, true, 0);
			EndContainer ec = new EndContainer();
			int rc2Version = ByteUtil2.effectiveBitsToVersion(effectiveBits);
			IntegerContainer versionContainer =
				new IntegerContainer(0, true, 0, rc2Version);
			boolean ivPresent = false;
			int ivLen = 0;
			if (iv != null) {
				ivLen = iv.length;
				ivPresent = true;
			}
			ASN1Container ivContainer =
				new EncodedContainer(130816, ivPresent, 5,
						iv, 0, ivLen);

			ASN1Container[] buildObjs = {sc, versionContainer, ivContainer, ec};
			return ASN1.derEncode(buildObjs);
		} catch (ASN_Exception e) {
			/* Encoding failed, fall through to null. */
		}
		return null;
	}
	/**
	 * @param count
	 * @param salt
	 * @return DER encoded form of the PBE parameters (salt, iteration count).
	 * @throws JSAFE_UnimplementedException
	 */
	static byte[] derEncodePbe(final int count, 
										  final byte[] salt, final int saltSize)
			throws JSAFE_UnimplementedException {
	
			
			// An iteration count below 1 cannot be encoded, and a PBE name without a count yields
			// 0 from getFirstParam.
			if (count < 1) {
				throw new JSAFE_UnimplementedException("Cannot DER encode PBE,"
														+ " no iteration count.");
			}
	
			// saltSize is 8 for PKCS5PBE and 1 otherwise. That is why a size above 1 reports an
			// invalid (too short) salt, and a size of 1 reports that there is no salt at all.
			if (salt == null || salt.length < saltSize) {
				if (saltSize > 1) {
					throw new JSAFE_UnimplementedException("Cannot DER encode PBE,"
										+ " invalid salt.");
				} else {
					throw new JSAFE_UnimplementedException("Cannot DER encode PBE,"
									+ " no salt.");
				}
			}
	
			try {
				SequenceContainer sc = new SequenceContainer(0, true, 0);
				EndContainer ec = new EndContainer();
				ASN1Container saltContainer = new OctetStringContainer(
								0, true, 0, salt, 0, salt.length);
				IntegerContainer countContainer = new IntegerContainer(
								0, true, 0, count);
	
				ASN1Container[] buildObjs = {
					sc, saltContainer, countContainer, ec
				};
	
				return ASN1.derEncode(buildObjs);
			} catch (ASN_Exception e) { 
				throw new JSAFE_UnimplementedException(cannotEncodePbeMessage);
			}
		}
		
	/**
	 * @param encodedParams
	 * @param offset
	 * @param params
	 * @return CFB-Mode string that should be used as the second
	 * 		path component of a transformation.
	 * @throws JSAFE_UnimplementedException
	 */
	private static String parseCfbParams(byte[] encodedParams,
								int offset, AlgInputParams params)
											throws JSAFE_UnimplementedException {
		try {
			SequenceContainer sc = new SequenceContainer(0);
			EndContainer ec = new EndContainer();
			
			OctetStringContainer iv = new OctetStringContainer(0);
			IntegerContainer bits = new IntegerContainer(0);
			
			ASN1Container[] bdList = {sc, iv, bits, ec};
			
			ASN1.berDecode(encodedParams, offset, bdList);
			
			params.set("iv", ArrayUtil.copyRange(iv.data, iv.dataOffset, iv.dataLen));
			return "CFB-" + bits.getValueAsInt();
		} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException(
				"Invalid BER encoding. (" + e + ")");
		}
	}

	private byte[] derEncodeCfb(String cfbMode) throws JSAFE_UnimplementedException {
		final int[] intArr;
		try {
			intArr = AlgNameParser.parseIntParams(cfbMode);
		} catch (JSAFE_InvalidParameterException e) {
			throw new JSAFE_UnimplementedException(
					"Cannot DER encode CFB, "
					+ "IV or bit length not set.");
		}
		/* Fall back to the bit length set on this instance. */
		int[] parts;
		// If the mode string has no bit length, as with plain "CFB", the value set through
		// setBitLength is used instead. It must be positive.
		if (intArr.length == 0 && this.bitLength > 0) {
			parts = new int[] {this.bitLength};
		} else if (intArr.length == 0) {
			throw new JSAFE_UnimplementedException(
					"Cannot DER encode CFB, "
					+ "IV or bit length not set.");
		} else {
			parts = intArr;
		}
		// Both an iv and a non-zero bit length are required, because the CFB parameters carry
		// both.
		if (iv == null || parts[0] == 0) {
			throw new JSAFE_UnimplementedException(
					"Cannot DER encode CFB, "
					+ "IV or bit length not set.");
		}

		try {
			SequenceContainer sc = new SequenceContainer(0, true, 0);
			EndContainer ec = new EndContainer();
			OctetStringContainer ivContainer = new OctetStringContainer(
				0, true, 0, iv, 0, iv.length);
			IntegerContainer bitsContainer = 
				new IntegerContainer(0, true, 0, parts[0]);
			ASN1Container[] encList = {sc, ivContainer, bitsContainer, ec};

			return ASN1.derEncode(encList);
		} catch (ASN_Exception e) {
			return null;
		}
	}
	
	/**
	 * Extract the <code>iv</code> from BER data.
	 * 
	 * ASN.1 Syntax as follows:
	 * 
	 * <pre>
	 * IV ::= OCTET STRING
	 * </pre>
	 * 
	 * @param ber BER data.
	 * 
	 * @throws JSAFE_UnimplementedException
	 */
	private static void parseIvParams(byte[] ber, int offset, AlgInputParams params)
			throws JSAFE_UnimplementedException {
		ASN1Container octetString = new OctetStringContainer(0);
		ASN1Container[] ac = {octetString};
		try {
			ASN1.berDecode(ber, offset, ac);
		} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException(
				"Invalid IV BER encoding. ("
					+ e.getMessage() + ")");
		}
		
		params.set("iv", ArrayUtil.copyRange(octetString.data, octetString.dataOffset, octetString.dataLen));
	}
	
	/**
	 * Do any needed transformation (for RC) on an IV before putting into
	 * params.
	 * 
	 * @param iv
	 * 
	 * @return
	 */
	private byte[] encodeForRc(byte[] iv) {
		String algName = this.getAlgorithmName();
		// Only RC algorithms wrap the iv in their own parameter structure. Other algorithms pass
		// the mode-encoded iv through unchanged.
		if (!algName.startsWith("RC")) {
			return iv;
		}
		
		if (this.getAlgorithmName().startsWith("RC2")) {
			return derEncodeRc2(getRcParams()[0], iv);
		} else if (this.getAlgorithmName().startsWith("RC5")) {
			final int[] rcParams = getRcParams();
			return derEncodeRc5(rcParams[0],
					rcParams[1], rcParams[2], iv);
		}

		// An RC name that is neither RC2 nor RC5, such as RC4, gets empty parameters here.
		return new byte[0];
	}
	
	/**
	 * @param ber
	 * @param offset
	 * @param params
	 * @throws JSAFE_UnimplementedException 
	 */
	private static void parseRc2Params(byte[] ber, int offset, AlgInputParams params) throws JSAFE_UnimplementedException {
		boolean hasIv;
		// A leading SEQUENCE tag means a version number and an optional iv follow. Anything else
		// is read as an OCTET STRING iv with no other parameters.
		if ((0xff & ber[offset]) == 0x30) {
			
			SequenceContainer sc = new SequenceContainer(0);
			EndContainer ec = new EndContainer();
			IntegerContainer bits = new IntegerContainer(0);
			ASN1Container iv = new EncodedContainer(130816);
			ASN1Container[] bdList = {sc, bits, iv, ec};
			
			int effBitLen = 0;
			try {
				ASN1.berDecode(ber, offset, bdList);
				effBitLen = bits.getValueAsInt();
			} catch (ASN_Exception e) {
				throw new JSAFE_UnimplementedException("Invalid RC2 BER encoding. (" 
						+ e.getMessage() + ")");
			}
			
			params.set("effectiveKeyBits", ByteUtil2.versionToEffectiveBits(effBitLen));
			
			hasIv = iv.dataPresent;
			if (hasIv) {
				// The nested iv is parsed in place from the containing buffer at its own offset,
				// so parseIvParams sees it as a top-level OCTET STRING.
				ber = iv.data;
				offset = iv.dataOffset;
			}
		} else {
			/* There are no parameters except the iv, which means 32 effective bits. */
			params.set("effectiveKeyBits", 32);
			hasIv = true;
		}
		if (hasIv) {
			parseIvParams(ber, offset, params);
		}
	}
	
	private static void parseRc5Params(byte[] ber, int offset, AlgInputParams params) throws JSAFE_UnimplementedException {
		
		SequenceContainer sc = new SequenceContainer(0);
		EndContainer ec = new EndContainer();

		IntegerContainer versContainer = new IntegerContainer(0);
		IntegerContainer roundsContainer = new IntegerContainer(0);
		IntegerContainer block = new IntegerContainer(0);
		ASN1Container iv = new EncodedContainer(130816);
		
		ASN1Container[] bdList = {sc, versContainer, roundsContainer,
			block, iv, ec};
		
		int bits = 0;
		try {
			ASN1.berDecode(ber, offset, bdList);
			int version = versContainer.getValueAsInt();
			int rounds = roundsContainer.getValueAsInt();
			int words = block.getValueAsInt();
			
			// The encoded field is the block size, which is twice the word size: a value of 64 is
			// stored as a word size of 32. derEncodeRc5 doubles it again when encoding, so
			// decoding and then encoding gives back the same value.
			bits = words / 2;
			params.set("version", version);
			params.set("rounds", rounds);
			params.set("wordSize", bits);
			if (iv.dataPresent) {
				ASN1Container octet = new OctetStringContainer(0);
				ASN1Container[] ivBdList = {octet};
				ASN1.berDecode(iv.data, iv.dataOffset, ivBdList);
				params.set("iv", ArrayUtil.copyRange(octet.data, octet.dataOffset, octet.dataLen));
			}
		} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException("Invalid RC5 BER encoding. (" 
					+ e.getMessage() + ")");
		}
	}
	/**
	 * Default DER encoding of the algorithm with its iv, used for
	 * everything but PBE and RC4.
	 * 
	 * @return
	 * @throws JSAFE_UnimplementedException
	 */
	private byte[] derEncodeDefault() throws JSAFE_UnimplementedException {
		/* Encode */
		final byte[] actualIv = deriveIvForMode(getMode());
		// The iv is first encoded for the mode (null for ECB) and then wrapped for RC2 or RC5. A
		// null result makes the identifier be encoded with no parameter bytes.
		byte[] iv = encodeForRc(actualIv);
		int ivSize = 0;
		if (iv != null) {
			ivSize = iv.length;
		}
		
		String alg = getPathName();
		byte[] ber;

		try {
			ber = AlgorithmID.derEncodeAlgID(alg, 9, iv,0, ivSize);
		} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException(
				"Could not DER encode given transformation." 
					+ "(" + e.getMessage() + ")");
		}
		
		return ber;
	}
	
	/**
	 * DER encoding of RC4.
	 * 
	 * @return
	 * @throws JSAFE_UnimplementedException
	 */
	private byte[] derEncodeRc4() throws JSAFE_UnimplementedException {
		
		final String transformation = this.getFullName();
		final byte[] encoded;
		try {
			encoded = AlgorithmID.derEncodeAlgID(transformation, 8, null, 0, 0);
		} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException(
				"Could not DER encode given transformation."
					+ "(" + e.getMessage() + ")");
		}
		return encoded;
	}
	
	
	private byte[] derEncodePbeAlg() throws JSAFE_UnimplementedException {
		/* Encode; PKCS5PBE requires an 8 byte salt */
		int ivSize = getPbeAlgorithm().startsWith("PKCS5PBE") ? 8 : 1;
		final byte[] iv = derEncodePbe(getFirstParam(), salt, ivSize);
		int ivLen = 0;
		
		if (iv != null) {
			ivLen = iv.length;
		}
		
		String alg = getPathName();
		byte[] ber;
	
		try {
			ber = AlgorithmID.derEncodeAlgID(alg, 10, iv, 0, ivLen);
		} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException(
				"Could not DER encode given transformation.");
		}
	
		return ber;
	}
	
	/**
	 * DER encode the IV
	 * 
	 * @return DER encoded iv.
	 * 
	 * @throws JSAFE_UnimplementedException
	 */
	private byte[] derEncodeIv() throws JSAFE_UnimplementedException {
		if (iv == null) {
			throw new JSAFE_UnimplementedException("Cannot DER encode, "
												+ "IV not set.");
		}
		
		// The output is an OCTET STRING: a tag byte, a one-byte length, then the iv bytes. For a
		// 16-byte iv that is 04 10 followed by the 16 bytes.
		byte[] encoded = new byte[iv.length + 2];
	
		/* OCTET STRING tag and length */
		encoded[0] = (byte) 0x04;
		encoded[1] = (byte) iv.length;
		System.arraycopy(iv, 0, encoded, 2, iv.length);
		
		return encoded;
	}
	

	/* Fields, and Methods to modify them */
	
	/** <code>true</code> if the algorithm is a PBE. */
	private final boolean isPbe;
	
	/** Salt. only used if isPbe is true */
	
	private byte[] salt;

	/** Initialization vector.  Not used for PBE */
	private byte[] iv;

	/* The following are only set if appropriate. */
	/** Keylength of this CipherAlgorithm (for AES) */
	private int keyLength;
	
	/** Bit length used in CFB mode. */
	private int bitLength;
	
	/** 
	 * Size of the base word for this CipherAlgorithm. 
	 * This is used only for RC5.
	 */
	private int wordBytes = -1;
	
	/** 
	 * Number of key bytes for RC5. 
	 * This is used only for RC5.
	 */
	private int keyBytes = -1;
	
	/** 
	 * Number of Rounds of this RC5 cipher. 
	 * This is used only for RC5.
	 */
	private int rounds = -1;
	
	/**
	 * Constructs a CipherAlgorithm.
	 * 
	 * @param isPbe <code>true</code> if the algorithm is a PBE.
	 *
	 * @throws JSAFE_InvalidParameterException
	 */
	private CipherAlgorithm(final boolean isPbe, final String[] names,
										final String name, final AlgInputParams algInParams) 
	throws JSAFE_InvalidParameterException {
		
		super(names, name, algInParams);
		this.isPbe = isPbe;
		
		/* Parse the name for params if necessary */
		final int[] paramList = AlgNameParser.parseIntParams(names[0]);
		if (paramList != null && paramList.length > 0) {
			applyParams(paramList);
		}
		
		/* Get the word size from algInParams */
		if (algInParams != null) {
			final Integer temp = (Integer) algInParams.get("wordSize");
			if (temp != null) {
				// The decoded "wordSize" is half the encoded block size, so doubling it and
				// dividing by eight gives the block size in bytes: a word size of 32 gives 8, and
				// 64 gives 16.
				wordBytes = 2 * temp.intValue() / 8;
			}
		}
		
		// RC5 rounds and key bytes are set only from four-part names of the form
		// "RC5-x-rounds-keyBytes". Otherwise they stay at -1.
		parseRc5Name(names);
	}

	public void setKeyLength(int keyLength) {
		this.keyLength = keyLength;
	}
	
	public void setSalt(byte[] salt) {
		this.salt = ArrayCopier.copy(salt);
	}
	
	/**
	 * Apply parameters to the name of a PBE-based CipherAlgorithm.
	 * 
	 * @param params integer parameters
	 * @throws JSAFE_InvalidParameterException 
	 */
	public void setParams(int[] params) throws JSAFE_InvalidParameterException {
		// This has no effect on non-PBE algorithms or when no parameters are given.
		if (isPbe == false || params == null || params.length == 0) {
			return;
		}
		
		if (params.length != 1 && params.length != 2) {
			throw new JSAFE_InvalidParameterException(
				"Incorrect number of algorithm parameters: expected 1 or 2.");
		}
		
		String lastComp = this.names[this.names.length - 1];
		
		String[] arr = AlgNameParser.split(lastComp, "-");

		if (params.length == 1) {
			// A single parameter replaces only the middle component and keeps the third; two
			// parameters replace both.
			this.names[this.names.length - 1] = 
				withIterCount(lastComp, params[0]);
		} else if (params.length == 2) {
			this.names[this.names.length - 1] =
				arr[0] + "-" + params[0] + "-" + params[1];
		}
		
		String newName = null;
		try {
			newName = AlgorithmNames.buildIteratedName(this.names, this.params);
		} catch (JSAFE_UnimplementedException e) {
			throw new JSAFE_InvalidParameterException(e.getMessage());
		}
		
		// The name is rebuilt after the parts change, so getIterCount and getPathName see the new
		// values.
		this.name = newName;
	}
	
	/**
	 * Returns <code>true</code> if the given block size is consistent with this
	 * algorithm. If a word size is known, the first size must match it;
	 * otherwise CCM, GCM and XTS modes accept any size and other modes
	 * require both sizes to be equal.
	 */
	public boolean supportsBlockSize(int aSize, int bSize) {
		
		// For RC5 the word size fixes the block size, so only aSize is checked. Otherwise CCM, GCM
		// and XTS accept any pair of sizes.
		if (wordBytes != -1) {
			return (aSize == wordBytes) ? true : false;
		} else {
			if (getMode().equals("CCM") || getMode().equals("GCM") || getMode().equals("XTS") ||
					aSize == bSize) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Derive the encoded iv for the given mode.
	 * 
	 * @param mode
	 * @return
	 * @throws JSAFE_UnimplementedException
	 */
	byte[] deriveIvForMode(String mode)
			throws JSAFE_UnimplementedException {
		byte[] encoded;
		// These modes are rejected, so getEncoded cannot encode them. An unrecognised mode is
		// rejected the same way.
		if (mode.equals("CCM") || mode.equals("GCM") || mode.equals("XTS") || mode.equals("CTR")) {
			throw new JSAFE_UnimplementedException(notImplementedMessage);
		} else if (mode.equals("ECB")) {
			return null;
		} else if (mode.equals("CBC") || mode.equals("OFB")) {
			encoded = derEncodeIv();
			return encoded;
		} else if (mode.startsWith("CFB")) {
			encoded = derEncodeCfb(mode);
			return encoded;
		} else {
			throw new JSAFE_UnimplementedException(notImplementedMessage);
		}
	}
	
	/**
	 * Set the bit length for CipherAlgorithm running in CFB mode.
	 * CFB8, e.g.
	 * 
	 * @param bitLength
	 */
	public void setBitLength(int bitLength) {
		this.bitLength = bitLength;
	}
	
    public void setIv(byte[] iv)
    {
        this.iv = ArrayCopier.copy(iv);
    }//end of setIV


	/**
	 * Applies the given parameters to an existing CipherAlgorithm. If the
	 * params are invalid, an Exception is thrown.
	 * 
	 * @param params
	 * @throws JSAFE_InvalidParameterException
	 */
	public void applyParams(int[] params)
			throws JSAFE_InvalidParameterException {
		/* If no params they are null and allowed anyway. */
		if (params == null || params.length == 0)
			return;

		if (AlgMatcher.matches(getAlgorithmName(), "RC2")) {
			if (params.length != 1) {
				throw new JSAFE_InvalidParameterException(
						"Incorrect number of algorithm "
						+ "parameters:expected 1, effectiveKeyBits.");
			}
			// RC2 effective key bits must be between 1 and 1024.
			if (params[0] < 1 || params[0] > 1024) {
				throw new JSAFE_InvalidParameterException(
						"Effective key bits should be " + "between 1 and 1024.");
			}

			this.params.set("effectiveKeyBits", params[0]);
	
		} else if (AlgMatcher.matches(getAlgorithmName(), "RC5")) {
			if (params.length != 3) {
				throw new JSAFE_InvalidParameterException(
						"Incorrect number of algorithm parameters:" +
		"expected 3, version, wordSizeBits and rounds.");
			}
			// Only RC5 version 16 with 32 or 64-bit words and 0 to 255 rounds is accepted.
			if (!(params[0] == 16)) {
				
				throw new JSAFE_InvalidParameterException("Only Version 16 of " +
						"RC5 is currently supported.");
			}
			if (!(params[1] == 32 || params[1] == 64)) {
				throw new JSAFE_InvalidParameterException(
						"Invalid word size for RC5 only 32 and 64 are supported.");
			}
			if (params[2] < 0 || params[2] > 255) {
				throw new JSAFE_InvalidParameterException(
						"Number of Rounds for RC5 should be between 0 and 255");
			}
			this.params.set("version", params[0]);
			this.params.set("wordSize", params[1]);
			this.params.set("rounds", params[2]);
			/* Set the word size used for supportsBlockSize() */
			this.wordBytes = 2 * params[1] / 8;
		} else if (params.length != 0) {
			throw new JSAFE_InvalidParameterException(
					"Expected no algorithm parameters.");
		}

	}

	/**
	 * Return this <code>CipherAlgorithm</code>'s path name.
	 * 
	 * @return this <code>CipherAlgorithm</code>'s path name.
	 */
	@Override
	public String getPathName() {
		/* Build the path name from the name String[]. */
		String path = "";
		
		for (int i = 0; i < this.names.length; i++) {
			if (i > 0) {
				path += "/";
			}
			
			if (i == 0) {
				/* First part */
				/* Handle the case of AES-128 */
				if (names[0].equals("AES") && keyLength > 0) {
					// keyLength is in bytes, so a keyLength of 16 turns "AES" into "AES128".
					path += names[i] + Integer.toString(keyLength * 8);
				} else {
					/* RC names drop their dash-separated parameters */
					if (names[0].startsWith("RC")) {
						path += AlgNameParser.split(this.names[0], "-")[0];
					} else {
						path += names[i];
					}
				}
			} else if (i == 2) {
				/* Third part; RC names drop their parameters */
				if (names[2].startsWith("RC")) {
					path += AlgNameParser.split(this.names[2], "-")[0];
				} else {
					path += names[i];
				}
			} else if (i == 4 || i == 3) {
				/* Fourth and fifth part */
				if (names[i].startsWith("PKCS12V1PBE")) {
					/* Only two-parameter PKCS12V1PBE names are appended,
					 * with the first parameter fixed to 1.
					 */
					try {
						final int[] params = AlgNameParser.parseIntParams(names[i]);
						// A PKCS12V1PBE part with two parameters is written with its first
						// parameter fixed to 1. With any other number of parameters, the part adds
						// nothing to the path.
						if (params.length == 2) {
							path += "PKCS12V1PBE-1-" 
									+ Integer.toString(params[1]);
						}
					} catch (JSAFE_InvalidParameterException e) {
						path += names[i];
					}
				}
				else if(names[i].startsWith("PKCS5PBE")) {
					path += "PKCS5PBE";
				}
				else {
					path += names[i];
				}
			} else {
				/* Second part */
				/* CFB and OFB modes drop their parameters. */
				if (names[i].startsWith("CFB") || names[i].startsWith("OFB")) {
					path += AlgNameParser.split(this.names[i], "-")[0];
				} else {
					path += names[i];
				}
			}
		}
		return path;
	}

	/**
	 * Returns the DER encoded form of this <code>CipherAlgorithm</code>.
	 * 
	 * @throws JSAFE_UnimplementedException
	 * 
	 * @return the DER encoded form of this key algorithm.
	 */
	@Override
	public byte[] getEncoded() throws JSAFE_UnimplementedException {
		byte[] encoded;
		// PBE is checked before RC4, and RC4 is encoded without parameters. Every other algorithm
		// is encoded with its iv.
		if (isPbe == true) {
			encoded = derEncodePbeAlg();
		} else if (isRc4()) {
			encoded = derEncodeRc4(); 
		} else {
			encoded = derEncodeDefault();
		}
		return encoded;
	}

	public int getCipherType() {
		return (isRc4() ? 1 : 3);
	}

	public boolean isPbe() {
		return isPbe;
	}

	public boolean isRc4() {
		return this.getAlgorithmName().equals("RC4");
	}
	
	public int getWordBytes() {
		return wordBytes;
	}
	
	public String getAlgorithmName() {
		// In PBE names the cipher is the third part; the first part is the PBE marker and the
		// second is the hash.
		return AlgNameParser.split(names[isPbe ? 2 : 0], "-")[0];
	}

	public String getMode() {
		// Five parts means a PBE name, where the mode is the fourth part. Three parts means
		// Algorithm/Mode/Padding. Any other length has no mode.
		switch (this.names.length) {
			case 5:
				return AlgNameParser.split(this.names[3], "-")[0];
				
			case 3:
				return AlgNameParser.split(this.names[1], "-")[0];
			
			default:
				return null;
		}
	}

	public String getPadding() {
		switch (this.names.length) {
			case 5:
				//For PBE, padding is assumed to be PKCS-5
				return "PKCS5Padding";
				
			case 3:
				return this.names[2];
			default:
				return null;
		}
	}
	
	public String getHashName() {
		return (isPbe == true) ? this.names[1] : null;
	}
	
	public String getPbeAlgorithm() {
		return (isPbe == true) ? AlgNameParser.split(this.names[this.names.length - 1], "-")[0] : null;
	}
	
	public String getCanonicalName() {
		String cname = AlgNameParser.split(getAlgorithmName(), "-")[0];
		if (getMode() != null && getMode().equalsIgnoreCase("XTS")) {
			return "XTS-" + cname;
		} else {
			return cname;
		}
	}
	
	public int[] getParamValues() {
		if (isPbe == false) {
			return new int[0];
		}
		try {
			return AlgNameParser.parseIntParams(this.names[this.names.length - 1]);
		} catch (JSAFE_InvalidParameterException e) {
			return new int[0];
		}
	}
	
	public int getFirstParam() {
		if (isPbe == true) {
			final int[] params = getParamValues();
			return (params.length == 0) ? 0 : params[0];
		} else {
			return 0;
		}
	}
	
	
	
	/**
	 * Get the number of keyBytes for RC5.
	 * 
	 * @return
	 */
	public int getKeyBytes() {
		return this.keyBytes;
	}
	
	/**
	 * Get the number of rounds for RC5.
	 * 
	 * @return
	 */
	public int getRounds() {
		return this.rounds;
	}
	
	public int getIterCount() {
		if (isPbe == true) {
			final String[] parts = AlgNameParser.splitTransformation(name);
			// The iteration count is read from the last component of the built name. It must be
			// numeric or Integer.valueOf throws.
			return Integer.valueOf(parts[parts.length - 1]);
		} else {
			return 0;
		}
	}
	
	/**
	 * Get the array of RC Parameters.
	 * 
	 * For RC5, the array is [v, w, r].
	 * For RC2, the array is [efb].
	 * 
	 * The defaults apply. Therefore if nothing is set it returns
	 * the default parameters.
	 * 
	 * @return
	 */
	public int[] getRcParams() {
		// Unset values fall back to RC5 version 16, a 32-bit word and 12 rounds, and to 128
		// effective bits for RC2.
		if (AlgMatcher.matches(getAlgorithmName(), "RC5")) {
			return new int[] {
				AlgParamReader.getIntOrDefault(
								params, "version", 16),
				AlgParamReader.getIntOrDefault(
								params, "wordSize", 32),
				AlgParamReader.getIntOrDefault(
								params, "rounds", 12)
			};
		} else if (AlgMatcher.matches(getAlgorithmName(), "RC2")) {
			return new int[] {
				AlgParamReader.getIntOrDefault(
							params, "effectiveKeyBits", 128)
			};
		} else {
			return new int[0];
		}
	}

}//end of class
