/*
 * Describes an ASN.1 SET whose components may arrive in any order. The constructor checks the
 * component list and builds two indexes, one from identifier to position and one from tag number
 * to position. Duplicate identifiers or tags are rejected, so both lookups give a single answer.
 * decodeValue uses the tag index to place each encoded element in its slot. createValue instead
 * takes values by position. Both produce a SetValue whose array holds one slot per component, with
 * null for a DEFAULT or OPTIONAL component that is absent.
 */
package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The set type.
 * 
 * 
 * The universal tag is SET, constructed.
 * 
 * 
 * @see SetValue
 * 
 */
public final class SetType extends Asn1Node
{
    /**
     * Maps each component identifier to its position in componentTypes. It is filled once in the
     * constructor and read by getIndexByIdentifier.
     */
    private final Map identifierIndexes = new HashMap ();

    /**
     * Maps a component's tag number to its position. decodeValue uses it to find the slot for each
     * element, whatever order the elements were encoded in.
     */
    private final Map tagIndexes = new HashMap ();

    private final SequenceComponent[] componentTypes;

    private SetType (final int tagClass, final int tagNumber, final String reference,
                     final SequenceComponent[] componentTypes)
    {
        // Every SET type passes 17 as its universal tag, whatever tag class and tag number it
        // carries.
        super (tagClass, tagNumber, 17, reference);
        if (componentTypes == null)
            throw new IllegalArgumentException ("The componentTypes parameter is null.");

        for (int i = 0; i < componentTypes.length; ++i) {
            final SequenceComponent component = componentTypes[i];
            if (component == null)
                throw new IllegalArgumentException (
                        "The componentTypes parameter contains a null element.");
            // put returns the index already stored for that identifier, so a non-null result means
            // a duplicate. For identifiers a, b, a, the third put returns 0 and the message ends
            // "(0, 2)".
            final Object old = this.identifierIndexes.put (component.getIdentifier (),
                    i);
            if (old != null)
                throw new Asn1Exception ("Two component types have the same identifier: "
                        + component.getIdentifier () + " (" + old + ", " + i + ")");
            final int tagNumber2 = component.getType ().getTagNumber ();
            // A component whose type reports tag number -1 is left out of the tag index, so
            // getIndexByTag never finds it while decoding.
            if (tagNumber2 == -1)
                continue;
            // Two components with the same tag would be indistinguishable when decoding an
            // unordered SET, so the constructor fails instead.
            if (this.tagIndexes.containsKey (tagNumber2))
                throw new Asn1Exception ("Two component types have the same tag: "
                        + Asn1Builder.tagName (tagNumber2) + " ("
                        + this.tagIndexes.get (tagNumber2) + ", " + i + ")");
            this.tagIndexes.put (tagNumber2, i);
        }

        // copy the component array -- so it can not be changed once created
        this.componentTypes = componentTypes.clone ();
    }

    /**
     * Constructs a new SetType instance
     * 
     * @param componentTypes
     *            the components of this set
     * @throws IllegalArgumentException
     *             if <code>componentTypes</code> is <code>null</code> or
     *             contains a null value.
     * @throws Asn1Exception
     *             if two components have the same identifier or the same tag.
     */
    public SetType (final SequenceComponent[] componentTypes)
    {
        // Untagged form: tag class -1, tag number 17 and no type reference.
        this (-1, 17, null, componentTypes);
    }

    @Override
    Asn1Node copyWith (final int tagClass, final int tagNumber, final String reference)
    {
        // Rebuilds through the private constructor, so the indexes are rebuilt and the component
        // array is cloned again for the new instance.
        return new SetType (tagClass, tagNumber, reference, this.componentTypes);
    }

    @Override
    Asn1Node2 createValue (final Object content)
    {
        final List list;
        // Only a List or an Object[] is treated as component values; Object[] is wrapped with
        // Arrays.asList. Any other content goes to the superclass.
        if (content != null && content instanceof List) {
            list = (List) content;
        } else if (content != null && content instanceof Object[]) { // convert an
                                                                     // Object [] to
                                                                     // List
            list = Arrays.asList ((Object[]) content);
        } else {
            return super.createValue (content);
        }

        // check number of elements
        if (list.size () != this.componentTypes.length)
            throw new Asn1Exception ("Incorrect number of values provided. (expected: "
                    + this.componentTypes.length + ", was: " + list.size () + ")");

        final Asn1Node2[] nodes = new Asn1Node2[this.componentTypes.length];
        // Values are positional: element i belongs to componentTypes[i]. A null value stays null
        // only when the component has the DEFAULT (1) or OPTIONAL (2) flag. Otherwise the null is
        // passed to the component type's createValue.
        for (int i = 0; i < nodes.length; ++i) {
            final Object value = list.get (i);
            final SequenceComponent component = this.componentTypes[i];
            // a missing value is left out only for DEFAULT (1) or OPTIONAL (2) components
            if (value != null || (component.getFlags () & 3) == 0)
                nodes[i] = component.getType ().createValue (value);
            else
                nodes[i] = null;
        }

        return new SetValue (this, nodes);
    }

