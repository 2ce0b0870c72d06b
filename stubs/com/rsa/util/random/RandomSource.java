// Stand-in for the crypto toolkit's random-source interface.
package com.rsa.util.random;

import com.rsa.util.exceptions.RandomException;

public interface RandomSource {
    void fillRandom(byte[] data) throws RandomException;
}
