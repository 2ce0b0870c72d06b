package com.rsa.securidlib.seeds;

import java.util.Date;

/**
 * Interface for mechanisms to compute seeds at arbitrary times.
 */
public interface SeedProvider {
    /**
     * Yields the seed at a particular time.
     * 
     * @param time instant for seed to use
     * @return seed corresponding to the time
     */
    byte[] seedAt(Date time);
}
