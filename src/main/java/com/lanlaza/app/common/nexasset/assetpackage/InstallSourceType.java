package com.lanlaza.app.common.nexasset.assetpackage;

/**
 * Where an installed asset came from.
 */
public enum InstallSourceType {
    /** Installed from a store package, e.g. by AssetLocalInstallTask. */
    STORE,
    /** Registered from a package folder by AssetPackageManager.syncPackagesFromFolder. */
    FOLDER
}
