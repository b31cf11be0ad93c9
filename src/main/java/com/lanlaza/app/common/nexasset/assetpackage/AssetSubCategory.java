/*
 * Read-only view of an asset subcategory: alias, numeric id and a string-to-string name map.
 */
package com.lanlaza.app.common.nexasset.assetpackage;

import java.util.Map;

public interface AssetSubCategory {

    String getSubCategoryAlias();

    long getSubCategoryId();

    Map<String, String> getSubCategoryName();
}
