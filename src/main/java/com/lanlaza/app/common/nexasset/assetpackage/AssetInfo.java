/*
 * Read-only view of one asset that ties it to an AssetCategory and AssetSubCategory and exposes
 * its ids, name and description maps, asset, package and thumbnail locations, a local File path,
 * version numbers, price type, install source, and install and expiry times.
 */
package com.lanlaza.app.common.nexasset.assetpackage;

import java.io.File;
import java.util.Map;

public interface AssetInfo {
    AssetCategory getAssetCategory();

    Map<String, String> getAssetDesc();

    String getAssetId();

    int getAssetIdx();

    Map<String, String> getAssetName();

    AssetSubCategory getAssetSubCategory();

    String getAssetUrl();

    long getExpireTime();

    InstallSourceType getInstallSourceType();

    long getInstalledTime();

    File getLocalPath();

    int getMinVersion();

    String getPackageURI();

    int getPackageVersion();

    String getPriceType();

    String getThumbPath();

    String getThumbUrl();
}
