/*
 * Holds the elements of one SET OF value and writes them as a constructed element. The elements
 * are stored in the order given. The indefinite and DER encoders sort an array of positions, using
 * a comparator over each element's encoded bytes, and write the elements in that sorted order; the
 * definite encoder keeps the stored order. Each comparator is an inner class that reads the outer
 * components array and caches encodings per position for a single sort. Equality, hashing and
 * getComponents treat the elements as an unordered collection.
 */
package com.rsa.cryptoj.cms;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * An immutable Value for SetOfType.
 */
public final class SetOfValue extends Asn1Node2
{
    private Asn1Node2[] components;

    SetOfValue(SetOfType asn1SetOfType, Asn1Node2[] components)
    {
        super(asn1SetOfType, totalLength(components), true);
        if(components == null)
            throw new IllegalArgumentException("components parameter is null.");
        // Unlike SequenceValue, no slot may be null here.
        for(int i=0; i<components.length; i++)
            if(components[i] == null)
                throw new Asn1Exception("A SET OF component was null.");
        this.components = components;
    }

    private static long totalLength(Asn1Node2[] components)
    {
        // Returns -1 when any element reports an unknown length, and otherwise the sum of their
        // encoded lengths.
        long result = 0;
        for(int i=0; i<components.length; i++)
        {
            Asn1Node2 part = components[i];
            if(part == null)
                continue;
            if(part.getEncodedLength() == -1)
                return -1;
            else
                result += part.getEncodedLength();
        }
        return result;
    }

    private static Integer[] indexArray(int length)
    {
        // Positions 0..n-1 are boxed so that Arrays.sort with a Comparator can reorder them while
        // the components array keeps its stored order.
        Integer[] result = new Integer[length];
        for(int i=0; i<result.length; i++)
            result[i] = Integer.valueOf(i);
        return result;
    }

    /**
     * Get component by index, where 0 <= index < size().
     * 
     * @see #size()
     */
    @Override
    public Asn1Node2 getComponent(int index)
    {
        if(index < 0 || index >= this.components.length)
            throw new IllegalArgumentException("The index parameter is out of bounds: "+index+" (0<=index<"+this.components.length+")");
        else
            return this.components[index];
    }

    @Override
    Asn1Node2 withType(Asn1Node newType)
    {
        return new SetOfValue((SetOfType)newType, this.components);
    }

    @Override
    public int size()
    {
        return this.components.length;
    }

    @Override
    void encodeDefinite(Asn1Writer acow)
    {
        // Writes the elements in stored order, without sorting.
        acow.beginConstructed(this.type.getEncodedTag(), this.contentLength);
        for(int i=0; i<components.length; i++)
            components[i].writeDefinite(acow);
        acow.endConstructed();
    }

    class EncodedBytesComparator implements Comparator
    {
        /**
         * Has one slot per element, filled on first use, so each element is encoded at most once
         * per sort; a fresh comparator is built for each encode call.
         */
        private final ByteBuffer[] wrappedCache = new ByteBuffer[components.length];

        private ByteBuffer encodingOf(int i)
        {
            Asn1Node2 component = components[i];
            ByteBuffer enc = wrappedCache[i];
            if(enc == null)
            {
                enc = ByteBuffer.wrap(Asn1Builder.encode(component));
                wrappedCache[i] = enc;
            }
            return enc;
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            int index1 = ((Integer)o1).intValue(); 
            int index2 = ((Integer)o2).intValue();

            ByteBuffer BB1 = encodingOf(index1);
            ByteBuffer BB2 = encodingOf(index2);

            // ByteBuffer.compareTo compares the remaining bytes as signed values and, when one is
            // a prefix of the other, puts the shorter first.
            return BB1.compareTo(BB2);
        }
    }

