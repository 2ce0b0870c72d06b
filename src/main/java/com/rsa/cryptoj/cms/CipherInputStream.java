package com.rsa.cryptoj.cms;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that passes everything it reads through an embedded
 * CryptoMac.
 */

public class CipherInputStream extends OpenStateInputStream
{
    /***************
     *  Fields. 
     ***************/

    /**
     * The wrapped stream.
     */
    private final InputStream source;

    /**
     * The CryptoMac used for processing the data.
     */
    private CryptoMac engine;

    /**
     * The closeable used by the underlying input stream. This will be closed
     * when the current stream is closed.
     */
    private final Closeable closeable;
    
    /**
     * Result of the engine's final step, set when the stream is closed.
     */
    private byte[] result;

    /**
     * Open state.
     */
    private boolean open = true;

    /**
     * Constructor.
     * 
     * @param source
     *            The input stream to read from.
     * @param engine
     *            The CryptoMac instance to use for processing.
     * @param closeable
     *            The closeable used by the underlying input stream. This will
     *            be closed when the current stream is closed.
     */

    public CipherInputStream(InputStream source,
                             CryptoMac engine, 
                             Closeable closeable)
    {
        this.source = source;
        this.engine = engine;
        this.closeable = closeable;
    }

    /*************
     * Overrides. 
     *************/
    
    /**
     * {@inheritDoc}
     */

    @Override
    public boolean isOpen()
    {
        return this.open;
    }
    
    /**
     * Retrieve the resulting bytes of the engine.
     * @return The result bytes; throws if the stream is still open.
     */
    public byte[] getResult()
    {
        // The result exists only after close has run engineDoFinal.
        if (this.open) throw new RuntimeException("Channel is still open");
        return this.result;
    }
    
    /**
     * {@inheritDoc}
     */

    @Override
    public void close() throws IOException
    {
        // Makes close idempotent; a second call does nothing.
        if (this.open)
        {
            this.open = false;
        }
        else 
        { // Already closed
            return ;
        }
        // Need to keep the result. Can close the delegating input stream.
        try 
        {
            // The stream is marked closed before engineDoFinal runs, so if it throws, the stream
            // still reports closed and getResult returns null.
            this.result = engine.engineDoFinal();
            source.close();
        }
        finally 
        {
            if (closeable != null) 
            {
                try 
                {
                    // Errors from the extra closeable are swallowed so they cannot hide an
                    // exception thrown from the try block.
                    closeable.close();
                }
                catch (IOException ioe) 
                {
                }
            }
        }

    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException
    {
        if (! this.open) throw new IOException("Stream is closed.");
        int c = source.read();
        if (c == -1) { return -1; }
        // Only bytes actually read are fed to the engine; end of stream feeds nothing.
        engine.engineUpdate((byte) (c & 0xff));
        return c;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int read(byte[] buffer, int offset, int count) 
        throws IOException
    {
        if (! this.open) throw new IOException("Stream is closed.");
        int read = source.read(buffer, offset, count);
        if (read == -1) return -1;
        // Uses the returned count, not the requested count, so a short read feeds only the bytes
        // that were filled.
        engine.engineUpdate(buffer, offset, read);
        return read;
    }
    
}
