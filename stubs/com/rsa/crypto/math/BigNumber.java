// Stand-in for the crypto toolkit's big-number type: an unsigned magnitude read from bytes, here
// the JDK's BigInteger.
package com.rsa.crypto.math;

import java.math.BigInteger;

public class BigNumber extends BigInteger {
    public BigNumber(int signum, byte[] magnitude) {
        super(signum, magnitude);
    }
}
