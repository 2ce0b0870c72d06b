/*
 * Describes an ASN.1 SEQUENCE type as an ordered array of named components, each with its own type
 * and omission flags. It builds values of this type either from Java lists or arrays (fromValues)
 * or from encoded content (decodeValue). The constructor checks the components and fills two
 * lookup maps, identifier to position and tag to position, which getIndexByIdentifier and
 * getIndexByTag then read. Tagged variants come from withTagging, which runs the same checks again
 * on the shared component array. Flag bit 1 marks DEFAULT and bit 2 marks OPTIONAL, and a nonzero
 * (flags & 3) lets a component be absent when building or decoding.
 */
package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SequenceType is a descendant of the Asn1Node class that represents ASN.1
 * SEQUENCE, i.e. a sequence of component Asn1Nodes. This class is immutable.
 */
public final class SequenceType extends Asn1Node
{
    /**
     * Maps each component identifier to its position; it is filled once in the constructor, which
     * rejects repeats, so every identifier is unique.
     */
    private final Map/*String, Integer*/ identifierIndex = new HashMap();
    /**
     * Maps a component's tag to the position of the first component carrying it; components whose
     * tag is -1 are never entered.
     */
    private final Map/*Integer, Integer*/ tagIndex = new HashMap();
    private final SequenceComponent[] components;

    /**
     * Construct a SequenceType with the specified class, tag and identifier.
     * 
     * @param tagClass class
     * @param tagNumber tag
     * @param identifier identifier
     * @param componentTypes components
     */
    private SequenceType(int tagClass, int tagNumber, String identifier, SequenceComponent[] componentTypes)
    {
        // The third argument 16 is the universal tag number of SEQUENCE, and it is passed for
        // every instance whatever tagging is requested.
        super(tagClass, tagNumber, 16, identifier);
        if(componentTypes == null)
            throw new IllegalArgumentException("The componentTypes parameter is null.");

        for(int i=0; i<componentTypes.length; i++)
        {
            SequenceComponent t = componentTypes[i];
            if(t == null)
                throw new IllegalArgumentException("The componentTypes parameter contains a null element.");

            Integer iObj = Integer.valueOf(i); 
            // put returns the earlier position when the identifier is already mapped, which is how
            // a repeat is detected; e.g. identifiers "a", "b", "a" fail at i=2 with "(0, 2)".
            Object old = identifierIndex.put(t.getIdentifier(), iObj);
            if(old != null)
                throw new Asn1Exception("Two component types have the same identifier: "+t.getIdentifier()+" ("+old+", "+i+")");

            int tag = t.getType().getTag();
            // Components reporting tag -1 are left out of the tag map, so getIndexByTag cannot
            // find them.
            if(tag == -1)
                continue;
            Integer tag_ = Integer.valueOf(tag);
            // When a tag class 0 tag repeats, the map keeps the first position, so getIndexByTag
            // returns the earlier component.
            if(tagIndex.containsKey(tag_))
            {
                // duplicate tags are only tolerated in tag class 0
                if(Asn1Builder.getTagClass(tag) != 0)
                    throw new Asn1Exception("Two component types have the same tag: "+Asn1Builder.tagToString(tag)+" ("+tagIndex.get(tag_)+", "+i+")");
            }
            else
                tagIndex.put(tag_, iObj);
        }
        // The array is cloned only after all checks pass, so later changes to the caller's array
        // do not reach this type, though the component objects themselves are shared.
        this.components = (SequenceComponent[]) componentTypes.clone();
    }

    /**
     * Construct an unnamed, untagged sequence type with the specified components.
     * 
     * @param componentTypes components
     */
    public SequenceType (SequenceComponent[] componentTypes)
    {
        this(-1, 16, null, componentTypes);
    }

    @Override
    Asn1Node withTagging(int tagClass, int tagNumber, String identifier)
    {
        // Passes the current components through the private constructor, so the maps are rebuilt
        // and the array is cloned again for the new instance.
        return new SequenceType(tagClass, tagNumber, identifier, this.components);
    }

    @Override
    Asn1Node2 fromValues(Object obj)
    {
        List list;
        // Only a List or an Object[] is read as component values; any other object, including
        // null, goes to the superclass.
        if(obj != null && obj instanceof List)
            list = (List)obj;
        else if(obj != null && obj instanceof Object[])
            list = Arrays.asList((Object[])obj);
        else
            return super.fromValues(obj);

        // Values are positional, and one must be supplied per component, using null for an omitted
        // one.
        if(list.size() != components.length)
            throw new Asn1Exception("Incorrect number of values provided. (expected: "+this.components.length+", was: "+list.size()+")");
        Asn1Node2[] components2 = new Asn1Node2[components.length];
        for(int i=0; i<components2.length; i++)
        {
            Object value = list.get(i);
            SequenceComponent comptype = components[i];
            // A null value for a DEFAULT or OPTIONAL component leaves the slot null, and
            // SequenceValue skips that slot when encoding; a null for a mandatory component is
            // still handed to its type. E.g. with components [a mandatory, b OPTIONAL] and values
            // [x, null], the result is [a.fromValues(x), null].
            if(value != null || (comptype.getFlags() & 3) == 0) /* optional or default */
                components2[i] = comptype.getType().fromValues(value);
        }
        return new SequenceValue(this, components2);
    }

    @Override
    boolean matchesType(Asn1Node n2)
    {
        // Beyond the superclass check, the two sequences must agree position by position on
        // identifier, on component type (compared recursively) and on flags.
        if(!super.matchesType(n2))
            return false;
        SequenceType n3 = (SequenceType)n2;
        if(n3.components.length != this.components.length)
            return false;
        for(int i=0; i<components.length; i++)
        {
            SequenceComponent t1 = this.components[i];
            SequenceComponent t2 = n3.components[i];
            if(!t1.getIdentifier().equals(t2.getIdentifier()))
                return false;
            if(!t1.getType().matchesType(t2.getType()))
                return false;
            if(t1.getFlags() != t2.getFlags()) /* omittability */
                return false;
        }
        return true;
    }

