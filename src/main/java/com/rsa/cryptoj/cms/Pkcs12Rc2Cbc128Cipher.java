/*
 * Supplies Pkcs12BlockCipher with the PKCS12 SHA1 RC2 CBC 128 algorithm name and a block length of
 * 8; all other cipher behaviour is inherited from that base.
 */
package com.rsa.cryptoj.cms;

import java.util.List;

public class Pkcs12Rc2Cbc128Cipher extends Pkcs12BlockCipher {
    private static final int DEFAULT_KEY_SIZE = 16;

    /**
     * Construct a Pkcs12Rc2Cbc128Cipher object.
     */
    public Pkcs12Rc2Cbc128Cipher(FipsContextState provider, List<DeviceType> providers) {
        super("PBE/PKCS12/SHA1/RC2/CBC/128", provider, providers);
    }

    @Override
    protected int getBlockLength() {
        // RC2 uses an 8-byte block.
        return 8;
    }
}
