/*
 * Signature engine that hashes the message with MD5 and SHA-1 side by side and signs or verifies
 * their 36-byte concatenation with a NoneWithRsa signer. Init resets both digests before
 * initializing the RSA signer, and each update feeds identical bytes to both digests. Sign or
 * verify finishes both digests and hands the block to the RSA signer. String-keyed parameters are
 * not supported.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.MessageDigest;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.List;

public class CombinedDigestSignature
extends SignatureSpi {
    private static final String MD5_SHA1_PREFIX_UNSUPPORTED_MSG = "JSAFE provider does not support deprecated methods.";
    /**
     * Both digests see exactly the same input and are read out only in computeDigestBlock.
     */
    private final MessageDigest sha1Digest;
    private final MessageDigest md5Digest;
    private final RsaSignature rsaSigner;

    public CombinedDigestSignature(FipsContextState fipsContextState, List<DeviceType> forceDeviceType) {
        this.sha1Digest = CryptoFactory.createMessageDigest((String)"SHA1", (FipsContextState)fipsContextState, forceDeviceType);
        this.md5Digest = CryptoFactory.createMessageDigest((String)"MD5", (FipsContextState)fipsContextState, forceDeviceType);
        this.rsaSigner = new RsaSignature.NoneWithRsa(fipsContextState, forceDeviceType, null);
    }

    // MD5 digest (16 bytes) followed by SHA-1 digest (20 bytes)
    private byte[] computeDigestBlock() {
        byte[] digestBlock = new byte[36];
        this.md5Digest.digest(digestBlock, 0);
        this.sha1Digest.digest(digestBlock, 16);
        return digestBlock;
    }

    @Override
    protected Object engineGetParameter(String param) {
        // Getting or setting a parameter always throws InvalidParameterException.
        throw new InvalidParameterException(MD5_SHA1_PREFIX_UNSUPPORTED_MSG);
    }

    @Override
    public void engineInitSign(PrivateKey key) throws InvalidKeyException {
        this.engineInitSign(key, null);
    }

    @Override
    public void engineInitSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
        // Resetting here drops any data fed before init, so a signature covers only updates made
        // after it.
        this.sha1Digest.reset();
        this.md5Digest.reset();
        this.rsaSigner.engineInitSign(key, random);
    }

    @Override
    public void engineInitVerify(PublicKey key) throws InvalidKeyException {
        this.sha1Digest.reset();
        this.md5Digest.reset();
        this.rsaSigner.engineInitVerify(key);
    }

    @Override
    protected void engineSetParameter(String param, Object value) {
        throw new InvalidParameterException(MD5_SHA1_PREFIX_UNSUPPORTED_MSG);
    }

    @Override
    public byte[] engineSign() throws SignatureException {
        // The RSA signer receives only this block, never the message itself.
        byte[] digest = this.computeDigestBlock();
        this.rsaSigner.engineUpdate(digest, 0, digest.length);
        return this.rsaSigner.engineSign();
    }

    @Override
    public void engineUpdate(byte update) {
        // Routes the single byte through the array path so both digests stay in step.
        this.engineUpdate(new byte[]{update}, 0, 1);
    }

    @Override
    public void engineUpdate(byte[] update, int offset, int length) {
        this.md5Digest.update(update, offset, length);
        this.sha1Digest.update(update, offset, length);
    }

    @Override
    public boolean engineVerify(byte[] sigBytes) throws SignatureException {
        // Recomputes the block from the data seen since init and passes it to the RSA signer,
        // along with sigBytes.
        byte[] digest = this.computeDigestBlock();
        this.rsaSigner.engineUpdate(digest, 0, digest.length);
        return this.rsaSigner.engineVerify(sigBytes);
    }
}
