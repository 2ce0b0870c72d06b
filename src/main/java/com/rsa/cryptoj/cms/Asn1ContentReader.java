package com.rsa.cryptoj.cms;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

/**
 * Streaming BER reader.
 */
public final class Asn1ContentReader extends InputStream
{
    /**
     * Returned by {@link #getLength()} if length is indefinite.
     */
    public static final long indefiniteLength = -1;

    /**
     * Shared exception message.
     */
    private static final String NESTED_OVERRUN = "Nested BER Data Value extends past the end of a surrounding constructed value.";

    private static final String DEPTH_EXCEEDED = "Maximum nested ASN.1 constructed value depth exceeded.";

    /**
     * Mask for low tag bits.
     */
    private static final int LOW_TAG_MASK = 0x1F;

    /**
     * Byte mask.
     */
    private static final int BYTE_MASK = 0xFF;

    /**
     * Constructed bit value.
     */
    private static final int CONSTRUCTED_BIT = 0x20;

    /**
     * Maximum length for a short form length.
     */
    private static final int MAX_SHORT_LENGTH = 127;

    /**
     * Mask for the tag class bits.
     */
    private static final int CLASS_MASK = 0x03;

    /**
     * Amount to shift the tag bits in the first byte down.
     */
    private static final int CLASS_SHIFT = 6;

    /**
     * Maximum contents length for a primitive value. This must be less than or equal to Integer.MAX_VALUE.
     */
    private static final long MAX_PRIMITIVE_LENGTH = 0x40000000;

    /**
     * Maximum nesting depth allowed.
     */
    private static final int MAX_NESTING_DEPTH = 128;

    /**
     * Maximum number of length octets allowed.
     */
    private static final int MAX_LENGTH_OCTETS = 8;

    /**
     * Maximum number of tag octets allowed.
     */
    private static final int MAX_TAG_OCTETS = 6;

    /**
     * Maximum number of octets in a length field.
     */
    private static final int MAX_TAG_LENGTH_OCTETS = MAX_LENGTH_OCTETS + 1;

    /**
     * Scratch buffer size, enough for the largest tag and length fields.
     */
    private static final int BUFFER_SIZE = MAX_TAG_OCTETS + MAX_TAG_LENGTH_OCTETS;

    /**
     * Contents skip/copy chunk size.
     */
    private static final int COPY_BUFFER_SIZE = 4096;

    /**
     * Source.
     */
    private final InputStream source;

    /**
     * Buffer for at most one tag and length value.
     */
    private final byte[] buffer = new byte[BUFFER_SIZE];

    /**
     * Number of bytes used in the current BER header in {@link #buffer}.
     */
    private int bufferEnd = 0;

    /**
     * Current position in {@link #buffer}.
     */
    private int bufferPos = 0;

    /**
     * Current nesting depth.
     */
    private int depth = 0;

    /**
     * Stack containing the saved length limits for {@link #depth} levels of nested constructed values. 0 represents
     * the outermost level. The absolute value of an element is a position in the underlying stream, or
     * {@link #indefiniteLength}. A negative value means that the limit is that of a containing constructed value
     * rather than the end of a definite length value.
     */
    private long[] lengthStack = new long[8];

    /**
     * End position of the current definite length constructed value, or {@link #indefiniteLength} if an end marker
     * must be found.
     */
    private long markerLimit = indefiniteLength;

    /**
     * Limit imposed by the containing constructed values, or {@link #indefiniteLength} if there is none.
     */
    private long containerLimit = indefiniteLength;

    /**
     * Current position in the input stream.
     */
    private long position;

    /**
     * Current tag class.
     */
    private int tagClass;

    /**
     * True if the current value is constructed.
     */
    private boolean constructed;

    /**
     * Current tag number
     */
    private int tagNumber;

    /**
     * Current content length
     */
    private long contentLength;

    /**
     * Set if the current value has a minimal encoding as judged by tag/length content.
     */
    private boolean minimalEncoding;

    /**
     * Set when the current content is ready to be read.
     */
    private boolean contentReady;

    /**
     * Remaining content bytes in current value.
     */
    private int remainingContent;

