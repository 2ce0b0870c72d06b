/*
 * Supplies Pkcs12BlockCipher with the PKCS12 SHA1 DESede CBC 192 algorithm name and a block length
 * of 8; everything else is inherited.
 */
package com.rsa.cryptoj.cms;

import java.util.List;

public class Pkcs12DesEdeCbc192Cipher extends Pkcs12BlockCipher {
    /**
     * Construct a Pkcs12DesEdeCbc192Cipher object.
     */
    public Pkcs12DesEdeCbc192Cipher(FipsContextState provider, List<DeviceType> providers) {
        super("PBE/PKCS12/SHA1/DESede/CBC/192", provider, providers);
    }

    @Override
    protected int getBlockLength() {
        return 8;
    }
}
