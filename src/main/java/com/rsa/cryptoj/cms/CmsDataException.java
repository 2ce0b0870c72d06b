package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;

/**
 * This exception will be thrown when there are problems with the data.
 */

public class CmsDataException extends CMSException 
{
    private static final long serialVersionUID = -3331662132463292430L;
    /**
     * Construct a CmsDataException without detail message.
     */
    
    public CmsDataException()
    {
    }

    /**
     * Construct a CmsDataException with a detail message.
     *
     * @param message The detail message.
     */
        
    public CmsDataException(String message)
    {
	// Passes the detail message to CMSException.
	super(message);
    }
    
    /**
     * Construct a CmsDataException from another throwable.
     *
     * @param cause the original throwable 
     */ 

    public CmsDataException(Throwable cause) 
    {
	// Only the cause's message is kept, not the cause itself.
	super(cause.getMessage());
    }
}
