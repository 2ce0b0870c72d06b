// Stand-in for the crypto toolkit's error of a random source.
package com.rsa.util.exceptions;

public class RandomException extends Exception {
    public RandomException() {
        super();
    }
}
