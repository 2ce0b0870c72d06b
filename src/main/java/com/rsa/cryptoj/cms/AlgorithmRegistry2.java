/*
 * Builds five fixed lookup tables, each mapping an ObjectIdentifier to a registered AlgorithmOid,
 * and answers lookups by table index and identifier. The static initializer creates the maps and
 * then calls the five register methods. Each register method fills one map and inserts it into
 * algorithmTables at the index named by the matching TYPE_ constant. getAlgorithm and
 * getAlgorithmByOidString read those tables and never return null: for an identifier not
 * registered in the chosen table they hand back a new AlgorithmOid. A separate list records the
 * content algorithms registered through addMarkedContentAlgorithm, so isMarkedContentAlgorithm can
 * test membership.
 */
package com.rsa.cryptoj.cms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static state and static methods. All tables are filled during class initialization,
 * and nothing shown writes to them afterwards. The JVM finishes class initialization before
 * another thread can use the class, so readers see fully populated maps.
 */
public class AlgorithmRegistry2 {
    /**
     * The TYPE_ values are the positions in algorithmTables passed as the first argument to
     * getAlgorithm; for example TYPE_CONTENT, 3, selects contentAlgorithms.
     */
    public static final int TYPE_BASE = 0;
    public static final int TYPE_SIGNATURE = 1;
    public static final int TYPE_KEY_ENCRYPTION = 2;
    public static final int TYPE_CONTENT = 3;
    public static final int TYPE_KEY_MANAGEMENT = 4;
    /**
     * TYPE_MAX equals the highest valid index, so valid table numbers run from 0 through TYPE_MAX
     * inclusive. Any other value, including a negative one, makes the ArrayList.get in
     * getAlgorithm throw IndexOutOfBoundsException.
     */
    public static final int TYPE_MAX = 4;
    /**
     * Base table, keyed by each entry's own getOid() plus extra alias identifiers that map onto an
     * existing entry.
     */
    private static final Map<ObjectIdentifier, AlgorithmOid> baseAlgorithms;
    private static final Map<ObjectIdentifier, AlgorithmOid> signatureAlgorithms;
    private static final Map<ObjectIdentifier, AlgorithmOid> keyEncryptionAlgorithms;
    private static final Map<ObjectIdentifier, AlgorithmOid> contentAlgorithms;
    private static final Map<ObjectIdentifier, AlgorithmOid> keyManagementAlgorithms;
    /**
     * Ordered list of the content algorithms added through addMarkedContentAlgorithm. Its entries
     * are also stored as values in contentAlgorithms, and only isMarkedContentAlgorithm reads it.
     */
    private static final List<AlgorithmOid> markedContentAlgorithms;
    /**
     * Index-addressed list of the five maps, where position i must hold the map for TYPE_ constant
     * i. The register methods arrange this by inserting at explicit indexes.
     */
    private static final List<Map<ObjectIdentifier, AlgorithmOid>> algorithmTables;

    static {
        baseAlgorithms = new HashMap<ObjectIdentifier, AlgorithmOid>();
        signatureAlgorithms = new HashMap<ObjectIdentifier, AlgorithmOid>();
        keyEncryptionAlgorithms = new HashMap<ObjectIdentifier, AlgorithmOid>();
        contentAlgorithms = new HashMap<ObjectIdentifier, AlgorithmOid>();
        keyManagementAlgorithms = new HashMap<ObjectIdentifier, AlgorithmOid>();
        markedContentAlgorithms = new ArrayList<AlgorithmOid>();
        // Capacity 5 matches the five tables; it only avoids a resize and does not cap the size.
        algorithmTables = new ArrayList<Map<ObjectIdentifier, AlgorithmOid>>(5);
        // These calls must stay in this order. Each register method inserts its map with
        // List.add(index, map), and ArrayList throws IndexOutOfBoundsException when the index
        // exceeds the current size. Base adds at 0 into an empty list, signature adds at 1 into a
        // list of size 1, and so on. Calling registerContentAlgorithms first would try add(3) on
        // an empty list and fail class initialization.
        registerBaseAlgorithms();
        registerSignatureAlgorithms();
        registerKeyEncryptionAlgorithms();
        registerContentAlgorithms();
        registerKeyManagementAlgorithms();
    }

