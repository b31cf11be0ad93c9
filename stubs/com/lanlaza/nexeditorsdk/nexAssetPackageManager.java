// Stand-in for the SDK's view of installed asset packages, read through AssetPackageManager.
package com.lanlaza.nexeditorsdk;

import android.content.Context;
import android.graphics.Bitmap;

import com.lanlaza.app.common.nexasset.assetpackage.AssetPackageManager;
import com.lanlaza.app.common.nexasset.assetpackage.IconHelper;
import com.lanlaza.app.common.nexasset.assetpackage.InstallSourceType;
import com.lanlaza.app.common.nexasset.assetpackage.ItemCategory;
import com.lanlaza.app.common.nexasset.assetpackage.ItemInfo;
import com.lanlaza.app.common.nexasset.assetpackage.ItemType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class nexAssetPackageManager {
    public enum Category { overlay, collage, staticcollage, dynamiccollage }

    public enum ItemMethodType { ItemExtra, ItemLut, ItemCollage }

    public enum AssetInstallType { STORE, SHARE }

    public interface Asset {
        String assetId();
        int assetIdx();
        AssetInstallType installedType();
    }

    public interface Item {
        String id();
        boolean hidden();
        Asset packageInfo();
        ItemMethodType type();
        Category category();
        Bitmap thumbnail();
        String name(String locale);
        Bitmap icon();
        boolean isDelete();
    }

    public static class ItemEnt implements Item {
        protected String id;
        private final Item item;

        public ItemEnt(Item item) {
            this.item = item;
            this.id = item.id();
        }

        public String id() { return id; }
        public boolean hidden() { return item.hidden(); }
        public Asset packageInfo() { return item.packageInfo(); }
        public ItemMethodType type() { return item.type(); }
        public Category category() { return item.category(); }
        public Bitmap thumbnail() { return item.thumbnail(); }
        public String name(String locale) { return item.name(locale); }
        public Bitmap icon() { return item.icon(); }
        public boolean isDelete() { return item.isDelete(); }
    }

    private static nexAssetPackageManager sInstance;
    private final Context context;

    private nexAssetPackageManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized nexAssetPackageManager getAssetPackageManager(Context context) {
        if (sInstance == null || sInstance.context != context.getApplicationContext())
            sInstance = new nexAssetPackageManager(context);
        return sInstance;
    }

    public List<Item> getInstalledAssetItems(Category category) {
        List<Item> items = new ArrayList<Item>();
        for (ItemInfo info : AssetPackageManager.getInstance(context).getInstalledItemsByCategory(ItemCategory.valueOf(category.name())))
            items.add(new InstalledItem(info, category));
        return items;
    }

    /**
     * null when no installed package has the item.
     */
    public Item getInstalledAssetItemById(String itemId) {
        ItemInfo info = AssetPackageManager.getInstance(context).getInstalledItemById(itemId);
        return info == null ? null : new InstalledItem(info, Category.overlay);
    }

    /**
     * True when the asset's time has run out; hands the asset's current install record (the one
     * listed, if it is gone) on to the package manager's check. Every Asset is one this manager
     * listed; no other passes as unexpired.
     */
    public static boolean checkExpireAsset(Asset asset) {
        InstalledItem item = (InstalledItem) asset;
        AssetPackageManager manager = AssetPackageManager.getInstance(item.context());
        ItemInfo current = manager.getInstalledItemById(item.info.getId());
        return manager.checkExpireAsset((current != null ? current : item.info).getAssetPackage());
    }

    /**
     * Removes the installed package with that asset id, and its items.
     */
    public void uninstallPackageById(String assetId) {
        AssetPackageManager.getInstance(context).uninstallPackage(assetId);
    }

    /**
     * The package manager's record of an item that this manager listed.
     */
    static ItemInfo itemInfo(Item item) {
        return ((InstalledItem) item).info;
    }

    private class InstalledItem implements Item, Asset {
        final ItemInfo info;
        final Category category;

        InstalledItem(ItemInfo info, Category category) {
            this.info = info;
            this.category = category;
        }

        Context context() { return context; }
        public String id() { return info.getId(); }
        public boolean hidden() { return info.isHidden(); }
        public Asset packageInfo() { return this; }
        public String assetId() { return info.getAssetPackage().getAssetId(); }
        public int assetIdx() { return info.getAssetPackage().getAssetIdx(); }
        /** Packages registered from a folder (such as the user's own collages) count as shared. */
        public AssetInstallType installedType() {
            return info.getAssetPackage().getInstallSourceType() == InstallSourceType.FOLDER ? AssetInstallType.SHARE : AssetInstallType.STORE;
        }
        public Category category() { return category; }
        public boolean isDelete() { return false; }
        /** The package's name in that language, else its first name, else the item id. */
        public String name(String locale) {
            Map<String, String> names = info.getAssetPackage().getAssetName();
            if (names == null || names.isEmpty())
                return info.getId();
            return names.containsKey(locale) ? names.get(locale) : names.values().iterator().next();
        }

        public ItemMethodType type() {
            ItemType type = info.getType();
            if (type == ItemType.collage)
                return ItemMethodType.ItemCollage;
            if (type == ItemType.lut)
                return ItemMethodType.ItemLut;
            return ItemMethodType.ItemExtra;
        }

        public Bitmap thumbnail() {
            return icon();
        }

        public Bitmap icon() {
            try {
                return IconHelper.getAssetItemBitmap(context, info);
            } catch (IOException e) {
                return null;
            }
        }
    }
}
