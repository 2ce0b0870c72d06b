/*
 * Turns a requested algorithm into a crypto object by walking a caller-ordered list of device
 * types. For each type it asks ModuleFactory for that type's module under the given FIPS context,
 * and it returns the first object a module can build. Ten of the creators catch
 * NoSuchAlgorithmException and ModuleException and move on to the next device. createInputParams,
 * createPasswordKey, createSecretKey and getModuleOperations instead use the first device only and
 * let its failures propagate. When no listed device yields the object, or the list is empty, a
 * SecurityException is thrown. Several creators also report the serving module through element 0
 * of a caller-supplied array.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KDF;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.MAC;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.ModuleOperations;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.Signature;
import com.rsa.crypto.SymmCipher;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Creates crypto objects from the first device in the given list that supports
 * the requested algorithm.
 */
public final class KeyAgreementFactory
{
    /**
     * Prefix of every SecurityException message here; creators that take an algorithm name append
     * it, and the three that do not take one throw the prefix alone.
     */
    private static final String NOT_SUPPORTED = "Algorithm not supported on any devices: ";

    private KeyAgreementFactory()
    {
    }

    /**
     * Only the first device type is consulted, because the loop body returns on its first pass.
     * Later entries are never tried, and any exception from ModuleFactory or the module escapes
     * unchanged. Only an empty list reaches the SecurityException.
     */
    public static AlgInputParams createInputParams(FipsContextState fipsContext, final List<DeviceType> devices)
    {
        for (DeviceType deviceType : devices)
        {
            final CryptoModule module = ModuleFactory.getModuleFor(fipsContext, deviceType);
            return module.newAlgInputParams();
        }

        throw new SecurityException(NOT_SUPPORTED);
    }

    /**
     * A device that lacks the digest (NoSuchAlgorithmException) or raises ModuleException is
     * skipped. For example, with [A, B] where A has no such digest, B's digester is returned; if
     * neither has it, the SecurityException names the algorithm.
     */
    public static MessageDigest createMessageDigest(final String algorithm, FipsContextState fipsContext, final List<DeviceType> devices)
    {
        for (final DeviceType any : devices)
        {
            try
            {
                CryptoModule cm = ModuleFactory.getModuleFor(fipsContext, any);
                MessageDigest digester = cm.newMessageDigest(algorithm);
                return digester;
            }
            catch (NoSuchAlgorithmException x)
            {
            }
            catch (ModuleException x)
            {
            }
        }

        throw new SecurityException(NOT_SUPPORTED + algorithm);
    }

    /**
     * Same first-device-only pattern as createInputParams: nChars characters of numericPassword
     * starting at from go to that module's key builder, with no fallback to later devices.
     */
    public static PasswordKey createPasswordKey(final char[] numericPassword, final int from, final int nChars, FipsContextState fipsContext, final List<DeviceType> devices)
    {
        for (DeviceType dt : devices)
        {
            CryptoModule cm = ModuleFactory.getModuleFor(fipsContext, dt);
            return cm.getKeyBuilder().newPasswordKey(numericPassword, from, nChars);
        }

        throw new SecurityException(NOT_SUPPORTED);
    }

    /**
     * First-device-only as well; key, offset, nBits and algorithm are passed straight to the first
     * module's key builder, and its exceptions propagate.
     */
    public static SecretKey createSecretKey(final String algorithm, final byte[] key, final int offset, final int nBits, FipsContextState fipsContext, final List<DeviceType> devices)
    {
        for (DeviceType dt : devices)
        {
            CryptoModule cm = ModuleFactory.getModuleFor(fipsContext, dt);
            SecretKey sk = cm.getKeyBuilder().newSecretKey(key, offset, nBits, algorithm);
            return sk;
        }

        throw new SecurityException(NOT_SUPPORTED + algorithm);
    }

