package com.lanlaza.app.common.nexasset.assetpackage;

/**
 * The type of an item, from the "type" of its _info.json without the "nex." prefix.
 */
public enum ItemType {
    collage, lut;

    /** Returns null for a type this SDK does not know. */
    public static ItemType fromId(String id) {
        if (id == null) return null;
        String name = id.startsWith("nex.") ? id.substring(4) : id;
        for (ItemType t : values()) {
            if (t.name().equalsIgnoreCase(name)) return t;
        }
        return null;
    }
}