    @Override
    boolean matchesType (final Asn1Node type)
    {
        if (!super.matchesType (type))
            return false;

        final SetType set = (SetType) type;
        if (set.componentTypes.length != this.componentTypes.length)
            return false;

        // The comparison is in order, so the same components declared in a different order do not
        // match.
        for (int i = 0; i < this.componentTypes.length; ++i) {
            final SequenceComponent component1 = this.componentTypes[i];
            final SequenceComponent component2 = set.componentTypes[i];
            if (!component1.getIdentifier ().equals (component2.getIdentifier ())
                    || !component1.getType ().matchesType (component2.getType ())
                    || component1.getFlags () != component2.getFlags ())
                return false;
        }
        return true;
    }

    @Override
    public int getIndexByIdentifier (final String identifier)
    {
        // The index stored as an Integer is auto-unboxed on return.
        final Integer index = (Integer) this.identifierIndexes.get (identifier);
        if (index == null)
            throw new Asn1Exception ("identifier not found: " + identifier);
        return index;
    }

    @Override
    Asn1Node2 decodeValue (final Asn1ContentReader reader) throws IOException
    {
        if (!reader.isConstructed ())
            throw new Asn1Exception ("Expected constructed, was primitive.");

        final Asn1Node2[] nodes = new Asn1Node2[this.componentTypes.length];
        // Each element's tag chooses its slot. An unknown tag throws from getIndexByTag, and a
        // second element with an already filled slot throws as a duplicate.
        while (reader.hasMore ()) {
            final int i = getIndexByTag (reader.getTag ());
            if (nodes[i] != null)
                throw new Asn1Exception ("Unexpected duplicate component \""
                        + getIdentifier (i) + "\" of " + this);
            nodes[i] = this.componentTypes[i].getType ().decode (reader);
        }

        // check number of present components
        for (int i = 0; i < nodes.length; ++i) {
            // Once the input is exhausted, every empty slot must belong to a DEFAULT or OPTIONAL
            // component. For example, take SET {a INTEGER, b BOOLEAN OPTIONAL} where only the
            // INTEGER arrives: slot 1 stays null, b's flags are 2, and decoding succeeds.
            if (nodes[i] != null)
                continue;
            final SequenceComponent c = getComponent (i);
            if ((c.getFlags () & 3) == 0)
                throw new Asn1Exception (
                        "End of SET before all non-optional components received.");
        }

        // Absent components remain null here, so SetValue slots line up with component positions.
        return new SetValue (this, nodes);
    }

    @Override
    public int getIndexByTag (final int tag)
    {
        final Integer index = (Integer) this.tagIndexes.get (tag);
        if (index == null)
            throw new Asn1Exception ("tag not found: " + Asn1Builder.tagName (tag));
        return index;
    }

    @Override
    public Asn1Node getComponentType (final int index)
    {
        // Out-of-range indexes throw IllegalArgumentException here, while getIdentifier and
        // getComponent throw Asn1Exception for the same case.
        if (index < 0 || index >= this.componentTypes.length)
            throw new IllegalArgumentException (
                    "The index parameter is out of bounds: " + index + " (0<=index<"
                            + this.componentTypes.length + ")");

        return this.componentTypes[index].getType ();
    }

    @Override
    public boolean equals (final Object obj)
    {
        if (!super.equals (obj) || !(obj instanceof SetType))
            return false;

        final SetType setType = (SetType) obj;
        if (this.componentTypes.length != setType.componentTypes.length)
            return false;

        // Components are compared position by position, matching the order-sensitive hashCode
        // below.
        for (int i = 0; i < this.componentTypes.length; ++i)
            if (!this.componentTypes[i].equals (setType.componentTypes[i]))
                return false;

        return true;
    }

    @Override
    public String getIdentifier (final int index)
    {
        if (index < 0 || index >= this.componentTypes.length)
            throw new Asn1Exception ("The index parameter is out of bounds: " + index
                    + " (0<=index<" + this.componentTypes.length + ")");

        return this.componentTypes[index].getIdentifier ();
    }

    public SequenceComponent getComponent (final int index)
    {
        if (index < 0 || index >= this.componentTypes.length)
            throw new Asn1Exception ("The index parameter is out of bounds: " + index
                    + " (0<=index<" + this.componentTypes.length + ")");
        return this.componentTypes[index];
    }

    @Override
    public boolean isStructured ()
    {
        return true;
    }

    public int hashCode ()
    {
        int result = 0;
        // Folds the component hashes in order. With two components the result is 3*h0 + h1 before
        // the superclass hash is added.
        for (int i = 0; i < this.componentTypes.length; ++i)
            result = (result * 3) + this.componentTypes[i].hashCode ();
        return super.hashCode () + result;
    }

    @Override
    public int getComponentCount ()
    {
        return this.componentTypes.length;
    }

    public String toString ()
    {
        String text = "SET {";
        for (int i = 0; i < this.componentTypes.length; ++i) {
            final SequenceComponent component = this.componentTypes[i];
            String name = "";
            // Flag bit 1 prints DEFAULT and bit 2 prints OPTIONAL. A component with both bits set
            // shows both words.
            if ((component.getFlags () & 1) != 0)
                name += " DEFAULT";
            if ((component.getFlags () & 2) != 0)
                name += " OPTIONAL";
            final String description = component.getType ().getTypeDescription ();
            if (i > 0)
                text += ",";
            text += "\n" + component.getIdentifier () + "\t" + description + name;
        }
        // replaceAll puts a tab after every newline, so each component line is indented one level
        // under "SET {".
        return super.toString () + text.replaceAll ("\n", "\n\t") + "\n}";
    }
}
