/*
 * Supplies Pkcs12BlockCipher with the PKCS12 SHA1 DESede CBC 128 algorithm name and a block length
 * of 8; everything else is inherited.
 */
package com.rsa.cryptoj.cms;

import java.util.List;

public class Pkcs12DesEdeCbc128Cipher extends Pkcs12BlockCipher {
    /**
     * Construct a Pkcs12DesEdeCbc128Cipher object.
     */
    public Pkcs12DesEdeCbc128Cipher(FipsContextState provider, List<DeviceType> providers) {
        super("PBE/PKCS12/SHA1/DESede/CBC/128", provider, providers);
    }

    @Override
    protected int getBlockLength() {
        return 8;
    }
}
