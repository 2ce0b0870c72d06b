/*
 * Derives TLS 1.2 PRF output from the initialized parameters: the secret, the UTF-8 label, the
 * seed, the output length and the PRF hash. The PRF is computed for protocol version 771, and the
 * output bytes are returned as a "TlsPrf" secret key.
 */
package com.rsa.cryptoj.cms;

import java.io.UnsupportedEncodingException;
import java.security.ProviderException;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Tls12PrfKeyGenerator extends TlsPrfKeyGenerator {
    public Tls12PrfKeyGenerator(FipsContextState ctx, List<DeviceType> type){
        super(ctx, type);
    }

    protected SecretKey engineGenerateKey() {
        if (!this.initialized) {
            throw new IllegalStateException("TlsPrfGenerator must be initialized using a TlsPrfParameterSpec.");
        }
        try
        {
            SecretKey secret = this.params.getSecret();
            // A null secret is passed to computePrf as null rather than as an empty array.
            byte[] encodedSecret = secret != null ? secret.getEncoded() : null;

            // The output length is given in bytes and converted to bits for computePrf; for
            // example, 48 bytes becomes 384.
            byte[] encodedSeed = this.params.getLabel().getBytes("UTF8");
            // 771 is the TLS 1.2 protocol version (0x0303).
            byte[] prf = TlsPrfUtil.computePrf(this.params.getOutputLength() * 8, encodedSecret, encodedSeed, this.params.getSeed(), 771, this.params.getPrfHashAlg(), this.provider, providers);
            return new SecretKeySpec(prf, "TlsPrf");
        }
        catch (UnsupportedEncodingException e) {
            // Reached only if UTF-8 is unsupported; it is rethrown as the unchecked
            // ProviderException.
            throw new ProviderException("Could not generate PRF.");
        }
    }
}
