package app.tnc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

public class AvpList {
    /** AVP holder. */
    private Collection avps = Collections.synchronizedCollection(new Vector());

    /**
     * Constructor.
     */
    public AvpList() {
    }

    /**
     * Add AVP to list.
     * @param avp Adding avp.
     */
    public void add(Avp avp) {
        avps.add(avp);
    }

    /**
     * Returns AVP iterator.
     * @return AVP iterator.
     */
    public Iterator iterator() {
        return avps.iterator();
    }

    /**
     * AVP list to byte array.
     * @return Bytes array.
     * @throws IOException Byte array stream exception.
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();

        // Each AVP contributes its padded form, so the output stays 4-byte aligned.
        for (Object object : avps) {
            Avp avp = (Avp) object;
            data.write(avp.toBytes());
        }

        return data.toByteArray();
    }

    /**
     * Clear the list.
     */
    public void clear() {
        avps.clear();
    }

    /**
     * Constructor.
     * @param bytes Avp parsing bytes.
     * @throws StreamCorruptedException Exception.
     */
    public AvpList(byte[] bytes) throws StreamCorruptedException {
        int length = bytes.length;

        ByteBuffer bb = ByteBuffer.wrap(bytes);
        int pos = 0;

        // Parses AVPs back to back until the input is used up; each step advances by the padded
        // total length.
        while (length > 0) {
            // Copies all remaining bytes, since the AVP length is only known after parsing its
            // header.
            byte[] data = new byte[length];
            bb.get(data);

            Avp avp = new Avp(data);
            add(avp);

            pos += avp.getTotalLength();
            // If the final AVP's padding extends past the end, length goes negative and the loop
            // ends.
            length -= avp.getTotalLength();

            ((Buffer) bb).position(pos);
        }
    }
}
