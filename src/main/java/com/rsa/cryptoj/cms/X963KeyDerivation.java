package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;

import java.security.NoSuchAlgorithmException;

/*
 * Implementation of ANSI-X9.63-KDF.
 */
public final class X963KeyDerivation {
	private static final String DIGEST_SHA512 = "SHA512";
	private static final String DIGEST_SHA384 = "SHA384";
	private static final String DIGEST_SHA256 = "SHA256";
	private static final String DIGEST_SHA224 = "SHA224";
	private static final String DIGEST_SHA1 = "SHA1";
	private static final String ERR_NULL_DIGEST = "Digest algorithm cannot be null.";
	private static final String ERR_UNSUPPORTED_DIGEST = "Unsupported digest algorithm for ANSI-X9.63-KDF.";

	private X963KeyDerivation() {
	//no op 
	}
	
	/**
	 * Derives a session key of the specified length from the provided input arguments.
	 * @param zz meant to be a shared secret, such as one generated from an Elliptic Curve Diffie-Hellman
	 * @param keyInfo any additional (optional) parameters to aid in the key derivation
	 * @param reqLen length of the session to produce
	 * @param hashAlg the cryptographic hash function to use for the operation
	 * @param p a valid Security Provider Services object
	 * @return the derived key material
	 */
	public static byte[] deriveKey(byte[] zz, byte[] keyInfo, int reqLen, AlgorithmOid hashAlg, ProviderConfig p) throws CMSException {
				
		// A null zz or keyInfo is not checked and fails later with NullPointerException.
		if(hashAlg == null){
			throw new CMSException(ERR_NULL_DIGEST);
		}
		
		String digestName;
		
		if(hashAlg.equals(AlgorithmOid.SHA1)){
			digestName = DIGEST_SHA1;
		}
		else if(hashAlg.equals(AlgorithmOid.SHA224)){
			digestName = DIGEST_SHA224;
		}
		else if(hashAlg.equals(AlgorithmOid.SHA256)){
			digestName = DIGEST_SHA256;
		}
		else if(hashAlg.equals(AlgorithmOid.SHA384)){
			digestName = DIGEST_SHA384;
		}
		else if(hashAlg.equals(AlgorithmOid.SHA512)){
			digestName = DIGEST_SHA512;
		}
		else{
			throw new CMSException(ERR_UNSUPPORTED_DIGEST);
		}
		
		//1. Getting the digest.
		CryptoMessageDigest digest;
		
		try {
			 // Any provider lookup failure is reported as a CMSException carrying only the message
			 // text.
			 digest = ServiceFactories.createMessageDigest(digestName, p, ArrayServices.allServices);
		} catch (NoSuchAlgorithmException e) {
			throw new CMSException(e.getMessage());
		}
		
		//2. Resetting to make it blank.
		digest.engineReset();

		//Algorithm requires counter to be 4 octets long.
		byte[] counter = new byte[4];
		// The counter is a big-endian 32-bit value starting at 1.
		counter[3] = (byte)0x01;
		
		// reqLen sets the output size; a negative value fails when this array is created.
		byte[] result = new byte[reqLen];
		
		int l = zz.length;
		int oLen = keyInfo.length;
		
		/*
		 * 3. DerivedKeyMaterial = DigestAlgorithm(ZZ || Counter || OpenData)
		 */
		digest.engineUpdate(zz, 0, l);
		digest.engineUpdate(counter, 0, counter.length);
		digest.engineUpdate(keyInfo, 0, oLen);
		// digest consist of hash(ZZ || Counter || OpenData)
		byte[] digestArr = digest.engineDigest();		
		int dLen = digestArr.length;

		//DerivedKeyMaterial = DigestAlgorithm(ZZ || Counter || OpenData)  || DigestAlgorithm(ZZ || (Counter+1) || OpenData)
		if (reqLen > dLen) {
			// Only the low byte changes, which covers counter values 1 and 2.
			counter[3] = (byte)0x02;
			digest.engineReset();
			digest.engineUpdate(zz, 0, l);
			digest.engineUpdate(counter, 0, counter.length);
			digest.engineUpdate(keyInfo, 0, oLen);
			// digestArr2 now consists of digest = hash(ZZ || (Counter+1) || OpenData)
			byte[] digestArr2 = digest.engineDigest();
			// copy key into result array
			System.arraycopy(digestArr, 0, result, 0, dLen);
			// copy fillup into result array
			System.arraycopy(digestArr2, 0, result, dLen, reqLen - dLen);
		} else {
			// copy fillup into result array
			System.arraycopy(digestArr, 0, result, 0, reqLen);
		}
		return result;
	}		
}
