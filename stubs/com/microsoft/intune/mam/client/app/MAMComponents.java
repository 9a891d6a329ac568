// Stand-in for the Intune MAM SDK: one instance per component class (registry, app config, user info).
package com.microsoft.intune.mam.client.app;

import java.util.HashMap;
import java.util.Map;

public final class MAMComponents {
    private static final Map<Class<?>, Object> COMPONENTS = new HashMap<>();

    private MAMComponents() {}

    public static synchronized <T> T get(Class<T> type) {
        Object component = COMPONENTS.get(type);
        if (component == null) {
            try {
                // Creates the requested class itself, where the Intune SDK returns its own
                // implementations.
                component = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                return null;
            }
            COMPONENTS.put(type, component);
        }
        return type.cast(component);
    }
}
