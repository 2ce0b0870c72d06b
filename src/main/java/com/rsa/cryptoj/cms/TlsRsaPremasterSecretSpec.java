/*
 * Parameter spec carrying the version numbers for a TLS RSA premaster secret and, optionally, a
 * preset 48-byte secret. Both versions pass through TlsVersionCheck.validate, and its result is
 * stored. The secret is copied on the way in and on the way out, so neither side can change the
 * other's array.
 */
package com.rsa.cryptoj.cms;

import java.security.spec.AlgorithmParameterSpec;

public class TlsRsaPremasterSecretSpec implements AlgorithmParameterSpec {
    private static final String SECRET_LENGTH_MESSAGE = "Encoded secret is not exactly 48 bytes.";
    private final int majorVersion;
    private final int minorVersion;
    private final byte[] encodedSecret;

    public TlsRsaPremasterSecretSpec(int majorVersion, int minorVersion) {
        this.majorVersion = TlsVersionCheck.validate(majorVersion);
        this.minorVersion = TlsVersionCheck.validate(minorVersion);
        this.encodedSecret = null;
    }

    /**
     * A null secret is allowed and makes the generator produce a random one; any other length, for
     * example 47 bytes, throws IllegalArgumentException.
     */
    public TlsRsaPremasterSecretSpec(int majorVersion, int minorVersion, byte[] encodedSecret) {
        this.majorVersion = TlsVersionCheck.validate(majorVersion);
        this.minorVersion = TlsVersionCheck.validate(minorVersion);
        if(encodedSecret != null) {
            if(encodedSecret.length != 48) {
                throw new IllegalArgumentException("Encoded secret is not exactly 48 bytes.");
            }

            this.encodedSecret = (byte[])encodedSecret.clone();
        } else {
            this.encodedSecret = null;
        }

    }

    public int getMajorVersion() {
        return this.majorVersion;
    }

    public int getMinorVersion() {
        return this.minorVersion;
    }

    public byte[] getEncodedSecret() {
        return this.encodedSecret == null?null:(byte[])this.encodedSecret.clone();
    }
}
