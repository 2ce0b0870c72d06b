/*
 * Protects CMP messages with a signature. protect signs the bytes with the private key and the
 * message context's random source, and verify checks a signature with the public key.
 * getAlgorithmIdentifier names the same algorithm for the protection header. Both operations build
 * a new signature service from the context's provider configuration on every call, so no signing
 * state is kept between calls.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.cmp.CMPException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Implementation of the ProtectionStrategy used to protect and verify signatures.
 */
class SignatureProtection implements ProtectionStrategy{
	String algorithm;
	private final PrivateKey privateKey;
	private final PublicKey publicKey;
	private final AbstractCmpMessage context;
	
	/**
	 * Constructs a new SignatureProtection object using the provided private and public keys.
	 */
	SignatureProtection(final AbstractCmpMessage context, String algorithm, PrivateKey privateKey, PublicKey publicKey){
		this.context = context;
		this.algorithm = algorithm;
		this.privateKey = privateKey;
		this.publicKey = publicKey;
	}
	
	/**
	 * Generates an AlgorithmIdentifier based on the algorithm used.
	 */
	@Override
	public Asn1Node getAlgorithmIdentifier() {
		return new AlgorithmIdentifier(AlgorithmOids.fromName(algorithm)).toAsn1();
	}

	/**
	 * Signs the request and returns the signature bytes.
	 */
	@Override
	public byte[] protect(byte[] bytes) {
		byte[] signature = null;
		CryptoSignature signer = null;
		
		try{
			
			// The signer is created per call, and the finally block destroys it even when signing
			// throws.
			signer = ServiceFactories.createSignature(algorithm, context.providerConfig, ArrayServices.allServices);
			signer.initSign(privateKey, context.random);
			signer.update(bytes);
			signature = signer.sign();
			
		}
		catch(NoSuchAlgorithmException ex){
			throw new CMPException("Error signing request.", ex);
		}
		catch(SignatureException ex){
			throw new CMPException("Error signing request.", ex);
		}
		catch(InvalidKeyException ex){
			throw new CMPException("Error signing request.", ex);
		}
		finally{
			if (signer != null){
				signer.destroy();
			}
		}
		
		return signature;
	}

	/**
	 * Verifies the provided data using a Signature.
	 */
	@Override
	public boolean verify(byte[] bytes, byte[] protection) {
		try{
			// verify returns false for a well-formed signature that does not match; provider, key
			// or malformed-signature errors surface as CMPException instead.
			Signature sig = ServiceFactories.createSignature(algorithm, context.providerConfig, ArrayServices.allServices);
			sig.initVerify(this.publicKey);
			sig.update(bytes);
			return sig.verify(protection);
		}
		catch(NoSuchAlgorithmException ex){
			throw new CMPException("Error signing request.", ex);
		}
		catch(SignatureException ex){
			throw new CMPException("Error signing request.", ex);
		}
		catch(InvalidKeyException ex){
			throw new CMPException("Error signing request.", ex);
		}
	}	
}
