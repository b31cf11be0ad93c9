package com.lanlaza.app.common.nexasset.store.json;

import java.util.Map;

/**
 * Records of the asset store's JSON, read with Gson.
 */
public class AssetStoreAPIData {

    /**
     * One asset as the store describes it; the json file of a local store package holds one.
     * Names and descriptions map a language code to text. expireTime is in milliseconds since
     * the epoch, 0 for an asset that does not expire.
     */
    public static class AssetInfo {
        public int idx;
        public String assetId;
        public Map<String, String> assetName;
        public Map<String, String> assetDesc;
        public String assetUrl;
        public String thumbUrl;
        public String priceType;
        public int packageVersion;
        public int minVersion;
        public long expireTime;
        public long categoryId;
        public String categoryAlias;
        public String categoryIconUrl;
        public String categoryUrl;
        public long subCategoryId;
        public String subCategoryAlias;
        public Map<String, String> subCategoryName;
    }
}
