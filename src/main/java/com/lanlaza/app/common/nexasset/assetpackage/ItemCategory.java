package com.lanlaza.app.common.nexasset.assetpackage;

/**
 * The category of an item: the first folder of its item root, e.g. "overlay" in "overlay/collage".
 * Collage assets (the layouts of style 5) keep their items under collage, staticcollage or
 * dynamiccollage.
 */
public enum ItemCategory {
    filter, overlay, collage, staticcollage, dynamiccollage;

    /** Returns null for a category this SDK does not know. */
    public static ItemCategory fromItemRoot(String itemRoot) {
        int slash = itemRoot.indexOf('/');
        String name = slash < 0 ? itemRoot : itemRoot.substring(0, slash);
        for (ItemCategory c : values()) {
            if (c.name().equalsIgnoreCase(name)) return c;
        }
        return null;
    }
}
