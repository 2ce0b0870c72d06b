/*
 * Configures BasePbeCipher with the PKCS12 SHA1 RC2 CBC 128 name used to create the provider
 * cipher, and reports a block length of 8.
 */
package com.rsa.cryptoj.cms;

import java.util.List;

public class PbeSha1Rc2Cbc128Cipher extends BasePbeCipher {
    /**
     * Construct a PbeSha1Rc2Cbc128Cipher object.
     */
    public PbeSha1Rc2Cbc128Cipher(FipsContextState provider, List<DeviceType> providers) {
        super("PBE/PKCS12/SHA1/RC2/CBC/128", provider, providers);
    }

    @Override
    protected int getBlockLength() {
        return 8;
    }
}