    /**
     * Constructor.
     * 
     * @param source
     *            NB - not buffered.
     */
    private Asn1ContentReader(InputStream source)
    {
        // Bytes are pulled from source only as they are parsed, so position matches the stream
        // offset. Anything else reading source would desynchronize it from position and the length
        // limits.
        this.source = source;
    }

    /**
     * Create a reader from a stream. Note that once the reader has been created from the stream, the stream itself should 
     * not be accessed.
     *
     * @param source
     *            Unbuffered data
     * @return Content reader
     */
    public static Asn1ContentReader of(InputStream source)
    {
        return new Asn1ContentReader(source);
    }

    /**
     * Create a reader from a byte buffer
     *
     * @param buffer
     *            Byte buffer
     * @return Content reader for byte buffer
     */
    public static Asn1ContentReader of(ByteBuffer buffer)
    {
        return new Asn1ContentReader(new ByteBufferInputStream(buffer));
    }

    /**
     * Create a reader from a channel
     *
     * @param channel
     *            Channel
     * @return Content reader for channel
     */
    public static Asn1ContentReader of(ReadableByteChannel channel)
    {
        return new Asn1ContentReader(Channels.newInputStream(channel));
    }

    /**
     * Create a reader from a byte array
     *
     * @param array
     *            Byte array
     * @return Content reader for byte array
     */
    public static Asn1ContentReader of(byte[] array)
    {
        return new Asn1ContentReader(new ByteArrayInputStream(array));
    }

    /**
     * Ensure at least minBytes bytes are available starting at bufferPos. If not enough bytes are available, attempt to
     * read up to maxBytes more, which must be at least minBytes.
     *
     * @param minBytes
     *            Minimum number of required bytes from bufferPos
     * @param maxBytes
     *            Maximum number of bytes to buffer
     * @exception EOFException
     *            if there are fewer then minBytes available even after attempting maxBytes
     */
    private void ensureBytes(int minBytes, int maxBytes) throws IOException
    {
        ensureBytes(minBytes, maxBytes, true);
    }

    /**
     * Ensure at least minBytes bytes are available starting at bufferPos. If not enough bytes are available, attempt to
     * read up to maxBytes more, which must be at least minBytes.
     *
     * @param minBytes
     *            Minimum number of required bytes from bufferPos
     * @param maxBytes
     *            Maximum number of bytes to buffer
     * @param lengthTag
     *            If true, throw an EOFException when the bytes are not available
     * @return true if minBytes are available
     * @exception IOException
     *            on any IO error
     * @exception EOFException
     *            if fewer than minBytes are available after attempting maxBytes
     */
    private boolean ensureBytes(int minBytes, int maxBytes, boolean lengthTag) throws IOException
    {
        // Fill the buffer
        boolean filled = fillBuffer(minBytes, maxBytes);
        if (!filled && lengthTag)
            throw new EOFException("Premature EOF on BER Channel.");

        return filled;
    }

    /**
     * Try to have {@code minBytes} available in {@code buffer} beyond {@code bufferPos}. If there aren't enough,
     * read up to {@code maxBytes} from the source, appending at {@code bufferEnd}.
     *
     * @param minBytes
     *            Number of required bytes from pos
     * @param maxBytes
     *            Maximum number of bytes to read
     * @return false if EOF occurred
     * @exception IOException
     *            on other I/O errors
     */
    private boolean fillBuffer(int minBytes, int maxBytes) throws IOException
    {
        // Callers pass a maxBytes that never reaches past the current header. Content bytes
        // therefore stay in source for read() and readContent(), and buffer only ever holds one
        // tag and length.
        assert minBytes > 0 && maxBytes > 0 && minBytes <= maxBytes;

        // Check that we have minBytes available from bufferPos
        if (bufferEnd - bufferPos >= minBytes)
            return true;

        // Continue reading until we have minBytes extra
        int requiredAvailable = bufferEnd + minBytes;
        // A read may return fewer bytes than asked for. maxBytes shrinks each time, so the total
        // read never exceeds the caller's bound.
        for (;;)
        {
            try
            {
                int nread = source.read(buffer, bufferEnd, maxBytes);
                if (nread == -1)
                    return false;

                bufferEnd += nread;
                maxBytes -= nread;
                if (bufferEnd >= requiredAvailable)
                    return true;
            }
            catch (ArrayIndexOutOfBoundsException ignored)
            {
                return false;
            }
        }
    }