    // Unknown identifiers are wrapped in a new AlgorithmOid instead of returning null.
    public static AlgorithmOid getAlgorithm(final int n, final ObjectIdentifier key) {
        // First selects the table by position, then looks up the identifier. HashMap matches keys
        // through ObjectIdentifier's equals and hashCode, so an equal identifier built elsewhere
        // finds the entry. A null key is accepted by HashMap.get and simply misses.
        final AlgorithmOid algorithmOid = com.rsa.cryptoj.cms.AlgorithmRegistry2.algorithmTables.get(n).get(key);
        // A miss yields a fresh AlgorithmOid on every call, so two lookups of the same
        // unregistered identifier return distinct objects, while a hit returns the one registered
        // instance. For example, KEY_ENCRYPTION_ALGORITHM_2's identifier returns that same
        // instance from table 2 and from table 4.
        return (algorithmOid == null) ? new AlgorithmOid(key, true) : algorithmOid;
    }

    /**
     * Parses the identifier text into an ObjectIdentifier and delegates to getAlgorithm, so the
     * same table-index rules and miss behaviour apply.
     */
    public static AlgorithmOid getAlgorithmByOidString(final int n, final String name) {
        return getAlgorithm(n, new ObjectIdentifier(name));
    }

    /**
     * Fills table 0 with the twenty BASE_ALGORITHM entries and eight alias identifiers, then
     * inserts the map at index 0.
     */
    private static void registerBaseAlgorithms() {
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALGORITHM_1.getOid(), AlgorithmOid.BASE_ALGORITHM_1);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALGORITHM_2.getOid(), AlgorithmOid.BASE_ALGORITHM_2);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALGORITHM_3.getOid(), AlgorithmOid.BASE_ALGORITHM_3);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALGORITHM_4.getOid(), AlgorithmOid.BASE_ALGORITHM_4);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALGORITHM_5.getOid(), AlgorithmOid.BASE_ALGORITHM_5);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALGORITHM_6.getOid(), AlgorithmOid.BASE_ALGORITHM_6);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALGORITHM_7.getOid(), AlgorithmOid.BASE_ALGORITHM_7);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALGORITHM_8.getOid(), AlgorithmOid.BASE_ALGORITHM_8);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALGORITHM_9.getOid(), AlgorithmOid.BASE_ALGORITHM_9);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALGORITHM_10.getOid(), AlgorithmOid.BASE_ALGORITHM_10);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALGORITHM_11.getOid(), AlgorithmOid.BASE_ALGORITHM_11);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALGORITHM_12.getOid(), AlgorithmOid.BASE_ALGORITHM_12);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALGORITHM_13.getOid(), AlgorithmOid.BASE_ALGORITHM_13);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALGORITHM_14.getOid(), AlgorithmOid.BASE_ALGORITHM_14);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALGORITHM_15.getOid(), AlgorithmOid.BASE_ALGORITHM_15);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALGORITHM_16.getOid(), AlgorithmOid.BASE_ALGORITHM_16);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALGORITHM_17.getOid(), AlgorithmOid.BASE_ALGORITHM_17);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALGORITHM_18.getOid(), AlgorithmOid.BASE_ALGORITHM_18);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALGORITHM_19.getOid(), AlgorithmOid.BASE_ALGORITHM_19);
        // The following identifiers all resolve to BASE_ALGORITHM_19.
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALIAS_1.getOid(), AlgorithmOid.BASE_ALGORITHM_19);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALIAS_2.getOid(), AlgorithmOid.BASE_ALGORITHM_19);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALIAS_3.getOid(), AlgorithmOid.BASE_ALGORITHM_19);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALIAS_4.getOid(), AlgorithmOid.BASE_ALGORITHM_19);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALIAS_5.getOid(), AlgorithmOid.BASE_ALGORITHM_19);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALIAS_6.getOid(), AlgorithmOid.BASE_ALGORITHM_19);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALIAS_7.getOid(), AlgorithmOid.BASE_ALGORITHM_19);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALIAS_8.getOid(), AlgorithmOid.BASE_ALGORITHM_19);
        // BASE_ALGORITHM_20 comes after the aliases. Its position matters only if its identifier
        // equals one of theirs, since the later put would win.
        com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms.put(AlgorithmOid.BASE_ALGORITHM_20.getOid(), AlgorithmOid.BASE_ALGORITHM_20);
        // The map object itself is stored, so the list slot and the baseAlgorithms field refer to
        // the same instance. Index 0 is valid only because the list is still empty here.
        com.rsa.cryptoj.cms.AlgorithmRegistry2.algorithmTables.add(0, com.rsa.cryptoj.cms.AlgorithmRegistry2.baseAlgorithms);
    }

    /**
     * Uses List.contains, a linear scan comparing with AlgorithmOid.equals over the 18 entries
     * added by registerContentAlgorithms. An algorithm that reached contentAlgorithms only through
     * a plain put is not in the list; for example, CONTENT_ALGORITHM_1 is in table 3 but was never
     * added as marked.
     */
    public static boolean isMarkedContentAlgorithm(final AlgorithmOid algorithmOid) {
        return com.rsa.cryptoj.cms.AlgorithmRegistry2.markedContentAlgorithms.contains(algorithmOid);
    }

    /**
     * Table 1 reuses the BASE_ALGORITHM_1 and BASE_ALGORITHM_8 instances from the base table
     * alongside two signature-only entries, so the same object is reachable through index 0 and
     * index 1.
     */
    private static void registerSignatureAlgorithms() {
        com.rsa.cryptoj.cms.AlgorithmRegistry2.signatureAlgorithms.put(AlgorithmOid.BASE_ALGORITHM_1.getOid(), AlgorithmOid.BASE_ALGORITHM_1);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.signatureAlgorithms.put(AlgorithmOid.BASE_ALGORITHM_8.getOid(), AlgorithmOid.BASE_ALGORITHM_8);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.signatureAlgorithms.put(AlgorithmOid.SIGNATURE_ALGORITHM_1.getOid(), AlgorithmOid.SIGNATURE_ALGORITHM_1);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.signatureAlgorithms.put(AlgorithmOid.SIGNATURE_ALGORITHM_2.getOid(), AlgorithmOid.SIGNATURE_ALGORITHM_2);
        // Index 1 is valid only because registerBaseAlgorithms has already placed a map at index
        // 0.
        com.rsa.cryptoj.cms.AlgorithmRegistry2.algorithmTables.add(1, com.rsa.cryptoj.cms.AlgorithmRegistry2.signatureAlgorithms);
    }

    // Registers a content algorithm and also records it in the marked list.
    private static void addMarkedContentAlgorithm(final AlgorithmOid algorithmOid) {
        // Each marked entry is keyed in the content table under its own getOid(). A repeated call
        // with the same algorithm would append a second copy to the list, because ArrayList
        // accepts duplicates, while the map would keep one entry.
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(algorithmOid.getOid(), algorithmOid);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.markedContentAlgorithms.add(algorithmOid);
    }

    /**
     * Table 2 holds four key-encryption entries, and registerKeyManagementAlgorithms registers the
     * same four instances again in table 4.
     */
    private static void registerKeyEncryptionAlgorithms() {
        com.rsa.cryptoj.cms.AlgorithmRegistry2.keyEncryptionAlgorithms.put(AlgorithmOid.KEY_ENCRYPTION_ALGORITHM_1.getOid(), AlgorithmOid.KEY_ENCRYPTION_ALGORITHM_1);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.keyEncryptionAlgorithms.put(AlgorithmOid.KEY_ENCRYPTION_ALGORITHM_2.getOid(), AlgorithmOid.KEY_ENCRYPTION_ALGORITHM_2);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.keyEncryptionAlgorithms.put(AlgorithmOid.KEY_ENCRYPTION_ALGORITHM_3.getOid(), AlgorithmOid.KEY_ENCRYPTION_ALGORITHM_3);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.keyEncryptionAlgorithms.put(AlgorithmOid.KEY_ENCRYPTION_ALGORITHM_4.getOid(), AlgorithmOid.KEY_ENCRYPTION_ALGORITHM_4);
        // Index 2 requires that indexes 0 and 1 are already filled.
        com.rsa.cryptoj.cms.AlgorithmRegistry2.algorithmTables.add(2, com.rsa.cryptoj.cms.AlgorithmRegistry2.keyEncryptionAlgorithms);
    }

    /**
     * Registers the 18 marked algorithms first, then plain puts for CONTENT_ALGORITHM_1 through
     * CONTENT_ALGORITHM_52. If a plain entry's identifier equals a marked one's, the later plain
     * put replaces it in the map, while the marked list still holds the earlier object.
     */
    private static void registerContentAlgorithms() {
        addMarkedContentAlgorithm(AlgorithmOid.MARKED_CONTENT_ALGORITHM_1);
        addMarkedContentAlgorithm(AlgorithmOid.MARKED_CONTENT_ALGORITHM_2);
        addMarkedContentAlgorithm(AlgorithmOid.MARKED_CONTENT_ALGORITHM_3);
        addMarkedContentAlgorithm(AlgorithmOid.MARKED_CONTENT_ALGORITHM_4);
        addMarkedContentAlgorithm(AlgorithmOid.MARKED_CONTENT_ALGORITHM_5);
        addMarkedContentAlgorithm(AlgorithmOid.MARKED_CONTENT_ALGORITHM_6);
        addMarkedContentAlgorithm(AlgorithmOid.MARKED_CONTENT_ALGORITHM_7);
        addMarkedContentAlgorithm(AlgorithmOid.MARKED_CONTENT_ALGORITHM_8);
        addMarkedContentAlgorithm(AlgorithmOid.MARKED_CONTENT_ALGORITHM_9);
        addMarkedContentAlgorithm(AlgorithmOid.MARKED_CONTENT_ALGORITHM_10);
        addMarkedContentAlgorithm(AlgorithmOid.MARKED_CONTENT_ALGORITHM_11);
        // Listing 13 before 12 only changes the order inside markedContentAlgorithms. Membership
        // tests through contains do not depend on order.
        addMarkedContentAlgorithm(AlgorithmOid.MARKED_CONTENT_ALGORITHM_13);
        addMarkedContentAlgorithm(AlgorithmOid.MARKED_CONTENT_ALGORITHM_12);
        addMarkedContentAlgorithm(AlgorithmOid.MARKED_CONTENT_ALGORITHM_14);
        addMarkedContentAlgorithm(AlgorithmOid.MARKED_CONTENT_ALGORITHM_15);
        addMarkedContentAlgorithm(AlgorithmOid.MARKED_CONTENT_ALGORITHM_16);
        addMarkedContentAlgorithm(AlgorithmOid.MARKED_CONTENT_ALGORITHM_17);
        addMarkedContentAlgorithm(AlgorithmOid.MARKED_CONTENT_ALGORITHM_18);
        // From here on entries go into the map only, so isMarkedContentAlgorithm does not find
        // them in the marked list.
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_1.getOid(), AlgorithmOid.CONTENT_ALGORITHM_1);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_2.getOid(), AlgorithmOid.CONTENT_ALGORITHM_2);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_3.getOid(), AlgorithmOid.CONTENT_ALGORITHM_3);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_4.getOid(), AlgorithmOid.CONTENT_ALGORITHM_4);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_5.getOid(), AlgorithmOid.CONTENT_ALGORITHM_5);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_6.getOid(), AlgorithmOid.CONTENT_ALGORITHM_6);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_7.getOid(), AlgorithmOid.CONTENT_ALGORITHM_7);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_8.getOid(), AlgorithmOid.CONTENT_ALGORITHM_8);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_10.getOid(), AlgorithmOid.CONTENT_ALGORITHM_10);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_9.getOid(), AlgorithmOid.CONTENT_ALGORITHM_9);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_11.getOid(), AlgorithmOid.CONTENT_ALGORITHM_11);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_12.getOid(), AlgorithmOid.CONTENT_ALGORITHM_12);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_13.getOid(), AlgorithmOid.CONTENT_ALGORITHM_13);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_14.getOid(), AlgorithmOid.CONTENT_ALGORITHM_14);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_15.getOid(), AlgorithmOid.CONTENT_ALGORITHM_15);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_16.getOid(), AlgorithmOid.CONTENT_ALGORITHM_16);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_17.getOid(), AlgorithmOid.CONTENT_ALGORITHM_17);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_18.getOid(), AlgorithmOid.CONTENT_ALGORITHM_18);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_19.getOid(), AlgorithmOid.CONTENT_ALGORITHM_19);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_20.getOid(), AlgorithmOid.CONTENT_ALGORITHM_20);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_21.getOid(), AlgorithmOid.CONTENT_ALGORITHM_21);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_22.getOid(), AlgorithmOid.CONTENT_ALGORITHM_22);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_25.getOid(), AlgorithmOid.CONTENT_ALGORITHM_25);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_23.getOid(), AlgorithmOid.CONTENT_ALGORITHM_23);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_24.getOid(), AlgorithmOid.CONTENT_ALGORITHM_24);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_26.getOid(), AlgorithmOid.CONTENT_ALGORITHM_26);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_27.getOid(), AlgorithmOid.CONTENT_ALGORITHM_27);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_28.getOid(), AlgorithmOid.CONTENT_ALGORITHM_28);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_29.getOid(), AlgorithmOid.CONTENT_ALGORITHM_29);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_30.getOid(), AlgorithmOid.CONTENT_ALGORITHM_30);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_31.getOid(), AlgorithmOid.CONTENT_ALGORITHM_31);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_32.getOid(), AlgorithmOid.CONTENT_ALGORITHM_32);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_33.getOid(), AlgorithmOid.CONTENT_ALGORITHM_33);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_34.getOid(), AlgorithmOid.CONTENT_ALGORITHM_34);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_35.getOid(), AlgorithmOid.CONTENT_ALGORITHM_35);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_36.getOid(), AlgorithmOid.CONTENT_ALGORITHM_36);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_37.getOid(), AlgorithmOid.CONTENT_ALGORITHM_37);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_38.getOid(), AlgorithmOid.CONTENT_ALGORITHM_38);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_39.getOid(), AlgorithmOid.CONTENT_ALGORITHM_39);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_40.getOid(), AlgorithmOid.CONTENT_ALGORITHM_40);
        // Putting an equal key again replaces the value with the same instance, so the map's size
        // and contents are unchanged.
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_40.getOid(), AlgorithmOid.CONTENT_ALGORITHM_40);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_41.getOid(), AlgorithmOid.CONTENT_ALGORITHM_41);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_42.getOid(), AlgorithmOid.CONTENT_ALGORITHM_42);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_43.getOid(), AlgorithmOid.CONTENT_ALGORITHM_43);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_44.getOid(), AlgorithmOid.CONTENT_ALGORITHM_44);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_45.getOid(), AlgorithmOid.CONTENT_ALGORITHM_45);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_46.getOid(), AlgorithmOid.CONTENT_ALGORITHM_46);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_47.getOid(), AlgorithmOid.CONTENT_ALGORITHM_47);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_48.getOid(), AlgorithmOid.CONTENT_ALGORITHM_48);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_49.getOid(), AlgorithmOid.CONTENT_ALGORITHM_49);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_50.getOid(), AlgorithmOid.CONTENT_ALGORITHM_50);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_51.getOid(), AlgorithmOid.CONTENT_ALGORITHM_51);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms.put(AlgorithmOid.CONTENT_ALGORITHM_52.getOid(), AlgorithmOid.CONTENT_ALGORITHM_52);
        // Index 3 requires that the base, signature and key-encryption maps are already in the
        // list.
        com.rsa.cryptoj.cms.AlgorithmRegistry2.algorithmTables.add(3, com.rsa.cryptoj.cms.AlgorithmRegistry2.contentAlgorithms);
    }

    /**
     * Table 4 combines five key-management entries with the four key-encryption instances from
     * table 2. Those four identifiers therefore resolve to identical objects under
     * TYPE_KEY_ENCRYPTION and TYPE_KEY_MANAGEMENT. The insertion order 3, 4, 2, 1, 5 does not
     * affect HashMap lookups.
     */
    private static void registerKeyManagementAlgorithms() {
        com.rsa.cryptoj.cms.AlgorithmRegistry2.keyManagementAlgorithms.put(AlgorithmOid.KEY_MANAGEMENT_ALGORITHM_3.getOid(), AlgorithmOid.KEY_MANAGEMENT_ALGORITHM_3);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.keyManagementAlgorithms.put(AlgorithmOid.KEY_MANAGEMENT_ALGORITHM_4.getOid(), AlgorithmOid.KEY_MANAGEMENT_ALGORITHM_4);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.keyManagementAlgorithms.put(AlgorithmOid.KEY_MANAGEMENT_ALGORITHM_2.getOid(), AlgorithmOid.KEY_MANAGEMENT_ALGORITHM_2);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.keyManagementAlgorithms.put(AlgorithmOid.KEY_MANAGEMENT_ALGORITHM_1.getOid(), AlgorithmOid.KEY_MANAGEMENT_ALGORITHM_1);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.keyManagementAlgorithms.put(AlgorithmOid.KEY_MANAGEMENT_ALGORITHM_5.getOid(), AlgorithmOid.KEY_MANAGEMENT_ALGORITHM_5);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.keyManagementAlgorithms.put(AlgorithmOid.KEY_ENCRYPTION_ALGORITHM_1.getOid(), AlgorithmOid.KEY_ENCRYPTION_ALGORITHM_1);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.keyManagementAlgorithms.put(AlgorithmOid.KEY_ENCRYPTION_ALGORITHM_2.getOid(), AlgorithmOid.KEY_ENCRYPTION_ALGORITHM_2);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.keyManagementAlgorithms.put(AlgorithmOid.KEY_ENCRYPTION_ALGORITHM_3.getOid(), AlgorithmOid.KEY_ENCRYPTION_ALGORITHM_3);
        com.rsa.cryptoj.cms.AlgorithmRegistry2.keyManagementAlgorithms.put(AlgorithmOid.KEY_ENCRYPTION_ALGORITHM_4.getOid(), AlgorithmOid.KEY_ENCRYPTION_ALGORITHM_4);
        // This last insert brings the list to five entries, one more than TYPE_MAX. Adding a table
        // would need a new TYPE_ constant, an insert at the next index, and a register call placed
        // after this one in the static block.
        com.rsa.cryptoj.cms.AlgorithmRegistry2.algorithmTables.add(4, com.rsa.cryptoj.cms.AlgorithmRegistry2.keyManagementAlgorithms);
    }
}
