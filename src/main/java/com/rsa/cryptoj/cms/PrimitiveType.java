package com.rsa.cryptoj.cms;

import java.io.IOException;

/**
 * Base for type classes whose values are decoded from primitive encodings.
 */
public abstract class PrimitiveType extends Asn1Node
{
    PrimitiveType (int position, int tag, int universal, String reference)
    {
        super (position, tag, universal, reference);
    }

    /**
     * Any constructed encoding is rejected; ImplicitType overrides this to accept segmented forms.
     */
    @Override
    Asn1Node2 decodeValue (Asn1ContentReader reader) throws IOException
    {
        if (reader.isConstructed ())
            throw new Asn1Exception ("Decoded unexpected constructed flag");
        return fromBytes (reader.getContent ());
    }
}
