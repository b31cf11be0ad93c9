// Stand-in for the SDK's plug-in registry: modules registered by uuid.
package com.lanlaza.nexeditorsdk;

public class nexExternalModuleManager {
    private static nexExternalModuleManager sInstance;

    public static synchronized nexExternalModuleManager getInstance() {
        if (sInstance == null)
            sInstance = new nexExternalModuleManager();
        return sInstance;
    }

    /**
     * null: no plug-in module is installed here.
     */
    public Object getModule(String uuid) {
        return null;
    }
}
