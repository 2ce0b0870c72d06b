package com.rsa.cryptoj.cms;

public final class DebugLog {

    private static boolean debugEnabled = false;

    static {
        // Read once at class load, so later changes to the property have no effect. Only "all" or
        // "certpath", in any case, turns debugging on.
        String dbgVar = System.getProperty("java.security.debug");
        if (dbgVar != null) {
            dbgVar = dbgVar.toLowerCase();
            if (dbgVar.equals("all") || dbgVar.equals("certpath")) {
                debugEnabled = true;
            }
        }
    }

    /**
     * This method returns whether or not logging is enabled.
     *
     * @return Returns true if logging is enabled, false otherwise.
     */
    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * This method allows clients to log a specified <code>String</code> to
     * standard err.
     *
     * @param msg String to be logged.
     */
    public void log(String msg) {
        System.err.println(msg);
    }
}