    /**
     * Push the remaining length limit onto the stack and increment the depth.
     */
    private void pushLimit()
    {
        // Check depth
        if (depth >= MAX_NESTING_DEPTH)
            throw new Asn1Exception(DEPTH_EXCEEDED);

        // Check size
        if (depth >= lengthStack.length)
            growLimitStack();

        // Push the appropriate value onto the stack
        long value = markerLimit;
        // An indefinite-length value has no end of its own, so the container's limit is saved
        // negated. popLimit then restores containerLimit while markerLimit goes back to
        // indefinite. A definite limit is saved as is.
        if (value == Asn1ContentReader.indefiniteLength)
        {
            if (containerLimit != Asn1ContentReader.indefiniteLength)
                value = -containerLimit;
            else
                value = Asn1ContentReader.indefiniteLength;
        }     
        lengthStack[depth++] = value;
    }

    /**
     * Double the size of the lengthStack array.
     */
    private void growLimitStack()
    {
        long[] newArray = new long[lengthStack.length * 2];
        System.arraycopy(lengthStack, 0, newArray, 0, depth);
        lengthStack = newArray;
    }

    /**
     * Pop a new length limit from the stack and decrement the depth.
     */
    private void popLimit()
    {
        // Check for end marker with no depth
        if (depth == 0)
            throw new Asn1Exception("Unexpected end marker at top level.");
        
        // Pop and update markerLimit and containerLimit
        long newLimit = lengthStack[--depth];
        // A negative entry other than indefiniteLength is a negated container limit, as saved by
        // pushLimit. Only the container bound comes back; no end marker position is known.
        if (newLimit < 0 && newLimit != Asn1ContentReader.indefiniteLength)
        {
            markerLimit = Asn1ContentReader.indefiniteLength;
            newLimit = -newLimit;
        }
        else
            markerLimit = newLimit;
        // After a definite value, its end serves as both the marker and the container limit.
        containerLimit = newLimit;
    }

    /**
     * Read the current position as a tag value.
     */
    private void readTag() throws IOException
    {
        // readNext has already buffered the first identifier byte.
        assert bufferPos < bufferEnd;

        // Read the first byte
        byte b = buffer[bufferPos++];
        // The byte is signed, so the shift sign-extends and the mask is needed. Example: 0xA0 is
        // -96, -96 >> 6 is -2, and -2 & 3 is 2, the context class.
        tagClass = (b >> CLASS_SHIFT) & CLASS_MASK;
        constructed = (b & CONSTRUCTED_BIT) != 0;
        // Low bits of 31 mean the tag number follows in 7-bit groups.
        int tag = b & LOW_TAG_MASK;

        // 2 or more byte tag
        if (tag == LOW_TAG_MASK)
        {
            // Read tag in groups of 7 bits, limiting the size so that the tag fits in an integer
            tag = 0;
            // The value is checked before each shift. A tag of at most 0xFFFFFF shifted by 7 still
            // fits in a positive int. n allows at most five continuation bytes, so with the first
            // byte a tag uses at most MAX_TAG_OCTETS bytes of buffer.
            int n = 0;
            do
            {
                // Too large, or too many bytes
                if (tag > 0xFF_FF_FF || n++ >= MAX_TAG_OCTETS - 1)
                    throw new Asn1Exception("Maximum tag value exceeded for BER Data Value.");

                // Get the next byte
                ensureBytes(1, 2);
                b = buffer[bufferPos++];
                // A set high bit (b < 0) means another group follows. A value still 0 here came
                // from a leading zero group.
                tag = tag << 7 | (b & 0x7F);
                
                // Leading zero groups are not canonical
                if (tag == 0)
                    minimalEncoding = false;
            }
            while (b < 0);
            
            // Encoding tag numbers below 31 in the multi-byte form is not canonical
            if (tag < LOW_TAG_MASK)
                minimalEncoding = false;
        }

        // Set the tag value
        tagNumber = tag;
    }

