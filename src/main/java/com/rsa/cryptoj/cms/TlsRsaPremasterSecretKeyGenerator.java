/*
 * KeyGeneratorSpi that produces the 48-byte RSA premaster secret for TLS. Initialization accepts
 * only the JDK's internal TlsRsaPremasterSecretParameterSpec, the IBM or Sun class depending on
 * the JVM. It reads that spec's versions and optional encoded secret by reflection into a
 * TlsRsaPremasterSecretSpec. Key generation then returns that encoded secret, or random bytes
 * stamped with the version. The other init forms throw, and generating before a successful init
 * throws IllegalStateException.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.SecureRandom;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.PrivilegedAction;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class TlsRsaPremasterSecretKeyGenerator extends KeyGeneratorSpi {
    private static final String INIT_ERROR_MESSAGE = "TlsRsaPremasterSecretGenerator must be initialized using a TlsRsaPremasterSecretParameterSpec.";
    private static final String ALGORITHM_NAME = "TlsRsaPremasterSecret";
    private static final int SECRET_LENGTH = 48;
    /**
     * Set through setSpec only after all reflective reads in validateSpec succeed.
     */
    private TlsRsaPremasterSecretSpec spec;
    /**
     * Becomes true only in the spec-based engineInit, after validation passes.
     */
    private boolean initialized;
    private SecureRandom random;
    private final ProviderConfig config;
    private final List<ProviderMode> modes;

    public TlsRsaPremasterSecretKeyGenerator(ProviderConfig config, List<ProviderMode> modes) {
        this.config = config;
        this.modes = modes;
    }

    private void validateSpec(final AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        Class<?> specClass;
        try {
            // The spec class is looked up by name at runtime; if the current JVM lacks it, no
            // parameter can pass.
            specClass = Class.forName(ArrayUtil.isIbmJvm() ? "ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec" : "sun.security.internal.spec.TlsRsaPremasterSecretParameterSpec");
        } catch (ClassNotFoundException e) {
            throw new InvalidAlgorithmParameterException("TlsRsaPremasterSecretGenerator must be initialized using a TlsRsaPremasterSecretParameterSpec.");
        }

        if(!specClass.isInstance(spec)) {
            throw new InvalidAlgorithmParameterException("TlsRsaPremasterSecretGenerator must be initialized using a TlsRsaPremasterSecretParameterSpec.");
        } else {
            // The JDK spec class is only reachable through reflection; any failure is reported as an exception object
            Object exception = AccessController.doPrivileged(new PrivilegedAction<Object>() {
                @Override
                public Object run() {
                    try {
                        // Methods are found by name among the declared methods. A missing
                        // getMajorVersion or getMinorVersion leaves a null method, whose invoke
                        // raises NullPointerException, and that becomes the returned exception.
                        Method[] methods = specClass.getDeclaredMethods();

                        Method majorMethod = null;
                        for(int i = 0; i < methods.length; ++i) {
                            if(methods[i].getName().equals("getMajorVersion")) {
                                majorMethod = methods[i];
                                break;
                            }
                        }

                        int major = ((Integer)majorMethod.invoke(spec, new Object[0])).intValue();

                        Method minorMethod = null;
                        for(int i = 0; i < methods.length; ++i) {
                            if(methods[i].getName().equals("getMinorVersion")) {
                                minorMethod = methods[i];
                                break;
                            }
                        }

                        int minor = ((Integer)minorMethod.invoke(spec, new Object[0])).intValue();

                        Method encodedSecretMethod = null;
                        for(int i = 0; i < methods.length; ++i) {
                            if(methods[i].getName().equals("getEncodedSecret")) {
                                encodedSecretMethod = methods[i];
                                break;
                            }
                        }

                        // getEncodedSecret is optional: when the spec class has no such method the
                        // secret stays null, and engineGenerateKey then makes a random one.
                        byte[] encodedSecret = (byte[])null;
                        if(encodedSecretMethod != null) {
                            encodedSecret = (byte[])encodedSecretMethod.invoke(spec, new Object[0]);
                        }

                        // TlsRsaPremasterSecretSpec rejects a secret that is not exactly 48 bytes
                        // with IllegalArgumentException. The last catch turns that into the
                        // returned exception, so setSpec is not reached with such input.
                        TlsRsaPremasterSecretKeyGenerator.this.setSpec(new TlsRsaPremasterSecretSpec(major, minor, encodedSecret));
                        // PrivilegedAction.run cannot throw checked exceptions, so null signals
                        // success and failures come back as a value, thrown once doPrivileged
                        // returns.
                        return null;
                    } catch (IllegalAccessException e) {
                        return new InvalidAlgorithmParameterException("TlsRsaPremasterSecretGenerator must be initialized using a TlsRsaPremasterSecretParameterSpec.");
                    } catch (InvocationTargetException e) {
                        return new InvalidAlgorithmParameterException("TlsRsaPremasterSecretGenerator must be initialized using a TlsRsaPremasterSecretParameterSpec.");
                    } catch (NullPointerException e) {
                        return new InvalidAlgorithmParameterException("TlsRsaPremasterSecretGenerator must be initialized using a TlsRsaPremasterSecretParameterSpec.");
                    } catch (Exception e) {
                        return new InvalidAlgorithmParameterException("TlsRsaPremasterSecretGenerator must be initialized using a TlsRsaPremasterSecretParameterSpec.");
                    }
                }
            });
            if(exception != null) {
                throw (InvalidAlgorithmParameterException)exception;
            }
        }
    }

    void setSpec(TlsRsaPremasterSecretSpec spec) {
        this.spec = spec;
    }

    @Override
    protected SecretKey engineGenerateKey() {
        if(!this.initialized) {
            throw new IllegalStateException("TlsRsaPremasterSecretGenerator must be initialized using a TlsRsaPremasterSecretParameterSpec.");
        } else {
            // The getter returns a copy, so each generated key gets its own array.
            byte[] src = this.spec.getEncodedSecret();
            if(src == null) {
                // For example, with major 3 and minor 3, bytes 0 and 1 become 3 and 3, and the
                // other 46 bytes stay random.
                src = new byte[48];
                ByteConverter.checkRandom(this.random);
                this.random.nextBytes(src);
                src[0] = (byte)this.spec.getMajorVersion();
                src[1] = (byte)this.spec.getMinorVersion();
            }

            return new SecretKeySpec(src, "TlsRsaPremasterSecret");
        }
    }

    @Override
    protected void engineInit(int i, java.security.SecureRandom secureRandom) {
        throw new InvalidParameterException("TlsRsaPremasterSecretGenerator must be initialized using a TlsRsaPremasterSecretParameterSpec.");
    }

    @Override
    protected void engineInit(java.security.SecureRandom secureRandom) {
        throw new InvalidParameterException("TlsRsaPremasterSecretGenerator must be initialized using a TlsRsaPremasterSecretParameterSpec.");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec algorithmParameterSpec, java.security.SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
        // A KeyAgreementParams argument is accepted without effect: initialized is left unchanged,
        // so a generator not yet initialized still refuses to generate.
        if(algorithmParameterSpec instanceof KeyAgreementParams) {
            ;
        } else {
            this.validateSpec(algorithmParameterSpec);
            // The caller's SecureRandom is wrapped with the provider config and is used only when
            // no encoded secret was given.
            this.random = RandomSource.wrap(secureRandom, this.config);
            this.initialized = true;
        }
    }
}
