package com.rsa.cryptoj.cms;

/**
 * This class is for certificate request of "Key Update Request" type.
 */
public class KeyUpdateRequest extends CertRequestExchange
{
    @Override
    boolean generateSenderNonce()
    {
        return false;
    }

    @Override
    int generateSalt()
    {
        return 7;
    }

    @Override
    boolean allowsMac()
    {
        return true;
    }

    @Override
    boolean allowsSignature()
    {
        return true;
    }

    @Override
    int getResponseType()
    {
        // CertResponseMessageImpl maps action 8 to its KEY_UPDATE_RESPONSE type.
        return 8;
    }
}