    /**
     * Read the length field at the current position.
     */
    private void readLength() throws IOException
    {
        // Get the first byte of the length
        ensureBytes(1, 1);
        // The first length byte is always needed. Reading only one byte keeps the long-form octets
        // for the exact-size read below.
        byte b = buffer[bufferPos++];

        // Short form
        long len;
        // High bit clear is the short form, giving a length of 0 to 127 in this byte alone.
        if (b >= 0)
        {
            len = b;
        }
        else
        {
            // Number of length bytes
            int n = b & 0x7F;

            // Indefinite length
            if (n == 0)
            {
                // Check whether indefinite is allowed
                if (!constructed)
                    throw new Asn1Exception("Encountered non-constructed BER Data Value with indefinite length.");
                // 0x80 means indefinite length. It is allowed only for constructed values and is
                // never the minimal form.
                len = indefiniteLength;

                // Not a canonical encoding
                minimalEncoding = false;
            }

            // Long form greater than 8 bytes
            else if (n > MAX_LENGTH_OCTETS)
            {
                throw new Asn1Exception("Too many octets supplied for length of BER Data Value. " + "(Number of octets = " + n + ", " + "Depth = "
                        + depth + ", " + "Position = " + position + ")");
            }

            // Read up to 8 octets as a long
            else
            {
                // Read all of the octet bytes
                ensureBytes(n, n);

                // Start with the first value
                len = buffer[bufferPos++] & BYTE_MASK;
                // A leading zero octet, or a long-form length of 127 or less, could be encoded in
                // fewer bytes, so either clears minimalEncoding. Example: 81 05 is valid, but 05
                // is minimal.
                if (len == 0)
                    minimalEncoding = false;

                // Read remaining octets
                while (--n > 0)
                    len = (len << 8 | buffer[bufferPos++] & BYTE_MASK);

                // Check for overflow
                if (len < 0)
                {
                    // Eight octets with the top bit set overflow a signed long. The value is
                    // rebuilt as unsigned only for the message. Example: 80 followed by seven zero
                    // octets gives 2^63.
                    BigInteger bigLength = BigInteger.valueOf(len & 0x7F_FF_FF_FF_FF_FF_FF_FFL).setBit(63);
                    throw new Asn1Exception("BER Data Value content too long. (BER Data Value Length = " + bigLength + ", Depth = " + depth
                            + ", " + "Position = " + position + ")");
                }
                
                // This length could be encoded as a short length, so the encoding is not canonical
                if (len <= MAX_SHORT_LENGTH)
                    minimalEncoding = false;
            }
        }

        // Set the length field
        contentLength = len;
    }

    /**
     * Copy the encoded header into a buffer. This method does not affect the content reader state.
     * 
     * @param buffer
     *            Output buffer
     * @param offset
     *            Buffer offset
     * @return Number of encoded header bytes.
     */
    public int copyHeaderTo(byte[] buffer, int offset)
    {
        // readNext clears buffer before each header and buffers only header bytes, so bufferEnd is
        // the whole header length.
        int headerLength = bufferEnd;
        System.arraycopy(this.buffer, 0, buffer, offset, headerLength);
        return headerLength;
    }

