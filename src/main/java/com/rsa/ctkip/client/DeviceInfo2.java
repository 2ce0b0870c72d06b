/*
 * Builds the fixed XML fragment of version, manufacturer and form factor that toString returns,
 * taking its values from the given TokenContext.
 */
package com.rsa.ctkip.client;

import com.rsa.securidlib.TokenContext;

/**
 * {@hide Internal use.}
 *
 */
class DeviceInfo2
{
    final TokenImporter importer;

    private TokenContext token;
    private String deviceInfo;

    public DeviceInfo2(TokenImporter importer, TokenContext token)
    {
        this.importer = importer;
        
        // This default, with empty Version and FormFactor, is kept when the token is null or
        // either getter returns null.
        deviceInfo = "<Version></Version><Manufacturer>RSA Security Inc.</Manufacturer><FormFactor></FormFactor>"; 
        this.token = token;

        if ( this.token != null && this.token . getVersion() != null && this.token . getFormFactor() != null)
        {

        deviceInfo = ("<Version>" + this.token . getVersion() + "</Version>" +
                "<Manufacturer>RSA Security Inc.</Manufacturer>" +
                "<FormFactor>" + this.token . getFormFactor() + "</FormFactor>");
        }
    }

    @Override
    public String toString()
    {
        return(deviceInfo);
    }
}
