// Stand-in for the Intune MAM SDK: managed app configuration per user.
package com.microsoft.intune.mam.policy.appconfig;

import java.util.HashMap;
import java.util.Map;

public class MAMAppConfigManager {
    private final Map<String, MAMAppConfig> configs = new HashMap<>();

    public synchronized MAMAppConfig getAppConfig(String identity) {
        MAMAppConfig config = configs.get(identity);
        if (config == null) {
            config = new MAMAppConfig();
            configs.put(identity, config);
        }
        return config;
    }
}