    /**
     * Advance to the next BER value header. This method does not consume the value contents, which are
     * processed by calling content processing methods.
     * 
     * @return True if a value is available.
     * @exception IOException
     *            on read error, or if an end marker occurs in a value with a definite length.
     */
    public boolean readNext() throws IOException
    {
        // Skip the value content if not processed
        close();

        // Clear the buffer
        bufferEnd = bufferPos = 0;

        // Initialize fields
        tagClass = tagNumber = 0;
        constructed = false;
        contentLength = 0;
        minimalEncoding = false;

        // At the end of a definite-length constructed value, its limit is popped and no value is
        // reported. Otherwise, EOF before a header is a normal end only at depth 0. Inside a
        // constructed value it throws EOFException.
        try
        {
            // If at the current marker limit
            if (this.position == markerLimit)
            {
                popLimit();
                return false;
            }

            // Read and parse the current tag and length fields
            if (!ensureBytes(1, 2, depth > 0))
                return false;
            // readTag and readLength clear this whenever they see a longer-than-needed form.
            minimalEncoding = true;
            readTag();
            readLength();
            assert bufferEnd == bufferPos;
        }

        // Adjust position
        finally
        {
            // position advances by the header bytes even when parsing throws. The check below then
            // compares this value's end, header plus content, against the container's limit.
            this.position += bufferEnd;
        }

        // Check that the definite length does not exceed that of the containing constructed value
        // An end marker may use the two bytes reserved for it when its value was started
        if (containerLimit != Asn1ContentReader.indefiniteLength && contentLength != Asn1ContentReader.indefiniteLength && position + contentLength > containerLimit
                && (constructed || tagClass != 0 || tagNumber != 0 || contentLength != 0))
            throw new Asn1Exception(NESTED_OVERRUN);

        // Constructed value
        if (constructed)
        {
            // Push the current length limit
            pushLimit();

            // If indefinite-length
            if (contentLength == Asn1ContentReader.indefiniteLength)
            {
                // No definite end for this value
                markerLimit = Asn1ContentReader.indefiniteLength;
                // Two bytes of the container are reserved for this value's 00 00 end marker.
                // Example: the container ends at 100 and this content starts at 90, so nested
                // values must end by 98.
                if (containerLimit != Asn1ContentReader.indefiniteLength)
                {
                    // Reserve two bytes of the containing value for this value's end marker
                    containerLimit = containerLimit - 2;
                    if (position > containerLimit)
                        throw new Asn1Exception(NESTED_OVERRUN);
                }
            }

            // Definite-length contructed object
            else
            {
                // Set the next marker from the length
                containerLimit = markerLimit = position + contentLength;
            }
        }

        // Primitive value, ready to be read
        else
        {
            // If end marker, return false to let the caller worry about it
            if (tagClass == 0 && tagNumber == 0 && contentLength == 0)
            {
                // The marker must be minimally encoded
                if (!minimalEncoding)
                    throw new Asn1Exception("Incorrectly encoded constructed value end marker.");

                // The current length limit must be indefinite
                if (markerLimit != Asn1ContentReader.indefiniteLength)
                    throw new Asn1Exception("Unexpected end marker in definite length encoded constructed value.");
                
                // Pop the current limit
                popLimit();
                // The end marker is the primitive header 00 00. It closes the innermost
                // indefinite-length value and, like a definite value reaching its limit, yields
                // false.
                return false;
            }
            else if (contentLength > MAX_PRIMITIVE_LENGTH)
                throw new Asn1Exception("Primitive content too large: " + contentLength);
            else
            {
                contentReady = true;
                // The cast cannot overflow, since contentLength is at most 2^30 here. Constructed
                // values never set contentReady, so read() rejects them.
                remainingContent = (int)contentLength; // MAX_PRIMITIVE_LENGTH fits in an int
            }
        }

        // There is a value
        return true;
    }

    /**
     * Get the current tag class.
     * 
     * @return Tag class.
     */
    public int getTagClass()
    {
        return tagClass;
    }

    /**
     * Put the encoded header into a buffer.
     * 
     * @param buffer
     *            Output buffer
     */
    public void putHeader(ByteBuffer buffer)
    {
        buffer.put(this.buffer, 0, bufferEnd);
    }
    
    /**
     * Return true if this is a constructed value
     * 
     * @return true if this is a constructed value
     */
    public boolean isConstructed()
    {
        return constructed;
    }

    /**
     * Close the current content, consuming any remaining bytes. Further content operations will throw IOException
     * until {@link #readNext()} is called to read the next BER value header. However, {@link #close()} does not
     * automatically advance to the next value header.
     * 
     * @exception IOException
     *            if an I/O error occurs
     */
    @Override
    public void close() throws IOException
    {
        // This does not advance to the next header. readNext calls close first so that unread
        // content is skipped and source sits at the next header.
        contentReady = false;
        if (remainingContent > 0)
        {
            // Skip the remaining bytes.
            int bufferSize = Math.min(remainingContent, COPY_BUFFER_SIZE);
            // The temporary buffer holds at most 4096 bytes, however long the remaining content.
            byte[] tempBuffer = new byte[bufferSize];
            do
            {
                // Read as many bytes as possible.
                int toWrite = Math.min(remainingContent, tempBuffer.length);
                int nread = source.read(tempBuffer, 0, toWrite);
                if (nread == -1)
                    throw new EOFException("Unexpected EOF");

                // Update counts.
                remainingContent -= nread;
                position += nread;
            }
            while (remainingContent > 0);
        }
    }

