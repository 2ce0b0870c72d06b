package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *
 * Represents a SEQUENCE OF type together with the type of its components.
 *
 */
public final class SequenceOfType extends Asn1Node
{
  private final Asn1Node componentType;

  private SequenceOfType(int explicitTagNumber, int implicitTagNumber, String tagName, Asn1Node componentType)
  {
    // 16 is the universal tag of SEQUENCE
    super(explicitTagNumber, implicitTagNumber, 16, tagName);

    // The null check runs after super, so the superclass constructor has already run when it
    // throws.
    if (componentType == null)
    {
      throw new IllegalArgumentException("The componentType parameter is null.");
    }

    this.componentType = componentType;
  }

  public SequenceOfType(Asn1Node componentType)
  {
    // The explicit tag is -1, the implicit tag is 16 and there is no name.
    this(-1,
        16, null,
        componentType);
  }

  @Override
  Asn1Node withTags(int explicitTagNumber, int implicitTagNumber, String name)
  {
    return new SequenceOfType(explicitTagNumber, implicitTagNumber, name, componentType);
  }

  @Override
  Asn1Value newValue(Object val)
  {
    List values;

    // A List or an Object[] is converted element by element with the component type. An empty one
    // gives an empty sequence. Any other value is left to the superclass.
    if ((val != null) && (val instanceof List))
    {
      values = (List)val;
    }
    else if ((val != null) && (val instanceof Object[]))
    {
      values = Arrays.asList((Object[])val);
    }
    else
    {
      return super.newValue(val);
    }

    Asn1Value[] components = new Asn1Value[values.size()];
    for (int i=0; i < components.length; i++)
    {
      Object obj = values.get(i);

      // Convert each element with the component type
      components[i] = componentType.newValue(obj);
    }

    return new ObjectTypeSequence(this, components);
  }

  /**
   * Gets whether the two types represent the same tag and that both
   * are sequence-of's with corresponding component types.
   *
   * @param checkType The other type.
   *
   * @return true If the two types represent sequence-of's of the same types.
   */
  @Override
  boolean isSameType(Asn1Node checkType)
  {
    if (super.isSameType(checkType))
    {
      SequenceOfType that = (SequenceOfType)checkType;
      // Component types are compared with isSameType as well, so nested SEQUENCE OF types are
      // checked all the way down.
      return componentType.isSameType(that.componentType);
    }

    return false;
  }

  @Override
  public int indexOf(String tagName)
  {
    throw new Asn1Exception("Cannot get component type index by identifier for a SEQUENCE OF.");
  }

  /**
   * Decodes the body of the SEQUENCE OF.
   *
   * @param reader - reads the content bytes of the object
   * @return - the value holding the decoded components
   * @throws IOException - if reading fails
   */
  @Override
  Asn1Value decodeContent(Asn1ContentReader reader) throws IOException
  {
    // A SEQUENCE OF must use constructed encoding, so primitive content is rejected before any
    // element is read.
    if (!reader.isConstructed())
    {
      throw new Asn1Exception("Expected constructed, was primitive.");
    }

    List elements = new ArrayList();

    // Each element is decoded with the single component type, until the reader reports no more
    // elements.
    while (reader.readNext())
    {
      elements.add(componentType.decode(reader));
    }

    return newValue(elements);
  }

  /**
   * Gets the index of the component with the given tag.
   *
   * @param pos The tag to look up
   *
   * @return The index of the component, always 0.
   */
  @Override
  public int getChildTag(int pos)
  {
    // There is one child type, so the only tag accepted is the component type's, and its index is
    // 0.
    if (pos != componentType.getTag())
    {
      throw new Asn1Exception("tag not found: "+Asn1Builder.tagToString(pos));
    }

    return 0;
  }

  /**
   * Gets the component type of this sequence-of.
   *
   * @param index This must be zero
   *
   * @return The component type.
   */
  @Override
  public Asn1Node getChild(int index)
  {
    if (index < 0 || index >= 1)
    {
      throw new IllegalArgumentException(
        "The index parameter is out of bounds: "+index+" (0<="
        +"index<1)");
    }

    return componentType;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (super.equals(obj))
    {
      if (obj instanceof SequenceOfType)
      {
        SequenceOfType that = (SequenceOfType)obj;
        return componentType.equals(that.componentType);
      }
    }

    return false;
  }

  @Override
  public String getChildName(int pos)
  {
    throw new Asn1Exception("Cannot get component identifier for a SEQUENCE OF.");
  }

  @Override
  public boolean isConstructed()
  {
    return true;
  }

  @Override
  public int hashCode()
  {
    // This includes the component type, to match equals.
    return super.hashCode()+componentType.hashCode();
  }

  @Override
  public int getChildCount()
  {
    return 1;
  }

  /**
   * Returns the text representing the sequenceOf type.
   * @return the text naming the component type
   */
  @Override
  public String toString()
  {
    return super.toString()+"SEQUENCE OF "+componentType.getDisplayName();
  }


}
