package com.rsa.cryptoj.cms;

import java.io.Closeable;
import java.io.IOException;

/**
 * An input stream with no content that closes an underlying
 * {@link Closeable} when it is closed.
 */
public final class NullInputStream extends OpenStateInputStream
{
    /***************
     *  Fields. 
     ***************/
    
    /**
     * Underlying closeable object whose <b>close()</b> method is to be called.
     */

    private final Closeable closeable;

    /**
     * Open state.
     */
    private boolean open = true;

    /***************
     *  Constructor. 
     ***************/
    
    /**
     * Creates an input stream that simulates an input stream with no content.
     * Underlying closeable object whose <b>close()</b> method is called when
     * this stream is closed using the <b>close()</b> method.
     * 
     * @param closeable
     *            The closeable object to call <b>close()</b> method on when
     *            this stream is closed. This cannot be <b>null</b>.
     */
    public NullInputStream(Closeable closeable)
    {
        this.closeable = closeable;
    }

    /***********
     *  Methods
     ***********/
    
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
        // Makes close idempotent, so the closeable is closed at most once.
        if (this.open)
        {
            this.open = false;
        }
        else
        {
            return;
        }

        // A null closeable would throw here; the constructor requires a non-null one.
        this.closeable.close();
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public int read()
    {
        // Always at end of stream; no data is ever produced.
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public int read(byte[] buffer, int offset, int count)
    {
        return -1;
    }
}
