/*
 * Turns a JSON object body into a flat string map that the gateway callbacks read by key.
 */
package com.prilavio.vpsxprint.requests;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/** Flattens a JSON object's top-level members into strings; an unreadable body gives an empty map. */
public class JsonParsing {
    public HashMap<String, String> parse(String json) {
        HashMap<String, String> map = new HashMap<>();
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A JSON null becomes "". Numbers, booleans, and nested objects or arrays become
                // their string or JSON text.
                map.put(key, object.isNull(key) ? "" : object.get(key).toString());
            }
        } catch (Exception e) {
            // not JSON
        }
        // Null or malformed input is caught above, so the map is empty rather than an exception
        // being thrown.
        return map;
    }
}
