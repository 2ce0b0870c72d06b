package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;

public class CmsDecodeException extends CMSException {

    private static final long serialVersionUID = 731457041063205162L;

    /**
     * Constructs a new {@code CmsDecodeException} with {@code null}
     * as the detail message.
     */
    public CmsDecodeException() {
    }

    /**
     * Constructs a new {@code CmsDecodeException} with the specified detail message.
     *
     * @param message The detail message describing this exception.
     */
    public CmsDecodeException(String message) {
        super(message);
    }

    /**
     * Constructs a new {@code CmsDecodeException} from the
     * specified cause.
     *
     * @param cause The cause whose message becomes the detail message of this exception.
     */
    public CmsDecodeException(Throwable cause) {
        // Only the cause's message is kept; the cause itself is not chained. A null cause throws
        // NullPointerException.
        super(cause.getMessage());
    }
}
