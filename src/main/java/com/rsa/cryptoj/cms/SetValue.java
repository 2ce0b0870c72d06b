package com.rsa.cryptoj.cms;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * The SET value.
 * 
 * 
 * The universal type is SetType, constructed.
 * 
 * 
 * @see SetType
 * 
 */
public class SetValue extends Asn1Node2
{
    /**
     * One slot per component type, in declaration order; a null slot is an absent DEFAULT or
     * OPTIONAL component.
     */
    private Asn1Node2[] components;

    SetValue (final SetType type, final Asn1Node2[] components)
    {
        // totalEncodedLength runs before the null check, so a null array fails with a
        // NullPointerException rather than the IllegalArgumentException below.
        super (type, totalEncodedLength (components), true);
        if (components == null)
            throw new IllegalArgumentException ("components parameter is null.");

        this.components = components;
    }

    /**
     * Drops the null slots and keeps order; the result has exactly countPresent entries.
     */
    private static Asn1Node2[] compact (final Asn1Node2[] components)
    {
        final Asn1Node2[] nodes = new Asn1Node2[countPresent (components)];
        int ni = 0;
        for (int i = 0; i < components.length; ++i) {
            final Asn1Node2 component = components[i];
            if (component == null)
                continue;
            nodes[ni++] = component;
        }

        assert ni == nodes.length;

        return nodes;
    }

    private static int countPresent (final Asn1Node2[] components)
    {
        int count = 0;
        for (int i = 0; i < components.length; ++i)
            if (components[i] != null)
                ++count;
        return count;
    }

    /**
     * Sums the lengths of present components; one unknown length (-1) makes the whole total
     * unknown.
     */
    private static long totalEncodedLength (final Asn1Node2[] nodes)
    {
        long total = 0;
        for (int i = 0; i < nodes.length; ++i) {
            final Asn1Node2 node = nodes[i];
            if (node == null)
                continue;
            final long length = node.getEncodedLength ();
            if (length == -1)
                return -1;
            total += length;
        }
        return total;
    }

    /**
     * Gets a component by index. Valid indexes range from 0 to (size() - 1). Note
     * that the index is not the same as the identifier of the same component within
     * the SequenceType or SetType.
     * 
     * @param index
     *            the position of the element to get
     * @return the component of the SEQUENCE/SET at the specified position
     * @throws IllegalArgumentException
     *             if <code>index</code> is out of range (
     *             <code>index &lt; 0 || index &gt;= size()</code>).
     */
    @Override
    public Asn1Node2 getComponentAt (final int index)
    {
        // The index counts slots, absent ones included, so the result can be null.
        if (index < 0 || index >= this.components.length)
            throw new IllegalArgumentException (
                    "The index parameter is out of bounds: " + index + " (0<=index<"
                            + this.components.length + ")");

        return this.components[index];
    }

    @Override
    Asn1Node2 withType (final Asn1Node type)
    {
        return new SetValue ((SetType) type, this.components);
    }

    @Override
    public Asn1Node2 getComponentByIdentifier (final String identifier)
    {
        // Throws Asn1Exception for an unknown identifier; an absent optional component returns
        // null.
        return this.components[type.getIndexByIdentifier (identifier)];
    }

    @Override
    public Asn1Node2 getComponentByTag (int tag)
    {
        return this.components[type.getIndexByTag (tag)];
    }

    /**
     * Gets the size of the list. If a component is a SetType, SequenceType, or
     * ChoiceType then the component only counts as one item in the set. The number
     * of component types in the corresponding SetType can be obtained with
     * {@link SetType#getComponentCount}
     * 
     * @return The number of components in the set.
     */
    @Override
    public int size ()
    {
        return this.components.length;
    }

    @Override
    void writeComponents (final Asn1Writer writer)
    {
        writer.writeHeader (this.type.getTag (), this.length);
        for (int i = 0; i < this.components.length; ++i) {
            final Asn1Node2 node = this.components[i];
            if (node == null)
                continue;
            node.write (writer);
        }
        writer.writeEnd ();
    }

    /**
     * Writes the present components ordered by tag number, with an indefinite
     * length header.
     */
    @Override
    void writeSortedComponents (final Asn1Writer writer)
    {
        final Asn1Node2[] attributes = compact (this.components);
        // Orders by tag number only; the subtraction cannot overflow for non-negative tag numbers.
        Arrays.sort (attributes, new Comparator () {
            public int compare (final Object o1, final Object o2)
            {
                final Asn1Node copy1 = ((Asn1Node2) o1).getType ();
                final Asn1Node copy2 = ((Asn1Node2) o2).getType ();
                return copy1.getTagNumber () - copy2.getTagNumber ();
            }
        });
        // -1 requests an indefinite-length header, whatever this.length holds.
        writer.writeHeader (this.type.getTag (), -1);
        for (int i = 0; i < attributes.length; ++i) {
            final Asn1Node2 node = attributes[i];
            if (node == null)
                continue;
            node.writeSorted (writer);
        }
        writer.writeEnd ();
    }

    @Override
    public boolean equals (final Object obj)
    {
        // Arrays.equals compares slot by slot, so null slots in the same positions are equal.
        return (obj == this
                || (obj != null && obj.getClass () == SetValue.class && Arrays
                        .equals (((SetValue) obj).components, this.components)));
    }

    /**
     * Writes the present components ordered by tag number, with a definite length
     * header.
     */
    @Override
    void writeSortedComponentsDefinite (final Asn1Writer writer)

    {
        final Asn1Node2[] attributes = compact (this.components);
        Arrays.sort (attributes, new Comparator () {
            public int compare (final Object o1, final Object o2)
            {
                final Asn1Node copy1 = ((Asn1Node2) o1).getType ();
                final Asn1Node copy2 = ((Asn1Node2) o2).getType ();
                return copy1.getTagNumber () - copy2.getTagNumber ();
            }
        });
        // Uses the precomputed this.length; when it is -1 the header is written the same way as
        // the indefinite form.
        writer.writeHeader (this.type.getTag (), this.length);
        for (int i = 0; i < attributes.length; ++i) {
            final Asn1Node2 node = attributes[i];
            if (node == null)
                continue;
            node.writeSortedDefinite (writer);
        }
        writer.writeEnd ();
    }

    public Set getComponentSet ()
    {
        // Null slots collapse into a single null element, and equal components into one.
        return Collections.unmodifiableSet (new HashSet (Arrays.asList (this.components)));
    }

    public int hashCode ()
    {
        int hash = 0;
        // Summing makes the hash independent of component order.
        for (int i = 0; i < this.components.length; ++i) {
            if (this.components[i] != null)
                hash += this.components[i].hashCode ();
        }
        return hash;
    }

    public String toString ()
    {
        String text = "{";
        // Despite its name, the flag becomes true after the first printed component, so commas go
        // between items only.
        boolean first = false;
        for (int i = 0; i < this.components.length; ++i) {
            if (this.components[i] == null)
                continue;
            if (first) {
                text += ",";
            } else
                first = true;
            text += "\n" + this.components[i].describe ();
        }
        return this.type.toString () + " " + text.replaceAll ("\n", "\n\t") + "\n}";
    }
}
