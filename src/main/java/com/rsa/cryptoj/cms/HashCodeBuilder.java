/*
 * Builds hash codes step by step: each add method multiplies the running hash by 11 and adds the
 * new value's contribution. Callers start from HASH_SEED and chain calls in a fixed field order.
 */
package com.rsa.cryptoj.cms;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HashCodeBuilder {

    public static final int HASH_SEED = 7;
    private static final int MULTIPLIER = 11;
    private static int scale(int hash) {
        return MULTIPLIER * hash;
    }
    public static int addChar(int hash, char value) {
        return scale(hash) + value;
    }

    public static int addDouble(int hash, double value) {
        return addLong(hash, Double.doubleToLongBits(value));
    }

    public static int addFloat(int hash, float value) {
        return addInt(hash, Float.floatToIntBits(value));
    }

    public static int addInt(int hash, int value) {
        // Starting from the seed, addInt(7, 3) returns 11 * 7 + 3 = 80.
        return scale(hash) + value;
    }

    public static int addLong(int hash, long value) {
        // Folds the high 32 bits into the low 32 so both halves affect the result.
        return scale(hash) + (int) (value ^ (value >>> 32));
    }

    public static int addObject(int hash, Object value) {
        if (null == value) {
            // A null still scales the hash, so it changes the result, unlike an empty array.
            return addInt(hash, 0);
        }

        if (isArray(value)) {
            // Arrays, including primitive ones read through reflection, are hashed element by
            // element and recursively; an empty array leaves the hash unchanged.
            int max = Array.getLength(value);
            for (int i = 0; i < max; i++) {
                hash = addObject(hash, Array.get(value, i));
            }
            return hash;
        }
        return addInt(hash, value.hashCode());
    }

    public static int addCollection(int hash, Collection collection) {
        if (collection == null) {
            return addInt(hash, 0);
        }

        Iterator it = collection.iterator();
        Object item = null;
        while (it.hasNext()) {
            item = it.next();
            hash = addObject(hash, item);
        }
        return hash;
    }

    public static int addMap(int hash, Map map) {
        if (null == map) {
            return addInt(hash, 0);
        }

        int mapSum = 0;
        Set keys = map.entrySet();
        Iterator it = keys.iterator();
        Map.Entry entry = null;
        while (it.hasNext()) {
            entry = (Map.Entry) it.next();
            // Each entry hashes its key's hashCode XOR its value hashed from the seed. Summing the
            // entries makes the result independent of iteration order.
            int entryHash = ((entry.getKey() == null) ? 0 : entry.getKey().hashCode()) ^ addObject(HASH_SEED, entry.getValue());
            mapSum += entryHash;
        }
        // The whole map is added as one int.
        return addInt(hash, mapSum);
    }

    public static int addBoolean(int hash, boolean value) {
        return scale(hash) + (value ? 1 : 0);
    }

    private static boolean isArray(Object obj) {
        return obj.getClass().isArray();
    }
}
