package com.rsa.cryptoj.cms;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A registry of type references to their associated type definitions.
 * 
 * 
 * The people working with ASN.1 definitions often find it easier to think in
 * terms of symbolic type references rather than type definitions. To that end,
 * the TypeRegistry can be used to obtain the Asn1Node corresponding to a type
 * reference. That type is used to create objects representing ASN.1 values.
 * Typically the definition is imported from a source file (e.g.
 * <code>definitions.asn1</code>)
 * 
 * @see Asn1Node
 * @see Asn1Node2
 * 
 */
public final class TypeRegistry
{
    /**
     * Shared registry that loads its definitions lazily on first use from the resource set by
     * setResource.
     */
    public static final TypeRegistry INSTANCE;
    static {
        INSTANCE = new TypeRegistry (true);
    }

    private final Map types;

    /**
     * Volatile so that the unsynchronized check in ensureLoaded sees a load finished in another
     * thread.
     */
    private volatile boolean initialized;

    /**
     * True while this registry is parsing definitions; accessed only under the lock of load.
     */
    private boolean loading;

    private final boolean preload;

    private static String resourceName;

    private static Class resourceClass;

    /**
     * Creates an empty TypeRegistry.
     */
    public TypeRegistry ()
    {
        this (false);
    }

    private TypeRegistry (final boolean preload)
    {
        this.types = new HashMap ();
        this.initialized = false;
        this.preload = preload;
    }

    private void ensureLoaded ()
    {
        // Only the preloading INSTANCE reads the resource; a registry built by the public
        // constructor starts empty. The thread running load holds the lock and does not read the
        // resource again for each registration the parser makes.
        if (this.preload && !this.initialized && !Thread.holdsLock (this))
            load (ByteUtil.readResource (resourceName, resourceClass), false);
    }

    /**
     * Takes effect only if called before INSTANCE is first used; a null name selects the bundled
     * default definitions.
     */
    public static void setResource (final String resource, final Class resourceLoader)
    {
        resourceName = resource;
        resourceClass = resourceLoader;
    }

    /*
     * Parses the given definitions into this registry. Skipped when definitions
     * were already loaded, unless forced.
     */
    private synchronized void load (final StringBuffer definitions, final boolean force)
    {
        if ((this.initialized && !force) || this.loading)
            return;

        // Marked as loading before parsing, so registrations that the parser makes through
        // ensureLoaded do not start the load again; initialized is set once parsing ends.
        this.loading = true;
        try {
            DefinitionParser.parse (this, definitions);
        } finally {
            this.loading = false;
            this.initialized = true;
        }
    }

    /**
     * Registers the named type.
     * 
     * <p>
     * The type parameter must be a named type -- i.e., have a type reference from
     * an ASN.1 definition. If the type has the same type reference as one already
     * registered with this registry, an Asn1Exception is thrown.
     * 
     * @param type
     *            the type to register.
     * @throws IllegalArgumentException
     *             if type parameter is null.
     * @throws Asn1Exception
     *             if the type parameter is not a referenced type or if a type with
     *             the same type reference is already registered.
     */
    public void register (final Asn1Node type)
    {
        // Loading runs first, so a user type whose reference the definitions also use makes the
        // later duplicate fail.
        ensureLoaded ();

        if (type == null)
            throw new IllegalArgumentException ("type parameter is null.");

        if (type.getTypeReference () == null)
            throw new Asn1Exception (
                    "The type parameter is not a referenced type so it cannot be registered.");

        final String typeReference = type.getTypeReference ();
        if (this.types.containsKey (typeReference))
            throw new Asn1Exception (
                    "The type parameter has a type reference that is already registered: "
                            + typeReference);

        this.types.put (typeReference, type);
    }

    /**
     * Given the content of an ASN.1 definition file, this method parses it, and
     * adds the types defined in that file to this TypeRegistry.
     * 
     * @param definitions
     *            the ASN.1 definition file contents
     */
    public void loadDefinitions (StringBuffer definitions)
    {
        // Forced: parses even if the preload has already run, and duplicate references then raise
        // Asn1Exception.
        ensureLoaded ();
        load (definitions, true);
    }

    /**
     * Tests whether the given type reference is registered.
     * 
     * @param typeReference
     *            An ASN.1 type reference
     * @return true if the type was found, false otherwise.
     */
    public boolean isRegistered (final String typeReference)
    {
        ensureLoaded ();

        if (typeReference == null)
            throw new IllegalArgumentException ("typeReference parameter is null.");

        return this.types.containsKey (typeReference);
    }

    /**
     * Gets the registered type for the given type reference.
     * 
     * @param typeReference
     * @return The Asn1Node corresponding to the type reference.
     * @throws Asn1Exception
     *             if the type reference is not registered.
     */
    public Asn1Node getType (final String typeReference)
    {
        ensureLoaded ();

        if (typeReference == null)
            throw new IllegalArgumentException ("typeReference parameter is null.");

        final Asn1Node result = (Asn1Node) this.types.get (typeReference);
        if (result == null)
            throw new Asn1Exception ("Type not registered: " + typeReference);

        return result;
    }

    public String toString ()
    {
        String text = "";
        for (Iterator i = types.values ().iterator (); i.hasNext ();) {
            final Asn1Node def = (Asn1Node) i.next ();
            text += def.getTypeReference () + " ::= " + def.toString () + "\n";
        }
        return text;
    }
}
