package com.rsa.cryptoj.cms;

import java.io.BufferedOutputStream;
import java.io.Closeable;

/**
 * A buffered stream that writes through a {@link BerOutputStream}.
 */

final public class DerOutputStream extends BufferedOutputStream {

    /**
     * Create a new output stream without a closer.
     */
    public DerOutputStream(int blockSize, int limit, Asn1Writer der) {
        this(blockSize, limit, der, null);
    }

    public DerOutputStream(int blockSize, int limit, Asn1Writer der, Closeable closer)
    {
        // Writes are buffered in 1000-byte chunks before reaching the BerOutputStream, whatever
        // blockSize is.
        super(new BerOutputStream(blockSize, limit, der, closer),
              1000);
    }

}
