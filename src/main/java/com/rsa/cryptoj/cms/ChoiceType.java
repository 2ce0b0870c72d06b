/*
 * Models an ASN.1 CHOICE: a node whose decoded value is exactly one of several named alternatives,
 * each given by a SequenceComponent. The constructor builds two lookup maps once: identifier to
 * index, and tag to index. Tags of untagged nested CHOICEs are folded into the tag map, so one
 * lookup finds the branch. Decoding reads the identifier at the reader's current position, picks
 * the branch through the tag map, and hands the reader to that branch's type. An explicit tag,
 * when present, wraps this in one extra level.
 */
package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ChoiceType extends Asn1Node {
	private final SequenceComponent[] components;
	private final Map indexByIdentifier = new HashMap();
	private final Map indexByTag = new HashMap();

	/**
	 * Checks every component and fills both maps in array order, then keeps a copy of the array,
	 * so later changes to the caller's array don't reach this node. A type tag of -1 means the
	 * component has no tag of its own; such a component adds to the tag map only if it is itself a
	 * ChoiceType. Example: a with tag X and b an untagged CHOICE over Y and Z give indexByTag
	 * {X:0, Y:1, Z:1}.
	 */
	private ChoiceType(final int tag, final String name, final SequenceComponent[] componentTypes) {
		super(tag, -1, -1, name);
		if (componentTypes == null) {
			throw new IllegalArgumentException("The componentTypes parameter is null.");

		}
		SequenceComponent component;
		for (int i = 0; i < componentTypes.length; ++i) {
			component = componentTypes[i];
			if (component == null) {
				throw new IllegalArgumentException(
						"The componentTypes parameter contains a null element.");
			} else if (component.isTagged()) {
				throw new Asn1Exception("CHOICE component is marked DEFAULT or OPTIONAL: "
						+ component.getIdentifier());
			}
			// put returns the earlier index for a repeated identifier, which both detects the
			// duplicate and supplies that index for the message.
			final Object dup = this.indexByIdentifier.put(component.getIdentifier(), i);
			if (dup != null) {
				throw new Asn1Exception("Two component types have the same identifier: "
						+ component.getIdentifier() + " (" + dup + ", " + i + ")");
			}
			final Asn1Node type = component.getType();
			final int t = type.getTag();
			if (t != -1) {
				if (this.indexByTag.containsKey(t)) {
					throw new Asn1Exception("Two CHOICE components have the same tag: "
							+ Asn1Builder.tagToString(t));
				}
				this.indexByTag.put(t, i);
			} else if (type instanceof ChoiceType) {
				// if one of the components of this CHOICE is itself a CHOICE,
				// all of its tags are included here
				final Iterator keys = ((ChoiceType) type).indexByTag.keySet().iterator();
				while (keys.hasNext()) {
					final Integer st = (Integer) keys.next();
					if (this.indexByTag.containsKey(st)) {
						throw new Asn1Exception(
								"Two CHOICE components have the same tag (sub-CHOICE): "
										+ Asn1Builder.tagToString(st.intValue()));
					}
					// Each nested tag maps to the nested CHOICE's own index here; that CHOICE
					// picks the final branch when decoding is passed on to it.
					this.indexByTag.put(st, i);
				}
			}
		}
		this.components = componentTypes.clone();
	}

	public ChoiceType(final SequenceComponent[] componentTypes) {
		this(-1, null, componentTypes);
	}

	@Override
	Asn1Node withTags(final int tag, final int explicitTag, final String name) {
		if (explicitTag != -1) {
			throw new Asn1Exception("Attempt to apply an implicit tag to a ChoiceType.");
		}
		return new ChoiceType(tag, name, this.components);
	}

	@Override
	public Asn1Node2 decode(final Asn1ContentReader reader) throws IOException {
		if (this.hasExplicitTag()) {
			if (reader.getIdentifier() != this.getExplicitTag()) {
				throw new Asn1Exception("Unexpected explicit tag");
			}
			if (!reader.readNext()) {
				throw new Asn1Exception("Invalid BER encoding");
			}
			final Asn1Node2 retValue = this.decodeContent(reader);
			if (reader.readNext()) {
				throw new Asn1Exception("Invalid BER encoding");
			}
			return retValue;
		}
		return this.decodeContent(reader);
	}

	@Override
	boolean matchesTag(final int tag) {
		if (this.hasExplicitTag()) {
			return tag == this.getExplicitTag();
		}

		for (int i = 0; i < this.components.length; ++i) {
			if (this.components[i].getType().matchesTag(tag)) {
				return true;
			}
		}
		return false;
	}

	@Override
	boolean isSameType(final Asn1Node type) {
		if (super.isSameType(type)) {
			final ChoiceType t = (ChoiceType) type;
			if (t.components.length == this.components.length) {
				boolean sameComponents = true;
				for (int i = 0; i < this.components.length && sameComponents; ++i) {
					final SequenceComponent c1 = this.components[i];
					final SequenceComponent c2 = t.components[i];
					sameComponents =
							c1.getIdentifier().equals(c2.getIdentifier())
									&& c1.getType().isSameType(c2.getType())
									&& c1.getFlags() == c2.getFlags();
				}
				if (sameComponents) {
					return true;
				}
			}
		}
		for (int i = 0; i < this.components.length; ++i) {
			Asn1Node myComponentType = this.components[i].getType();
			if (this.hasExplicitTag()) {
				myComponentType = myComponentType.withExplicitTag(this.getExplicitTag());
			}
			if (myComponentType.isSameType(type)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int indexOf(final String identifier) {
		final Integer i = (Integer) this.indexByIdentifier.get(identifier);
		if (i == null) {
			throw new Asn1Exception("identifier not found: " + identifier);
		}
		return i.intValue();
	}

	@Override
	Asn1Node2 decodeImplicit(final Asn1ContentReader reader) throws IOException {
		return this.decodeContent(reader);
	}

	@Override
	Asn1Node2 decodeContent(final Asn1ContentReader reader) throws IOException {
		final int child = this.getChildTag(reader.getIdentifier());
		return this.getChild(child).decode(reader);
	}

	@Override
	public int getChildTag(final int tag) {
		final Integer i = (Integer) this.indexByTag.get(tag);
		if (i == null) {
			throw new Asn1Exception("tag not found: " + Asn1Builder.tagToString(tag));
		}
		return i.intValue();
	}

	@Override
	public Asn1Node getChild(final int index) {
		if ((index < 0) || (index >= this.components.length)) {
			throw new IllegalArgumentException("The index parameter is out of bounds: " + index
					+ " (0<=index<" + this.components.length + ")");
		}
		return this.components[index].getType();
	}

	@Override
	public boolean equals(final Object obj) {
		if (super.equals(obj) && (obj instanceof ChoiceType)) {
			final ChoiceType otherChoiceType = (ChoiceType) obj;
			if (this.components.length != otherChoiceType.components.length) {
				return false;
			}
			for (int i = 0; i < this.components.length; i++) {
				if (!this.components[i].equals(otherChoiceType.components[i])) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public String getChildName(final int i) {
		if ((i < 0) || (i >= this.components.length)) {
			throw new Asn1Exception("The index parameter is out of bounds: " + i
					+ " (0<=index<" + this.components.length + ")");
		}
		return this.components[i].getIdentifier();
	}

	public SequenceComponent getComponent(final int i) {
		if ((i < 0) || (i >= this.components.length)) {
			throw new Asn1Exception("The index parameter is out of bounds: " + i
					+ " (0<=index<" + this.components.length + ")");
		}
		return this.components[i];
	}
	
	@Override
	public boolean isConstructed() {
		return true;
	}
	
	@Override
	public int hashCode() {
		int hash = 0;
		for (int i = 0; i < this.components.length; ++i) {
			hash = hash * 3 + this.components[i].hashCode();
		}
		return super.hashCode() + hash;
	}

	@Override
	public int getChildCount() {
		return this.components.length;
	}

	@Override
	public String toString() {
		String s = "CHOICE {";
		for (int i = 0; i < this.components.length; ++i) {
			final SequenceComponent c = this.components[i];
			String name = c.getType().getName();
			if (name == null) {
				name = c.getType().toString();
			}
			if (i > 0) {
				s += ",";
			}
			s += "\n" + c.getIdentifier() + "\t" + name;
		}
		return super.toString() + s.replaceAll("\n", "\n\t") + "\n}";
	}
}
