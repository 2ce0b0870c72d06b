package com.rsa.cryptoj.cms;

import java.io.Closeable;
import java.io.IOException;

/**
 * An output stream that discards everything written to it and closes an
 * optional underlying {@link Closeable} when it is closed.
 */
public final class NullOutputStream extends OpenStateOutputStream
{

    /***************
     *  Fields. 
     ***************/
    
    /**
     * Underlying closeable object whose close() method is to be called.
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
     * Creates an output stream. Underlying closeable object whose close()
     * method is called when this stream is closed using the <b>close()</b>
     * method.
     * 
     * @param closeable
     *            The closeable object to call close() method on when this
     *            output stream is closed.
     */
    public NullOutputStream(Closeable closeable)
    {
        this.closeable = closeable;
    }

    /**
     * Creates a <tt>null</tt> OutputStream with no underlying closeable object.
     */
    public NullOutputStream()
    {
        this.closeable = null;
    }

    /***********
     *  Methods.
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

        // close underlying closeable.
        if (this.closeable != null) closeable.close();
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public void write(int c)
    {
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public void write(byte[] b)
    {
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    public void write(byte[] b, int offset, int len)
    {
        // Does nothing
    }
}