    @Override
    void encodeIndefinite(Asn1Writer acow)
    {
        Integer[] indices = indexArray(this.components.length);
        // Sorting positions rather than elements leaves the stored order intact for getComponent
        // and the definite encoder.
        Arrays.sort(indices, new EncodedBytesComparator());
        acow.beginConstructed(this.type.getEncodedTag(), -1L);
        for(int i=0; i<indices.length; i++)
            components[indices[i].intValue()].writeIndefinite(acow);
        acow.endConstructed();
    }

    @Override
    public boolean equals(Object that)
    {
        if(that == this)
            return true;
        else if(that == null || that.getClass() != SetOfValue.class)
            return false;
        else
        {
            // Both sides are turned into hash sets, so order is ignored and repeated equal
            // elements count once: {a, a, b} equals {b, a}.
            Set this2 = new HashSet(Arrays.asList(this.components));
            Set that2 = new HashSet(Arrays.asList(((SetOfValue)that).components));
            return this2.equals(that2);
        }
    }

    class EncodedLengthComparator implements Comparator
    {
        private final ByteBuffer[] encodedCache = new ByteBuffer[components.length];

        private ByteBuffer encodingOf(int i)
        {
            int length = encodedLength(i);
            Asn1Node2 component = components[i];

            ByteBuffer enc = encodedCache[i];
            if(enc == null)
            {
                // The buffer is sized from getEncodedLength and flipped after encoding, so
                // absolute reads from index 0 see the written bytes.
                enc = ByteBuffer.allocate(length);
                Asn1Builder.encodeTo(component, enc);
                ((Buffer) enc).flip();
                encodedCache[i] = enc;
            }
            return enc;
        }

        private int encodedLength(int i)
        {
            return (int)components[i].getEncodedLength();
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            int index1 = ((Integer)o1).intValue(); 
            int index2 = ((Integer)o2).intValue();

            int length1 = encodedLength(index1);
            int length2 = encodedLength(index2);

            // compare the encoded bytes as unsigned octets, the shorter padded with zero octets
            ByteBuffer BB1 = encodingOf(index1);
            ByteBuffer BB2 = encodingOf(index2);
            int max = Math.max(length1, length2);
            for(int k=0; k<max; k++)
            {
                // Masking with 0xFF makes the bytes unsigned, so 0x80 (128) sorts after 0x31 (49).
                // With [0x04, 0x01, 0x00] and [0x04, 0x01], the third byte 0 meets padding 0, and
                // compare returns 0.
                int b1 = k < length1 ? BB1.get(k) & 0xFF : 0;
                int b2 = k < length2 ? BB2.get(k) & 0xFF : 0;
                if(b1 != b2)
                    return b1 - b2;
            }
            return 0;
        }
    }

    @Override
    void encodeDer(Asn1Writer acow)
    {
        Integer[] indices = indexArray(this.components.length);
        // Arrays.sort on objects is stable, so elements whose comparison returns 0 keep their
        // stored order.
        Arrays.sort(indices, new EncodedLengthComparator());
        acow.beginConstructed(this.type.getEncodedTag(), this.contentLength);
        for(int i=0; i<indices.length; i++)
            components[indices[i].intValue()].writeDer(acow);
        acow.endConstructed();
    }

    public Set getComponents()
    {
       // Copied into a hash set, so equal elements collapse into one and order is lost.
       return
           Collections.unmodifiableSet(new HashSet(Arrays.asList(components)));
    }

    @Override
    public int hashCode()
    {
        int result = 0;
        // A plain sum, so the stored order does not change the hash.
        for(int i=0; i<this.components.length; i++)
            result += components[i].hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        String s = "{";
        boolean hasTail = false;
        // Elements are listed in stored order, not in the sorted encoding order.
        for(int i=0; i<components.length; i++)
        {
            if(components[i] != null)
            {
                if(hasTail)
                    s += ",";
                else
                    hasTail = true;
                s += "\n";
                s += components[i].toValueString();
            }
        }
        return type.toString()+" "+s.replaceAll("\n", "\n\t")+"\n}";
    }
}
