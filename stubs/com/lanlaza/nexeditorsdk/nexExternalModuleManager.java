// Stand-in for the SDK's plug-in registry: modules registered by uuid.
package com.lanlaza.nexeditorsdk;

import java.util.HashMap;
import java.util.Map;

public class nexExternalModuleManager {
    private static nexExternalModuleManager sInstance;
    private final Map<String, Object> modules = new HashMap<String, Object>();

    public static synchronized nexExternalModuleManager getInstance() {
        if (sInstance == null)
            sInstance = new nexExternalModuleManager();
        return sInstance;
    }

    public void registerModule(String uuid, Object module) {
        modules.put(uuid, module);
    }

    /**
     * null when no module has that uuid.
     */
    public Object getModule(String uuid) {
        return modules.get(uuid);
    }
}
