package com.rsa.cryptoj.cms;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that passes everything it writes through an embedded
 * CryptoMac.
 */

public class CipherOutputStream extends OpenStateOutputStream
{

    /***************
     *  Fields. 
     ***************/

    /**
     * The wrapped OutputStream.
     */
    private final OutputStream sink;

    /**
     * The Crypto engine used for various kind of processing.
     */
    private final CryptoMac engine;
    
    /**
     * Result bytes of the engine. Set after call to close.
     */
    private byte[] result;

    /**
     * The closeable used by the underlying output stream. This will be closed
     * when the current stream is closed.
     */
    private final Closeable closeable;

    /**
     * Open state.
     */
    private boolean open = true;

    /**
     * Constructor.
     * 
     * @param sink
     *            The OutputStream to write to.
     * @param engine
     *            The CryptoMac instance used for processing the data sent
     *            through this stream.
     * @param closeable
     *            The closeable used by the underlying output stream. This will
     *            be closed when the current stream is closed.
     */
    public CipherOutputStream(OutputStream sink, 
                                 CryptoMac engine, 
                                 Closeable closeable)
    {
        this.sink = sink;
        this.engine = engine;
        this.closeable = closeable;
    }

    /*************
     * Overrides. 
     *************/
    
    /**
     * Retrieve the resulting bytes of the engine.
     * @return The result bytes; throws if the stream is still open.
     */
    public byte []getResult()
    {
        // The result exists only after close has run engineDoFinal.
        if (this.open) throw new RuntimeException("Stream is still open");
        return this.result;
    }
    
    /**
     * {@inheritDoc}
     */

    @Override
    public boolean isOpen()
    {
        return this.open;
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
        {
            return;
        }

        try
        {
            this.result = engine.engineDoFinal();
            sink.close();
        }
        finally 
        {
            // Close the underlying closeable even if the steps above throw.
            if (closeable != null)
            {
                try 
                {
                    closeable.close();
                }
                catch (IOException ioe) 
                {
                    // No reason to do anything.
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(int c) throws IOException 
    {
        if (! this.open) throw new IOException("Stream is closed.");
        // Each byte is fed to the engine before it is written to the sink, so the engine sees the
        // same data the sink receives.
        engine.engineUpdate((byte) (c & 0xff));
        sink.write(c);        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(byte[] buffer, int offset, int count) 
        throws IOException
    {
        if (! this.open) throw new IOException("Stream is closed.");
        engine.engineUpdate(buffer, offset, count);
        sink.write(buffer, offset, count);
        
    }
}
