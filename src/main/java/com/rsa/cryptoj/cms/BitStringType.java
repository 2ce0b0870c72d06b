/*
 * Describes an ASN.1 BIT STRING type (tag number 3) for the CMS codec and turns raw content octets
 * into bit string values. Content passed to fromContent goes through normalizeBits, which clears
 * the unused trailing bits. When the instance's empty flag is set, normalizeBits also strips
 * trailing zero bytes and recomputes the unused-bit count. writeContent copies a primitive
 * encoding's content from a reader into a ContentStream and recurses over the segments of a
 * constructed one. derive keeps the flag when the type is retagged.
 */
package com.rsa.cryptoj.cms;

import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;

public final class BitStringType extends ImplicitType {

    /**
     * Shared instances for the two flag values; valueOf picks between them.
     */
    public static final BitStringType FALSE_VALUE = new BitStringType(false);
    public static final BitStringType TRUE_VALUE = new BitStringType(true);

    /**
     * When true, fromContent drops trailing zero bits so that the value ends on a set bit.
     */
    private boolean empty;

    private BitStringType( int tagClass, int tagNumber, String name, boolean empty ) {
        super( tagClass, tagNumber, 3, name );
        this.empty = empty;
    }

    private BitStringType( boolean empty ) {
        this( -1, 3, null, empty );
    }

    static BitStringType valueOf( boolean empty ) {
        return empty ? TRUE_VALUE : FALSE_VALUE;
    }

    /**
     * Byte 0 holds the unused-bit count. The method changes encodedBits in place and returns it,
     * or returns a shorter copy when trailing bytes were dropped. Example with forceEmpty:
     * {0x00,0x50,0x00} has a zero last byte, so length drops to 2. The trailing zeros of 0x50 give
     * a count of 4, and the result is {0x04,0x50}.
     */
    static byte[] normalizeBits( byte[] encodedBits, boolean forceEmpty ) {
        if (encodedBits.length < 1) {
            throw new Asn1Exception( "BIT STRING has empty content." );
        }

        assert encodedBits.length >= 1;
        int emptyBitsCount = encodedBits[0];
        assert emptyBitsCount >= 0 && emptyBitsCount <= 7;
        boolean emptyBitsChanged = false;
        int lower = 0;
        int length = encodedBits.length;

        if (length > 1) {
            /*
             * clear the unused bits
             */

            int mask = (1 << emptyBitsCount) - 1;
            // Example: 3 unused bits give a mask of 0x07 and keep 0xF8, so a last byte 0xAF
            // becomes 0xA8 and emptyBitsChanged is set.
            int keep = mask ^ 0xFF;
            lower = encodedBits[length - 1] & keep;
            int value = encodedBits[length - 1] & 0xFF;
            emptyBitsChanged = lower != value;
        } else {
            assert emptyBitsCount == 0;

            // A one-byte content has no data bits, so there is nothing to strip.
            forceEmpty = false;
        }

        if (forceEmpty) {
            // Drops whole zero bytes from the end, and the count byte at index 0 is never dropped.
            // Loading a new last byte resets emptyBitsChanged because that byte is kept unchanged.
            while (length > 1 && lower == 0) {
                length -= 1;
                lower = encodedBits[length - 1];
                emptyBitsChanged = false;
            }

            // If every data byte was zero, only the count byte remains and the count is 0.
            emptyBitsCount = 0;

            if (length > 1 && lower != 0) {
                /*
                 * count consecutive empty bits at the end
                 */

                for (int bits = lower; (bits & 1) == 0; bits >>>= 1) {
                    emptyBitsCount++;
                }
            }
        }

        // Writes back only when the count or the last byte differs from the input.
        if (emptyBitsCount != encodedBits[0] || emptyBitsChanged) {
            encodedBits[0] = (byte) emptyBitsCount;

            if (emptyBitsChanged) {
                encodedBits[length - 1] = (byte) lower;
            }
        }

        // Truncation allocates a copy; otherwise the caller's array itself is returned.
        if (length != encodedBits.length) {
            encodedBits = ByteUtil.copyOfRange( encodedBits, 0, length );
        }

        return encodedBits;
    }

    @Override
    Asn1Node derive( int tagClass, int tagNumber, String name ) {
        return new BitStringType( tagClass, tagNumber, name, empty );
    }

    @Override
    Asn1Node2 createValue( Object value ) {
        // Accepts boolean[], byte[] or BigInteger; any other type is handed to the superclass.
        if (value == null) {
            throw new IllegalArgumentException( "The value parameter is null." );
        }

        if (value instanceof boolean[]) {
            return new Asn1BitString( this, (boolean[]) value );
        }

        if (value instanceof byte[]) {
            return new Asn1BitString( this, 0, (byte[]) value );
        }

        if (value instanceof BigInteger) {
            return new Asn1BitString( this, (BigInteger) value );
        }

        return super.createValue( value );
    }

    @Override
    Asn1Node2 fromContent( byte[] encoded ) {
        if (encoded == null) {
            throw new IllegalArgumentException( "content parameters is null." );
        }

        // Normalizes the content according to this type's flag before wrapping it.
        return new Asn1BitString( this, normalizeBits( encoded, empty ) );
    }

    @Override
    void writeContent( int tag, ContentStream out, Asn1ContentReader in ) throws IOException {
        // The tag is checked first. A constructed encoding is walked segment by segment, and each
        // inner segment must carry the universal tag. For a primitive encoding, the first content
        // byte goes to setFirstByte and the remaining length-1 bytes are copied in chunks until
        // all have arrived. An early end of input throws EOFException.
        if (in.getTag() != tag) {
            throw new Asn1Exception( "Invalid implicit tag encountered." );
        }

        if (in.isConstructed()) {
            while (in.next()) {
                writeContent( getUniversalTag(), out, in );
            }
        } else {
            int contentLength = (int) in.getLength();

            contentLength--;

            int c = in.read();

            if (c == -1) {
                throw new EOFException( "EOF before value data was completed." );
            }

            out.setFirstByte( c );

            byte[] val = new byte[contentLength];

            /*
             * copy the remaining content bytes
             */

            int len = contentLength;

            while (len > 0) {
                int count = in.read( val, 0, len );

                if (count == -1) {
                    throw new EOFException( "EOF before value data was completed." );
                }

                out.write( val, 0, count );

                len -= count;
            }
        }
    }

    @Override
    ContentStream createContentStream( Asn1ContentReader in ) {
        // A reader length of -1 marks indefinite length, so no size is passed on.
        if (in.getLength() == -1) {
            return new ContentStream( true );
        }

        return new ContentStream( true, (int) in.getLength() );
    }

    boolean isEmpty() {
        return empty;
    }

    @Override
    public String toString() {
        String rv = super.toString() + "BIT STRING";

        // A set flag is shown by a trailing {}.
        if (isEmpty()) {
            rv += " {}";
        }
        return rv;
    }
}
