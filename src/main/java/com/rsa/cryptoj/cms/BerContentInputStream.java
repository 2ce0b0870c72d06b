package com.rsa.cryptoj.cms;

import java.io.Closeable;
import java.io.IOException;

/**
 * Streams the encoded elements nested in the current element of a BER
 * decoder.
 */
@SuppressWarnings("PMD")
public final class BerContentInputStream extends OpenStateInputStream {
    private final Asn1ContentReader source;
    private final Closeable onClose;
    private final int endPosition;
    private boolean open = true;
    private boolean expectingHeader = true;
    private byte[] pendingBytes;
    private int pendingOffset;
    private boolean atEnd;

    public BerContentInputStream(final Asn1ContentReader decoder, Closeable onClose) {
        this.source = decoder;
        this.onClose = onClose;
        // Streaming stops when the depth returns to this value; for a constructed element that is
        // one below the current depth.
        this.endPosition = decoder.getDepth() - (decoder.isConstructed() ? 1 : 0);
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() throws IOException {
        // If stream was closed before the end, read the rest so that
        // enclosing decoders can go on. Reading may throw an exception,
        // but open still needs to be set to false.
        if (open) {
            try {
                if (!atEnd) {
                    CmsUtils.drainStream(this);
                }
            } finally {
                open = false;
            }
        }
    }

    @Override
    public int read() throws IOException {
        // Returns the byte as 0-255, so it can't be confused with -1.
        byte[] buffer = new byte[1];

        if (read(buffer) == -1) {
            return -1;
        }
        return buffer[0] & 0xFF;
    }

    @Override
    public int read(final byte[] buffer, int offset, int length) throws IOException {
        int count;
        if (!open) {
            throw new IOException("Stream is closed.");
        }
        // Once the end is reached, onClose has already run and later reads just return -1.
        if (atEnd) {
            return -1;
        }
        for (;;) {
            if (expectingHeader) {
                assert pendingBytes == null;
                expectingHeader = false;
                count = source.getHeaderLength();
                // A header longer than the caller's buffer is copied and handed out over several
                // reads.
                if (count > length) {
                    // The header does not fit into the buffer, so keep it
                    // and hand it out in pieces.
                    pendingBytes = source.getHeader();
                    pendingOffset = 0;
                } else {
                    // A zero-length header has nothing to return, so control falls through to the
                    // content.
                    if (count > 0) {
                        // There's enough room in the buffer for the header, so
                        // copy it directly
                        source.copyHeaderTo(buffer, offset);
                        return count;
                    }
                }
            }
            if (pendingBytes != null) {
                count = Math.min(pendingBytes.length - pendingOffset, length);
                System.arraycopy(pendingBytes, pendingOffset, buffer, offset, count);
                pendingOffset += count;
                if (pendingOffset == pendingBytes.length) {
                    pendingBytes = null;
                    pendingOffset = 0;
                }
                return count;
            }
            if (source.isContentReady()) {
                count = source.read(buffer, offset, length);
                if (count >= 0) {
                    return count;
                }
                // After the last byte of content has been read, do the
                // validation/cleanup steps
                source.close();
            }

            // Advance to the next element. A step with no header bytes is skipped. Any step with
            // header bytes, including an element end, is returned through the header path.
            for (;;) {
                // After content is empty, move to the next element
                if (source.getDepth() == endPosition) {
                    // atEnd is set before onClose runs, so a failing callback isn't run again by a
                    // later read.
                    atEnd = true;
                    if (onClose != null) {
                        onClose.close();
                    }

                    return -1;
                }
                if (source.readNext()) {
                    break;
                } else if (source.getHeaderLength() == 0) {
                    // No encoded tag/length to return before moving to end of
                    // stream
                } else {
                    break;
                }
            }
            expectingHeader = true;
        }
    }
}