    /**
     * Walks the devices like createMessageDigest, but also records the serving module in
     * moduleHolder[0]. The holder must therefore be non-null with at least one slot: a null holder
     * throws NullPointerException inside the try, and that exception is not caught.
     */
    public static com.rsa.crypto.SecureRandom createSecureRandom(final String algorithm, FipsContextState fipsContext, final List<DeviceType> devices, final CryptoModule[] moduleHolder)
    {
        for (DeviceType dt : devices)
        {
            try
            {
                CryptoModule cm = ModuleFactory.getModuleFor(fipsContext, dt);
                com.rsa.crypto.SecureRandom r = cm.newSecureRandom(algorithm);
                // The module is recorded before any wrapping, so the holder names the module that
                // built the unwrapped generator.
                moduleHolder[0] = cm;
                // Generators from the UNWRAPPED_RANDOM device are returned exactly as the module
                // created them.
                if (dt != DeviceType.UNWRAPPED_RANDOM)
                {
                    // For other devices the algorithm is matched case-insensitively: FIPS186Random
                    // gets Fips186RandomWrapper, RNG is left bare, and any other name gets
                    // RandomWrapper.
                    if (algorithm.equalsIgnoreCase("FIPS186Random"))
                    {
                        r = ByteConverter.Fips186RandomWrapper.wrap(r);
                    }
                    else
                    {
                        if (algorithm.equalsIgnoreCase("RNG"))
                        {
                            // RNG output is used without a wrapper.
                        }
                        else
                        {
                            r = ByteConverter.RandomWrapper.wrap(r);
                        }
                    }
                }
                return r;
            }
            catch (NoSuchAlgorithmException x)
            {
            }
            catch (ModuleException x)
            {
            }
        }

        throw new SecurityException(NOT_SUPPORTED + algorithm);
    }

    /**
     * Builds a fixed-size, one-element list holding the module's own device type, in the form the
     * create methods here accept.
     */
    public static List<DeviceType> getDeviceTypeList(final CryptoModule module)
    {
        DeviceType deviceType;
        try
        {
            deviceType = DeviceType.fromDeviceType(module.getDeviceType());
        }
        catch (DeviceTypeException x)
        {
            // The unrecognised type is reported as SecurityException rather than
            // DeviceTypeException; getDeviceType is called a second time to build the message.
            throw new SecurityException("Unknown device type: " + module.getDeviceType());
        }
        return Arrays.asList(deviceType);
    }

    /**
     * Same skip-on-failure walk as createMessageDigest; the serving module is not reported.
     */
    public static MAC createMac(final String algorithm, FipsContextState fipsContext, final List<DeviceType> devices)
    {
        for (DeviceType dt : devices)
        {
            try
            {
                CryptoModule cm = ModuleFactory.getModuleFor(fipsContext, dt);
                MAC macer = cm.newMAC(algorithm);
                return macer;
            }
            catch (NoSuchAlgorithmException x)
            {
            }
            catch (ModuleException x)
            {
            }
        }

        throw new SecurityException(NOT_SUPPORTED + algorithm);
    }

    /**
     * First-device-only, like createInputParams; an empty list is the only way to reach the
     * SecurityException.
     */
    public static ModuleOperations getModuleOperations(FipsContextState fipsContext, List<DeviceType> devices)
    {
        for (DeviceType dt : devices)
        {
            CryptoModule cm = ModuleFactory.getModuleFor(fipsContext, dt);
            return cm.getModuleOperations();
        }

        throw new SecurityException(NOT_SUPPORTED);
    }

    /**
     * Listed devices are tried first; if none yields the signature, the block below may still
     * serve the request. On success moduleHolder[0] is set, so the holder must be non-null.
     */
    public static Signature createSignature(final String algorithm, FipsContextState fipsContext, final List<DeviceType> devices,
            final CryptoModule[] moduleHolder)
    {
        for (DeviceType dt : devices)
        {
            try
            {
                CryptoModule cm = ModuleFactory.getModuleFor(fipsContext, dt);
                Signature s = cm.newSignature(algorithm);
                moduleHolder[0] = cm;
                return s;
            }
            catch (NoSuchAlgorithmException x)
            {
            }
            catch (ModuleException x)
            {
            }
        }

        // MD5/RSA may fall back to the standard device when it is not in the list
        if (FipsConfig.isNativeLoaded() && FipsConfig.isFips140Compliant() && "MD5/RSA".equalsIgnoreCase(algorithm) && !devices.contains(DeviceType.STANDARD)
                && SunJceCallerCheck.isCalledFromJce())
        {
            // Beyond the algorithm check, this block runs only when native code is loaded, FIPS
            // 140 compliant mode is on, and SunJceCallerCheck reports a JCE caller. STANDARD must
            // also be absent from the list, so it has not already been tried. Failures from
            // STANDARD are swallowed and end in the SecurityException below.
            try
            {
                CryptoModule standard = ModuleFactory.getModuleFor(fipsContext, DeviceType.STANDARD);
                Signature s = standard.newSignature(algorithm);
                moduleHolder[0] = standard;
                return s;
            }
            catch (NoSuchAlgorithmException x)
            {
            }
            catch (ModuleException x)
            {
            }
        }

        throw new SecurityException(NOT_SUPPORTED + algorithm);
    }

