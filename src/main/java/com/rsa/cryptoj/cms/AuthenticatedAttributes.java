/*
 * Decodes a CMS authenticated-attributes set. parseAttributes walks each attribute node: the one
 * whose type is the content-type identifier goes to parseContentType, and every other one becomes
 * an Attribute. The getters then expose the results. parseAttributes must run first; until it
 * does, getContentType and getEncodedAttributes return null and getAttributes returns an empty
 * array.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.cms.CMSException;

import java.util.ArrayList;
import java.util.List;

public class AuthenticatedAttributes
  extends RecipientInfoBuilder
{
  private byte[] encodedAttributes;
  private ObjectIdentifier contentType;
  private Attribute[] attributes;
  
  /**
   * Requires exactly one value. That value's raw encoding is decoded again with
   * Asn1TypeTags.INSTANCE and cast to ObjectIdentifier, and a decode failure becomes a
   * CMSException.
   */
  private void parseContentType(Asn1Node2 valuesNode)
    throws CMSException
  {
    if (valuesNode.size() != 1) {
      throw new CMSException("AuthAttributes contains invalid content type attribute, expected a single value.");
    }
    byte[] encoded = ((Asn1Constructed)valuesNode.getElement(0)).getBytes();
    try
    {
      this.contentType = ((ObjectIdentifier)Asn1Builder.decodeWith(Asn1TypeTags.INSTANCE, encoded));
    }
    catch (Asn1Exception exception)
    {
      throw new CMSException("AuthAttributes contains invalid contentType attribute value");
    }
  }
  
  public void parseAttributes(Asn1Node2 attributesNode, byte[] encoded)
    throws CMSException
  {
    // The caller's array is kept by reference, so the first-byte change below alters the caller's
    // buffer as well.
    this.encodedAttributes = encoded;
    // 0x31: universal SET tag
    this.encodedAttributes[0] = 49;
    int count = attributesNode.size();
    // An empty set is refused before the loop, because the content-type attribute must always be
    // present.
    if (count < 1) {
      throw new CMSException("The authAttributes need to contain minimum of one attribute, content type of the content info");
    }
    List parsed = new ArrayList();
    boolean contentTypeFound = false;
    for (int j = 0; j < count; j++)
    {
      Asn1Node2 attributeNode = attributesNode.getElement(j);
      // Element 0 of each attribute is its type and element 1 its values. If content type occurs
      // more than once, each occurrence is parsed and the last one wins.
      if (attributeNode.getElement(0).equals(new ObjectIdentifier("1.2.840.113549.1.9.3")))
      {
        parseContentType(attributeNode.getElement(1));
        contentTypeFound = true;
      }
      else
      {
        try
        {
          AttributeTypeAndValue typeAndValue = new AttributeTypeAndValue(attributeNode, false);
          // The type reaches ObjectID through the string form of its value.
          parsed.add(new Attribute(new ObjectID(typeAndValue.getType().getValue().toString()), typeAndValue.getValues()));
        }
        catch (Asn1Exception exception)
        {
          throw new CMSException("Invalid attribute value encountered.");
        }
      }
    }
    if (!contentTypeFound) {
      throw new CMSException("Mandatory authenticated attribute (contentType) is not present.");
    }
    // The content-type attribute is held apart in contentType and is never placed in this array.
    this.attributes = ((Attribute[])parsed.toArray(new Attribute[0]));
  }
  
  public Attribute[] getAttributes()
  {
    return this.attributes == null ? new Attribute[0] : this.attributes;
  }
  
  public ObjectIdentifier getContentType()
  {
    return this.contentType;
  }
  
  public byte[] getEncodedAttributes()
  {
    return this.encodedAttributes;
  }
}
