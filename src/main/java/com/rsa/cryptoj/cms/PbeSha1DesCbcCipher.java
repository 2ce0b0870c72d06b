/*
 * Configures BasePbeCipher with the PKCS5 SHA1 DES CBC name used to create the provider cipher,
 * and reports a block length of 8.
 */
package com.rsa.cryptoj.cms;

import java.util.List;

public class PbeSha1DesCbcCipher extends BasePbeCipher {
    /**
     * Construct a PbeSha1DesCbcCipher object.
     */
    public PbeSha1DesCbcCipher(FipsContextState provider, List<DeviceType> providers) {
        super("PBE/PKCS5/SHA1/DES/CBC/64", provider, providers);
    }

    @Override
    protected int getBlockLength() {
        return 8;
    }
}
