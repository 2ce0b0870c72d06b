/*
 * Sends a CMP message as an HTTP or HTTPS POST and returns the whole response body as bytes. The
 * constructor rejects a config whose URL is null or whose protocol is neither http nor https, so
 * send can cast to HttpsURLConnection whenever the protocol is https. Each send call opens its own
 * connection, writes the message, and reads the reply to end of stream. It releases the streams
 * and the connection in its finally block, and turns IOException into CMPException.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.cmp.CMPException;
import com.rsa.jsafe.cert.cmp.HttpCMPServerConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * This class implements http transport for the CMP client.
 */
public class HttpCmpTransport implements CmpTransport
{
    /**
     * The configuration information used to make the request.
     */
    private final HttpCMPServerConfig config;

    /**
     * Constructor.
     * 
     * @param config
     *            the configuration information.
     */
    public HttpCmpTransport(HttpCMPServerConfig config)
    {
        this.config = config;

        // The null check has to come before getProtocol is called on the URL.
        if (this.config.getUrl() == null)
            throw new CMPException("URL cannot be null");
        if (!this.config.getUrl().getProtocol().equals("http")
                && !this.config.getUrl().getProtocol().equals("https"))
        {
            throw new CMPException("Transport implementation only support http and https protocol");
        }
    }

    @Override
    public byte[] send(byte[] message)
    {
        HttpURLConnection conn = null;
        BufferedOutputStream output = null;
        BufferedInputStream input = null;
        try
        {
            conn = (HttpURLConnection) this.config.getUrl().openConnection();

            // A null socket factory leaves the connection's default SSL settings in place.
            if (this.config.getUrl().getProtocol().equals("https")
                    && this.config.getSslSocketFactory() != null)
            {
                ((HttpsURLConnection) conn).setSSLSocketFactory(this.config.getSslSocketFactory());
            }

            conn.addRequestProperty("Content-Type", "application/pkixcmp");
            // Output must be enabled before getOutputStream, or that call throws.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            output = new BufferedOutputStream(conn.getOutputStream(), 8 * 1024);
            output.write(message);
            output.flush();

            // For an HTTP error status, getInputStream throws an IOException, which the catch
            // below turns into a CMPException.
            input = new BufferedInputStream(conn.getInputStream(), 8 * 1024);

            ByteArrayOutputStream baOutput = new ByteArrayOutputStream();
            // Copies bytes until end of stream with no size limit, so an empty body gives a
            // zero-length array.
            while (true)
            {
                int readByte = input.read();
                if (-1 == readByte)
                {
                    break;
                }
                baOutput.write(readByte);
            }

            byte[] response = baOutput.toByteArray();

            return response;

        }
        catch (IOException e)
        {
            throw new CMPException(e);
        }
        finally
        {
            // Close failures are ignored so they cannot replace the returned response or the
            // earlier exception.
            if (output != null)
            {
                try
                {
                    output.close();
                }
                catch (IOException e)
                {
                }
            }
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                }
            }
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }
}
