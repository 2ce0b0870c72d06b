package com.rsa.cryptoj.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Abstract supertype for other implicitly tagged classes. This cannot be used
 * directly to create an instance of a type class.
 * 
 */

abstract class ImplicitType extends PrimitiveType
{
    ImplicitType (final int tagClass, final int tag, final int universalTag,
                  final String reference)
    {
        super (tagClass, tag, universalTag, reference);
    }

    void writeContent (final int universalTag, final ContentStream os,
                       final Asn1ContentReader reader) throws IOException {
        // Every segment of a constructed encoding must carry the universal tag given by the
        // caller.
        if (reader.getTag () != universalTag)
            throw new Asn1Exception ("Invalid implicit tag encountered.");

        // structured string or octet string
        if (reader.isConstructed ()) {
            // Nested constructed segments are flattened depth-first into one content stream.
            while (reader.readNext ())
                writeContent (this.getUniversalTag (), os, reader);
        }

        // primitive octet string encoding or bit string encoding
        else {
            os.write (reader.getContent ());
        }
    }

    @Override
    Asn1Node2 decodeValue (Asn1ContentReader reader) throws IOException
    {
        // primitive encoding -- slight optimization to let superclass handle
        if (!reader.isConstructed ())
            return super.decodeValue (reader);

        final ContentStream out = createContentStream (reader);
        // Segments are checked against this type's tag number, and nested ones against the
        // universal tag.
        final int universalTag = getTagNumber ();
        writeContent (universalTag, out, reader);

        return fromBytes (out.toByteArray ());
    }

    ContentStream createContentStream (Asn1ContentReader reader)
    {
        // A known length presizes the buffer; -1 (indefinite) starts at the default size.
        return (reader.getLength () == -1) ? new ContentStream (false)
                : new ContentStream (false, (int) reader.getLength ());
    }

    static class ContentStream extends ByteArrayOutputStream
    {
        public ContentStream (boolean resizable)
        {
            // A resizable stream reserves byte 0, which is set later through setFirstByte.
            this.count = resizable ? 1 : 0;
        }

        public ContentStream (boolean resizable, int length)
        {
            super (length);
            this.count = resizable ? 1 : 0;
        }

        void setFirstByte (int i)
        {
            this.buf[0] = (byte) i;
        }
    }
}
