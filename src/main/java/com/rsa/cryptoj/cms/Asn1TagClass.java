package com.rsa.cryptoj.cms;

/**
 * A BooleanValue primitive object consists of an identifier, length, and a one-byte content.
 */
public final class Asn1TagClass extends PrimitiveType
{
	/**
	 * Universal tag number of the ASN.1 BOOLEAN type.
	 */
	static final int TAG = 1;
	/** The singleton object used for decoding. */
	public static final Asn1TagClass INSTANCE = new Asn1TagClass();

	private Asn1TagClass()
	{
		this(-1, 1, null);
	}

	private Asn1TagClass(int explicitTag, int implicitTag, String name)
	{
		super(explicitTag, implicitTag, TAG, name);
	}

	/**
	 * Returns a new instance, so the shared INSTANCE is never retagged.
	 */
	@Override
	Asn1Node withTags(int explicitTag, int implicitTag, String name)
	{
		return new Asn1TagClass(explicitTag, implicitTag, name);
	}

	/**
	 * Checks that a Java value is the correct type to be encoded as a BOOLEAN.
	 */
	@Override
	Asn1Node2 checkValue(Object value)
	{
		// Non-Boolean values, including null, are left to the superclass check.
		if (value == null || !(value instanceof Boolean))
			return super.checkValue(value);

		return new AsnBoolean(this, ((Boolean)value).booleanValue());
	}

	@Override
	Asn1Node2 decodePrimitive(byte[] content)
	{
		if (content == null)
			throw new IllegalArgumentException("content parameter is null.");

		if (content.length != 1)
			throw new Asn1Exception(
			      "BooleanValue content must consist of exactly one octet.");

		// Any nonzero octet decodes as true; only 0x00 decodes as false.
		return new AsnBoolean(this, content[0] != 0);
	}

	/**
	 * @return The descriptive name of this ASN.1 type.
	 */
	@Override
	public String toString()
	{
		return super.toString() + "BOOLEAN";
	}
}
