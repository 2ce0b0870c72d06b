package com.rsa.cryptoj.cms;

/**
 * This class is for certificate request of "Initialization Request" type.
 */
public class InitializationRequest extends CertRequestExchange
{

    @Override
    boolean generateSenderNonce()
    {
        return true;
    }

    @Override
    int generateSalt()
    {
        return 0;
    }

    @Override
    boolean allowsMac()
    {
        return true;
    }

    @Override
    boolean allowsSignature()
    {
        return false;
    }

    @Override
    int getResponseType()
    {
        // CertResponseMessageImpl maps action 1 to INITIALIZATION_RESPONSE.
        return 1;
    }
}
