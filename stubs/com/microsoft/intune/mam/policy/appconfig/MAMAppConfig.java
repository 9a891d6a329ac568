// Stand-in for the Intune MAM SDK: one user's managed app configuration; empty unless a caller sets keys.
package com.microsoft.intune.mam.policy.appconfig;

import java.util.HashMap;
import java.util.Map;

public class MAMAppConfig {
    public enum StringQueryType { Min }
    public enum NumberQueryType { Min }

    private final Map<String, String> values = new HashMap<>();

    /** Sets (or with null removes) a key, as the admin console would. */
    public void setValue(String key, String value) {
        if (value == null) values.remove(key); else values.put(key, value);
    }

    /**
     * Ignores the query type; the Intune SDK may hold several values for one key and picks among
     * them by it.
     */
    public String getStringForKey(String key, StringQueryType queryType) {
        return values.get(key);
    }

    public Long getIntegerForKey(String key, NumberQueryType queryType) {
        try {
            return values.containsKey(key) ? Long.valueOf(values.get(key).trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
