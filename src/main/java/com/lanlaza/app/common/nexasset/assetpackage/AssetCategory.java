/*
 * Read-only view of an asset category: alias, icon URL, numeric id and URL.
 */
package com.lanlaza.app.common.nexasset.assetpackage;

public interface AssetCategory {

    String getCategoryAlias();

    String getCategoryIconURL();

    long getCategoryId();

    String getCategoryURL();
}
