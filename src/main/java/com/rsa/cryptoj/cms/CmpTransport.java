package com.rsa.cryptoj.cms;

/**
 * A transport used for communicating requests and responses between a client
 * and a server;
 *
 */
public interface CmpTransport {
    /**
     * Send the encoded message to the server and return the encoded response
     * @param message
     *            The protected ASN.1 DER encoded message to send.
     * @return The protected ASN.1 DER encoded response.
     */
    byte[] sendMessage(byte[] message);
}
