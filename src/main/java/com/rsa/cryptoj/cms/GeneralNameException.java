/*
 * Unchecked exception thrown for general names that cannot be rendered or matched.
 */
package com.rsa.cryptoj.cms;

public class GeneralNameException
extends RuntimeException {
    public GeneralNameException(String msg) {
        super(msg);
    }
}
