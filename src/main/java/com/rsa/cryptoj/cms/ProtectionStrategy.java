package com.rsa.cryptoj.cms;

/**
 * Interface used to define different algorithms for protecting CMP messages. Examples: SignatureProtection
 * uses sign() for protection and PbmacProtection uses deriveMac().
 */
interface ProtectionStrategy {
    /**
     * Returns the bytes that protect the body: a MAC or a signature, depending on the strategy.
     */
    byte[] protect(byte[] body);
    /**
     * Returns whether the protection bytes match the body under this strategy.
     */
    boolean verify(byte[] bytes, byte[] protection);
    Asn1Node getAlgorithmIdentifier();
}
