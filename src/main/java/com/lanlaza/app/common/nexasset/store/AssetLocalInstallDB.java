/*
 * Stores installed asset packages in a SQLite database of two tables, asset and item, joined on
 * asset_id, with one shared helper per application context. putPackage writes a package and its
 * item rows in one transaction, and removePackage and removePackagesFromFolder delete them.
 * getItem and getItems rebuild each row as an InstalledItem pointing at an internalStoreAssetInfo.
 * That asset info wraps the store's description, kept as Gson text in store_json, and carries
 * where and when the package was installed.
 */
package com.lanlaza.app.common.nexasset.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.lanlaza.app.common.nexasset.assetpackage.AssetCategory;
import com.lanlaza.app.common.nexasset.assetpackage.AssetInfo;
import com.lanlaza.app.common.nexasset.assetpackage.AssetSubCategory;
import com.lanlaza.app.common.nexasset.assetpackage.InstallSourceType;
import com.lanlaza.app.common.nexasset.assetpackage.ItemCategory;
import com.lanlaza.app.common.nexasset.assetpackage.ItemInfo;
import com.lanlaza.app.common.nexasset.assetpackage.ItemType;
import com.lanlaza.app.common.nexasset.store.json.AssetStoreAPIData;
import com.lanlaza.kminternal.kinemaster.config.KineMasterSingleTon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The database of installed asset packages and their items.
 */
