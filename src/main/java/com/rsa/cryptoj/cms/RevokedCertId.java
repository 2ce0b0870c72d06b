package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.cmp.RevocationResponseMessage;

import java.math.BigInteger;

/**
 * A certificate ID to be revoked.
 */
public class RevokedCertId implements RevocationResponseMessage.CertID {
    
    /**
     * Both fields are stored as given, including null.
     */
    private final BigInteger serialNumber;
    private final GeneralName issuer;
    
    /**
     * Constructs an instance of the revoked certificate id for the given
     * issuer and certificate's serial number.
     * @param issuer the issuer name.
     * @param serial the certificate's serial number.
     */
    public RevokedCertId(GeneralName issuer, BigInteger serial) {
        this.issuer = issuer;
        this.serialNumber = serial;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GeneralName getIssuer() {
        return issuer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BigInteger getSerialNumber() {
        return serialNumber;
    }

}
