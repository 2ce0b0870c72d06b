package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The SetOfType is a descendant of the Asn1Node class that represents ASN.1
 * SET OF, i.e. a set of component Asn1Nodes. This class is immutable.
 */
public class SetOfType extends Asn1Node
{
    private final Asn1Node componentType;

    /**
     * Construct a SetOfType with the specified class, tag and identifier.
     * 
     * @param tagClass class
     * @param tagNumber tag
     * @param identifier identifier
     * @param componentType component type
     */
    private SetOfType(int tagClass, int tagNumber, String identifier, Asn1Node componentType)
    {
        // 17 is the universal tag number of SET and SET OF.
        super(tagClass, tagNumber, 17, identifier);
        if(componentType == null)
            throw new IllegalArgumentException("The componentType parameter is null.");
        this.componentType = componentType;
    }

    /**
     * Construct an unnamed SET OF type with the specified component type.
     * 
     * @param type component type
     */
    public SetOfType (Asn1Node type)
    {
        this(-1, 17, null, type);
    }

    @Override
    Asn1Node withTagging(int tagClass, int tagNumber, String identifier)
    {
        return new SetOfType(tagClass, tagNumber, identifier, this.componentType);
    }

    @Override
    Asn1Node2 fromValues(Object obj)
    {
        Collection col;
        // Any Collection is accepted, and its iteration order becomes the stored component order.
        if(obj != null && obj instanceof Collection)
            col = (Collection)obj;
        else if(obj != null && obj instanceof Object[])
            col = Arrays.asList((Object[])obj);
        else
            return super.fromValues(obj);

        Asn1Node2[] components2 = new Asn1Node2[col.size()];

        Iterator i = col.iterator();
        // Reads exactly size() elements. A collection whose iterator yields fewer would throw
        // NoSuchElementException.
        for(int j=0; j<components2.length; j++)
            components2[j] = componentType.fromValues(i.next());
        return new SetOfValue(this, components2);
    }

    @Override
    boolean matchesType(Asn1Node n2)
    {
        if(!super.matchesType(n2))
            return false;
        SetOfType n3 = (SetOfType)n2;
        // Only the element type is compared, since a SET OF has no component identifiers or flags.
        return this.componentType.matchesType(n3.componentType);
    }

    @Override
    public int getIndexByIdentifier(String name)
    {
        throw new Asn1Exception("Cannot get component type index by identifier for a SET OF.");
    }

    @Override
    Asn1Node2 decodeValue(Asn1ContentReader acic) throws IOException
    {
        if(!acic.isConstructed())
            throw new Asn1Exception("Expected constructed, was primitive.");

        List result = new ArrayList();
        while(acic.hasMoreContent())
            result.add(componentType.decode(acic));
        // Each decoded element is passed to componentType.fromValues again, which depends on that
        // method accepting an already built value.
        return fromValues(result);
    }

    @Override
    public int getIndexByTag(int tag)
    {
        // A SET OF has one component type, so only its own tag is found, always at index 0.
        int index = componentType.getTag();
        if(tag != index)
            throw new Asn1Exception("tag not found: "+Asn1Builder.tagToString(tag));
        else
            return 0;
    }

    /**
     * Get the component type. The index must be 0.
     *
     * @param index index
     * @return component type
     * @see #getComponentCount
     */
    @Override
    public Asn1Node getComponentType(int index)
    {
        // The only valid index is 0.
        if(index < 0 || index >= 1)
            throw new IllegalArgumentException("The index parameter is out of bounds: "+index+" (0<=index<"+1+")");
        else
            return this.componentType;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(super.equals(obj) && obj instanceof SetOfType)
        {
            SetOfType that = (SetOfType)obj;
            return this.componentType.equals(that.componentType);
        }
        else
            return false;
    }

    @Override
    public String getIdentifier(int index)
    {
        throw new Asn1Exception("Cannot get component identifier for a SET OF.");
    }

    /* inherited docs */
    @Override
    public boolean isStructured()
    {
        return true;
    }

    @Override
    public int hashCode()
    {
        return this.componentType.hashCode() + super.hashCode();
    }

    /* inherited docs */
    @Override
    public int getComponentCount()
    {
        return 1;
    }

    @Override
    public String toString()
    {
        return super.toString()+"SET OF "+componentType.getTypeString();
    }

}