public class AssetLocalInstallDB extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper creates this file in the app's database folder on the first
     * getWritableDatabase or getReadableDatabase call, running onCreate then.
     */
    private static final String DB_NAME = "asset_install.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an existing file, so a schema change
     * needs migration code there.
     */
    private static final int DB_VERSION = 1;
    /**
     * queryItems reads these columns by index (0 item_id through 11 store_json), so reordering
     * them means changing those indexes; callers append a WHERE condition with exactly one ?
     * argument.
     */
    private static final String ITEM_QUERY = "SELECT item.item_id, item.type, item.hidden, item.file_path, item.icon_path, "
            + "asset.asset_id, asset.install_source, asset.package_uri, asset.local_path, asset.thumb_path, asset.installed_time, asset.store_json "
            + "FROM item JOIN asset ON item.asset_id = asset.asset_id WHERE ";
    /**
     * Replaced whenever getInstance is called with a different application context.
     */
    private static AssetLocalInstallDB sInstance;
    private final Context context;

    private AssetLocalInstallDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Compares the application context by identity, so every Context of one app gets the same
     * helper, while a new application object, as in a new Robolectric test, gets a fresh one.
     */
    public static synchronized AssetLocalInstallDB getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.context != app) sInstance = new AssetLocalInstallDB(app);
        return sInstance;
    }

    /**
     * The folder that store packages are installed under, one sub-folder per asset idx.
     */
    public static String getInstalledAssetPath() {
        // For example filesDir/installedAssets of the application that the engine was set up with.
        return new File(KineMasterSingleTon.getApplicationInstance().getApplicationContext().getFilesDir(), "installedAssets").getAbsolutePath();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // asset_id is the primary key, so there is one row per asset; source_folder is what
        // removePackagesFromFolder matches and is null for store installs.
        db.execSQL("CREATE TABLE asset (asset_id TEXT PRIMARY KEY, install_source TEXT NOT NULL, source_folder TEXT, "
                + "package_uri TEXT NOT NULL, local_path TEXT NOT NULL, thumb_path TEXT, installed_time INTEGER NOT NULL, store_json TEXT NOT NULL)");
        // item_id is the primary key across all packages, so two packages cannot both hold one
        // item id; putPackage settles such clashes by source type.
        db.execSQL("CREATE TABLE item (item_id TEXT PRIMARY KEY, asset_id TEXT NOT NULL, type TEXT, category TEXT, "
                + "hidden INTEGER NOT NULL, file_path TEXT NOT NULL, icon_path TEXT)");
    }

    /**
     * Called when DB_VERSION exceeds the file's version; with version 1 the only schema, nothing
     * is migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // version 1 is the only schema so far
    }

    /**
     * Records one package and its items, replacing an earlier record of the same asset id.
     * A folder package does not take over an asset id or item id that another installed package holds.
     * Each item is given as {id, type, category, hidden ("1"/"0"), file path, icon path}.
     */
    public void putPackage(internalStoreAssetInfo info, InstallSourceType source, String sourceFolder,
                           File packageDir, String packageURI, String thumbPath, List<String[]> items) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String[] id = {info.getAssetId()};
            // A FOLDER package whose asset id is already recorded is skipped. Returning inside the
            // try ends the transaction without setTransactionSuccessful, so nothing is written.
            if (source == InstallSourceType.FOLDER && DatabaseUtils.queryNumEntries(db, "asset", "asset_id = ?", id) > 0) return;
            // Items are deleted before their asset because no foreign key removes them; a replaced
            // package leaves no rows behind.
            db.delete("item", "asset_id = ?", id);
            db.delete("asset", "asset_id = ?", id);
            ContentValues assetRow = new ContentValues();
            assetRow.put("asset_id", info.getAssetId());
            assetRow.put("install_source", source.name());
            assetRow.put("source_folder", sourceFolder);
            assetRow.put("package_uri", packageURI);
            assetRow.put("local_path", packageDir.getAbsolutePath());
            assetRow.put("thumb_path", thumbPath);
            assetRow.put("installed_time", System.currentTimeMillis());
            // Gson writes the store description as given so queryItems can rebuild it with
            // fromJson; fields left null are omitted by Gson's default settings.
            assetRow.put("store_json", new Gson().toJson(info.store));
            // insertOrThrow makes a failed row raise an exception, so the finally block rolls back
            // instead of leaving items without an asset.
            db.insertOrThrow("asset", null, assetRow);
            for (String[] item : items) {
                ContentValues itemRow = new ContentValues();
                itemRow.put("item_id", item[0]);
                itemRow.put("asset_id", info.getAssetId());
                itemRow.put("type", item[1]);
                itemRow.put("category", item[2]);
                // hidden arrives as "1" or "0"; a non-numeric string throws NumberFormatException
                // and rolls the whole package back.
                itemRow.put("hidden", Integer.parseInt(item[3]));
                itemRow.put("file_path", item[4]);
                itemRow.put("icon_path", item[5]);
                // On an item id clash a STORE package takes the item over, because REPLACE deletes
                // the other row. A FOLDER package keeps the existing item, because IGNORE skips
                // its own row.
                db.insertWithOnConflict("item", null, itemRow, source == InstallSourceType.FOLDER ? SQLiteDatabase.CONFLICT_IGNORE : SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Reached only when every statement succeeded; endTransaction commits only after this
            // call.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Forgets every package that was registered from the given folder.
     */
    public void removePackagesFromFolder(String sourceFolder) {
        SQLiteDatabase db = getWritableDatabase();
        String[] folder = {sourceFolder};
        db.beginTransaction();
        try {
            // Items go first, since the subquery finds their asset ids through the asset rows that
            // the next line deletes.
            db.delete("item", "asset_id IN (SELECT asset_id FROM asset WHERE source_folder = ?)", folder);
            db.delete("asset", "source_folder = ?", folder);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Forgets one package and its items. Returns the package folder and thumbnail that a store
     * install put in place (the caller deletes them), or none for a package registered from a folder.
     */
    public List<File> removePackage(String assetId) {
        List<File> files = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        String[] id = {assetId};
        db.beginTransaction();
        try {
            // Only STORE rows yield files, so a folder package's files are never handed back for
            // deletion. An unknown asset id gives an empty list, and the deletes remove nothing.
            Cursor c = db.rawQuery("SELECT local_path, thumb_path FROM asset WHERE asset_id = ? AND install_source = ?",
                    new String[]{assetId, InstallSourceType.STORE.name()});
            try {
                if (c.moveToFirst()) {
                    files.add(new File(c.getString(0)));
                    // thumb_path is nullable in the schema, so a thumbnail file is added only when
                    // one was recorded.
                    if (c.getString(1) != null) files.add(new File(c.getString(1)));
                }
            } finally {
                c.close();
            }
            // The rows are removed for any source type, not just STORE.
            db.delete("item", "asset_id = ?", id);
            db.delete("asset", "asset_id = ?", id);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return files;
    }

    public ItemInfo getItem(String itemId) {
        // item_id is a primary key, so the list holds at most one item.
        List<ItemInfo> list = queryItems("item.item_id = ?", itemId);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<ItemInfo> getItems(ItemCategory category) {
        // category holds the enum name that AssetPackageManager.readItems stored, and items with
        // an unknown category have NULL there and never match. ORDER BY follows the ? condition so
        // the list is sorted by item id.
        return queryItems("item.category = ? ORDER BY item.item_id", category.name());
    }

    private List<ItemInfo> queryItems(String where, String arg) {
        List<ItemInfo> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(ITEM_QUERY + where, new String[]{arg});
        try {
            while (c.moveToNext()) {
                // Each row builds its own asset info, so items of one package do not share an
                // instance.
                internalStoreAssetInfo asset = new internalStoreAssetInfo(new Gson().fromJson(c.getString(11), AssetStoreAPIData.AssetInfo.class));
                // valueOf throws IllegalArgumentException for a name outside InstallSourceType;
                // putPackage stores only source.name().
                asset.source = InstallSourceType.valueOf(c.getString(6));
                asset.packageURI = c.getString(7);
                asset.localPath = new File(c.getString(8));
                asset.thumbPath = c.getString(9);
                asset.installedTime = c.getLong(10);
                list.add(new InstalledItem(c.getString(0), ItemType.fromId(c.getString(1)), c.getInt(2) != 0,
                        c.getString(3), c.getString(4), asset));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * An asset as the store described it, with where it was installed once it is.
     */
    public static class internalStoreAssetInfo implements AssetInfo {
        private final AssetStoreAPIData.AssetInfo store;
        /**
         * STORE until queryItems sets the source recorded in the row.
         */
        private InstallSourceType source = InstallSourceType.STORE;
        private String packageURI, thumbPath;
        private File localPath;
        /**
         * packageURI, thumbPath, localPath and installedTime stay null or 0 on an instance built
         * from a store description; only queryItems fills them from the asset row.
         */
        private long installedTime;

        public internalStoreAssetInfo(AssetStoreAPIData.AssetInfo store) {
            this.store = store;
        }

        @Override
        public AssetCategory getAssetCategory() {
            return new AssetCategory() {
                public String getCategoryAlias() { return store.categoryAlias; }
                public String getCategoryIconURL() { return store.categoryIconUrl; }
                public long getCategoryId() { return store.categoryId; }
                public String getCategoryURL() { return store.categoryUrl; }
            };
        }

        @Override
        public AssetSubCategory getAssetSubCategory() {
            return new AssetSubCategory() {
                public String getSubCategoryAlias() { return store.subCategoryAlias; }
                public long getSubCategoryId() { return store.subCategoryId; }
                public Map<String, String> getSubCategoryName() { return store.subCategoryName; }
            };
        }

        /** The store's asset id, or the idx when the store gave none. */
        @Override
        public String getAssetId() { return store.assetId != null ? store.assetId : String.valueOf(store.idx); }
        @Override
        public Map<String, String> getAssetDesc() { return store.assetDesc; }
        @Override
        public int getAssetIdx() { return store.idx; }
        @Override
        public Map<String, String> getAssetName() { return store.assetName; }
        @Override
        public String getAssetUrl() { return store.assetUrl; }
        @Override
        public long getExpireTime() { return store.expireTime; }
        @Override
        public InstallSourceType getInstallSourceType() { return source; }
        @Override
        public long getInstalledTime() { return installedTime; }
        @Override
        public File getLocalPath() { return localPath; }
        @Override
        public int getMinVersion() { return store.minVersion; }
        @Override
        public String getPackageURI() { return packageURI; }
        @Override
        public int getPackageVersion() { return store.packageVersion; }
        @Override
        public String getPriceType() { return store.priceType; }
        @Override
        public String getThumbPath() { return thumbPath; }
        @Override
        public String getThumbUrl() { return store.thumbUrl; }
    }

    /**
     * One row of the item table joined to its asset, fixed at construction; getPackageURI reads
     * the asset's URI, so all items of one package report the same value.
     */
    private static class InstalledItem implements ItemInfo {
        private final String id, filePath, iconPath;
        private final ItemType type;
        private final boolean hidden;
        private final internalStoreAssetInfo asset;

        InstalledItem(String id, ItemType type, boolean hidden, String filePath, String iconPath, internalStoreAssetInfo asset) {
            this.id = id;
            this.type = type;
            this.hidden = hidden;
            this.filePath = filePath;
            this.iconPath = iconPath;
            this.asset = asset;
        }

        @Override
        public String getId() { return id; }
        @Override
        public ItemType getType() { return type; }
        @Override
        public boolean isHidden() { return hidden; }
        @Override
        public String getFilePath() { return filePath; }
        @Override
        public String getIconPath() { return iconPath; }
        @Override
        public String getPackageURI() { return asset.packageURI; }
        @Override
        public AssetInfo getAssetPackage() { return asset; }
    }
}
