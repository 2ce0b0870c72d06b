package com.rsa.cryptoj.cms;

public final class SequenceComponent {
    public SequenceComponent(final String identifier, final Asn1Node type) {
        this(identifier, type, 0);
    }

    /**
     * Fields are set before the null checks, but the constructor throws on a null identifier or
     * type. A constructed instance therefore never holds either as null.
     */
    public SequenceComponent(final String identifier, final Asn1Node type, final int flags) {
        this.identifier = identifier;
        this.type = type;
        this.flags = flags;

        if (identifier == null) {
            throw new IllegalArgumentException("The identifier parameter is null.");
        } else if (type == null) {
            throw new IllegalArgumentException("The type parameter is null.");
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    public Asn1Node getType() {
        return type;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * The component counts as tagged if either tag flag is set. Other bits in flags do not count,
     * and flags are not otherwise checked.
     */
    public boolean isTagged() {
        return (flags & (FLAG_EXPLICIT | FLAG_IMPLICIT)) != 0;
    }

    @Override
    public boolean equals(final Object object) {
        boolean same = false;
        if (object != null &&
            object instanceof SequenceComponent) {

            final SequenceComponent component = (SequenceComponent)object;
            same = identifier.equals(component.identifier) &&
                   type.equals(component.type) &&
                   flags == component.flags;
        }
        return same;
    }

    @Override
    public int hashCode() {
        // The hash combines the same three fields that equals compares, so equal components hash
        // alike.
        return identifier.hashCode() + type.hashCode() + flags;
    }

    /**
        The value to pass as the <i>flags</i> parameter to a component
        constructor to indicate that this component is EXPLICITLY
        tagged.
    */

    public static final int FLAG_EXPLICIT =                         0x0001;

    /**
        The value to pass as the <i>flags</i> parameter to a component
        constructor to indicate that this component is IMPLICITLY
        tagged.
    */

    public static final int FLAG_IMPLICIT =                         0x0002;

    private final String identifier;
    private final Asn1Node type;
    private final int flags;
}
