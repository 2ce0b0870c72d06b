/*
 * Defines the shared base for ASN.1 type descriptors, each carrying an optional explicit tag, an
 * implicit tag, a universal tag and a display name, where -1 marks a tag as absent. Decoding goes
 * through decode, which unwraps an explicit tag when present, then decodeImplicit, which checks
 * the implicit tag and hands off to the subclass's decodeContent. Tag-changing operations never
 * mutate a node: they route through the abstract withTags, so each subclass builds a new
 * descriptor. The container accessors and decodePrimitive throw by default and are meant to be
 * overridden by the matching kinds of type.
 */
package com.rsa.cryptoj.cms;

import java.io.IOException;

public abstract class Asn1Node {


	/**
	 * -1 when the type has no explicit wrapper; every explicit-tag test in this class compares
	 * against -1.
	 */
	private final int explicitTag;

	private final int implicitTag;

	private final int universalTag;

	/**
	 * The outermost tag seen on the wire: the explicit tag if there is one, else the implicit tag.
	 */
	private final int tag;

	private final String name;


	Asn1Node(int explicitTag, int implicitTag, int universalTag, String name) {
		this.explicitTag = explicitTag;
		this.implicitTag = implicitTag;
		this.universalTag = universalTag;
		this.tag = explicitTag == -1 ? implicitTag : explicitTag;
		this.name = name;
		// A universalTag of -1 skips the check; any other value must be universal class, which
		// Asn1Builder.tagClass reports as 0.
		if (universalTag != -1
				&& Asn1Builder.tagClass(universalTag) != 0) {
			throw new IllegalArgumentException(
					"universalTag parameter is not universal class: "
							+ Asn1Builder.tagName(universalTag));
		}
	}


	public final int getTag() {
		return tag;
	}


	/**
	 * Subclasses return a new node of their own kind with these tags; universalTag is not a
	 * parameter.
	 */
	abstract Asn1Node withTags(int explicitTag, int implicitTag,
			String displayName);


	/**
	 * Keeps both current tags and replaces only the display name.
	 */
	public final Asn1Node withName(String displayName) {
		return withTags(explicitTag, implicitTag, displayName);
	}


	/**
	 * With an explicit tag, the reader must sit on that tag, readNext must succeed to reach the
	 * inner element, and a second readNext must return false, so the wrapper holds exactly one
	 * element.
	 */
	public Asn1Value decode(Asn1ContentReader contentReader) throws IOException {
		if (hasExplicitTag()) {
			if (contentReader.getIdentifier() != explicitTag) {
				throw new Asn1Exception("Unexpected explicit tag");
			}

			if (!contentReader.readNext()) {
				throw new Asn1Exception("Invalid BER encoding");
			}
			Asn1Value value = decodeImplicit(contentReader);

			if (contentReader.readNext()) {
				throw new Asn1Exception("Invalid BER encoding");
			}
			return value;
		} else {
			return decodeImplicit(contentReader);
		}
	}

	/**
	 * Null input gives IllegalArgumentException; a non-Asn1Value or a value whose type fails
	 * isSameType gives Asn1Exception.
	 */
	Asn1Value checkValue(Object content) {
		if (content == null) {
			throw new IllegalArgumentException("The content parameter is null.");
		}

		if (!(content instanceof Asn1Value)) {
			throw new Asn1Exception(
					"Cannot construct a Value of type "
							+ this
							+ " from an object of class: "
							+ content.getClass());
		}

		Asn1Value value = (Asn1Value) content;
		if (!isSameType(value.getType())) {
			throw new Asn1Exception("Value is of incorrect type. (expected: "
					+ this + ", was: " + value.getType() + ")");
		}

		return value;
	}

	Asn1Value decodePrimitive(byte[] bytes) {
		// This method MUST be overriden by all primitive types
		throw new Asn1Exception(
				"Expecting primitive type but was constructed.");
	}


	/**
	 * Compares against the outer tag, so an explicitly tagged node matches only its explicit tag.
	 */
	boolean matchesTag(int tag) {
		return tag == this.tag;
	}

	/**
	 * Same test as equals, but it dereferences that, so a null argument throws
	 * NullPointerException.
	 */
	boolean isSameType(Asn1Node that) {
		return that.getClass() == this.getClass()
				&& explicitTag == that.explicitTag
				&& implicitTag == that.implicitTag
				&& universalTag == that.universalTag;
	}

	public int getTagNumber() {
		return tag;
	}

	public int indexOf(String name) {
		throw new Asn1Exception("Not a container type.");
	}

	/**
	 * Passing -1 clears an explicit tag; adding a real tag over an existing one throws. The
	 * display name is reset to null.
	 */
	public final Asn1Node withExplicitTag(int explicitTag) {
		if (explicitTag != -1 && hasExplicitTag()) {
			throw new Asn1Exception(
					"Attempt to apply an explicit tag to a type which already has an explicit tag: "
							+ this);
		}
		return withTags(explicitTag, implicitTag, null);
	}


	Asn1Value decodeImplicit(Asn1ContentReader contentReader)
			throws IOException {
		// Reached directly, or after decode has stepped inside the explicit wrapper.
		if (contentReader.getIdentifier() != implicitTag) {
			throw new Asn1Exception(
					"Implicit tag does not match expected, (expected "
							+ getTag() + ", was "
							+ contentReader.getIdentifier());
		}
		return decodeContent(contentReader);
	}


	abstract Asn1Value decodeContent(Asn1ContentReader contentReader)
			throws IOException;

	public int getChildTag(int pos) {
		throw new Asn1Exception("Not a container type.");
	}


	public final int getExplicitTag() {
		return explicitTag;
	}


	public final boolean hasExplicitTag() {
		return explicitTag != -1;
	}


	public final int getImplicitTag() {
		return implicitTag;
	}


	/**
	 * Renumbers the outer tag: the explicit tag when present, otherwise the implicit tag. The name
	 * is dropped.
	 */
	public final Asn1Node withTagNumber(int newTag) {
		if (explicitTag != -1) {
			return withTags(newTag, implicitTag, null);
		} else {
			return withTags(-1, newTag, null);
		}
	}

	public Asn1Node getChild(int pos) {
		throw new Asn1Exception("Not a container type.");
	}


	public final int getUniversalTag() {
		return universalTag;
	}


	public String getChildName(int pos) {
		throw new Asn1Exception("Not a container type.");
	}


	public final String getName() {
		return name;
	}


	public boolean isConstructed() {
		return false;
	}


	/**
	 * The name is ignored, so two nodes differing only in display name are equal.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o != null && o.getClass() == this.getClass()) {
			Asn1Node a = (Asn1Node) o;
			result = explicitTag == a.explicitTag
					&& implicitTag == a.implicitTag
					&& universalTag == a.universalTag;
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals; e.g. explicit -1, implicit 16, universal 16 gives
		// -17 + 112 + 16 = 111.
		return explicitTag * 17 + implicitTag * 7 + universalTag;
	}

	public int getChildCount() {
		throw new Asn1Exception("Not a container type.");
	}


	public String getDisplayName() {
		// Falls back to the tag description when no name was given.
		return name != null ? name : toString();
	}


	@Override
	public String toString() {
		// Example: explicit tag set and implicit equal to universal yields only the explicit part,
		// "<tag> EXPLICIT ". With no explicit tag and matching implicit and universal tags the
		// result is empty.
		String tags = hasExplicitTag() ? Asn1Builder.tagName(explicitTag)
				+ " EXPLICIT " : "";

		if (implicitTag != universalTag) {
			tags += Asn1Builder.tagName(implicitTag) + " IMPLICIT ";
		}

		return tags;
	}
}
