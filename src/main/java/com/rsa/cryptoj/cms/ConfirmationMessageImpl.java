package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.cmp.CMPMessage;
import com.rsa.jsafe.cert.cmp.ConfirmationMessage;

/**
 * An implementation of the ConfirmationMessage interface.
 */
public class ConfirmationMessageImpl extends AbstractCmpResponse implements ConfirmationMessage
{
    /**
     * Constructor.
     * 
     * @param context
     *            the crypto context.
     * @param asn
     *            the input ASN.1 structure.
     * @param nonce
     *            the nonce bytes.
     */
    public ConfirmationMessageImpl(FipsContextState context, Asn1Node2 asn, byte[] nonce)
    {
        super(context, asn, nonce);
    }

    @Override
    public CMPMessage.Type getMessageType()
    {
        // This class adds no parsing of its own; the fixed type is its only addition.
        return CMPMessage.Type.CONFIRMATION;
    }
}
