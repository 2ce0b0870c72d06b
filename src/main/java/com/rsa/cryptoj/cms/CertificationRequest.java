/*
 * Specializes the shared CMP request flow for a certification request: request type 2, body type
 * 3, always protected, never pollable, not an initialization response.
 */
package com.rsa.cryptoj.cms;

/**
 * CR
 *
 */
public class CertificationRequest extends  AbstractCmpRequest {

    @Override
    boolean isPollable() {
        return false;
    }
    @Override
    int getRequestType() {
        return 2;
    }

    @Override
    boolean isProtected() {
        return true;
    }

    @Override
    boolean isNotInitResponse() {
        return true;
    }

    @Override
    int bodyType() {
        return 3;
    }

}
