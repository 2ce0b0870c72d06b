package com.dorbeno.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/** The process's {@link JsonWrapper}, on Gson: field names as written, nulls left out. */
public class JsonWrapperImpl extends JsonWrapper {
    private static volatile boolean initialized;

    /**
     * Pretty output serves objToJson only; compact output and all parsing use the plain instance.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final Gson compact = new Gson();

    /** Installs this implementation once; later calls do nothing. */
    public static void init() {
        // Fast path without the lock. The volatile flag lets the check inside the lock see a
        // finished install, so init runs at most once.
        if (initialized) return;
        synchronized (JsonWrapperImpl.class) {
            if (!initialized) {
                JsonWrapper.init(new JsonWrapperImpl());
                initialized = true;
            }
        }
    }

    @Override
    public String objToJson(Object obj) {
        return gson.toJson(obj);
    }

    /** No message (a call without an argument) stays absent, as the intents' readers expect. */
    @Override
    public String objToCompactJson(Object obj) {
        return obj == null ? null : compact.toJson(obj);
    }

    @Override
    public <T> T jsonToObj(String json, Class<T> objType) {
        return compact.fromJson(json, objType);
    }

    @Override
    public Map<String, Object> jsonToMap(String json) {
        // Gson reads JSON numbers into an Object-valued map as Double.
        return compact.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
    }
}
