/*
 * Configures BasePbeCipher with the PKCS5 SHA1 RC2 CBC 64 name used to create the provider cipher,
 * and reports a block length of 8.
 */
package com.rsa.cryptoj.cms;

import java.util.List;

public class PbeSha1Rc2Cbc64Cipher extends BasePbeCipher {
    /**
     * Construct a PbeSha1Rc2Cbc64Cipher object.
     */
    public PbeSha1Rc2Cbc64Cipher(FipsContextState provider, List<DeviceType> providers) {
        super("PBE/PKCS5/SHA1/RC2/CBC/64", provider, providers);
    }

    @Override
    protected int getBlockLength() {
        return 8;
    }
}
