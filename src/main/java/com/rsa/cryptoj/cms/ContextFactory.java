/*
 * Holds one process-wide FIPS140 context that is created at class load and can be swapped with
 * setCurrent. Reads are refused while the preferred module runs at security level 2, where no
 * default is created.
 */
package com.rsa.cryptoj.cms;

public class ContextFactory {


    private static FipsContextState current = createDefault();

    public static synchronized FipsContextState getCurrent() {
        // The level is read from the preferred provider at each call, not from the configuration
        // used at load time.
        if (FipsProviders.getPreferred().getSecurityLevel() == 2) {
            throw new SecurityException("Cannot use a global FIPS140 context in level 2 authentication mode.");
        }
        return current;
    }


    public static synchronized void setCurrent(FipsContextState state) {
        current = state;
    }


    /**
     * Runs once, from the static initializer.
     */
    private static FipsContextState createDefault() {
        // No global context is created in security level 2.
        if (FipsConfig.getSecurityLevel() == 2) {
            return null;
        }

        return FipsContextState.open(FipsConfig.getInitialMode(), 11);
    }


}
