/*
 * Holds the mode and role under which FIPS 140 crypto work runs. It wraps a context from the
 * primary provider and, when the native library is loaded, a second context from the secondary
 * provider. Instances come only from the static factories open, openFromFile and withMode. The
 * mode is validated in the constructor and, because only the constructors call setMode, it never
 * changes afterwards, while the role is read from the primary context each time it is asked for.
 * The role checks near the end apply only when the JVM is FIPS 140 compliant at security level 2.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.FIPS140Context;

import java.io.File;

public final class FipsContextState
{
    public static final int MODE_FIPS140 = 0;
    public static final int MODE_NON_FIPS140 = 1;
    public static final int MODE_FIPS140_SSL = 2;

    public static final int ROLE_CRYPTO_OFFICER = 10;
    public static final int ROLE_USER = 11;

    /**
     * Primary-provider context; getRole, and through it every role check and toString, reads the
     * role from here.
     */
    private final FIPS140Context context;
    /**
     * Stays null when the two-argument constructor is used, which open and openFromFile do
     * whenever the native library is not loaded.
     */
    private FIPS140Context secondaryContext;
    private int mode;

    private FipsContextState(int mode, FIPS140Context context)
    {
        super();
        // Validated before any field is assigned, so an invalid mode throws SecurityException and
        // no half-built instance is returned.
        setMode(mode);
        this.context = context;
    }

    private FipsContextState(int mode, FIPS140Context context, FIPS140Context secondaryContext)
    {
        super();
        setMode(mode);
        this.context = context;
        this.secondaryContext = secondaryContext;
    }

    static public FipsContextState open(int mode, int role)
    {
        try
        {
            // The primary context's mode follows the JVM's compliance, not the mode argument: a
            // compliant JVM gets MODE_FIPS140 (0), otherwise MODE_NON_FIPS140 (1). The argument
            // reaches only the secondary context and the returned state.
            FIPS140Context context = FipsProviders.getPrimary().getFIPS140Context(
                JvmSupport.isFips140Compliant()?MODE_FIPS140:MODE_NON_FIPS140, role);
            if (JvmSupport.isNativeLoaded())
            {
                FIPS140Context secondaryContext = FipsProviders.getSecondary().getFIPS140Context(mode, role);
                return new FipsContextState(mode, context,secondaryContext);
            }
            else
            {
                return new FipsContextState(mode, context);
            }
        }
        catch (CryptoException e)
        {
            // Provider failures reach callers as an unchecked SecurityException that wraps the
            // CryptoException.
            throw new SecurityException(e);
        }
    }

    static public FipsContextState openFromFile(int mode, int role, byte[] pbe, File file)
    {
        JvmSupport.requireLevel2();
        // Both contexts are loaded in MODE_FIPS140 from the same pbe and file whatever mode is
        // passed; mode only sets the returned state's own mode.
        FIPS140Context context = FipsProviders.getPrimary().getFIPS140Context(MODE_FIPS140, role, pbe, file);
        if (JvmSupport.isNativeLoaded())
        {
            FIPS140Context secondaryContext = FipsProviders.getSecondary().getFIPS140Context(MODE_FIPS140, role, pbe, file);
            return new FipsContextState(mode, context,secondaryContext);
        }
        else
        {
            return new FipsContextState(mode, context);
        }
    }


    static public FipsContextState withMode(int mode, FipsContextState state)
    {
        // Shares the existing contexts instead of opening new ones; the new mode is validated, so
        // an invalid value throws and the source state is left as it was.
        return new FipsContextState(mode, state.getContext(), state.getSecondaryContext());
    }

    static public String modeName(int mode)
    {
        String ret;

        switch (mode)
        {
            case MODE_NON_FIPS140:
                ret = "NON_FIPS140";
                break;
            case MODE_FIPS140:
                ret = "FIPS140";
                break;
            case MODE_FIPS140_SSL:
                ret = "FIPS140_SSL";
                break;
            default:
                // Unknown values end in an Error here, whereas setMode rejects the same values
                // with SecurityException; because setMode guards every instance, calls from
                // getModeName never reach this branch.
                throw new Error("Invalid State");
        }

        return ret;
    }

    private void setMode(int m)
    {
        switch (m)
        {
            case MODE_NON_FIPS140:
            case MODE_FIPS140:
            case MODE_FIPS140_SSL:
                mode = m;
                break;
            default:
                throw new SecurityException("Invalid mode.");
        }

    }

    public FIPS140Context getContext()
    {
        return context;
    }

    public FIPS140Context getSecondaryContext()
    {
        return secondaryContext;
    }

    public int getMode()
    {
        return mode;
    }

    public int getRole()
    {
        return context.getRole();
    }

    public boolean isFipsMode()
    {
        // True for both MODE_FIPS140 and MODE_FIPS140_SSL.
        return !isNonFips140Mode();
    }

    public boolean isSslMode()
    {
        return mode == MODE_FIPS140_SSL;
    }
    public boolean isDeprecated()
    {
        return false;
    }

    public boolean isNonFips140Mode()
    {
        return mode == MODE_NON_FIPS140;
    }

    public boolean isUserRole()
    {
        return getRole() == ROLE_USER;
    }

    public boolean isCryptoOfficer()
    {
        return getRole() == ROLE_CRYPTO_OFFICER;
    }

    public String getModeName()
    {
        return modeName(mode);
    }

    public void checkUserRole()
    {
        // Outside a compliant JVM at security level 2, every role passes.
        if ( JvmSupport.isFips140Compliant() && JvmSupport.getSecurityLevel() == 2 && !isUserRole())
        {
            throw new SecurityException("For FIPS140 Security Level 2 context must be in user role.");
        }
    }

    /**
     * Static form of checkUserRole that also rejects a null state when the level-2 rule applies,
     * and accepts null when it does not.
     */
    static public void requireUserRole(FipsContextState state)
    {
        if (!JvmSupport.isFips140Compliant() || JvmSupport.getSecurityLevel() != 2)
        {
            return;
        }

        if (state == null || !state.isUserRole())
        {
            throw new SecurityException("For FIPS140 Security Level 2 context must be in user role.");
        }
    }

    @Override
    public String toString()
    {
        String modeName = getModeName();
        // Any role other than ROLE_USER prints as CRYPTO_OFFICER; for example, mode 2 with role 11
        // gives "FIPS140_SSL/USER".
        return modeName + "/" + (getRole() == ROLE_USER? "USER" : "CRYPTO_OFFICER");
    }

}
