package com.rsa.ctkip.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface for providing connectivity to the server. This
 * interface should be implemented to provide connection
 * in a specific transport.
 */
public interface Connection  {
    /**
     * Opens a connection to the server.
     * @throws IOException
     */
    void connect() throws IOException;

    /**
     * Supplies an input stream which can be used
     * to read data from the connection.
     * @throws IOException
     */
    InputStream getInputStream() throws IOException;

    /**
     * Supplies an output stream which can be used
     * to write data to the connection.
     * @throws IOException
     */
    OutputStream getOutputStream() throws IOException;

    /**
     * Closes the connection.
     * @throws IOException
     */
    void disconnect() throws IOException;

    /**
     * Sets a header with a given value.
     * @param name = name of the header field.
     * @param value = value of the header field.
     */
    void setHeader(String name, String value) throws IOException;

    /**
     * Sets the request that is to be made to the server.
     * @param request = the request to be made.
     */
    void sendRequest(String request) throws IOException;

    /**
     * Returns the number of bytes available for reading.
     * @return number of bytes available in the buffer
     * to read.
     * @throws IOException
     */
    int available() throws IOException;

    /**
     * Reads one byte from the input stream
     * @return the byte read
     * @throws IOException
     */
    int read() throws IOException;
}
