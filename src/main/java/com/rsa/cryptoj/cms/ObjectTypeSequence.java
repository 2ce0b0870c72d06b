package com.rsa.cryptoj.cms;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 *
 * A SEQUENCE OF object representing a sequence of ASN.1 objects
 *
 */
public class ObjectTypeSequence extends Asn1Value
{
  private Asn1Value[] components;

  ObjectTypeSequence(SequenceOfType type, Asn1Value[] components)
  {
    // A length of -1 from totalEncodedLength marks the whole sequence as indefinite.
    super(type, totalEncodedLength(components), true);

    if (components == null)
    {
      throw new IllegalArgumentException("components parameter is null.");
    }

    // Null elements are rejected, so later loops can call methods on every component.
    for (int i=0; i < components.length; i++)
    {
      if (components[i] == null)
      {
        throw new Asn1Exception("A SEQUENCE OF component was null.");
      }
    }

    this.components = components;
  }

  /**
   * When a component's length is indefinite, the sequence is encoded
   * using indefinite length.
   *
   * @param components   The components who's encoded lengths need to be summed.
   *                     Each component may have a length of -1, meaning that component's
   *                     length is indefinite.
   *
   * @return The total encoded length of the sequence of components if all the
   *         components have definite length.   When any components are indefinite, the method returns -1 indicating
   *         that the entire sequence has indefinite length.
   */
  private static long totalEncodedLength(Asn1Value[] components)
  {
    long elementSum = 0;

    for (int i=0; i < components.length; i++)
    {
      long thisLength = components[i].getTotalLength();

      // an indefinite length in a component sets this value
      // so check the component length first...
      if ( thisLength == -1 )
      {
        return -1;
      }
      // Otherwise, the length is definite so we can keep summing
      elementSum += thisLength;
    }

    return elementSum;
  }

  /**
   * Gets the component at the specified positions.
   *
   * @return The component node at the specified position.
   */
  @Override
  public Asn1Value getElement(int index)
  {
    if (index < 0 || index >= components.length)
    {
      throw new IllegalArgumentException(
          "The index parameter is out of bounds: "+index+" (0<="
          +"index<"+components.length+")");
    }

    return components[index];
  }

  @Override
  Asn1Value withType(Asn1Node type)
  {
    // The new sequence shares the same components array.
    return new ObjectTypeSequence((SequenceOfType)type, components);
  }

  /**
   * Gets the number of elements in the sequence.
   *
   * @return the count of elements contained in the SEQUENCE
   */
  @Override
  public int size()
  {
    return components.length;
  }

  /**
   * Writes the header with the definite length, then each component.
   *
   * @param writer    The writer to write the contents to.
   */
  @Override
  void writeContents(Asn1Writer writer)
  {
    // The header is written with the definite total from the constructor, then each component in
    // order.
    writer.putLong(type.getImplicitTag(), length);
    for (int i=0; i < components.length; i++)
    {
      components[i].writeBER(writer);
    }
    writer.reset();
  }

  /**
   * Writes the header with indefinite length, then each component
   * with indefinite length.
   *
   * @param writer the stream to write the encoding to
   */
  @Override
  void writeIndefiniteContents(Asn1Writer writer)
  {
    // -1 is passed as the length for the indefinite form.
    writer.putLong(type.getImplicitTag(), -1);
    for (int i=0; i < components.length; i++)
    {
      components[i].writeIndefinite(writer);
    }
    writer.reset();
  }

  /**
   * Checks for equality between sequences
   *
   * @param obj   The object to compare with
   *
   * @return true if obj is this sequence or a sequence with equal components.
   */
  @Override
  public boolean equals(Object obj)
  {
    // The class must match exactly and components are compared in order. The type is not compared.
    return(obj == this) ||
          ((obj != null) &&
          (obj.getClass() == ObjectTypeSequence.class) &&
          Arrays.equals(((ObjectTypeSequence)obj).components,
                        components));
  }

  /**
   * Writes the contents of the sequence as DER.
   *
   * @param writer The writer to write the DER contents to.
   */
  @Override
  void writeDERContents(Asn1Writer writer)
  {
    writer.putLong(type.getImplicitTag(), length);
    for (int i=0; i < components.length; i++)
    {
      components[i].writeDER(writer);
    }
    writer.reset();
  }

  /**
   * Returns an immutable list of all the components.
   * 
   * @return the components
   */
  public List getComponents()
  {
    // This is a read-only view backed by the components array, not a copy.
    return Collections.unmodifiableList(Arrays.asList(components));
 }


  /**
   * Computes the hash code for the SEQUENCE by using a weighted sum of
   * it's components hashes.  Each component's hash code is multiplied by
   * its 0-based index.
   *
   * For example, {1,2} and {2,1} have different hash codes.
   */
  @Override
  public int hashCode()
  {
    int hash = 0;
    for (int i=0; i < components.length; i++)
    {
      // The first component has weight 0 and never changes the hash. For example, {a, b} hashes to
      // b.hashCode(). Equal sequences still get equal hashes, since equals compares components in
      // order.
      hash += components[i].hashCode()*i;
    }
    return hash;
  }

  /**
   * Returns the text representing the sequence type.
   * 
   * @return the type followed by the components, one per line
   */
  @Override
  public String toString()
  {
    String result = "{";
    boolean needComma = false;
    for (int i=0; i < components.length; i++)
    {
      if (components[i] != null)
      {
        if (needComma)
        {
          result += ",";
        }
        else
        {
          needComma = true;
        }
        result += "\n"+ components[i].toText();
      }
    }
    // Each newline inside the text is followed by a tab, so nested components indent one level
    // deeper.
    return type.toString()+" "+result.replaceAll("\n", "\n\t")+"\n}";
  }
}
