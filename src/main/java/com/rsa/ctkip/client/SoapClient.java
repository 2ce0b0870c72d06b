/*
 * Runs a two-round CT-KIP exchange. activate stores its inputs in a MessageHandler and sends the
 * request it builds. The first reply is turned into a second request through parseResponse, and
 * once that is sent, applyConfig reads the provisioning data. Each round goes through sendRequest,
 * which wraps the message in a SOAP envelope, posts it over the Connection and reads the body.
 * Fixed-length bodies are buffered and handed to the ProvisioningListener after each round. The
 * getters only forward to the MessageHandler.
 */
package com.rsa.ctkip.client;

import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.CtkipCommunicationException;
import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeException;
import com.rsa.ctkip.exceptions.CtkipOpenConnectionException;
import com.rsa.ctkip.exceptions.CtkipServerErrorException;
import com.rsa.ctkip.exceptions.CtkipUntrustedCertException;
import com.rsa.ctkip.exceptions.InvalidCryptoException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

public class SoapClient
{
    /**
     * Holds the last response read with a known content length; appendResponse creates it on
     * demand and resetBuffer sets it back to null.
     */
    private ByteArrayOutputStream responseBuffer;
    private MessageHandler messageHandler;
    private ProvisioningListener listener;
    private Connection connection;

    // throws: InvalidCryptoException, InvalidParameterException
    public SoapClient(Connection connection, CryptoProvider2 cryptoEngine,
                      ProvisioningListener c)
    throws InvalidCryptoException, InvalidParameterException
    {
        // All three are required, so the listener field is never null after construction.
        if (connection == null || cryptoEngine == null || c == null)
        {
            throw(new InvalidParameterException());
        }
        this.messageHandler = new MessageHandler(cryptoEngine);
        this.listener = c;
        this.connection = connection;
    }

    // never returns null.
    // throws: CTKIPException
    private String sendRequest(String theServer, String authData,
                               String soapAction, String theRequest)
    throws CTKIPException
    {
        String result = "";
        OutputStream out = null;
        InputStream in = null;
        // This becomes true only after connection.sendRequest succeeds, which lets the IOException
        // handler tell a failure to open from a failure during the exchange.
        boolean connected = false;

        theRequest = wrapInEnvelope(theRequest);

        try
        {
            connection.sendRequest(theServer);

            connected = true;

            // If the connect fails, an exception will be thrown.
            connection.connect();
            // Headers are set after connect and before the output stream is taken; Authorization
            // carries authData exactly as activate received it.
            connection.setHeader("SOAPAction", soapAction);
            connection.setHeader("Content-Type", "application/vnd.otps.ct-kip");
            connection.setHeader("Accept",
                                 "application/soap+xml, " + "application/dime, " +
                                     "multipart/related, text/xml");
            connection.setHeader("Authorization", authData);
            connection.setHeader("Connection", "close");
            out = connection.getOutputStream();

            out.write(theRequest.getBytes());

            // If the response code was successful, response data will be
            // available.
            // If the response code was not a successful status, no data will be
            // available.
            int connAvailable = connection.available();

            // available() is read as the HTTP status: 200 reads the body, 500 becomes
            // CtkipServerErrorException, and anything else becomes CtkipCommunicationException.
            if (connAvailable == HttpURLConnection.HTTP_OK)
            {
                // Get response data.
                in = connection.getInputStream();

                result = readResponse(in);

                if (connAvailable != HttpURLConnection.HTTP_OK)
                {
                    throw(new CtkipCommunicationException());
                }
            }
            else if (connAvailable == HttpURLConnection.HTTP_INTERNAL_ERROR)
            {
                // the server reported an error
                throw(new CtkipServerErrorException());
            }
            else
            {
                throw(new CtkipCommunicationException());
            }

        }
        catch (SSLException e)
        {
            // SSL failures not caused by a certificate are reported as communication errors.
            if (e.getCause() != null && e.getCause() instanceof CertificateException)
            {
                throw(new CtkipUntrustedCertException());
            }
            throw(new CtkipCommunicationException());
        }
        catch (IOException e)
        {
            // SSLException is an IOException, so it is caught first; only other I/O errors reach
            // here.
            if (connected == true)
            {
                throw(new CtkipCommunicationException());
            }
            else
            {
                throw(new CtkipOpenConnectionException());
            }
        }
        finally
        {
            // Close data streams and connection.
            try
            {
                // This runs on every path; an IOException while closing replaces any exception
                // already being thrown with a plain CTKIPException.
                if (in != null)
                {
                    in.close();
                }
                if (out != null)
                {
                    out.close();
                }
                if (connection != null)
                {
                    connection.disconnect();
                }
            }
            catch (IOException e)
            {
                throw(new CTKIPException());
            }
        }
        // This is reached only on success, so the listener sees the buffered body after each
        // completed round.
        flushResponse();
        return (result);
    }

