package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;

import java.security.NoSuchAlgorithmException;

/**
 * This class implements key derivation for the "shared Info" that may accompany
 * the key agreement.
 * 
 */
public final class DhKeyDerivation {
	private static final String DIGEST_ALGORITHM = "SHA1";
    private static final String NULL_DIGEST_MSG = "Digest algorithm cannot be null.";
    private static final String UNSUPPORTED_DIGEST_MSG = 
            "Unsupported digest algorithm for DH Key Agreement.";
    
	private DhKeyDerivation() {
	}

	/**
	 * Computes the DER encoding of the OtherInfo structure.
	 * 
	 * OtherInfo ::= SEQUENCE { \n
	 *   keyInfo KeySpecificInfo, \n
	 *   partyAInfo [0] EXPLICIT OCTET STRING OPTIONAL, \n
	 *   suppPubInfo [2] EXPLICIT OCTET STRING } \n
	 * 
	 * KeySpecificInfo ::= SEQUENCE { \n
	 *   algorithm OBJECT IDENTIFIER, \n
	 *   counter OCTET STRING SIZE (4..4) } \n
	 */
	private static byte[] computeOtherInfo(AlgorithmOid oid,
			byte[] partyVInfo, int keyLength, byte[] counter)  {

		// keyLengthArr represents the key length, as an integer in bits, as an octet string.
	    Asn1Node2 keySpecificInfo = Asn1Builder.build("KeySpecificInfo", 
				new Object[] { oid.toObjectIdentifier(), new Asn1OctetString(counter) });
		Asn1Node2 partyVInfo2 = new Asn1OctetString(partyVInfo);
		
		// suppPubInfo holds the key length in bits as a 4-byte big-endian value. A 16-byte key
		// gives 128, encoded as 00 00 00 80. Any length of 256 bits or more is encoded as 00 00 01
		// 00.
		byte[] keyLengthArr = new byte[4];

		// Size the length appropriately and using bit counts.
		int keyLength2 = keyLength * 8;
		{
			if (keyLength2 < 256) {
				keyLengthArr[3] = (byte) keyLength2;
			} else {
				keyLengthArr[2] = 1;
			}
		}

		Asn1Node2 suppPubInfo = new Asn1OctetString(keyLengthArr);
		// suppPubInfo and partyVInfo are wrapped in explicit [2] and [0] tags, as the structure
		// above requires.
		suppPubInfo = suppPubInfo.getChildAt(Asn1Builder.contextTag(2));
		partyVInfo2 = partyVInfo2.getChildAt(Asn1Builder.contextTag(0));
        Asn1Node2 otherInfo = Asn1Builder.build("OtherInfo", 
				new Object[] { keySpecificInfo, partyVInfo2, suppPubInfo });
        return Asn1Builder.encode(otherInfo);
	}

	/**
	 * Each round hashes the shared secret followed by OtherInfo carrying the round counter. Only
	 * SHA-1 is accepted.
	 */
	public static byte[] deriveKey(AlgorithmOid keyEncryptAlgorithm,
			byte[] partyVInfo, byte[] sharedSecretKey, int keyLength, AlgorithmOid digestOid,
			FipsContextState fips) throws CMSException {

        if (digestOid == null) {
            throw new CMSException(NULL_DIGEST_MSG);
        }
        if (!digestOid.equals(AlgorithmOid.SHA1)) {
            throw new CMSException(UNSUPPORTED_DIGEST_MSG);
        }
        DigestEngine digestEngine;
		try {
            digestEngine = ServiceFactories.newMessageDigest(
                    DIGEST_ALGORITHM, fips, ProviderServices.allServices);
		} catch (NoSuchAlgorithmException e) {
		    throw new CMSException(e.getMessage());
        }
		// Derive the key bytes from the shared secret.
        byte[] key = new byte[keyLength];
        int len = keyLength;
        int keyIndex = 0;
		byte[] counterArr = new byte[4];
		// The counter is a 4-byte big-endian value that starts at 1.
		counterArr[3] = 1;
        byte[] otherInfoBytes = computeOtherInfo(
                keyEncryptAlgorithm, partyVInfo, keyLength, counterArr);
        
        digestEngine.engineUpdate(sharedSecretKey, 0, sharedSecretKey.length);
        digestEngine.engineUpdate(otherInfoBytes, 0, otherInfoBytes.length);
        byte[] digestWork = digestEngine.engineDigest();
        
		int digestLen = digestWork.length;
		// Only a second round is computed, so keys can be at most two digest lengths long. With
		// SHA-1's 20 bytes, a 24-byte key takes 20 bytes from round 1 and 4 from round 2.
		if (keyLength > digestLen) {
			// need to do this more than once to get enough secret key bytes.
			counterArr[3] = 2;
			otherInfoBytes = computeOtherInfo(
					keyEncryptAlgorithm, partyVInfo, keyLength, counterArr);
			System.arraycopy(digestWork, 0, key, keyIndex, digestLen);
			keyIndex += digestLen;
			// The digest must be reset, or round 2 would carry over the state of round 1.
			digestEngine.engineReset();
			digestEngine.engineUpdate(sharedSecretKey, 0,
			sharedSecretKey.length);
			digestEngine.engineUpdate(otherInfoBytes, 0, otherInfoBytes.length);
			digestWork = digestEngine.engineDigest();
			len -= digestLen;
		}
		System.arraycopy(digestWork, 0, key, keyIndex, len);
		return key;
	}
}
