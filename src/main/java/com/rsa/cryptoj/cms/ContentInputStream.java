package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;

import java.io.Closeable;
import java.io.IOException;

/**
 * An InputStream specific to reading content data ({@link Asn1ContentReader}).
 * The given {@link Closeable} is closed once the end of the content is reached.
 */
public final class ContentInputStream extends OpenStateInputStream
{


    /***************
     *  Fields. 
     ***************/
    
    /**
     * The underlying content reader.
     */
    private final Asn1ContentReader source;

    /**
     * The Closable to be closed when the content is exhausted.
     */
    private final Closeable closeable;

    /**
     * Has the stream been exhausted?
     */
    private boolean finished;

    /**
     * Internal boolean for checking the open state of the stream.
     */
    private boolean open = true;

    /**
     * The reader position at which the content ends.
     */
    private final int expectedLength;
    
    /***************
     *  Constructor
     ***************/
     
    /**
     * Creates a stream around a content reader.
     * 
     * @param source
     *            The content reader to read this stream from.
     * @param closeable
     *            The closeable to close when the content is exhausted.
     */
    public ContentInputStream(Asn1ContentReader source, 
                              Closeable closeable)
    {
        this.closeable = closeable;
        this.source = source;
        // Set the position we expect to see at the end of the content.
        this.expectedLength = source.bytesRead() -
        (source.isConstructed() ? 1 : 0);
    }
    
    /***********************
     *  Internal methods.  
     ***********************/
    
    /**
     * Marks the content as finished and closes the closeable.
     * 
     * @throws IOException
     */
    private void finish() throws IOException
    {
    
        // Set before closing the closeable so later reads return -1 even if close throws.
        this.finished = true;
        // Cause the stream to be able to complete
        if (this.closeable != null) closeable.close();
    }
    
    /*****************
     *  Other methods.
     *****************/
    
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
    public void close() 
        throws IOException
    {
        if (this.open)
        {
            try 
            {
                if (! this.finished)
                {
                    // Reads the rest of the content so the enclosing reader is positioned past it
                    // and finish closes the closeable.
                    CmsUtils.drainStream(this);
                }
            }
            finally
            {

                // Set in finally so the stream counts as closed even if draining fails.
                this.open = false;
            }
        }        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() 
        throws IOException
    {
        int ret = -1;
        // Delegates to the array read so single-byte reads follow the same segment logic; masking
        // returns 0..255.
        byte[] ba = new byte[1];
        int len = this.read(ba);
        if (len != -1)
        {
            ret = ba[0] & 0xff;
        }
        
        return ret;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int read(byte[] buffer, int offset, int length)
    throws IOException
    {

        if (!this.open) throw new IOException("Stream is closed.");
        if (this.finished) return -1;

        int ret = -1;
        
        while (true)
        {
            if (!this.source.isConstructed()) 
            {
                ret = this.source.read(buffer, offset, length);
                // Success
                if (ret >= 0)
                {
                    return ret;
                }
                // A negative read inside a primitive segment is the end of the content only at the
                // expected position; otherwise the loop moves to the next segment.
                if (this.source.bytesRead() == this.expectedLength)
                {
                    // End of content.
                    this.finish();
                    return -1;
                }
            }
            do 
            {
                // The end is reached only when no element remains and the reader is exactly at the
                // expected position.
                if (!this.source.hasNext() && this.source.bytesRead() == this.expectedLength)
                {
                    this.finish();
                    return -1;
                }
                // Each content segment must be an OCTET STRING (tag 4).
                if (this.source.nextTag() != 4)
                {
                    throw new CMSException();
                }
            } while (this.source.isConstructed());
        }
    }
}
