package com.rsa.cryptoj.cms;

import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides operations to determine if the JCE is installed
 * properly (with unlimited policy files).
 */
public class JceSupport {
    /**
     * Null means not yet probed; access goes only through the synchronized accessor.
     */
    private static Boolean cachedAvailable = null;
    
    /**
     * Returns true if the JCE is available and the policy files
     * are set for unlimited crypto. The result is cached.
     */
    public synchronized static boolean isJceAvailable() {
        if (cachedAvailable == null) {
            cachedAvailable = probeJce();
        }
        return cachedAvailable;
    }

    /**
     * Returns false only when a 32-byte AES key is refused, which marks a limited policy. Any
     * other failure throws SecurityException, and that result is not cached, so a later call
     * probes again.
     */
    private static boolean probeJce() {
        com.rsa.jsafe.provider.DefaultProvider prov = new com.rsa.jsafe.provider.DefaultProvider();
        boolean returnValue = true;
        try {
            Cipher cipher = Cipher.getInstance("AES", prov);
            SecretKeySpec key = new SecretKeySpec(new byte[32], "AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
        }
        catch (InvalidKeyException e) {
            returnValue = false;
        } catch (Exception e) {
        	// raise a security exception
        	throw new SecurityException("JCE is not installed properly", e);
        }
        return returnValue;
    }
}