    @Override
    public int getIndexByIdentifier(String name)
    {
        // Unknown names raise Asn1Exception rather than returning a sentinel index.
        Integer index = (Integer)identifierIndex.get(name);
        if(index == null)
            throw new Asn1Exception("identifier not found: "+name);
        else
            return index.intValue();
    }

    @Override
    Asn1Node2 decodeValue(Asn1ContentReader acic) throws IOException
    {
        if(!acic.isConstructed())
            throw new Asn1Exception("Expected constructed, was primitive.");

        // Slots for components absent from the input stay null.
        Asn1Node2[] result = new Asn1Node2[components.length];
        int j = 0;
        // Walks the encoded elements and the component list together; each element is matched to
        // the first remaining component whose type accepts its tag, and only DEFAULT or OPTIONAL
        // components may be skipped on the way.
        while(acic.hasMoreContent())
        {
            if(j == components.length)
                throw new Asn1Exception("Actual tag does not match any remaining optional or default component types. (actual: "+Asn1Builder.tagToString(acic.getTag())+")");
            SequenceComponent ctj = components[j];
            // Trace for components [a OPTIONAL, b mandatory] and one element whose tag matches
            // only b: a does not match and is optional, so j becomes 1; b matches, result[1] is
            // decoded, and j ends at 2.
            while(!components[j].getType().matchesTag(acic.getTag()))
            {
                if((components[j].getFlags() & 3) == 0)
                    throw new Asn1Exception("Actual tag does not match expected implicit tag. (expected: "+Asn1Builder.tagToString(components[j].getType().getTag())+", actual: "+Asn1Builder.tagToString(acic.getTag())+")");
                j++;
                if(j == components.length)
                    throw new Asn1Exception("Actual tag does not match any remaining optional or default component types. (actual: "+Asn1Builder.tagToString(acic.getTag())+")");
            }
            ctj = components[j];
            result[j] = ctj.getType().decode(acic);
            j++;
        }
        // Components left over after the content runs out must all be omittable; with the same
        // example and empty content, b is mandatory, so the exception is raised.
        for(int i=j; i<components.length;i++)
            if((components[i].getFlags() & 3) == 0)
                throw new Asn1Exception("No value for mandatory type at depth "+acic.getDepth());
        return new SequenceValue(this, result);
    }

    @Override
    public int getIndexByTag(int tag)
    {
        // The int argument is boxed to Integer for the lookup, matching the keys built in the
        // constructor.
        Integer index = (Integer)tagIndex.get(tag);
        if(index == null)
            throw new Asn1Exception("tag not found: "+Asn1Builder.tagToString(tag));
        else
            return index.intValue();
    }

    /**
     * Get the component type by index. The index must be between 0 and N-1 inclusive, where N is the number of
     * component types.
     *
     * @param index index
     * @return component type
     *
     * @see #getComponentCount
     */
    @Override
    public Asn1Node getComponentType(int index)
    {
        // Out-of-range indexes raise IllegalArgumentException here, while getIdentifier and
        // getComponent raise Asn1Exception for the same case.
        if(index < 0 || index >= this.components.length)
            throw new IllegalArgumentException("The index parameter is out of bounds: "+index+" (0<=index<"+this.components.length+")");
        else
            return this.components[index].getType();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equal only when the superclass fields match and every component is equal at the same
        // position, so order matters.
        if(super.equals(obj) && obj instanceof SequenceType)
        {
            SequenceType that = (SequenceType)obj;
            if(this.components.length != that.components.length)
                return false;
            for(int i=0; i<this.components.length; i++)
                if(!this.components[i].equals(that.components[i]))
                    return false;
            return true;
        }
        else
            return false;
    }

    @Override
    public String getIdentifier(int index)
    {
        if(index < 0 || index >= this.components.length)
            throw new Asn1Exception("The index parameter is out of bounds: "+index+" (0<=index<"+this.components.length+")");
        else
            return this.components[index].getIdentifier();
    }

    public SequenceComponent getComponent(int i)
    {
        if(i < 0 || i >= components.length)
            throw new Asn1Exception("The index parameter is out of bounds: "+i+" (0<=index<"+components.length+")");
        else
            return this.components[i];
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
        // Order-sensitive fold: for two components the sum is 3*h0 + h1 before the superclass hash
        // is added.
        int hash = 0;
        for(int i=0; i<this.components.length; i++)
            hash = (hash*3) + components[i].hashCode();
        return hash + super.hashCode();
    }

    /* inherited docs */
    @Override
    public int getComponentCount()
    {
        return this.components.length;
    }

    @Override
    public String toString()
    {
        String s = "SEQUENCE {";
        for(int i=0; i<this.components.length;i++)
        {
            SequenceComponent c = this.components[i];
            String modifier = "";
            // Bit 1 adds " DEFAULT" and bit 2 adds " OPTIONAL"; both appear if both bits are set.
            if((c.getFlags() & 1) != 0)
                modifier += " DEFAULT";
            if((c.getFlags() & 2) != 0)
                modifier += " OPTIONAL";
            String type = c.getType().getTypeString();
            if(i > 0)
                s+=",";
            s+="\n"+c.getIdentifier()
              +"\t"+type
              +modifier;
        }
        // Replacing each newline with newline-tab indents every component line (identifier, tab,
        // type string, modifiers) by one tab inside the braces, after the superclass prefix.
        return super.toString()+s.replaceAll("\n", "\n\t")+"\n}";
    }

}
