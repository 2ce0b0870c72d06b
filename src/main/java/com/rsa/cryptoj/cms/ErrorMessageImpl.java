package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.cmp.CMPMessage;
import com.rsa.jsafe.cert.cmp.ErrorMessage;
import com.rsa.jsafe.cert.cmp.StatusInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of ErrorMessage.
 */
public class ErrorMessageImpl extends AbstractCmpResponse implements ErrorMessage
{
    /**
     * The integer error code.
     */
    private int         errorCode = -1;
    
    /**
     * The status info contained within the error message.
     */
    private StatusInfo  statusInfo;
    
    /**
     * A collections of string error details.
     */
    private List<String> errorDetails;

    /**
     * Constructor.
     * 
     * @param context
     *            the crypto context.
     * @param body
     *            the input ASN.1 structure.
     * @param nonce
     *            the nonce bytes.
     */
    public ErrorMessageImpl(FipsContextState context, Asn1Node2 body, byte[] nonce)
    {
        // The whole message is passed to the superclass. Element 1 is the error body: status, an
        // optional code, then optional details.
        super(context, body, nonce);

        // The body of the message should be at this index
        Asn1Node2 seq = body.getElement(1);

        // The first element is the status info
        statusInfo = CertificateConverter.toStatusInfo(seq.getElement(0));

        // Next is a possible integer error code
        Asn1Node2 node = seq.getElement(1);
        // With no code, errorCode stays -1. toString treats -1 as absent, so a sent code of -1 is
        // not printed.
        if (node != null)
        {
            errorCode = ((Asn1Integer) node).toInt();
        }

        // Finally is a possible list of error details
        node = seq.getElement(2);
        // With no details, errorDetails stays null rather than an empty list.
        if (node != null)
        {
            List<String> details = new ArrayList<String>();
            for (int i = 0; i < node.size(); i++)
            {
                Asn1Node2 element = node.getElement(i);
                details.add(element.toString());
            }

            this.errorDetails = Collections.unmodifiableList(details);
        }
    }

    @Override
    public int getErrorCode()
    {
        return this.errorCode;
    }

    @Override
    public List<String> getErrorDetails()
    {
        return this.errorDetails;
    }

    @Override
    public CMPMessage.Type getMessageType()
    {
        return CMPMessage.Type.ERROR_MESSAGE;
    }

    @Override
    public StatusInfo getStatusInfo()
    {
        return statusInfo;
    }

    @Override
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("ErrorMessage:status ");
        buffer.append(statusInfo);
        buffer.append(ArrayUtil.LINE_SEPARATOR);

        if (errorCode != -1)
        {
            buffer.append("errorCode=");
            buffer.append(errorCode);
            buffer.append(ArrayUtil.LINE_SEPARATOR);
        }

        if (null != errorDetails)
        {
            Iterator<String> iterator = errorDetails.iterator();
            while (iterator.hasNext())
            {
                String error = iterator.next();
                // Every detail, including the last, is followed by a comma.
                buffer.append(error);
                buffer.append(",");
            }
        }
        return buffer.toString();
    }
}
