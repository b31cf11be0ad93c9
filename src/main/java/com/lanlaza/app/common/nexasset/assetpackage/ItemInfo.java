package com.lanlaza.app.common.nexasset.assetpackage;

/**
 * One item of an installed asset package. File paths are relative to the package root.
 */
public interface ItemInfo {
    String getId();

    ItemType getType();

    boolean isHidden();

    String getFilePath();

    String getIconPath();

    String getPackageURI();

    AssetInfo getAssetPackage();
}
