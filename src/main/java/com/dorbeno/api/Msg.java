package com.dorbeno.api;

import com.google.gson.Gson;

/**
 * Base of every message and data object exchanged with the controller as JSON: its public fields
 * are the JSON members (see {@link JsonWrapper}). toString gives the JSON text.
 */
public class Msg {
    /**
     * One shared instance serves every message, since Gson is thread-safe.
     */
    private static final Gson GSON = new Gson();

    @Override
    public String toString() {
        // Compact text; null fields are left out by Gson's defaults.
        return GSON.toJson(this);
    }
}