    /**
     * Skip-on-failure walk that stores the serving module in moduleHolder[0]; a null holder throws
     * an uncaught NullPointerException.
     */
    public static AlgParamGenerator createAlgParamGenerator(final String algorithm, FipsContextState fipsContext, final List<DeviceType> devices,
            final CryptoModule[] moduleHolder)
    {
        for (DeviceType dt : devices)
        {
            try
            {
                CryptoModule cm = ModuleFactory.getModuleFor(fipsContext, dt);
                AlgParamGenerator algGenr = cm.newAlgParamGenerator(algorithm);
                moduleHolder[0] = cm;
                return algGenr;
            }
            catch (NoSuchAlgorithmException x)
            {
            }
            catch (ModuleException x)
            {
            }
        }

        throw new SecurityException(NOT_SUPPORTED + algorithm);
    }

    /**
     * Unlike most creators here, this method accepts a null or zero-length holder.
     */
    public static SymmCipher createSymmetricCipher(final String algorithm, FipsContextState fipsContext, final List<DeviceType> devices, final CryptoModule[] moduleHolder)
    {
        for (DeviceType dt : devices)
        {
            try
            {
                CryptoModule cm = ModuleFactory.getModuleFor(fipsContext, dt);
                // The holder is written before the cipher is created. A later device that succeeds
                // overwrites it.
                if ((moduleHolder != null) && (moduleHolder.length > 0))
                {
                    moduleHolder[0] = cm;
                }
                return cm.newSymmetricCipher(algorithm);

            }
            catch (NoSuchAlgorithmException x)
            {
            }
            catch (ModuleException x)
            {
            }
        }

        throw new SecurityException(NOT_SUPPORTED + algorithm);
    }

    /**
     * Also accepts a null or empty holder; the module is stored only after the cipher has been
     * built.
     */
    public static Cipher createKeyWrapCipher(final String algorithm, FipsContextState fipsContext, final List<DeviceType> devices, final CryptoModule[] moduleHolder)
    {
        for (DeviceType t : devices)
        {
            try
            {
                CryptoModule m = ModuleFactory.getModuleFor(fipsContext, t);
                Cipher c = m.newKeyWrapCipher(algorithm);
                if ((moduleHolder != null) && (moduleHolder.length > 0))
                    moduleHolder[0] = m;
                return c;
            }
            catch (NoSuchAlgorithmException x)
            {
            }
            catch (ModuleException x)
            {
            }
        }

        throw new SecurityException(NOT_SUPPORTED + algorithm);
    }

    /**
     * Accepts a null holder but not an empty one: a zero-length array throws
     * ArrayIndexOutOfBoundsException, which none of the catch clauses handle.
     */
    public static Cipher createAsymmetricCipher(final String algorithm, FipsContextState fipsContext, final List<DeviceType> devices, final CryptoModule[] moduleHolder)
    {
        for (DeviceType dt : devices)
        {
            try
            {
                CryptoModule cm = ModuleFactory.getModuleFor(fipsContext, dt);
                Cipher c = cm.newAsymmetricCipher(algorithm);
                if (moduleHolder != null)
                {
                    moduleHolder[0] = cm;
                }
                return c;
            }
            catch (NoSuchAlgorithmException x)
            {
            }
            catch (ModuleException x)
            {
            }
        }

        throw new SecurityException(NOT_SUPPORTED + algorithm);
    }

    /**
     * Requires a non-null holder with at least one slot; it receives the module that built the
     * agreement.
     */
    public static KeyAgreement createKeyAgreement(final String algorithm, FipsContextState fipsContext, final List<DeviceType> devices, final CryptoModule[] moduleHolder)
    {
        for (DeviceType dt : devices)
        {
            try
            {
                CryptoModule cm = ModuleFactory.getModuleFor(fipsContext, dt);
                KeyAgreement agreement = cm.newKeyAgreement(algorithm);
                moduleHolder[0] = cm;
                return agreement;
            }
            catch (NoSuchAlgorithmException x)
            {
            }
            catch (ModuleException x)
            {
            }
        }

        throw new SecurityException(NOT_SUPPORTED + algorithm);
    }

    /**
     * Same contract as createKeyAgreement: the holder must be non-null with at least one slot, and
     * it receives the module that built the KDF.
     */
    public static KDF createKdf(final String algorithm, FipsContextState fipsContext, final List<DeviceType> devices, final CryptoModule[] moduleHolder)
    {
        for (DeviceType dt : devices)
        {
            try
            {
                CryptoModule cm = ModuleFactory.getModuleFor(fipsContext, dt);
                KDF kdfer = cm.newKDF(algorithm);
                moduleHolder[0] = cm;
                return kdfer;
            }
            catch (NoSuchAlgorithmException x)
            {
            }
            catch (ModuleException x)
            {
            }
        }

        throw new SecurityException(NOT_SUPPORTED + algorithm);
    }
}
