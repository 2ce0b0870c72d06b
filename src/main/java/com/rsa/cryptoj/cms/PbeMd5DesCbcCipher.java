/*
 * Configures BasePbeCipher with the PKCS5 MD5 DES CBC name used to create the provider cipher, and
 * reports a block length of 8.
 */
package com.rsa.cryptoj.cms;

import java.util.List;

public class PbeMd5DesCbcCipher extends BasePbeCipher {
    /**
     * Construct a PbeMd5DesCbcCipher object.
     */
    public PbeMd5DesCbcCipher(FipsContextState provider, List<DeviceType> providers) {
        super("PBE/PKCS5/MD5/DES/CBC/64", provider, providers);
    }

    @Override
    protected int getBlockLength() {
        return 8;
    }
}
