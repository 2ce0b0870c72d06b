/*
 * Holds one process-wide JSON converter that init installs and the static helpers delegate to;
 * init must run first, or getInstance throws RuntimeException.
 */
package com.dorbeno.api;

import java.util.Map;

public abstract class JsonWrapper {

    private static JsonWrapper instance;

    public static void init(JsonWrapper instance) {
        // Replaces any earlier instance.
        JsonWrapper.instance = instance;
    }

    public static JsonWrapper getInstance() {
        if(instance == null) {
            throw new RuntimeException("jsonwrapper not initialized");
        }
        return instance;
    }

    public abstract String objToJson(Object obj);

    public abstract String objToCompactJson(Object obj);

    public abstract <T> T jsonToObj(String json, Class<T> objType);

    public abstract Map<String, Object> jsonToMap(String json);

    public static String toJson(Msg object) {
        return getInstance().objToJson(object);
    }

    public static <T extends Msg> T fromJson(String json, Class<T> objType) {
        // A null string returns null before the instance is looked up, so this case works even
        // without init.
        if (json == null) return null;
        return getInstance().jsonToObj(json, objType);
    }

    public static Map<String, Object> toMap(String json) {
        return getInstance().jsonToMap(json);
    }
}
