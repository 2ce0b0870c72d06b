/*
 * Tests whether a crypto module is a com.rsa.crypto.ncm.b_2, and compares two such modules by the
 * int each returns from a().
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;

/**
 * Checks on native crypto modules.
 */
public final class ModuleChecks
{
    private ModuleChecks()
    {
    }

    public static boolean isNcmModule(final CryptoModule cm)
    {
        return cm instanceof com.rsa.crypto.ncm.b_2;
    }


    /**
     * Both arguments must already pass isNcmModule; otherwise the cast throws ClassCastException,
     * and a null argument throws NullPointerException.
     */
    public static boolean sameNcmType(final CryptoModule one, final CryptoModule two)
    {
        final int t1 = ((com.rsa.crypto.ncm.b_2)one).a();
        final int t2 = ((com.rsa.crypto.ncm.b_2)two).a();
        return (t1 == t2);
    }

}