    /**
     * Return the decoded tag number
     * 
     * @return tag value
     */
    public int getTagNumber()
    {
        return tagNumber;
    }

    /**
     * Return the decoded tag as an identifier
     * 
     * @return class,number combined into an integer identifier
     */
    public int getIdentifier()
    {
        return Asn1Builder.makeIdentifier(getTagClass(), getTagNumber());
    }

    /**
     * Return the data value length.
     * 
     * @return length
     */
    public long getLength()
    {
        return contentLength;
    }

    /**
     * Return the encoded header length
     * 
     * @return header length in bytes
     */
    public int getHeaderLength()
    {
        return bufferEnd;
    }

    /**
     * Return the encoded header
     * 
     * @return the tag/tag+length of the current data value
     */
    public byte[] getHeader()
    {
        // This returns a copy, so callers cannot change the header held for copyHeaderTo and
        // putHeader.
        byte[] header = new byte[bufferEnd];
        System.arraycopy(buffer, 0, header, 0, header.length);
        return header;
    }

    /**
     * Return the encoded header as a ByteBuffer
     * 
     * @return the tag/tag+length of the current data value
     */
    public ByteBuffer getHeaderBuffer()
    {
        return ByteBuffer.wrap(getHeader());
    }

    /**
     * Return true if the current value had a minimal encoding
     * 
     * @return whether the encoding was minimal
     */
    public boolean isMinimalEncoding()
    {
        return this.minimalEncoding;
    }

    /**
     * Return the stream position
     * 
     * @return stream position
     */
    public long getPosition()
    {
        return this.position;
    }

    /**
     * Return the current nesting depth
     * 
     * @return the nesting depth
     */
    public int getDepth()
    {
        return this.depth;
    }

    /**
     * Read the remaining contents of the current data value
     * 
     * @return the remaining contents of the current data value
     * @exception IOException
     *            if an IO error occurs
     */
    public byte[] readContent() throws IOException
    {
        // contentReady is not checked. After close, or for a constructed value, remainingContent
        // is 0 and the result is empty.
        final byte[] content = new byte[remainingContent];

        
        int count = 0; 
        
        // Ensure that position is updated by the number of bytes actually read
        
        try 
        {
            while (count < content.length)
            {
                int readCount = source.read(content, count, content.length - count);
                if (readCount == -1)
                {
                    throw new Asn1Exception("Unexpected EOF");
                }
                if (readCount > 0)
                    count += readCount;
            }
        }
        finally
        {           
            // position and remainingContent reflect the bytes actually consumed, even when EOF
            // throws partway.
            position += count;
            remainingContent -= count;
        }
        return content;
    }

    /**
     * Return the contents of a data value in a byte buffer
     * 
     * @return buffer containing the remaining contents of the current data value
     * @exception IOException
     *             if an IO error occurs
     */
    public ByteBuffer readContentBuffer() throws IOException
    {
        return ByteBuffer.wrap(readContent());
    }

    /**
     * Return false if the content is not available
     * 
     * @return true if the content is available to read
     */
    public boolean isContentReady()
    {
        return contentReady;
    }

    // InputStream methods

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException
    {
        // This throws after close() and for constructed values. Reading resumes only after
        // readNext reaches a primitive value.
        if (!contentReady)
            throw new IOException();

        // If there's nothing left
        if (remainingContent == 0)
            return -1;

        // Read one byte
        int returnedByte = source.read();
        if (returnedByte == -1)
            throw new EOFException("Unexpected EOF");
        
        // Update counts
        --remainingContent;
        ++position;
        return returnedByte;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        if (!contentReady)
            throw new IOException();

        // If there's nothing left
        if (remainingContent == 0)
            return -1;

        // Clamp length
        if (length > remainingContent)
            length = remainingContent;

        // Read up to length bytes
        int nread = source.read(buffer, offset, length);
        if (nread == -1)
            throw new Asn1Exception("Unexpected EOF");

        // Update counts
        remainingContent -= nread;
        position += nread;

        return nread;
    }
}
