package com.rsa.ctkip.protocol.util;

/**
 * Identifiers of the CT-KIP exchange.
 */
public final class ProtocolConstants {
    /** The pseudo-random function used for the key and the MACs: CT-KIP-PRF-AES (RFC 4758, D.2.2). */
    public static final String ALGORITHM = "http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#ct-kip-prf-aes";

    /**
     * Constants only; prf compares ALGORITHM as exact text.
     */
    private ProtocolConstants() {
    }
}