    private void flushResponse()
    {
        // flush responses
        if (listener != null && responseBuffer != null)
        {
            // An empty buffer is not passed on, and exceptions from the listener are swallowed so
            // they cannot fail the exchange.
            if (responseBuffer.size() > 0)
            {
                try
                {
                    listener.process(responseBuffer.toByteArray());
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    private String readResponse(InputStream in)
    throws IOException
    {
        String result = "";

        // read() serves as the content length: zero or less reads the stream byte by byte to its
        // end, and a positive value reads exactly that many bytes.
        int contentLength = connection.read();

        if (contentLength <= 0)
        {
            int c;

            while ((c = in.read()) != -1)
            {
                // Each byte becomes the char of the same value, so bytes above 127 map to Latin-1
                // code points; this path stores nothing in responseBuffer.
                result += (char)c;
            }
        }
        else
        {
            if (responseBuffer != null)
            {
                responseBuffer.reset();
            }

            byte[] buffer = new byte[contentLength];

            int offset = 0;

            int bytesRead = 0;

            // in.read may return fewer bytes than asked, so the loop repeats until the array is
            // full or a read returns -1.
            while (offset != buffer.length && bytesRead != -1)
            {
                bytesRead = in.read(buffer, offset, buffer.length - offset);

                offset = offset + bytesRead;
            }

            appendResponse(buffer);

            // Unlike the byte-wise path, this decodes with the platform default charset.
            result += new String(buffer);
        }

        return (result);
    }

    private String wrapInEnvelope(String theMessage)
    {
        // The message is inserted between fixed SOAP 1.1 Envelope and Body tags without escaping,
        // so it must already be valid XML.
        String returnString =
            "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
            "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
            "Version=\"1.0\"> " + "<soapenv:Body> ";

        returnString += (theMessage);
        returnString += "</soapenv:Body></soapenv:Envelope>";
        return (returnString);
    }

    private void appendResponse(byte[] respBuf)
    throws IOException
    {
        if (responseBuffer == null)
        {
            responseBuffer = new ByteArrayOutputStream();
        }
        responseBuffer.write(respBuf);
    }


    private void resetBuffer()
    {
        if (responseBuffer != null)
        {
            try
            {
                // Closing a ByteArrayOutputStream has no effect; nulling the field is what drops
                // the bytes, so flushResponse skips the listener until a new body is read.
                responseBuffer.close();
            }
            catch (IOException e)
            {
            }
            responseBuffer = null;
        }
    }

    // throws: CtkipException
    public int getProvisioningStatus()
    throws CTKIPException
    {
        return (messageHandler.getProvisioningStatus());
    }

    public String getUserId()
    throws CTKIPException
    {
        return (messageHandler.getUserId());
    }

    // throws CtkipException
    public int getOtpLength()
    throws CTKIPException
    {
        return (messageHandler.getOtpLength());
    }

    public int getTimeInterval()
    throws CTKIPException
    {
    	return messageHandler.getTimeInterval();
    }
    
    public String getDeviceSerialNumber()
    throws CTKIPException
    {
        return (messageHandler.getDeviceSerialNumber());
    }

    public String getNickname()
    throws CTKIPException
    {
        return (messageHandler.getNickname());
    }

    public String getKeyId()
    throws CTKIPException
    {
        return (messageHandler.getKeyId());
    }

    // need to use this secret ASAP!
    public byte[] getSecret()
    {
        return (messageHandler.getSecret());
    }

    // throws: CtkipException, EncryptFailException, InvalidParameterException
    public void activate(String theServer, String authData, String provisioningData,
                         String requestBody)
    throws CTKIPException, EncryptFailException, InvalidParameterException
    {
        // Every input must be non-null; empty strings are not rejected here.
        if (theServer == null || authData == null || provisioningData == null ||
            requestBody == null)
        {
            throw(new InvalidParameterException());
        }

        // build first client request
        messageHandler.setAuthData(authData);
        messageHandler.setProvisioningData(provisioningData);
        messageHandler.setRequestBody(requestBody);

        // buildRequest reads the three stored values, so it must run after the setters.
        String clientRequest = this.messageHandler.buildRequest();
        String serverResponse =
                this.sendRequest(theServer, authData, "processClientMessage",
                                 clientRequest);

        // A CTKIPException from the first sendRequest is outside this try, so it never becomes an
        // invalid-activation-code error.
        try
        {
            String reply = this.messageHandler.parseResponse(serverResponse);

            // flush previous responses
            resetBuffer();

            serverResponse =
                    this.sendRequest(theServer, authData, "processClientMessage",
                                     reply);

            // Parsing the second reply stores the provisioning data that applyConfig reads; any
            // request it returns is not sent.
            this.messageHandler.parseResponse(serverResponse);

            messageHandler.applyConfig(listener);
            resetBuffer();
        }
        catch (CTKIPException e)
        {
            // serverResponse still holds the first reply when the second send fails, and the
            // second reply when parsing or applyConfig fails. If it contains that text, the error
            // becomes CtkipInvalidActivationCodeException.
            if (serverResponse != null)
            {
                if (serverResponse.contains("Invalid authorization code"))
                {
                    throw(new CtkipInvalidActivationCodeException());
                }
            }
            throw (e);
        }
    }

    // throws: CtkipException
    public int getOtpMode()
    throws CTKIPException
    {
        return (messageHandler.getOtpMode());
    }
}
