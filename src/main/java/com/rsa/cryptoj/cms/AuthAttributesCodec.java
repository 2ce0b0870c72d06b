package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.cms.CMSException;

import java.util.ArrayList;
import java.util.List;

/**
 * Encodes and decodes CMS attributes.
 */
public abstract class AuthAttributesCodec {

    /**
     * The value is nested in its own array, so it is encoded as a set holding one value.
     */
    public static Asn1Node2 encodeAttribute(ObjectIdentifier attributeType,
			Asn1Node2 attributeValue) {
		return Asn1Builder.build("Attribute", 
				new Object[] { attributeType, new Object[] { attributeValue } });
	}

	public static Asn1Node2 encodeAlgorithmId(AlgorithmOid oid) {
		return CipherParams.encodeAlgorithmIdentifier(oid, null, null);
	}	

	public static Asn1Node2[] encodeAttributes(Attribute[] attributes) {
		// Null and empty input both give null here, while encodeAttributeList gives an empty list.
		if (attributes == null || attributes.length == 0) {
			return null;
		}
		Asn1Node2[] attribArr = new Asn1Node2[attributes.length];
		for (int i=0; i < attribArr.length; i++) {
			Attribute attrib = attributes[i];
			// Each attribute is re-parsed from its own encoding, so the node reflects exactly what
			// getEncoded returns.
			attribArr[i] = Asn1Builder.decode("Attribute", 
							attrib.getEncoded(),
							0);
		}
		return attribArr;
	}
	
	public static List<Asn1Node2> encodeAttributeList(Attribute[] attributes) {
		List<Asn1Node2> attribList = new ArrayList<Asn1Node2>();
		if (attributes == null) {
			return attribList;
		}
		for (int i=0; i < attributes.length; i++) {
			Attribute attrib = attributes[i];
			attribList.add(Asn1Builder.decode("Attribute", 
							attrib.getEncoded(),
							0));
		}
		return attribList;
	}

	/**
	 * Decodes a set of attributes into {@link Attribute} objects.
	 * @param attributeArr the encoded attribute set, may be null
	 * @return the decoded attributes, or null if the set is null or empty
	 * @throws CMSException if an attribute cannot be decoded
	 */
	public static Attribute[] decodeAttributes(
									Asn1Node2 attributeArr) 
									throws CMSException {
		// A null set and an empty set both give null, never an empty array.
		if (attributeArr == null) {
			return null;
		}
		
		int size = attributeArr.size();
		if (size == 0) {
			return null;
			
		}
		Attribute[] attribs = new Attribute[size];
		for (int i = 0; i < size; i++) {
		    try {
				AttributeTypeAndValue attrib = new AttributeTypeAndValue(
				        attributeArr.getElement(i), false);
				// The type is converted through its string form into an ObjectID.
				attribs[i] = new Attribute(
						new ObjectID(attrib.getType().getIdentifier().toString()),
								attrib.getValues());
            } catch (Asn1Exception e) {
                // The decoding exception's message is not carried into this one.
                throw new CMSException("Invalid attribute value encountered.");
            }
		}
		return attribs;
	}
}
