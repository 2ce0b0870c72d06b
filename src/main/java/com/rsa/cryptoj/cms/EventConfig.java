/*
 * Holds the global crypto-object event listener, either set directly or created lazily, once, from
 * the configured event handler name. All access is synchronized on the class.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.log.CryptoObjectEventListener;
import com.rsa.jsafe.log.DefaultCryptoObjectEventListener;

public class EventConfig {

    private static CryptoObjectEventListener listener;

    /**
     * Set after the first configuration lookup or any setListener call; afterwards configuration
     * is never consulted again.
     */
    private static boolean initialized = false;


    public static synchronized void setListener(CryptoObjectEventListener eventListener) {
        listener = eventListener;
        initialized = true;
    }

    /**
     * Can trigger the lazy configuration lookup.
     */
    public static boolean hasListener() {
        return getListener() != null;
    }

    public static synchronized CryptoObjectEventListener getListener() {
        CryptoObjectEventListener result = listener;
        if (result != null)
            return result;
        if (!initialized) {
            initialized = true;
            try {
                String handler = FipsConfig.getEventHandler();
                if (handler != null) {
                    // The name "default" selects the built-in listener; any other value is loaded
                    // reflectively as a class name.
                    if (handler.equals("default")) {
                        listener = result = new DefaultCryptoObjectEventListener();
                    } else {
                        Object object = Class.forName(handler).newInstance();
                        // An instance of another type is dropped silently, leaving the listener
                        // unset.
                        if (object instanceof CryptoObjectEventListener)
                            listener = result = (CryptoObjectEventListener) object;
                    }
                }
            } catch (Throwable t) {
                // a listener that cannot be created is left unset
                result = null;
            }
        }
        return result;
    }

}
