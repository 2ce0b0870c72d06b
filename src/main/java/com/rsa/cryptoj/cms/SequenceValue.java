/*
 * Holds the built or decoded components of one SEQUENCE value, at the same positions as in its
 * SequenceType, with null in any slot for an omitted DEFAULT or OPTIONAL component. Encoding
 * writes the non-null components in declaration order inside one constructed element, in definite,
 * indefinite or DER form. Lookups by identifier or tag go through the type's index maps.
 */
package com.rsa.cryptoj.cms;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An immutable Value for SequenceType.
 */
public final class SequenceValue extends Asn1Node2
{
    /**
     * Stored as given, not copied, and shared with any value made by withType.
     */
    private Asn1Node2[] components;

    SequenceValue(SequenceType sto, Asn1Node2[] components)
    {
        super(sto, totalLength(components), true);
        if(components == null)
            throw new IllegalArgumentException("components parameter is null.");
        this.components = components;
    }

    private static long totalLength(Asn1Node2[] components)
    {
        // Sums the encoded lengths of the present components: lengths 5, null and 7 give 12, while
        // any component reporting -1 makes the whole result -1.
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
        return new SequenceValue((SequenceType)newType, this.components);
    }

    @Override
    public Asn1Node2 getByIdentifier(String name)
    {
        // The type turns the name into a position and throws for an unknown name; a known but
        // omitted component returns null.
        return this.components[type.getIndexByIdentifier(name)];
    }

    @Override
    public Asn1Node2 getByTag(int thetag)
    {
        return this.components[type.getIndexByTag(thetag)];
    }

    @Override
    public int size()
    {
        return this.components.length;
    }

    @Override
    void encodeDefinite(Asn1Writer acow)
    {
        // The definite form uses the content length computed in the constructor, while the
        // indefinite form below passes -1L instead.
        acow.beginConstructed(this.type.getEncodedTag(), this.contentLength);
        for(int i=0; i<this.components.length; i++)
        {
            Asn1Node2 component = components[i];
            if(component != null)
                component.writeDefinite(acow);
        }
        acow.endConstructed();
    }

    @Override
    void encodeIndefinite(Asn1Writer acow)
    {
        acow.beginConstructed(this.type.getEncodedTag(), -1L);
        for(int i=0; i<this.components.length; i++)
        {
            Asn1Node2 component = components[i];
            if(component != null)
                component.writeIndefinite(acow);
        }
        acow.endConstructed();
    }

    @Override
    public boolean equals(Object that)
    {
        // Compares only the component arrays, element by element; the sequence type is not part of
        // the comparison.
        return (that == this) ||
               ((that != null && that.getClass() == SequenceValue.class) &&
               (Arrays.equals(((SequenceValue)that).components, this.components)));
    }

    @Override
    void encodeDer(Asn1Writer acow)
    {
        acow.beginConstructed(this.type.getEncodedTag(), this.contentLength);
        for(int i=0; i<this.components.length; i++)
        {
            Asn1Node2 component = components[i];
            if(component != null)
                component.writeDer(acow);
        }
        acow.endConstructed();
    }

    public List getComponents()
    {
        // The list is a fixed-size view of the array, null slots included, and rejects
        // modification.
        return Collections.unmodifiableList(Arrays.asList(components));
    }

    @Override
    public int hashCode()
    {
        // Weights each component by its position: for components a, b and c the result is 0*a +
        // 1*b + 2*c, with null slots adding nothing.
        int result = 0;
        for(int i=0; i<this.components.length; i++)
        {
            Asn1Node2 part = components[i];
            if(part != null)
                result += (i*part.hashCode());
        }
        return result;
    }

    @Override
    public String toString()
    {
        String s = "{";
        boolean hasTail = false;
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
