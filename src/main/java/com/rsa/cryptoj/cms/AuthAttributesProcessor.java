/*
 * Takes a decoded authenticated-attributes node and its raw encoding, runs the encoding through a
 * caller-supplied MAC engine, and splits the attributes into content type, message digest and the
 * rest. processAuthAttributes must run first, since it fills every field the getters return.
 * Before that call, the getters return null, except getAttributes, which returns an empty array.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.cms.CMSException;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for validating authenticated attributes
 */
public class AuthAttributesProcessor extends RecipientInfoBuilder
{
	/**
	 * Attributes other than content type and message digest, in input order; stays null if
	 * processAuthAttributes has not run or threw.
	 */
	private Attribute[] authAttributes;

	private byte[] messageDigest;

	private ObjectIdentifier contentType;

	private byte[] encodedAttributes;

	/**
	 * Assigned before any attribute is checked, so it holds a value even when validation later
	 * throws.
	 */
	private byte[] computedDigest;

	/**
	 * Feeds the whole of encodedAttributes to the engine in a single update and returns its final
	 * output; encodedAttributes must already be set.
	 */
	private byte[] hashEncodedAttributes(CryptoMac macEngine)
	{

		macEngine.engineUpdate(encodedAttributes, 0, encodedAttributes.length);

		return macEngine.engineDoFinal();

	}

	private void parseContentType(Asn1Node contentTypeValueNode) throws CMSException
	{

		final byte[] contentTypeValueBytes;

		// The attribute's value set must hold exactly one element; an empty set or several values
		// are rejected.
		if (contentTypeValueNode.getChildCount() != 1)
		{
			throw new CMSException(
					"AuthAttributes contains invalid content type attribute, expected a single value.");
		}

		// The single element's content bytes are decoded on their own as an object identifier; a
		// decode failure becomes a CMSException without the ASN.1 cause.
		contentTypeValueBytes = ((Asn1Constructed) contentTypeValueNode.getChild(0)).getContentBytes();
		try
		{
			contentType = (ObjectIdentifier) ASN1.decode(Asn1TypeTags.INSTANCE,
					contentTypeValueBytes);
		} catch (Asn1Exception e)
		{
			throw new CMSException("AuthAttributes contains invalid contentType attribute value");
		}

	}

	private void parseMessageDigest(Asn1Node messageDigestValueNode) throws CMSException
	{

		final byte[] messageDigestValueBytes;

		if (messageDigestValueNode.getChildCount() != 1)
		{
			throw new CMSException(
					"AuthAttributes contains invalid message digest attribute, expected a single value.");
		}

		// Same single-value rule as for content type; the value must decode as an octet string,
		// and its octets become messageDigest.
		messageDigestValueBytes = ((Asn1Constructed) messageDigestValueNode.getChild(0)).getContentBytes();

		try
		{
			messageDigest = ((Asn1OctetString) ASN1.decode(Asn1Tag.INSTANCE,
					messageDigestValueBytes)).getOctets();
		} catch (Asn1Exception e)
		{
			throw new CMSException(
					"AuthAttributes contains invalid message digest attribute value");
		}

	}

	/**
	 * Process the authenticated attributes
	 * 
	 * @param authAttributesNode
	 *            Encoded attribute node
	 * @param encodedAttributes
	 *            Encoding of the attributes
	 * @param macEngine
	 *            MAC engine
	 * @throws CMSException
	 *             If the attributes are invalid or incomplete
	 */
	public void processAuthAttributes(Asn1Node authAttributesNode, byte[] encodedAttributes,
			CryptoMac macEngine) throws CMSException
	{

		Asn1Node attrNode;
		AttributeTypeAndValue attrTypeAndValue;
		boolean foundContentType = false;
		boolean foundDigest = false;

		this.encodedAttributes = encodedAttributes;
		// Writes into the caller's own array, so the caller's buffer is changed as well; the
		// rewrite happens before hashing, so the MAC covers the re-tagged bytes.
		this.encodedAttributes[0] = 0x31; // For computing the digest the tag is
											// changed to the SET OF tag.
		this.computedDigest = hashEncodedAttributes(macEngine);

		final int numAttributes = authAttributesNode.getChildCount();

		// Fewer than two children cannot hold both mandatory attributes; two or more pass here
		// even if one is missing, which the found flags catch after the loop.
		if (numAttributes < 2)
		{
			throw new CMSException(
					"The authAttributes need to contain minimum of two attributes, content type and message digest of the content info");
		}

		final List atribs = new ArrayList();

		for (int i = 0; i < numAttributes; i++)
		{
			attrNode = authAttributesNode.getChild(i);

			// The attribute's first child is its type: this identifier goes to parseContentType,
			// the next to parseMessageDigest, and any other type is kept as a generic Attribute. A
			// repeated content type or digest overwrites the earlier parsed value.
			if (attrNode.getChild(0).equals(new ObjectIdentifier("1.2.840.113549.1.9.3")))
			{
				parseContentType(attrNode.getChild(1));
				foundContentType = true;
			} else if (attrNode.getChild(0).equals(new ObjectIdentifier("1.2.840.113549.1.9.4")))
			{
				parseMessageDigest(attrNode.getChild(1));
				foundDigest = true;
			} else
			{
				try
				{
					attrTypeAndValue = new AttributeTypeAndValue(attrNode, false);
					atribs.add(new Attribute(new ObjectID(attrTypeAndValue.getAttributeType().getObjectId()
							.toString()), attrTypeAndValue.getValues()));

				} catch (Asn1Exception e)
				{
					throw new CMSException("Invalid attribute value encountered.");
				}
			}
		}

		// Example: three attributes of generic types pass the count check, but both flags stay
		// false and this throws.
		if (!(foundContentType && foundDigest))
		{
			throw new CMSException(
					"Mandatory authenticated attributes (contentType and messageDigest were not present.");
		}

		// The list is a raw List, so the toArray result needs the cast.
		authAttributes = (Attribute[]) atribs.toArray(new Attribute[0]);

	}

	/**
	 * Returns authenticated attributes on the array that are not contentType or messageDigest
	 * 
	 * @return Array of attributes
	 */
	public Attribute[] getAttributes()
	{
		if (authAttributes == null)
		{
			return new Attribute[0];
		}

		return authAttributes;
	}

	/**
	 * Returns the computed digest
	 * 
	 * @return the computedDigest
	 */
	public byte[] getComputedDigest()
	{
		return computedDigest;
	}

	/**
	 * Get contentType
	 * 
	 * @return the contentType
	 */
	public ObjectIdentifier getContentType()
	{
		return contentType;
	}

	/**
	 * Retrieve the message digest
	 * 
	 * @return the messageDigest
	 */
	public byte[] getMessageDigest()
	{
		return messageDigest;
	}
}
